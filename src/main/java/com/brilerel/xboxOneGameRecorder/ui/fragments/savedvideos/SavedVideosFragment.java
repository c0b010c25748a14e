/*
 * Lists the recordings in the app's external videos folder, but only once storage read and write
 * permission is held. onAttach stores the host context, which must implement XboxAPI, and
 * onCreateView then uses it for the preferences and the list adapter. When permission is missing,
 * isStoragePermissionGranted asks for it with request code 1. The list then appears through either
 * onRequestPermissionsResult or a later tap on the permission layout. Both paths end in
 * changeUIToShowSavedVideos, which reads the folder and appends one SavedVideoItem per file to the
 * list the adapter was built on.
 */
package com.brilerel.xboxOneGameRecorder.ui.fragments.savedvideos;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brilerel.xboxOneGameRecorder.R;
import com.brilerel.xboxOneGameRecorder.XboxAPI;
import com.brilerel.xboxOneGameRecorder.adapters.SavedVideoListAdapter;
import com.brilerel.xboxOneGameRecorder.common.Utils;
import com.brilerel.xboxOneGameRecorder.model.SavedVideoItem;
import com.brilerel.xboxOneGameRecorder.ui.fragments.help.HelpFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Logger;

public class SavedVideosFragment extends Fragment {
    private final static Logger logger = Logger.getLogger(HelpFragment.class.getName());
    private ArrayList<SavedVideoItem> savedVideoItemArrayList = new ArrayList<>();
    private Context context;
    private XboxAPI xboxAPI;
    private ListView savedVideosListView;
    private LinearLayout givePermissionsLayout;
    private LinearLayout noVideosLayout;
    private SavedVideoListAdapter adapter;
    private SharedPreferences sharedpref;
    private boolean hasPermissionToSeeFiles = false;


    public SavedVideosFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_saved_videos, container, false);
        // context is set in onAttach, which runs before onCreateView, so it is non-null here; the
        // file name matches the one SettingsFragment writes to.
        sharedpref = context.getSharedPreferences("xboxAppSettings",
                Context.MODE_PRIVATE);
        savedVideosListView = root.findViewById(R.id.saved_videos_list);
        givePermissionsLayout = root.findViewById(R.id.give_permissions_layout);
        noVideosLayout = root.findViewById(R.id.no_videos_layout);

        // A fresh list is made for each new view, so items from an earlier view are not listed
        // twice; later code only appends to this same instance, so the adapter keeps seeing it.
        savedVideoItemArrayList = new ArrayList<>();
        adapter = new SavedVideoListAdapter(savedVideoItemArrayList, context);
        savedVideosListView.setAdapter(adapter);

        // The check has a side effect: when it fails it has already started the system permission
        // request.
        if (isStoragePermissionGranted(context)) {
            changeUIToShowSavedVideos();
        } else {
            savedVideosListView.setVisibility(View.GONE);
            givePermissionsLayout.setVisibility(View.VISIBLE);
            // A tap re-runs the check, which requests permission again if it is still denied, and
            // switches to the list only when both permissions are now held.
            givePermissionsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isStoragePermissionGranted(context)) {
                        changeUIToShowSavedVideos();
                    }
                }
            });
        }
        return root;
    }

    /**
     * Shared end point of both grant paths: hides the permission prompt, shows the list and fills
     * it from disk.
     */
    private void changeUIToShowSavedVideos() {
        hasPermissionToSeeFiles = true;
        savedVideosListView.setVisibility(View.VISIBLE);
        givePermissionsLayout.setVisibility(View.GONE);
        createAndShowSavedVideos();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the code passed to requestPermissions below; only the first result, the write
        // permission, decides whether the list is shown.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    changeUIToShowSavedVideos();
                }
        }
    }

    /**
     * File.list() returns null when the folder does not exist or cannot be read, so null and an
     * empty array both lead to the empty-state layout.
     */
    private void createAndShowSavedVideos() {
        File externalFilesDir = Utils.getExternalFilesDir(context);
        File videosFolder = Utils.getVideosFolder(externalFilesDir);
        String[] videosFiles = videosFolder.list();
        if (videosFiles != null && videosFiles.length > 0) {
            savedVideosListView.setVisibility(View.VISIBLE);
            populateSavedVideoArrayList(externalFilesDir, videosFiles);
        } else {
            savedVideosListView.setVisibility(View.GONE);
            noVideosLayout.setVisibility(View.VISIBLE);
        }
    }

    private void populateSavedVideoArrayList(File externalFilesDir, String[] videosFiles) {
        // Sorting by plain string order sets the row order, for example "clip10.mp4" before
        // "clip2.mp4".
        Arrays.sort(videosFiles);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        for (String videoFile : videosFiles) {
            // Each entry is resolved under the external files directory plus the fixed app
            // subfolder name, and that File is used for deleting, sizing, dating and playback.
            File file = new File(externalFilesDir, "/xboxOneGameRecorderApp/" + videoFile);
            // leftover raw streams are removed instead of listed
            if (videoFile.endsWith("h264")) {
                file.delete();
                continue;
            }
            // The dot is escaped because split takes a regex; the title is the text before the
            // first dot, so "match.final.mp4" is shown as "match".
            String[] fileNameHavingExtension = videoFile.split("\\.");
            Uri videoURI = Uri.fromFile(file);
            String size = Utils.getFileSizeString(file);
            String videoDuration = Utils.getFileDurationString(videoURI, context);
            // lastModified is milliseconds since the epoch, formatted as day/month/year in the
            // device locale.
            String date = sdf.format(new Date(file.lastModified()));
            savedVideoItemArrayList.add(new SavedVideoItem(fileNameHavingExtension[0], videoDuration,
                    size, date, file));
        }
        // The folder may hold only h264 files, which are all deleted above, so the list can still
        // be empty here even though the folder was not.
        if (savedVideoItemArrayList.size() == 0) {
            savedVideosListView.setVisibility(View.GONE);
            noVideosLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The cast fails when the host does not implement XboxAPI; it is rethrown with a
            // message naming the host, and context is only stored after a successful cast.
            xboxAPI = (XboxAPI) context;
            this.context = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement XboxAPI");
        }
    }

    /**
     * Returns true only when both storage permissions are held, or always below API 23. Otherwise
     * it requests both with code 1 and returns false at once, because the user's answer arrives
     * later through onRequestPermissionsResult.
     */
    private boolean isStoragePermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                Log.v("Storage Permission", "Permission is granted");
                return true;
            } else {
                Log.v("Storage Permission", "Permission is revoked");
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("Storage Permission", "Permission is granted");
            return true;
        }
    }

}
