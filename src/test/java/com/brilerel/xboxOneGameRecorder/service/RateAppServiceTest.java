/*
 * Drives the rating prompt through simulated app starts under Robolectric, looking for the
 * "Enjoying the app?" dialog and pressing its buttons. Each later start bumps the stored usage
 * count, runs RateAppService.onCreate and builds the main activity. One test follows the later and
 * no-thanks answers. The other follows the rate answer, which opens the store page and ends all
 * later prompts.
 */
package com.brilerel.xboxOneGameRecorder.service;

import static com.brilerel.xboxOneGameRecorder.Screens.idle;
import static com.brilerel.xboxOneGameRecorder.Screens.launch;
import static com.brilerel.xboxOneGameRecorder.Screens.prefs;
import static com.brilerel.xboxOneGameRecorder.Screens.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.brilerel.xboxOneGameRecorder.MainActivity;
import com.brilerel.xboxOneGameRecorder.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateAppServiceTest {

    /**
     * A later start of the app: the application counts it, then the launcher activity starts.
     */
    private static MainActivity launchAgain() {
        Utils.updateNumOfAppUsages(prefs());
        RateAppService.onCreate(RuntimeEnvironment.getApplication());
        return launch();
    }

    private static boolean rateDialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog stays registered after it is dismissed, so isShowing is checked along
        // with its text; otherwise an answered prompt would still count as shown.
        return dialog != null && dialog.isShowing() && shownTexts(dialog.getWindow().getDecorView()).contains("Enjoying the app?");
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // idle runs the work the click posted to the main looper, so the next check sees its
        // result.
        idle();
    }

    @Test
    public void asksOnTheThirdLaunchOnceEachLaunchUntilNoThanks() {
        // Only the two later starts go through launchAgain, and the prompt comes on the third
        // start overall.
        launch();
        launchAgain();
        assertFalse(rateDialogShown());
        launchAgain();
        assertTrue(rateDialogShown());
        answer(AlertDialog.BUTTON_NEUTRAL);
        // The activity made again in the same launch, as when the phone is turned.
        launch();
        assertFalse(rateDialogShown());
        launchAgain();
        assertTrue(rateDialogShown());
        answer(AlertDialog.BUTTON_NEGATIVE);

        launchAgain();
        assertFalse(rateDialogShown());
        // Once the user has declined, even a direct request with the second argument true shows
        // nothing.
        RateAppService.showRateDialog(launch(), true);
        assertFalse(rateDialogShown());
    }

    @Test
    public void rateOpensTheStorePageAndIsRemembered() {
        MainActivity activity = launch();
        RateAppService.showRateDialog(activity, true);
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.brilerel.xboxOneGameRecorder", store.getDataString());

        // Two more counted starts after rating bring no prompt, so the rate answer is stored.
        launchAgain();
        launchAgain();
        assertFalse(rateDialogShown());
    }
}
