/*
 * Runs the remote screen end to end under Robolectric against a ConsoleStandIn that streams a
 * stored H.264 clip over loopback. Each test connects the app's controller, opens the remote
 * screen and fires the texture listener by hand. Most also wait for the five initial frames and
 * start the broadcast before recording, pausing or stopping. Media metadata is registered ahead
 * for each MP4 the app will write, so the durations shown in dialogs are fixed. The console is
 * stopped after each test that started one.
 */
package com.brilerel.xboxOneGameRecorder.ui;

import static com.brilerel.xboxOneGameRecorder.Screens.idle;
import static com.brilerel.xboxOneGameRecorder.Screens.launch;
import static com.brilerel.xboxOneGameRecorder.Screens.prefs;
import static com.brilerel.xboxOneGameRecorder.Screens.shownTexts;
import static com.brilerel.xboxOneGameRecorder.Screens.shows;
import static com.brilerel.xboxOneGameRecorder.Screens.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brilerel.xboxOneGameRecorder.MainActivity;
import com.brilerel.xboxOneGameRecorder.R;
import com.brilerel.xboxOneGameRecorder.common.Utils;
import com.brilerel.xboxOneGameRecorder.remote.XboxController;
import com.brilerel.xboxOneGameRecorder.views.CustomTextureView;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import console.ConsoleStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    /**
     * Both storage permissions, in the order the permission request is expected to list them.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private ConsoleStandIn console;
    private MainActivity activity;

    @Before
    public void startHost() {
        // The host's decoder, with input buffers as large as the app asks for.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(100000, 100000, (in, out) -> in.position(in.limit())));
    }

    @After
    public void stopConsole() throws Exception {
        // console stays null in tests that never create one, such as the one using a bare socket.
        if (console != null) console.stop();
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    private void openRemote() throws Exception {
        activity = launch();
        // The controller connects to loopback, where a ConsoleStandIn or a bare socket listens.
        activity.getXboxController().connect("127.0.0.1");
        waitUntil(() -> activity.getXboxController().isConnected());
        activity.findViewById(R.id.navigation_remote_button).performClick();
        idle();
        CustomTextureView textureView = activity.findViewById(R.id.textureView);
        // The texture view gets no real surface here, so the test calls its listener directly with
        // a 1280×720 SurfaceTexture, as the platform would once the view's texture is ready.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
    }

    private void openRemoteStreaming() throws Exception {
        openRemoteWithFrames();
        activity.findViewById(R.id.start_broadcast_layout).performClick();
        idle();
        // The start layout turns GONE once the broadcast has started.
        assertEquals(View.GONE, activity.findViewById(R.id.start_broadcast_layout).getVisibility());
    }

    private void openRemoteWithFrames() throws Exception {
        console = new ConsoleStandIn("Test Console", ConsoleStandIn.CLIP);
        console.start();
        openRemote();
        // The broadcast refuses to start until the controller holds five initial frames, as
        // isNotReadyBeforeFiveFrames checks.
        waitUntil(() -> activity.getXboxController().getInitialStreamFrames().size() == 5);
    }

    private boolean isShown(int id) {
        // isShown is true only when the view and every ancestor are visible, so a hidden parent
        // also counts as not shown.
        return activity.findViewById(id).isShown();
    }

    private static File videosFolder() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "xboxOneGameRecorderApp");
    }

    /**
     * The host's media service knows the duration of the MP4 that the app will write.
     */
    private void knowDuration(String mp4Name) {
        // The 1200 ms is registered for the file's Uri before the app writes it, so the save
        // dialog's duration reads "~1 sec".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(videosFolder(), mp4Name))),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1200");
    }

    private void record(String mp4Name) throws Exception {
        knowDuration(mp4Name);
        activity.findViewById(R.id.start_pause_record_switch).performClick();
        assertTrue(isShown(R.id.record_upper_note_text));
        // Forty rounds of a 25 ms sleep and a looper idle give about a second of real time. During
        // it the console's frames reach the recording while main-thread work keeps running.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            idle();
        }
        // Stop leads to the save dialog that the callers read as the latest dialog.
        activity.findViewById(R.id.stop_save_btn).performClick();
        idle();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void isNotReadyBeforeFiveFrames() throws Exception {
        // The bare server socket listens on the stream port with a backlog of one and never sends
        // anything. The app can connect, but no frame ever arrives, and try-with-resources closes
        // the socket at the end.
        try (ServerSocket silentConsole = new ServerSocket(XboxController.STREAM_PORT, 1, InetAddress.getLoopbackAddress())) {
            openRemote();
            activity.findViewById(R.id.start_broadcast_layout).performClick();
            idle();
            // Without five frames, the start tap shows this message and leaves the start layout in
            // place.
            assertTrue(shows(activity, "Not ready. Please wait 5 sec and try again"));
            assertTrue(isShown(R.id.start_broadcast_layout));
        }
    }

    @Test
    public void recordsSavesAndDiscards() throws Exception {
        grantStorage();
        openRemoteStreaming();

        // The expected name is passed so its duration can be registered before the app writes the
        // file.
        record("xboxOneGameRecording_01.mp4");
        AlertDialog saveDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first save in an empty folder takes number 1.
        assertEquals("Recording 1", dialogText(saveDialog, R.id.row_file_name_value));
        File saved = new File(videosFolder(), "xboxOneGameRecording_01.mp4");
        assertEquals(Utils.getFileSizeString(saved), dialogText(saveDialog, R.id.row_file_size_value));
        // "~1 sec" comes from the 1200 ms registered by record, not from the file itself.
        assertEquals("~1 sec", dialogText(saveDialog, R.id.row_file_time_value));
        saveDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button saves the file and raises the stored saved-recordings count from 0
        // to 1.
        assertEquals(1, prefs().getInt("NUMBER_OF_APP_SAVED_RECORDINGS_KEY", 0));
        // The first save, after one counted connection, asks for a rating.
        assertTrue(shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Enjoying the app?"));

        record("xboxOneGameRecording_02.mp4");
        AlertDialog discardDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Recording 2", dialogText(discardDialog, R.id.row_file_name_value));
        // The neutral button discards, leaving only the first MP4 and no temp file in the folder.
        discardDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();

        assertEquals(Arrays.asList("xboxOneGameRecording_01.mp4"), Arrays.asList(videosFolder().list()));
        Movie movie = MovieCreator.build(new File(videosFolder(), "xboxOneGameRecording_01.mp4").getPath());
        Track track = movie.getTracks().get(0);
        // "vide" is the MP4 handler type of a video track, and more than ten samples means frames
        // beyond the five initial ones were kept.
        assertEquals("vide", track.getHandler());
        assertTrue(track.getSamples().size() > 10);
    }

    @Test
    public void pausesAndAsksToSaveWhenLeftWhileRecording() throws Exception {
        grantStorage();
        openRemoteStreaming();
        knowDuration("xboxOneGameRecording_01.mp4");
        Switch recordSwitch = activity.findViewById(R.id.start_pause_record_switch);
        recordSwitch.performClick();
        // The second tap comes after 200 ms of recording and pauses it rather than stopping.
        Thread.sleep(200);
        idle();
        recordSwitch.performClick();
        // After the pause the paused note replaces the recording note.
        assertTrue(isShown(R.id.paused_upper_note_text));
        assertFalse(isShown(R.id.record_upper_note_text));

        // Leaving for home while paused brings up a dialog with the forgot-to-save message.
        activity.findViewById(R.id.navigation_home_button).performClick();
        idle();
        String message = activity.getString(R.string.forgot_to_save_stream_msg);
        assertEquals(message, dialogText(ShadowDialog.getLatestDialog(), R.id.dialog_msg));
    }

    @Test
    public void aTapOnTheSwitchBeforeTheStreamOnlyStartsTheStream() throws Exception {
        grantStorage();
        openRemoteWithFrames();
        // With the broadcast not yet started, the first switch tap starts the stream and does not
        // begin recording.
        activity.findViewById(R.id.start_pause_record_switch).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.start_broadcast_layout).getVisibility());
        assertFalse(isShown(R.id.record_upper_note_text));
    }

    @Test
    public void asksForStoragePermissionToRecord() throws Exception {
        openRemoteStreaming();
        Switch recordSwitch = activity.findViewById(R.id.start_pause_record_switch);
        recordSwitch.performClick();
        // Until the answer comes, the switch stays stopped, as it does when the answer is no.
        assertFalse(recordSwitch.isChecked());
        // Robolectric records the permission request instead of showing a prompt, so the test
        // reads it back and answers by calling onRequestPermissionsResult itself.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));

        grantStorage();
        // Permissions are granted in the shadow before the callback, so the app's own permission
        // checks agree with the GRANTED results passed here.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        idle();
        assertTrue(recordSwitch.isChecked());
        assertTrue(isShown(R.id.record_upper_note_text));
    }

    @Test
    public void stopWithNothingRecordedSaysSoAndKeepsSavedFiles() throws Exception {
        grantStorage();
        // A stored count of 1 and a three-byte _01 file give a state where one recording was
        // already saved.
        prefs().edit().putInt("NUMBER_OF_APP_SAVED_RECORDINGS_KEY", 1).commit();
        videosFolder().mkdirs();
        File earlier = new File(videosFolder(), "xboxOneGameRecording_01.mp4");
        Files.write(earlier.toPath(), new byte[]{1, 2, 3});
        knowDuration(earlier.getName());
        openRemoteStreaming();
        // Stop with no recording started has no temp file to convert, so it fails with this
        // message and deletes nothing.
        activity.findViewById(R.id.stop_save_btn).performClick();
        idle();
        assertTrue(shows(activity, "Couldn't save stream temp file, Please go back to the xbox main menu, restart this app and connect again."));
        assertEquals(Arrays.asList("xboxOneGameRecording_01.mp4"), Arrays.asList(videosFolder().list()));

        // The next recording takes the next free number and starts with the initial frames.
        record("xboxOneGameRecording_02.mp4");
        AlertDialog saveDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Recording 2", dialogText(saveDialog, R.id.row_file_name_value));
        saveDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The earlier file still holds its three bytes, so saving recording 2 left number 1
        // untouched.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(earlier.toPath()));
        Movie movie = MovieCreator.build(new File(videosFolder(), "xboxOneGameRecording_02.mp4").getPath());
        assertTrue(movie.getTracks().get(0).getSamples().size() > 10);
    }
}
