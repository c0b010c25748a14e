/*
 * Runs once when the app process starts, before any activity. It adds one to the usage count in
 * the shared preferences file, starts the Mobile Ads SDK only on devices that are not ads-free,
 * and sets up RateAppService so that MainActivity's later rate-dialog call finds it ready.
 */
package com.brilerel.xboxOneGameRecorder;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.brilerel.xboxOneGameRecorder.common.Utils;
import com.brilerel.xboxOneGameRecorder.service.RateAppService;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences sharedPreferences = getSharedPreferences("xboxAppSettings", Context.MODE_PRIVATE);
        Utils.updateNumOfAppUsages(sharedPreferences);

        boolean adsFree = Utils.getAdsFreeDevice(sharedPreferences);
        // The completion listener is empty, and no ad loading in the activity waits on it.
        if (!adsFree) {
            // Initialize the Google Mobile Ads SDK
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        }

        // The service is initialized here, before its onCreate call.
        RateAppService.init(new RateAppService.Config(0, 3));
        RateAppService.onCreate(this);
    }
}
