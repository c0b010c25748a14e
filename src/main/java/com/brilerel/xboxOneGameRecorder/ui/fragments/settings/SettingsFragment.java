/*
 * Settings screen that binds three on/off switches to boolean keys in the "xboxAppSettings"
 * preferences and opens a privacy-policy dialog when its row is tapped. Each switch starts from
 * the stored value read through Utils and writes its own key back with apply() whenever it is
 * toggled. Turning on either vibration switch also calls Utils.vibrate with the same true/false
 * flag its initial read used. The IP switch only stores its flag.
 */
package com.brilerel.xboxOneGameRecorder.ui.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.angads25.toggle.interfaces.OnToggledListener;
import com.github.angads25.toggle.model.ToggleableView;
import com.github.angads25.toggle.widget.LabeledSwitch;
import com.brilerel.xboxOneGameRecorder.R;
import com.brilerel.xboxOneGameRecorder.common.Utils;

import java.util.logging.Logger;

public class SettingsFragment extends Fragment {
    private final static Logger Log = Logger.getLogger(SettingsFragment.class.getName());
    private SharedPreferences sharedpref;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        // getActivity() is non-null while onCreateView runs; the application context is then used
        // for both the preferences and the vibrator service in the listeners.
        Context context = getActivity().getApplicationContext();
        sharedpref = context.getSharedPreferences(
                "xboxAppSettings",
                Context.MODE_PRIVATE);
        recordVibrateSettings(root, context);
        appVibrateSettings(root, context);
        saveLastIPAddressSettings(root, context);
        // The dialog is built once per created view and the same instance is shown on every tap,
        // so its layout is inflated only once.
        final AlertDialog privacyPolicyDialog = getPrivacyPolicyDialog();
        LinearLayout openPrivacyPolicy = root.findViewById(R.id.layout_open_policy);
        openPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                privacyPolicyDialog.show();
            }
        });
        return root;
    }

    private AlertDialog getPrivacyPolicyDialog() {
        FragmentActivity context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        // No parent is given because the dialog supplies its own container when setView attaches
        // this layout.
        View promptsView = inflater.inflate(R.layout.dialog_privacy_policy, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setView(promptsView);
        return alertDialogBuilder.create();
    }

    /**
     * Record-vibration switch: reads with the flag true and writes ENABLE_RECORD_VIBRATE, so a
     * read and a write for one switch must keep using the same flag and key.
     */
    private void recordVibrateSettings(View root, Context context) {
        LabeledSwitch switchView =
                root.findViewById(R.id.record_vibrate_switch);
        switchView.setOn(Utils.isEnableVibrate(sharedpref, true));
        switchView.setOnToggledListener(new OnToggledListener() {
            @Override
            public void onSwitched(ToggleableView toggleableView, boolean isOn) {
                if (isOn) {
                    // apply() writes asynchronously, so the following Utils.vibrate call reads the
                    // preferences after the in-memory value is already true.
                    sharedpref.edit().putBoolean("ENABLE_RECORD_VIBRATE", true).apply();
                    Utils.vibrate((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE), sharedpref, true);
                } else {
                    sharedpref.edit().putBoolean("ENABLE_RECORD_VIBRATE", false).apply();
                }
            }
        });
    }

    /**
     * The save-last-IP switch has no side effect on toggle; it only stores
     * ENABLE_SAVE_LAST_CONNECTED_DEVICE for code that reads it through
     * Utils.isEnableSaveLastConnectedIP.
     */
    private void saveLastIPAddressSettings(View root, Context context) {
        LabeledSwitch switchView =
                root.findViewById(R.id.save_xbox_ip_switch);
        switchView.setOn(Utils.isEnableSaveLastConnectedIP(sharedpref));
        switchView.setOnToggledListener(new OnToggledListener() {
            @Override
            public void onSwitched(ToggleableView toggleableView, boolean isOn) {
                if (isOn) {
                    sharedpref.edit().putBoolean("ENABLE_SAVE_LAST_CONNECTED_DEVICE", true).apply();
                } else {
                    sharedpref.edit().putBoolean("ENABLE_SAVE_LAST_CONNECTED_DEVICE", false).apply();
                }
            }
        });
    }

    /**
     * General vibration switch: reads with the flag false and writes ENABLE_VIBRATE, then passes
     * false to Utils.vibrate when turned on.
     */
    private void appVibrateSettings(View root, Context context) {
        LabeledSwitch switchView =
                root.findViewById(R.id.allow_vibrate_switch);
        switchView.setOn(Utils.isEnableVibrate(sharedpref, false));
        switchView.setOnToggledListener(new OnToggledListener() {
            @Override
            public void onSwitched(ToggleableView toggleableView, boolean isOn) {
                if (isOn) {
                    sharedpref.edit().putBoolean("ENABLE_VIBRATE", true).apply();
                    Utils.vibrate((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE), sharedpref, false);
                } else {
                    sharedpref.edit().putBoolean("ENABLE_VIBRATE", false).apply();
                }
            }
        });
    }

}
