/*
 * Covers the settings, help and contact screens reached from the main activity. Each test launches
 * it, taps a navigation button, idles and then works the screen's views. The tests check that the
 * three settings switches load from and write to shared preferences, and that navigation vibrates
 * only with app vibration on. They also check that the privacy policy opens in a dialog, that the
 * help tabs swap their instruction layouts and tab colours, and that the contact address opens a
 * mail app through a mailto intent.
 */
package com.brilerel.xboxOneGameRecorder.ui;

import static com.brilerel.xboxOneGameRecorder.Screens.idle;
import static com.brilerel.xboxOneGameRecorder.Screens.launch;
import static com.brilerel.xboxOneGameRecorder.Screens.prefs;
import static com.brilerel.xboxOneGameRecorder.Screens.shownTexts;
import static com.brilerel.xboxOneGameRecorder.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.TextView;

import com.brilerel.xboxOneGameRecorder.MainActivity;
import com.brilerel.xboxOneGameRecorder.R;
import com.brilerel.xboxOneGameRecorder.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpContactTest {

    private static MainActivity open(int button) {
        MainActivity activity = launch();
        activity.findViewById(button).performClick();
        // idle lets the screen change posted by the click finish before the caller looks up its
        // views.
        idle();
        return activity;
    }

    private static boolean vibratedSinceLastAsked(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        boolean vibrated = shadowOf(vibrator).isVibrating();
        // Cancelling stops the shadow vibrator, so the next call reports only vibrations started
        // after this one.
        vibrator.cancel();
        return vibrated;
    }

    @Test
    public void eachSwitchStartsFromItsStoredValueAndStoresEveryToggle() {
        MainActivity activity = open(R.id.navigation_settings_button);
        activity.findViewById(R.id.record_vibrate_switch).performClick();
        activity.findViewById(R.id.allow_vibrate_switch).performClick();
        activity.findViewById(R.id.save_xbox_ip_switch).performClick();
        // Each getBoolean default is the opposite of the expected value, so a missing key fails
        // the assertion. The three switches therefore began on, off and on.
        assertFalse(prefs().getBoolean(Utils.ENABLE_RECORD_VIBRATE, true));
        assertTrue(prefs().getBoolean(Utils.ENABLE_VIBRATE, false));
        assertFalse(prefs().getBoolean(Utils.ENABLE_SAVE_LAST_CONNECTED_DEVICE, true));

        // A new activity reads the stored values, so the same taps flip all three back.
        activity = open(R.id.navigation_settings_button);
        activity.findViewById(R.id.record_vibrate_switch).performClick();
        activity.findViewById(R.id.allow_vibrate_switch).performClick();
        activity.findViewById(R.id.save_xbox_ip_switch).performClick();
        assertTrue(prefs().getBoolean(Utils.ENABLE_RECORD_VIBRATE, false));
        assertFalse(prefs().getBoolean(Utils.ENABLE_VIBRATE, true));
        assertTrue(prefs().getBoolean(Utils.ENABLE_SAVE_LAST_CONNECTED_DEVICE, false));
    }

    @Test
    public void navigationVibratesOnlyWhenAppVibrateIsOn() {
        MainActivity activity = open(R.id.navigation_settings_button);
        // App vibration is off at first, so opening settings did not vibrate.
        assertFalse(vibratedSinceLastAsked(activity));

        activity.findViewById(R.id.allow_vibrate_switch).performClick();
        // Turning app vibration on vibrates on that same tap.
        assertTrue(vibratedSinceLastAsked(activity));
        activity.findViewById(R.id.navigation_help_button).performClick();
        // Each check cancels the last vibration, so these two show that each navigation tap
        // vibrates on its own.
        assertTrue(vibratedSinceLastAsked(activity));
        activity.findViewById(R.id.navigation_home_button).performClick();
        assertTrue(vibratedSinceLastAsked(activity));
    }

    @Test
    public void opensThePrivacyPolicy() {
        MainActivity activity = open(R.id.navigation_settings_button);
        activity.findViewById(R.id.layout_open_policy).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog's first visible text is the policy heading.
        assertTrue(shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).startsWith("Privacy policy"));
    }

    @Test
    public void helpTabsSwapTheirInstructions() {
        MainActivity activity = open(R.id.navigation_help_button);
        TextView howToTab = activity.findViewById(R.id.how_to_use_controller_button_text);
        assertTrue(activity.findViewById(R.id.how_to_instructions_layout).isShown());
        assertFalse(activity.findViewById(R.id.connection_instructions_layout).isShown());

        activity.findViewById(R.id.controller_doesnt_connect_button).performClick();
        assertFalse(activity.findViewById(R.id.how_to_instructions_layout).isShown());
        assertTrue(activity.findViewById(R.id.connection_instructions_layout).isShown());
        // The unselected tab's text turns light_text, and selecting it again gives
        // tab_text_press_color.
        assertEquals(activity.getColor(R.color.light_text), howToTab.getCurrentTextColor());

        activity.findViewById(R.id.how_to_use_controller_button).performClick();
        assertTrue(activity.findViewById(R.id.how_to_instructions_layout).isShown());
        assertEquals(activity.getColor(R.color.tab_text_press_color), howToTab.getCurrentTextColor());
    }

    @Test
    public void contactShowsTheAddressAndOpensTheMailApp() {
        MainActivity activity = open(R.id.navigation_help_button);
        activity.findViewById(R.id.contact_button_text_from_help).performClick();
        idle();
        // The contact screen shows the address from Utils.APP_EMAIL.
        assertTrue(shows(activity, Utils.APP_EMAIL));

        activity.findViewById(R.id.contact_email_text).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // ACTION_SENDTO with a mailto URI is the form that only mail apps answer.
        assertEquals("mailto:" + Utils.APP_EMAIL, mail.getDataString());
    }
}
