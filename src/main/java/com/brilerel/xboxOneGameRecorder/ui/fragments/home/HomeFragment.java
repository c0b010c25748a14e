/*
 * Shows the main screen: three buttons that navigate through the host's NavController and a
 * summary of recorded videos. onAttach stores the host both as XboxAPI and as a plain Context.
 * onCreateView then looks up the views, attaches listeners and fills the summary texts in that
 * order, because the later steps use the fields the first one fills. The summary lists the videos
 * folder, counts its entries and adds up the durations of entries ending in mp4. When storage
 * permission is missing or the folder cannot be listed, it falls back to encouraging placeholder
 * texts. The texts are computed again each time the view is created.
 */
package com.brilerel.xboxOneGameRecorder.ui.fragments.home;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brilerel.xboxOneGameRecorder.R;
import com.brilerel.xboxOneGameRecorder.XboxAPI;
import com.brilerel.xboxOneGameRecorder.common.Utils;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * HomeFragment - main screen of app.
 */
public class HomeFragment extends Fragment {
    private XboxAPI xboxAPI;
    private LinearLayout layoutBtnStartRecord;
    private LinearLayout layoutBtnVideosLib;
    private TextView btnContact;
    private TextView mainTotalVideosText;
    private TextView mainTotalDurationText;
    private TextView mainNoteText;
    /**
     * Host context kept for permission checks, storage paths and reading durations. It is set in
     * onAttach, which runs before onCreateView.
     */
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            xboxAPI = (XboxAPI) context;
            this.context = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement XboxAPI");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        // fetchLayouts must run first, because configButtons and setTextViews dereference the view
        // fields it assigns.
        fetchLayouts(root);
        configButtons();
        setTextViews();
        return root;
    }

    /**
     * Set text views - total videos count, total duration time and user friendly/encouraging note.
     */
    private void setTextViews() {
        String friendlyNoteText;
        String totalDurationText;
        String totalVideosText;
        if (isStoragePermissionGranted(context)) {
            File externalFilesDirFile = Utils.getExternalFilesDir(context);
            File videosFolderFile = Utils.getVideosFolder(externalFilesDirFile);
            // File.list returns null when the path is not a readable directory and an empty array
            // when the folder has no entries, and the two cases lead to different texts.
            String[] videosList = videosFolderFile.list();
            if (videosList != null) {
                // Counts every entry in the folder whatever its extension, while the duration
                // below sums only names ending in mp4.
                int videosCount = videosList.length;
                totalVideosText = "You recorded " + videosCount + " videos";
                String totalTime = getFilesDurationString(externalFilesDirFile, videosList);
                totalDurationText = "For a total time of ~" + totalTime + "!";
                // An empty folder gives "You recorded 0 videos", "For a total time of ~0 seconds!"
                // and the start-recording note.
                friendlyNoteText = videosCount > 0 ? "Great Job!" : "You should start recording...!";
            } else {
                totalVideosText = "You didn't record any videos...";
                totalDurationText = "What are you waiting for?";
                friendlyNoteText = "You should start recording...!";
            }
        } else {
            totalVideosText = "You didn't record any videos...";
            totalDurationText = "What are you waiting for?";
            friendlyNoteText = "You should start recording...!";
        }
        // Every branch above assigns all three strings, so each view is always set.
        mainTotalVideosText.setText(totalVideosText);
        mainTotalDurationText.setText(totalDurationText);
        mainNoteText.setText(friendlyNoteText);
    }

    /**
     * Calculate total time of all videos and returning in a user friendly manner.
     */
    private String getFilesDurationString(File externalFilesDirFile, String[] videosList) {
        // Durations are summed in milliseconds, the unit the TimeUnit conversions below assume.
        Long totalTime = 0L;
        for (String file : videosList) {
            // Each name is resolved under the external files directory plus the fixed subfolder,
            // not through the folder object that was listed.
            File tmpFile = new File(externalFilesDirFile, "/xboxOneGameRecorderApp/" + file);
            if (file.endsWith("mp4")) { // calculating only video files.
                Long duration = Utils.getFileDuration(Uri.fromFile(tmpFile), context);
                totalTime += duration;
            }
        }
        // Whole minutes are truncated, so 119,000 ms gives "1 minutes". Only a total under 60,000
        // ms, such as 45,000 ms, falls through to "45 seconds".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(totalTime);
        if (minutes == 0) {
            long seconds = TimeUnit.MILLISECONDS.toSeconds(totalTime);
            return seconds + " seconds";
        }
        return minutes + " minutes";
    }

    /**
     * Configuring buttons. Setting listener with point to specified nav views (fragments).
     */
    private void configButtons() {
        // Each button navigates to a fixed destination, and the host's NavController is fetched on
        // every click rather than stored.
        layoutBtnStartRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xboxAPI.getNavController().navigate(R.id.navigation_connect);
            }
        });

        layoutBtnVideosLib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xboxAPI.getNavController().navigate(R.id.navigation_saved_videos);
            }
        });

        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xboxAPI.getNavController().navigate(R.id.navigation_contact);
            }
        });
    }

    /**
     * Setting views and layouts using root view of fragment.
     */
    private void fetchLayouts(View root) {
        layoutBtnStartRecord = root.findViewById(R.id.main_layout_btn_start_record);
        layoutBtnVideosLib = root.findViewById(R.id.main_layout_btn_videos_lib);
        btnContact = root.findViewById(R.id.contact_button_text);
        mainTotalVideosText = root.findViewById(R.id.main_total_videos_text);
        mainTotalDurationText = root.findViewById(R.id.main_total_duration_text);
        mainNoteText = root.findViewById(R.id.main_note_text);
    }

    /**
     * Is storage Permission granted check function.
     * This means that user has allowed the app to access the storage of the device
     */
    private boolean isStoragePermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both write and read access must be granted. If either is missing, the summary shows
            // the placeholder texts.
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("Storage Permission", "Permission is granted");
                return true;
            } else {
                Log.v("Storage Permission", "Permission is revoked");
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("Storage Permission", "Permission is granted");
            return true;
        }
    }
}
