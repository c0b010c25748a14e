/*
 * Drives the remote screen that shows the console's game stream and lets the user record it.
 * onAttach keeps the host as XboxAPI along with its context, and onCreateView builds a
 * MediaCoreConsumer bound to the texture view and wires the controls. A tap on the start layout, a
 * long press on the stream, or a change of the switch first starts decoding, once enough initial
 * frames exist. After that, the switch toggles between recording and paused. Three flags shared by
 * the listeners (streaming, recording mode, storage permission) pick each branch, and stopping or
 * leaving the screen while recording ends in a save-or-discard dialog.
 */
package com.brilerel.xboxOneGameRecorder.ui.fragments.remote;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.brilerel.xboxOneGameRecorder.R;
import com.brilerel.xboxOneGameRecorder.XboxAPI;
import com.brilerel.xboxOneGameRecorder.common.Utils;
import com.brilerel.xboxOneGameRecorder.remote.service.IsConnectedCallback;
import com.brilerel.xboxOneGameRecorder.service.RateAppService;
import com.brilerel.xboxOneGameRecorder.service.stream.MediaCoreConsumer;
import com.brilerel.xboxOneGameRecorder.views.CustomTextureView;

import java.io.File;
import java.util.Random;

public class RemoteFragment extends Fragment {

    /**
     * Save count at which the rate dialog may appear. It is compared with the number the dialog is
     * about to save, so with 1 the first saved recording qualifies.
     */
    public static final int MIN_SAVES_BEFORE_RATING = 1;
    private static final int FOUR_MIN = 240000;
    private final String TAG = "tag";
    /**
     * Preferences file "xboxAppSettings", opened in onCreateView and passed to the consumer and to
     * the Utils counters.
     */
    private SharedPreferences sharedpref;
    private long lastInterstitialShow;
    private XboxAPI xboxAPI;
    private Toast mToast;
    private Switch startPauseRecordSwitch;
    private Button stopSaveButton;
    private TextView recordUpperNoteText;
    private TextView pauseUpperNoteText;
    private RelativeLayout upperNoteLayoutContainer;
    private Random random = new Random();
    /**
     * Created anew in each onCreateView, so every view gets its own consumer; all record, pause,
     * stop and save calls go through it.
     */
    private MediaCoreConsumer gamestreamConsumer;
    private CustomTextureView textureView;
    private RelativeLayout recordedScreenLayout;
    private TextView recordPauseSwitchNoteText;
    private LinearLayout startBroadcastLayout;
    /**
     * Set in onAttach, which Android runs before onCreateView, so the later methods here can use
     * it.
     */
    private Context context;
    /**
     * Becomes true only once startStream hands frames to the decoder; it decides whether switch
     * changes and long presses record or start the stream.
     */
    private boolean isStreaming = false;
    /**
     * True from the started layout until the stopped layout. Pausing leaves it true, so leaving
     * the screen while paused still stops and offers to save.
     */
    private boolean isInRecordingMode = false;
    /**
     * Cached storage permission result; while false, start and pause fall back to the stopped
     * layout instead of calling the consumer.
     */
    private boolean hasPermissionToSave = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View remoteView = inflater.inflate(R.layout.remote_fragment, container, false);

        // Relies on the context stored by onAttach.
        sharedpref = context.getSharedPreferences("xboxAppSettings", Context.MODE_PRIVATE);

        // Views must be looked up before the consumer is bound to the texture view and before
        // configUI adds listeners.
        fetchLayoutsFromView(remoteView);

        // Create a new stream consumer for this view
        gamestreamConsumer = new MediaCoreConsumer();
        // The consumer gets the same API, context and preferences the fragment uses.
        gamestreamConsumer.setXboxAPI(xboxAPI);
        gamestreamConsumer.setContext(context);
        gamestreamConsumer.setSharedPref(sharedpref);
        textureView.setGamestreamConsumer(gamestreamConsumer);

        // check for permission without requesting it
        if(isStoragePermissionGranted(context, false))
            hasPermissionToSave = true;

        // config UI actions
        configUI(remoteView);

        // init ads
        initAds(remoteView);

