/*
 * Static helpers shared across the app: vibration feedback gated by preferences, counters and
 * flags kept in SharedPreferences, Wi-Fi and IPv4 checks, storage of the last connected device,
 * and formatting of a recording's size and duration. Each preference helper takes the
 * SharedPreferences to use, so the caller picks the store. The increment methods read the count,
 * add one and write it back with apply. The disk write is asynchronous, but the getter returns the
 * new value at once from memory.
 */
package com.brilerel.xboxOneGameRecorder.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.MimeTypeMap;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import java.io.File;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class Utils {

    public final static String TAG = "tag";
    public final static boolean FLAG_PROD = true;

    public static final String settingsTAG = "xboxAppSettings";
    private static final String IS_ADS_FREE_KEY = "IS_ADS_FREE_KEY";

    private static final String NUMBER_OF_APP_SAVED_RECORDINGS_KEY = "NUMBER_OF_APP_SAVED_RECORDINGS_KEY";
    private static final String NUMBER_OF_APP_USAGES_KEY = "NUMBER_OF_APP_USAGES_KEY";
    private static final String NUMBER_OF_CONTROLLER_CONNECTIONS_KEY = "NUMBER_OF_CONTROLLER_CONNETIONS_KEY";


    public final static String ENABLE_VIBRATE = "ENABLE_VIBRATE";
    public static final String ENABLE_RECORD_VIBRATE = "ENABLE_RECORD_VIBRATE";

    public static final String ENABLE_SAVE_LAST_CONNECTED_DEVICE = "ENABLE_SAVE_LAST_CONNECTED_DEVICE";
    private static final String DEVICE_ADDRESS = "xboxAddress";
    public static final String DEVICE_FRIENDLY_NAME = "xboxDevicename";

    public static final String APP_EMAIL = "contact@appmail.example";

    public static final int MIN_CONNECTIONS_BEFORE_ADS = 0;
    public static final int MIN_USAGES_BEFORE_ADS = 0;


    public static final int CHANCE_TO_SEE_INTERSTITIAL = 10;
    public static final int CHANCE_TO_SEE_MENU_INTERSTITIAL = 8;

    /**
     * Gives a 20 ms pulse only when the matching preference allows it. From Android O it uses
     * VibrationEffect with amplitude 80 on the 1 to 255 scale, and older versions use the
     * duration-only call.
     */
    public static void vibrate(Vibrator vibrator, SharedPreferences prefs, boolean forRecord) {
        if (isEnableVibrate(prefs, forRecord)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(20, 80));
            } else {
                vibrator.vibrate(20);
            }
        }
    }


    public static boolean getAdsFreeDevice(SharedPreferences prefs) {
        return prefs.getBoolean(IS_ADS_FREE_KEY, false);
    }

    public static void updateAdsFreeDevice(SharedPreferences prefs) {
        prefs.edit().putBoolean(IS_ADS_FREE_KEY, true).apply();
    }

    public static int getNumOfSavedRecordings(SharedPreferences prefs) {
        return prefs.getInt(NUMBER_OF_APP_SAVED_RECORDINGS_KEY, 0);
    }

    public static void updateNumOfSavedRecordings(SharedPreferences prefs) {
        int newCount = getNumOfSavedRecordings(prefs) + 1;
        prefs.edit().putInt(NUMBER_OF_APP_SAVED_RECORDINGS_KEY, newCount).apply();
    }

    public static int getNumOfAppUsages(SharedPreferences prefs) {
        return prefs.getInt(NUMBER_OF_APP_USAGES_KEY, 0);
    }

    public static void updateNumOfAppUsages(SharedPreferences prefs) {
        int newCount = getNumOfAppUsages(prefs) + 1;
        prefs.edit().putInt(NUMBER_OF_APP_USAGES_KEY, newCount).apply();
    }

    public static int getNumOfControllerConnections(SharedPreferences prefs) {
        return prefs.getInt(NUMBER_OF_CONTROLLER_CONNECTIONS_KEY, 0);
    }

    public static void updateNumOfControllerConnections(SharedPreferences prefs) {
        int newCount = getNumOfControllerConnections(prefs) + 1;
        prefs.edit().putInt(NUMBER_OF_CONTROLLER_CONNECTIONS_KEY, newCount).apply();
    }


    /**
     * The two keys have opposite defaults: record vibration stays on unless turned off, while
     * general vibration stays off unless turned on.
     */
    public static boolean isEnableVibrate(SharedPreferences prefs, boolean forRecord) {
        if (forRecord) {
            return prefs.getBoolean(ENABLE_RECORD_VIBRATE, true);
        } else {
            return prefs.getBoolean(ENABLE_VIBRATE, false);
        }
    }

    /**
     * On Android M and later only the active network is checked, so Wi-Fi counts only when it
     * carries the default traffic; earlier versions just ask whether the Wi-Fi network is
     * connected.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);

            // No active network, or one with unknown capabilities, gives null here and counts as
            // not connected.
            if (capabilities == null) {
                return false;
            }

            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } else {
            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetwork == null) {
                return false;
            }
            return wifiNetwork.isConnected();
        }
    }

    public static boolean isValidIPAddress(final String address) {
        Pattern PARTIAL_IPV4 = Pattern.compile("(\\d{1,2}|(0|1)\\" + "d{2}|2[0-4]\\d|25[0-5])");
        Pattern IPV4_ADDRESS =
                Pattern.compile(
                        "(" + PARTIAL_IPV4 + "\\.){3}" + PARTIAL_IPV4);

        return address == null ? false : IPV4_ADDRESS.matcher(address).matches();
    }

    public static boolean isEnableSaveLastConnectedIP(SharedPreferences prefs) {
        return prefs.getBoolean(Utils.ENABLE_SAVE_LAST_CONNECTED_DEVICE, true);
    }

    /**
     * Returns an empty string, not null, when saving is turned off or no address has been stored
     * yet.
     */
    public static String getLastConnectedIP(SharedPreferences prefs) {

        if (isEnableSaveLastConnectedIP(prefs) && prefs.contains(DEVICE_ADDRESS)) {
            return prefs.getString(DEVICE_ADDRESS, "");
        }

        return "";
    }

    /**
     * Nothing is written when saving is turned off; otherwise address and name go in two separate
     * asynchronous commits.
     */
    public static void updateIpAddressOnSharedPref(SharedPreferences prefs, String ipAddress, String friendlyName) {
        if (isEnableSaveLastConnectedIP(prefs)) {
            prefs.edit().putString(DEVICE_ADDRESS, ipAddress).apply();
            prefs.edit().putString(Utils.DEVICE_FRIENDLY_NAME, friendlyName).apply();
        }
    }

    /**
     * With both thresholds at 0 and counts that only grow from 0, the result depends only on
     * isAdsFree.
     */
    public static boolean canShowAds(SharedPreferences prefs, boolean isAdsFree) {
        return !isAdsFree && getNumOfControllerConnections(prefs) >= MIN_CONNECTIONS_BEFORE_ADS && getNumOfAppUsages(prefs) >= MIN_USAGES_BEFORE_ADS;
    }

    /**
     * Bytes are divided by 1024 for kb and that by 1000 for mb, truncating each time. 5,000,000
     * bytes gives 4882 kb and then "~4 mb", while 500,000 bytes gives 0 mb and so "~488 kb".
     */
    public static String getFileSizeString(File file) {
        long fileSizeKiloBytes = file.length() / 1024;
        long fileSizeMegabytes = fileSizeKiloBytes / 1000;
        String fileSize = fileSizeMegabytes == 0 ? fileSizeKiloBytes + " kb" : fileSizeMegabytes + " mb";

        return "~" + fileSize;
    }

    @SneakyThrows
    public static String getFileDurationString(Uri file, Context context) {
        String extension;
        String duration;

        extension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
        // Files with the h264 extension are reported as zero length without opening them in the
        // retriever.
        if ("h264".equals(extension)) {
            return "~0 sec";
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long timeInMilliseconds;
        try {
            // If the duration key is missing, parseLong throws and the exception reaches the
            // caller; the finally block still releases the retriever.
            retriever.setDataSource(context, file);
            timeInMilliseconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            retriever.release();
        }
        long minutes = (timeInMilliseconds / 1000) / 60;

        // Minutes are truncated: 95,000 ms is 95 sec and 1 min, giving "~1 min", while 45,000 ms
        // is 0 min, giving "~45 sec".
        duration = minutes == 0 ? (timeInMilliseconds / 1000) + " sec" : minutes + " min";

        return "~" + duration;
    }

    /**
     * Same lookup as getFileDurationString, but returns the raw milliseconds, or 0 for h264 files.
     */
    @SneakyThrows
    public static Long getFileDuration(Uri file, Context context) {
        String extension;

        extension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
        if ("h264".equals(extension)) {
            return 0L;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long timeInMilliseconds;
        try {
            retriever.setDataSource(context, file);
            timeInMilliseconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            retriever.release();
        }

        return timeInMilliseconds;
    }

    /**
     * Returns a spinner that is already running, for use as a Glide placeholder; stroke width and
     * radius are in pixels.
     */
    public static CircularProgressDrawable getLoadingSpinner(Context context) {
        CircularProgressDrawable spinner = new CircularProgressDrawable(context);
        spinner.setStrokeWidth(5f);
        spinner.setCenterRadius(30f);
        spinner.start();

        return spinner;
    }

    /**
     * Resolves the app's recordings subfolder under the given directory, creating it and any
     * missing parents on first use.
     */
    public static File getVideosFolder(File file) {
        File recordingsFolder = new File(file, "xboxOneGameRecorderApp");
        if (!recordingsFolder.exists()) {
            recordingsFolder.mkdirs();
        }
        return recordingsFolder;
    }

    /**
     * App-specific Movies directory on external storage; the platform returns null when that
     * storage is not available.
     */
    public static File getExternalFilesDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    }

}
