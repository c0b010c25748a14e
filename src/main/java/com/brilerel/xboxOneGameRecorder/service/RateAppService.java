package com.brilerel.xboxOneGameRecorder.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.brilerel.xboxOneGameRecorder.R;
import com.brilerel.xboxOneGameRecorder.common.Utils;

import java.util.concurrent.TimeUnit;

/**
 * Asks the user to rate the app once it was first launched at least the configured days ago and
 * launched at least the configured times, until the user rated it or said no thanks.
 */
public class RateAppService {
    private static final String FIRST_LAUNCH_DATE_KEY = "RATE_FIRST_LAUNCH_DATE_KEY";
    private static final String ANSWERED_KEY = "RATE_ANSWERED_KEY";
    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.brilerel.xboxOneGameRecorder";
    private static Config config;
    private static boolean shownThisLaunch;

    public static class Config {
        private final int daysSinceFirstLaunch;
        private final int launchTimes;

        public Config(int daysSinceFirstLaunch, int launchTimes) {
            this.daysSinceFirstLaunch = daysSinceFirstLaunch;
            this.launchTimes = launchTimes;
        }
    }

    public static void init(Config config) {
        RateAppService.config = config;
    }

    /**
     * Keeps the date of the first launch. The launches are the app usages that MainApplication
     * counts just before. Each launch may ask again.
     */
    public static void onCreate(Context context) {
        shownThisLaunch = false;
        SharedPreferences prefs = getPrefs(context);
        if (!prefs.contains(FIRST_LAUNCH_DATE_KEY)) {
            prefs.edit().putLong(FIRST_LAUNCH_DATE_KEY, System.currentTimeMillis()).apply();
        }
    }

    /**
     * Asks at most once a launch, so a new activity of the same launch does not ask again.
     */
    public static void showRateDialogIfNeeded(Activity activity) {
        if (!shownThisLaunch) showRateDialog(activity, false);
    }

    /**
     * Shows the dialog unless the user already rated or said no thanks; ignoreCriteria skips the
     * days and launches.
     */
    public static void showRateDialog(Activity activity, boolean ignoreCriteria) {
        SharedPreferences prefs = getPrefs(activity);
        if (prefs.getBoolean(ANSWERED_KEY, false) || !(ignoreCriteria || isCriteriaMet(prefs))) return;
        shownThisLaunch = true;

        new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setTitle("Enjoying the app?")
                .setMessage("Please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", (dialog, which) -> {
                    prefs.edit().putBoolean(ANSWERED_KEY, true).apply();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_LINK)));
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks", (dialog, which) -> prefs.edit().putBoolean(ANSWERED_KEY, true).apply())
                .show();
    }

    private static boolean isCriteriaMet(SharedPreferences prefs) {
        long firstLaunch = prefs.getLong(FIRST_LAUNCH_DATE_KEY, System.currentTimeMillis());
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - firstLaunch);
        return Utils.getNumOfAppUsages(prefs) >= config.launchTimes && days >= config.daysSinceFirstLaunch;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(Utils.settingsTAG, Context.MODE_PRIVATE);
    }
}
