/*
 * Checks the left navigation bar under Robolectric. The app starts on Home, and each button opens
 * its own screen and gives only its own label the pressed colour. Remote without a connection
 * sends the user to Connect. Interstitial ads appear at times, but never on two navigations in a
 * row. Each test launches MainActivity through Screens.launch and reads the shown texts through
 * the Screens helpers.
 */
package com.brilerel.xboxOneGameRecorder;

import static com.brilerel.xboxOneGameRecorder.Screens.idle;
import static com.brilerel.xboxOneGameRecorder.Screens.launch;
import static com.brilerel.xboxOneGameRecorder.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Checks the current destination, and that the given label has the pressed colour while the
     * other four labels have the not-pressed colour.
     */
    private static void assertShownAndHighlighted(MainActivity activity, int destination, int buttonText) {
        assertEquals(destination, activity.getNavController().getCurrentDestination().getId());
        int pressed = activity.getResources().getColor(R.color.menu_text_pressed);
        int notPressed = activity.getResources().getColor(R.color.menu_text_not_pressed);
        for (int text : new int[]{R.id.navigation_home_text, R.id.navigation_remote_text, R.id.navigation_connect_text,
                R.id.navigation_settings_text, R.id.navigation_help_text}) {
            assertEquals(text == buttonText ? pressed : notPressed, ((TextView) activity.findViewById(text)).getCurrentTextColor());
        }
    }

    @Test
    public void startsOnHomeWithTheLeftBar() {
        MainActivity activity = launch();
        assertShownAndHighlighted(activity, R.id.navigation_home, R.id.navigation_home_text);
        // Matched by shown text, so a hidden or relabelled button fails with that button's name as
        // the message.
        for (String button : new String[]{"Home", "Remote", "Connect", "Settings", "Help"}) {
            assertTrue(button, shows(activity, button));
        }
    }

    @Test
    public void eachButtonOpensItsScreenAndHighlightsIt() {
        MainActivity activity = launch();
        activity.findViewById(R.id.navigation_settings_button).performClick();
        assertShownAndHighlighted(activity, R.id.navigation_settings, R.id.navigation_settings_text);
        activity.findViewById(R.id.navigation_help_button).performClick();
        assertShownAndHighlighted(activity, R.id.navigation_help, R.id.navigation_help_text);
        activity.findViewById(R.id.navigation_connect_button).performClick();
        assertShownAndHighlighted(activity, R.id.navigation_connect, R.id.navigation_connect_text);
        activity.findViewById(R.id.navigation_home_button).performClick();
        assertShownAndHighlighted(activity, R.id.navigation_home, R.id.navigation_home_text);
    }

    @Test
    public void remoteWhileNotConnectedAsksToConnectFirst() {
        MainActivity activity = launch();
        activity.findViewById(R.id.navigation_remote_button).performClick();
        // Runs the main thread's queued work, so anything the click posted has shown before the
        // checks.
        idle();
        assertTrue(shows(activity, "Please connect first"));
        // The user ends on Connect, with Connect's label highlighted instead of Remote's.
        assertShownAndHighlighted(activity, R.id.navigation_connect, R.id.navigation_connect_text);
    }

    @Test
    public void showsInterstitialsButNeverOnTwoNavigationsInARow() {
        MainActivity activity = launch();
        int[] buttons = {R.id.navigation_settings_button, R.id.navigation_help_button, R.id.navigation_home_button};
        StringBuilder shownOn = new StringBuilder();
        // Thirty clicks cycle Settings, Help and Home ten times each; each click adds 'A' when the
        // InterstitialAd tag gained a log line, otherwise '-'.
        for (int navigation = 0; navigation < 30; navigation++) {
            // Runs the work queued by the previous click first, so its log lines are not counted
            // for this click.
            idle();
            // The count taken before the click isolates the lines this click added.
            int before = ShadowLog.getLogsForTag(InterstitialAd.TAG).size();
            activity.findViewById(buttons[navigation % 3]).performClick();
            shownOn.append(ShadowLog.getLogsForTag(InterstitialAd.TAG).size() > before ? 'A' : '-');
        }
        assertTrue(shownOn.toString(), shownOn.indexOf("A") >= 0);
        // For example, "--A-A---A" passes, while any "AA" means two navigations in a row showed an
        // ad; the string is the failure message.
        assertFalse(shownOn.toString(), shownOn.indexOf("AA") >= 0);
    }
}