        return remoteView;
    }

    @Override
    public void onDestroyView() {

        // leaving the screen while recording
        if(isInRecordingMode) {
            // no clicking on stop or save, stop and save..
            changeToStoppedRecordingLayout();
            if(hasPermissionToSave && gamestreamConsumer.stopRecording()) {
                String msg = context.getResources().getString(R.string.forgot_to_save_stream_msg);
                AlertDialog alertDialog = getSaveRecordingDialog(msg);
                alertDialog.show();
                // Made non-cancelable after showing, so it must be answered with save or discard.
                alertDialog.setCancelable(false);
            }
        }

        super.onDestroyView();
    }

    private void configUI(View remoteView) {
        // A tap toggles the switch, so this runs once for it, and also when code changes the state,
        // as toggle() and the layout methods below do.
        startPauseRecordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Before streaming starts, any change of the switch tries to start the stream
                // instead of recording. Once streaming, a check calls startRecording and an
                // uncheck calls pauseRecording. Example: without permission, startRecording shows
                // the stopped layout, whose setChecked(false) fires this listener again.
                // pauseRecording then sees no permission and sets false again, which is no change,
                // so the chain ends.
                if (isStreaming) {
                    if (startPauseRecordSwitch.isChecked())
                        startRecording();
                    else
                        pauseRecording();
                } else {
                    startStream(remoteView);
                }
            }
        });

        recordPauseSwitchNoteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the note text acts like a tap on the switch and goes through the
                // listener above.
                startPauseRecordSwitch.toggle();
            }
        });

        stopSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording(v);
            }
        });

        textureView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The first long press starts the stream, and later presses toggle record/pause;
                // returning true consumes the event.
                if (isStreaming)
                    startPauseRecordSwitch.toggle();
                else
                    startStream(v);
                return true;
            }
        });

        startBroadcastLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStream(v);
            }
        });
    }

    /**
     * Resets the controls first, then asks the consumer to stop. The save dialog opens only when
     * permission is held and stopRecording returns true; otherwise a snackbar asks the user to
     * reconnect.
     */
    private void stopRecording(View view) {
        changeToStoppedRecordingLayout();

        if (hasPermissionToSave && gamestreamConsumer.stopRecording()) {
            String msg = context.getResources().getString(R.string.save_recording_dialog_msg);
            AlertDialog alertDialog = getSaveRecordingDialog(msg);
            alertDialog.show();
            alertDialog.setCancelable(false);

        } else {
            Snackbar.make(view, "Couldn't save stream temp file, Please go back to the xbox main menu, restart this app and connect again.", Snackbar.LENGTH_LONG).setAction("No action", null).show();
        }

    }

    /**
     * Vibrates, shows the paused state and pauses the consumer. Without permission nothing was
     * recording, so it only shows the stopped layout.
     */
    private void pauseRecording() {
        if (hasPermissionToSave) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            Utils.vibrate(vibrator, sharedpref, true);

            changeToPausedRecordingLayout();
            gamestreamConsumer.pauseStream();
        } else
            changeToStoppedRecordingLayout();
    }

    /**
     * With permission, vibrates, shows the recording state and starts recording in the consumer.
     * Without it, the check asks Android for access. If access already exists, the flag is set and
     * the method runs once more through the first branch. Otherwise the stopped layout is shown,
     * and onRequestPermissionsResult calls back here when the user grants access.
     */
    private void startRecording() {
        if (hasPermissionToSave) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            Utils.vibrate(vibrator, sharedpref, true);
            changeToStartedRecordingLayout();
            gamestreamConsumer.recordStream();
        } else
        // ask for access to external storage
        if (isStoragePermissionGranted(context, true)) {
            hasPermissionToSave = true;
            // start again
            startRecording();
        } else
            changeToStoppedRecordingLayout();
    }

    /**
     * Builds, but does not show, the dialog for the recording held by the consumer; callers show
     * it.
     */
    private AlertDialog getSaveRecordingDialog(String dialogTitleMsg) {
        FragmentActivity activity = getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_save_recording, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);

        File recording = gamestreamConsumer.getMP4File();
        // No MP4 file means there is nothing to describe, so a plain error dialog is returned
        // instead.
        if (recording == null) {
            dialogBuilder.setTitle("Error")
                    .setMessage("Something went wrong, please try again.\nIf the error occurs again, please contact us")
                    .setPositiveButton("Ok, thanks", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            return dialogBuilder.create();
        }
        Uri uri = Uri.fromFile(recording);

        String size = Utils.getFileSizeString(recording);
        String duration = Utils.getFileDurationString(uri, context);
        // The name is one past the saved count, e.g. 2 saved recordings give "Recording 3"; the
        // same number drives the rating check below.
        final int counterRecording = Utils.getNumOfSavedRecordings(sharedpref) + 1;
        String fileName = "Recording " + counterRecording;
        TextView dialogMsgView = view.findViewById(R.id.dialog_msg);
        TextView fileNameValue = view.findViewById(R.id.row_file_name_value);
        TextView sizeValue = view.findViewById(R.id.row_file_size_value);
        TextView durationValue = view.findViewById(R.id.row_file_time_value);
        ImageView thumbNail = view.findViewById(R.id.file_thumbnail);

        dialogMsgView.setText(dialogTitleMsg);
        sizeValue.setText(size);
        durationValue.setText(duration);
        fileNameValue.setText(fileName);

        // Loads a frame of the file as the thumbnail, with a spinner while it loads.
        Glide.with(context).asBitmap().placeholder(Utils.getLoadingSpinner(context)).load(uri).into(thumbNail);

        dialogBuilder.setPositiveButton(activity.getResources().getString(R.string.save_recording_dialog_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean success = gamestreamConsumer.stopAndSaveStreamDialogAction(true);
                // The rate dialog appears only after a successful save that is the first one
                // (counter equals 1), and only while exactly one controller connection has been
                // counted.
                if (success && counterRecording == MIN_SAVES_BEFORE_RATING && Utils.getNumOfControllerConnections(sharedpref) == 1) {
                    RateAppService.showRateDialog(getActivity(), true);
                }
            }
        }).setNeutralButton(activity.getResources().getString(R.string.discard_recording_dialog_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // false tells the consumer to drop the recording instead of saving it.
                gamestreamConsumer.stopAndSaveStreamDialogAction(false);
                dialog.cancel();
            }
        });
        dialogBuilder.setCancelable(false);

        dialogBuilder.setView(view);

        return dialogBuilder.create();
    }

    /**
     * Also sets the idle look: start layout visible and stop button dimmed to 0.5.
     * changeToStoppedRecordingLayout later uses 0.7, with the button disabled.
     */
    private void fetchLayoutsFromView(View remoteView) {
        textureView = remoteView.findViewById(R.id.textureView);
        recordPauseSwitchNoteText = remoteView.findViewById(R.id.record_pause_switch_note_text);
        startPauseRecordSwitch = remoteView.findViewById(R.id.start_pause_record_switch);
        stopSaveButton = remoteView.findViewById(R.id.stop_save_btn);
        recordUpperNoteText = remoteView.findViewById(R.id.record_upper_note_text);
        pauseUpperNoteText = remoteView.findViewById(R.id.paused_upper_note_text);
        upperNoteLayoutContainer = remoteView.findViewById(R.id.upper_note_container);
        recordedScreenLayout = remoteView.findViewById(R.id.recordedScreenLayout);
        startBroadcastLayout = remoteView.findViewById(R.id.start_broadcast_layout);
        startBroadcastLayout.setVisibility(View.VISIBLE);
        stopSaveButton.setAlpha(0.5f);
    }

    /**
     * Fades from invisible to opaque over 1000 ms after a 20 ms offset, then back, without end, so
     * the recording note blinks until clearAnimation is called.
     */
    private Animation getAnimation() {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);

        return anim;
    }

    /**
     * Does nothing unless the controller is connected. With enough buffered frames it hides the
     * start layout, seeds the consumer with those frames and starts decoding; otherwise it logs
     * the count and asks the user to retry.
     */
    private void startStream(View v) {

        if (xboxAPI.getXboxController().isConnected()) {
            Log.i(TAG, "START STREAMING");

            if (isStreamingReady()) {
                // Set first, so every later switch change routes to record/pause.
                isStreaming = true;
                startBroadcastLayout.setVisibility(View.GONE);
                gamestreamConsumer.setInitialFrames(xboxAPI.getXboxController().getInitialStreamFrames());
                gamestreamConsumer.startDecoding();
            } else {
                Log.i(TAG, "Waiting for min frames count: " + xboxAPI.getXboxController().getInitialStreamFrames().size());
                Snackbar.make(v, "Not ready. Please wait 5 sec and try again", Snackbar.LENGTH_LONG).setAction("No action", null).show();
            }
        }
    }

    /**
     * Ready once the controller holds at least 5 initial frames; with 4 frames it is not ready.
     */
    private boolean isStreamingReady() {
        return xboxAPI.getXboxController().getInitialStreamFrames().size() >= 5;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Not connected: try the saved controller or warn. Already connected: count this as
        // another controller connection.
        if (!xboxAPI.getXboxController().isConnected())
            connectControllerOnLoad(view);
        else {
            Utils.updateNumOfControllerConnections(sharedpref);
        }

        // The controller gets this view whether or not it is connected.
        xboxAPI.getXboxController().setControllerView(view);
    }

    /**
     * Leaves isInRecordingMode and the stop button as they are, so stopping and saving stay
     * possible while paused.
     */
    private void changeToPausedRecordingLayout() {
        String note = getResources().getString(R.string.continue_recording);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.stroke_gray);

        // Already false when reached from the switch, so no second change event fires.
        startPauseRecordSwitch.setChecked(false);
        recordPauseSwitchNoteText.setText(note);
        recordedScreenLayout.setBackground(drawable);

        recordUpperNoteText.clearAnimation();
        recordUpperNoteText.setVisibility(View.GONE);
        pauseUpperNoteText.setVisibility(View.VISIBLE);
        upperNoteLayoutContainer.setVisibility(View.VISIBLE);


    }

    /**
     * Marks recording mode, enables the stop button, shows the green frame and starts the blinking
     * note.
     */
    private void changeToStartedRecordingLayout() {
        String note = getResources().getString(R.string.pause_recording);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.stroke_green);

        isInRecordingMode = true;
        // When reached from a check of the switch this is no change, so the listener does not run
        // again.
        startPauseRecordSwitch.setChecked(true);
        recordPauseSwitchNoteText.setText(note);
        stopSaveButton.setAlpha(1f);
        stopSaveButton.setEnabled(true);
        recordedScreenLayout.setBackground(drawable);

        recordUpperNoteText.setVisibility(View.VISIBLE);
        pauseUpperNoteText.setVisibility(View.GONE);
        upperNoteLayoutContainer.setVisibility(View.VISIBLE);
        Animation animation = getAnimation();
        recordUpperNoteText.startAnimation(animation);
    }

    /**
     * Unchecking here fires the switch listener if the switch was checked; while streaming, that
     * listener then calls pauseRecording.
     */
    private void changeToStoppedRecordingLayout() {
        String note = getResources().getString(R.string.start_recording);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.stroke_gray);
        startPauseRecordSwitch.setChecked(false);
        isInRecordingMode = false;
        recordPauseSwitchNoteText.setText(note);
        recordedScreenLayout.setBackground(drawable);
        recordUpperNoteText.clearAnimation();
        // Hiding the container hides both upper notes.
        upperNoteLayoutContainer.setVisibility(View.GONE);
        stopSaveButton.setAlpha(0.7f);
        stopSaveButton.setEnabled(false);
    }

    private void initAds(View v) {

        boolean showAds = xboxAPI.isAdsFree();

        if (!showAds) {
            showAds = Utils.canShowAds(sharedpref, showAds);
        }
    }

    private void connectControllerOnLoad(View view) {
        // auto connect when saving the last IP is enabled, wifi is on, no auto connect was tried yet and a saved IP exists
        if (Utils.isEnableSaveLastConnectedIP(sharedpref) && Utils.isWifiConnected(context) && !xboxAPI.isTriedAutoConnect() && !"".equals(Utils.getLastConnectedIP(sharedpref))) {
            Snackbar.make(view, "Please wait, Connecting to saved controller...", Snackbar.LENGTH_LONG).setAction("No action", null).show();
            // navigate to connect page
            xboxAPI.getNavController().navigate(R.id.navigation_connect);

        } else {
            Snackbar.make(view, "Controller is not connected!", Snackbar.LENGTH_LONG).setAction("No action", null).show();
        }
    }

    private void connect(String ip, String friendlyName) {
        View view = getView();
        Activity activity = getActivity();
        xboxAPI.getXboxController().connect(ip);
        xboxAPI.getXboxController().isConnected(new IsConnectedCallback() {
            @Override
            public void onComplete(boolean isConnected) {
                if (isConnected) {
                    // update shared preferences
                    Utils.updateIpAddressOnSharedPref(sharedpref, ip, friendlyName);
                    Utils.updateNumOfControllerConnections(sharedpref);

                    // connected successfully
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Snackbar.make(view, "Controller is now connected", Snackbar.LENGTH_LONG).setAction("No action", null).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // failed to connect
                    activity.runOnUiThread(() -> {
                        try {
                            Snackbar.make(view, "Couldn't connect to controller. Please try again", Snackbar.LENGTH_LONG).setAction("No action", null).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    });
                    xboxAPI.getXboxController().disconnect();
                }
            }
        });
    }

    /**
     * Throws a ClassCastException naming the context when the host does not implement XboxAPI;
     * both fields are set only on success.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            xboxAPI = (XboxAPI) context;
            this.context = context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement XboxAPI");
        }
    }

    /**
     * Shows a short toast, cancelling the previous one if it is still shown.
     *
     * @param msg
     */
    private void showToast(String msg) {
        if (mToast != null)
            mToast.cancel();

        mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Returns true below API level M, where no runtime check is made. From M on, both read and
     * write access must be granted. When access is missing and requestPermission is true, a
     * request with code 1 is sent, but false is still returned now; the answer arrives in
     * onRequestPermissionsResult.
     */
    private boolean isStoragePermissionGranted(Context context, boolean requestPermission) {
        boolean permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                Log.v("Storage Permission", "Permission is granted");

            } else {
                if (requestPermission) {
                    Log.v("Storage Permission", "Permission is revoked");
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
                permission = false;
            }
        } else {
            Log.v("Storage Permission", "Permission is granted");
        }
        return permission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 matches the request sent by isStoragePermissionGranted.
        if (requestCode == 1) {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasPermissionToSave = true;
                startRecording();
            }
        }
    }


}
