/*
 * Exercises VideoFileHandler on its own. A recording number opens a temp .h264 file under the
 * app's Movies folder, saveFrame appends frames to it by stream index, and convertToMP4AndSave
 * turns it into a numbered MP4. The tests pin down which frames land in the temp file, how both
 * files are named, when a number may be reused, and that a short clip loses no pictures.
 */
package com.brilerel.xboxOneGameRecorder.service.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brilerel.xboxOneGameRecorder.remote.nano.consumer.H264Frame;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import console.ConsoleStandIn;

@RunWith(RobolectricTestRunner.class)
public class VideoFileHandlerTest {
    private VideoFileHandler handler;

    @Before
    public void createHandler() {
        handler = new VideoFileHandler();
        handler.setContext(RuntimeEnvironment.getApplication());
    }

    /**
     * One-byte frames make the temp file's bytes spell out which frames were written, and in what
     * order.
     */
    private static H264Frame frame(int value) {
        return new H264Frame(new byte[]{(byte) value});
    }

    @Test
    public void aRecordingStartsWithTheFirstFiveFramesOfTheStream() throws Exception {
        ArrayList<H264Frame> initialFrames = new ArrayList<>();
        for (int i = 0; i < 5; i++) initialFrames.add(frame(i));
        handler.setInitialFrames(initialFrames);

        assertTrue(handler.createNewVideoFile(7));
        // Indexes 0 to 4 are left out because the five initial frames take their place, so of
        // frames 10 to 16 only 15 and 16 (indexes 5 and 6) follow bytes 0 to 4.
        for (int i = 0; i < 7; i++) handler.saveFrame(frame(10 + i), i);
        // The same number while recording keeps the file.
        assertFalse(handler.createNewVideoFile(7));
        handler.saveFrame(frame(17), 7);

        // The temp name carries the bare number 7, while the MP4 name pads it to two digits.
        File temp = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Movies"), "xboxOneGameRecorderApp/xboxOneGameRecording_7.h264");
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 15, 16, 17}, Files.readAllBytes(temp.toPath()));
    }

    @Test
    public void theMp4IsNumberedWithTwoDigitsAndADiscardOrAFailureFreesTheNumber() throws Exception {
        H264Frame clip = new H264Frame(Files.readAllBytes(Paths.get(ConsoleStandIn.CLIP)));
        handler.createNewVideoFile(7);
        // Index 5 is the first one written, so the whole clip goes into the file even though no
        // initial frames were set.
        handler.saveFrame(clip, 5);
        assertTrue(handler.convertToMP4AndSave());
        assertEquals("xboxOneGameRecording_07.mp4", handler.getVideoMP4File().getName());

        // Deleting the MP4 clears getVideoMP4File and frees number 7, so createNewVideoFile(7)
        // starts fresh again.
        assertTrue(handler.deleteMP4File());
        assertNull(handler.getVideoMP4File());
        assertTrue(handler.createNewVideoFile(7));

        // A different number starts a new recording, even though number 7 was just opened.
        handler.createNewVideoFile(12);
        handler.saveFrame(clip, 5);
        assertTrue(handler.convertToMP4AndSave());
        assertEquals("xboxOneGameRecording_12.mp4", handler.getVideoMP4File().getName());

        // A Stop with no temp file left fails, and frees the number too.
        handler.deleteTempFile();
        assertFalse(handler.convertToMP4AndSave());
        assertTrue(handler.createNewVideoFile(12));
    }

    @Test
    public void aRecordingOfUnderASecondKeepsEveryFrameInTheMp4() throws Exception {
        // The first 10 pictures of the 25-a-second clip, cut where the 11th slice starts.
        byte[] clip = Files.readAllBytes(Paths.get(ConsoleStandIn.CLIP));
        int slices = 0, end = 0;
        // The scan starts at index 1 and stops on the 11th slice start, which leaves end on that
        // slice's 0,0,1. The copy therefore holds the first ten slices, 0.4 s at 25 pictures a
        // second.
        while (slices < 11) {
            end++;
            // The low five bits of the byte after a 0,0,1 start code are the H.264 NAL unit type,
            // and types 1 and 5 are coded slices.
            int nalType = clip[end + 3] & 0x1F;
            if (clip[end] == 0 && clip[end + 1] == 0 && clip[end + 2] == 1 && (nalType == 1 || nalType == 5)) slices++;
        }
        handler.createNewVideoFile(3);
        handler.saveFrame(new H264Frame(Arrays.copyOfRange(clip, 0, end)), 5);
        assertTrue(handler.convertToMP4AndSave());

        // MovieCreator rereads the written MP4, and ten samples means none of the ten pictures was
        // dropped.
        assertEquals(10, MovieCreator.build(handler.getVideoMP4File().getPath()).getTracks().get(0).getSamples().size());
    }
}
