/*
 * Tests the saved-videos list and the home summary against a folder prepared before each test. The
 * folder holds a real recording made through VideoFileHandler, a cut copy named clip.2.mp4 and a
 * leftover ten-byte .h264 file, with durations registered for both MP4s. The list shows only MP4s,
 * removes the leftover .h264, shares and plays files through content URIs and deletes on confirm.
 * The home screen counts and sums what remains. Permissions are granted per test, and one test
 * checks both screens without them.
 */
package com.brilerel.xboxOneGameRecorder.ui;

import static com.brilerel.xboxOneGameRecorder.Screens.idle;
import static com.brilerel.xboxOneGameRecorder.Screens.launch;
import static com.brilerel.xboxOneGameRecorder.Screens.shownTexts;
import static com.brilerel.xboxOneGameRecorder.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.brilerel.xboxOneGameRecorder.MainActivity;
import com.brilerel.xboxOneGameRecorder.R;
import com.brilerel.xboxOneGameRecorder.common.Utils;
import com.brilerel.xboxOneGameRecorder.remote.nano.consumer.H264Frame;
import com.brilerel.xboxOneGameRecorder.service.stream.VideoFileHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import console.ConsoleStandIn;

@RunWith(RobolectricTestRunner.class)
public class SavedVideosTest {
    private File folder;
    private File recorded;
    private File copied;
    private MainActivity activity;

    @Before
    public void fillTheVideosFolder() throws Exception {
        // The same folder the app writes recordings to, under its external Movies directory.
        folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "xboxOneGameRecorderApp");
        VideoFileHandler handler = new VideoFileHandler();
        handler.setContext(RuntimeEnvironment.getApplication());
        // Number 1 gives xboxOneGameRecording_01.mp4, and index 5 makes the handler write the
        // whole clip.
        handler.createNewVideoFile(1);
        handler.saveFrame(new H264Frame(Files.readAllBytes(Paths.get(ConsoleStandIn.CLIP))), 5);
        handler.convertToMP4AndSave();
        // Any temp file for number 1 is removed, so the only .h264 in the folder is the one
        // written below.
        handler.deleteTempFile();
        recorded = handler.getVideoMP4File();
        copied = new File(folder, "clip.2.mp4");
        // Arrays.copyOf keeps the first 3000 bytes, padding with zeros if the recording is
        // shorter, so the copy has its own size.
        Files.write(copied.toPath(), Arrays.copyOf(Files.readAllBytes(recorded.toPath()), 3000));
        // A ten-byte .h264 under number 2, which opening the list is expected to delete.
        Files.write(new File(folder, "xboxOneGameRecording_2.h264").toPath(), new byte[10]);
        // 1200 ms reads as "~1 sec" and 61000 ms as "~1 min", and their sum of 62200 ms shows on
        // home as "~1 minutes".
        knowDuration(recorded, "1200");
        knowDuration(copied, "61000");
    }

    private static void knowDuration(File file, String milliseconds) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, milliseconds);
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private ListView openSavedVideos() {
        activity = launch();
        activity.findViewById(R.id.main_layout_btn_videos_lib).performClick();
        idle();
        return activity.findViewById(R.id.saved_videos_list);
    }

    private static View row(ListView list, int position) {
        // Asking the adapter for a fresh row with no recycled view gives the row's texts and
        // working buttons without the ListView laying out children.
        return list.getAdapter().getView(position, null, list);
    }

    private static Uri contentUri(File file) {
        // The content URI the app is expected to hand out for a file, made of its authority, the
        // videos path and the file name.
        return Uri.parse("content://com.brilerel.xboxOneGameRecorder.provider/videos/" + file.getName());
    }

    @Test
    public void listsTheMp4sAndSharesAndPlaysThem() {
        grantStorage();
        ListView list = openSavedVideos();
        // Two rows, because the .h264 file is not listed.
        assertEquals(2, list.getAdapter().getCount());
        // "clip.2.mp4" shows as "clip", not "clip.2", and 61000 ms gives "~1 min".
        assertEquals(Arrays.asList("clip", Utils.getFileSizeString(copied), "~1 min"), shownTexts(row(list, 0)).subList(0, 3));
        assertEquals(Arrays.asList("xboxOneGameRecording_01", Utils.getFileSizeString(recorded), "~1 sec"), shownTexts(row(list, 1)).subList(0, 3));
        // Opening the list removed the leftover .h264 file.
        assertFalse(new File(folder, "xboxOneGameRecording_2.h264").exists());

        row(list, 1).findViewById(R.id.share_video_btn).performClick();
        // Sharing goes through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(contentUri(recorded), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_message)));

        row(list, 1).findViewById(R.id.play_video_btn).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(contentUri(recorded), play.getData());
        assertEquals("video/*", play.getType());
    }

    @Test
    public void deletesARecordingOnlyWhenConfirmed() {
        grantStorage();
        ListView list = openSavedVideos();
        // Row 0 is the copied clip.
        row(list, 0).findViewById(R.id.delete_video_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button leaves both the file and the row count as they were.
        idle();
        assertTrue(copied.exists());
        assertEquals(2, list.getAdapter().getCount());

        row(list, 0).findViewById(R.id.delete_video_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, the file is gone and the adapter drops its row without the screen
        // being reopened.
        assertFalse(copied.exists());
        assertEquals(1, list.getAdapter().getCount());

        activity.findViewById(R.id.navigation_home_button).performClick();
        idle();
        // The home summary now counts only the recorded file, whose 1200 ms gives "~1 seconds".
        assertTrue(shows(activity, "You recorded 1 videos"));
        assertTrue(shows(activity, "For a total time of ~1 seconds!"));
    }

    @Test
    public void homeSumsTheDurations() {
        grantStorage();
        // The one .h264 in the folder is removed first, so home sees just the two MP4s.
        folder.listFiles((dir, name) -> name.endsWith("h264"))[0].delete();
        MainActivity activity = launch();
        assertTrue(shows(activity, "You recorded 2 videos"));
        // 1200 + 61000 = 62200 ms, shown as "~1 minutes".
        assertTrue(shows(activity, "For a total time of ~1 minutes!"));
        assertTrue(shows(activity, "Great Job!"));
    }

    @Test
    public void showsTheNoVideosLayoutForAnEmptyFolder() {
        grantStorage();
        // Empties the folder of both the MP4s and the .h264 file.
        for (File file : folder.listFiles()) file.delete();
        ListView list = openSavedVideos();
        assertFalse(list.isShown());
        assertTrue(activity.findViewById(R.id.no_videos_layout).isShown());
    }

    @Test
    public void asksForPermissionBeforeListing() {
        // No storage permission is granted in this test before the list opens.
        ListView list = openSavedVideos();
        assertTrue(shadowOf(activity).getLastRequestedPermission() != null);
        assertTrue(activity.findViewById(R.id.give_permissions_layout).isShown());
        assertFalse(list.isShown());
        // A new home screen without storage permission reports no videos, though two are on disk.
        assertTrue(shows(launch(), "You didn't record any videos..."));

        grantStorage();
        // activity still holds the list screen, not the home screen from launch(). After the
        // grant, tapping the give-permissions layout lists the files at once, with no idle needed.
        activity.findViewById(R.id.give_permissions_layout).performClick();
        assertTrue(list.isShown());
        assertEquals(2, list.getAdapter().getCount());
    }
}
