/*
 * Decodes the console's H.264 video onto a display surface with an asynchronous MediaCodec and,
 * while recording, copies each frame it feeds to disk through VideoFileHandler. start polls the
 * XboxAPI controller until a frame carries SPS and PPS, then configures the codec with that data
 * and the current surface. After that the callbacks drive the loop: each free input buffer
 * receives the next frame, and each output buffer is rendered. recordingNum starts one past the
 * saved count in shared preferences and advances only when a recording is kept.
 */
package com.brilerel.xboxOneGameRecorder.service.stream;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.brilerel.xboxOneGameRecorder.XboxAPI;
import com.brilerel.xboxOneGameRecorder.common.Utils;
import com.brilerel.xboxOneGameRecorder.remote.nano.consumer.H264Frame;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class VideoStreamService extends MediaCodec.Callback {

    private String mimeType;
    private int videoWidth;
    private int videoHeight;
    private MediaCodec mediaCodec;
    private MediaFormat mediaFormat;
    /**
     * Becomes true once SPS and PPS have been fetched; after that, start skips fetching them.
     */
    private boolean initSpecificData = false;
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    private boolean initialized;
    private VideoFileHandler videoFileHandler;
    private boolean isRecording = false;
    private int frameNum = 0;
    private XboxAPI xboxAPI;
    private int recordingNum;
    private SharedPreferences sharedpref;

    public VideoStreamService(String mimeType, int videoWidth, int videoHeight) {
        this.mimeType = mimeType;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.initialized = false;
        videoFileHandler = new VideoFileHandler();

        try {
            // If creation fails, mediaCodec stays null and stop skips the codec calls.
            this.mediaCodec = MediaCodec.createDecoderByType(this.mimeType);
        } catch (IOException e) {
            e.printStackTrace();
        }
        surface = null;
        surfaceTexture = null;
    }

    public void setSharedprefAndInitRecordingNum(SharedPreferences sharedpref){
        this.sharedpref = sharedpref;
        // For example, four saved recordings make the next number 5.
        this.recordingNum = Utils.getNumOfSavedRecordings(sharedpref) + 1;
    }

    public void setXboxAPI(XboxAPI api){this.xboxAPI = api;}

    public void setContext(Context context){
        if(videoFileHandler != null){
            videoFileHandler.setContext(context);
            // The videos folder is created as soon as a context arrives.
            videoFileHandler.createVideosFolder();
        }
    }

    public XboxAPI getXboxAPI() {
        return xboxAPI;
    }

    private void setCodecSpecificData(byte[] spsData, byte[] ppsData) {
        // csd-0 and csd-1 are the MediaFormat keys for codec-specific data; for AVC they hold the
        // SPS and the PPS.
        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(spsData));
        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(ppsData));
        initSpecificData = true;
    }

    public void setSurfaceTexture(SurfaceTexture texture){
        this.surfaceTexture = texture;
        // The previous surface is released before it is replaced.
        if (this.surface != null) {
            this.surface.release();
        }
        this.surface = new Surface(this.surfaceTexture);
    }

    public void removeSurfaceTexture(){
        // The surface is released and cleared first, so start() configures nothing until a new
        // texture arrives.
        if (surface != null) surface.release();
        surface = null;
        surfaceTexture = null;
        stop();
        initialized = false;
    }

    public void start(){
        // Stays false unless the codec is configured and started; a failed stop or a missing
        // surface leaves it false.
        initialized = false;

        // stop() resets the codec to its uninitialized state so that it can be configured again;
        // if stop throws, start does nothing.
        if(stop() && surface != null){
            mediaFormat = getMediaFormat(mimeType, videoWidth, videoHeight);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, videoWidth);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, videoHeight);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Requests decoding as fast as possible. The key exists only from API 23.
                mediaFormat.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE);
            }

            if(!initSpecificData){
                byte[] spsData = null;
                byte[] ppsData = null;
                // wait until a frame with both SPS and PPS data has arrived
                while (spsData == null || ppsData == null){
                    H264Frame frame = xboxAPI.getXboxController().getVideoFrame();
                    if(frame != null){
                        spsData = frame.GetSpsDataPrefixed();
                        ppsData = frame.GetPpsDataPrefixed();
                    }
                }
                setCodecSpecificData(spsData, ppsData);
            }

            // The callback goes before configure, which sets the codec to asynchronous mode.
            mediaCodec.setCallback(this);
            mediaCodec.configure(mediaFormat, this.surface, null, 0);
            // Scales the decoded picture to fit the surface.
            mediaCodec.setVideoScalingMode(
                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mediaCodec.start();
            initialized = true;
        }
    }

    public boolean stop(){
        try{
            if (mediaCodec != null) {
                mediaCodec.stop();
                mediaCodec.reset();
            }
            return true;
        }catch (Exception ignored){
            return false;
        }
    }

    private static MediaFormat getMediaFormat(String mimeType, int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        // Each frame is put whole into one input buffer, so frames must stay within 100000 bytes.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100000);

        return format;
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        // Each free input buffer pulls the next frame from the controller.
        H264Frame videoRawFrame = xboxAPI.getXboxController().getVideoFrame();
        if (videoRawFrame != null && videoRawFrame.RawData != null) {
            byte[] data = videoRawFrame.RawData;
            ByteBuffer inputBuffer = codec.getInputBuffer(index);
            inputBuffer.put(data);
            // Queued with presentation time 0 and no flags.
            codec.queueInputBuffer(index, 0, data.length, 0, 0);

            if(canStartRecording()) {
                // The first recorded frame under a new number opens its file and resets frameNum
                // to 0, so saveFrame swaps in the stored initial frames at indices 0 to 4.
                if(videoFileHandler.createNewVideoFile(this.recordingNum)) {
                    frameNum = 0;
                }
                videoFileHandler.saveFrame(videoRawFrame, frameNum);
            }
            // Counts every fed frame, recording or not. It is reset only when a new file opens, so
            // later frames of the same recording keep rising past 4.
            frameNum++;
        } else {
            // With no frame available, an empty input is queued so the buffer goes back to the
            // codec.
            codec.queueInputBuffer(index, 0, 0, 0, 0);
        }
    }

    private boolean canStartRecording(){
        // Needs at least five initial frames, matching the indices that saveFrame replaces.
        return isRecording && this.videoFileHandler.getInitialFramesSize() >= 5;
    }

    public void setIsRecording(boolean isRecording){

        this.isRecording = isRecording;
    }

    public boolean stopAndSaveTempRecord(){
        isRecording = false;
        frameNum = 0;
        // Converts the temp file of the current recording.
        if(this.videoFileHandler.convertToMP4AndSave()){
            // The MP4 is written, so a temp file that could not be deleted does not fail the save.
            this.videoFileHandler.deleteTempFile();
            return true;
        }
        return false;
    }

    public boolean stopAndSaveRecord(boolean isSave){
        isRecording = false;
        frameNum = 0;
        if(isSave){
            // Keeping a recording bumps the stored count and moves to the next number, so the next
            // recording writes new files.
            Utils.updateNumOfSavedRecordings(sharedpref);
            this.recordingNum++;
            return true;
        } else {
           // recordingNum is left as it is while the handler lowers its own number. For example,
           // after discarding 5, the handler holds 4, so the next createNewVideoFile(5) opens a
           // fresh file for 5.
           return this.videoFileHandler.deleteMP4File();
        }
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        // Passing true renders the buffer to the configured surface.
        codec.releaseOutputBuffer(index, true);
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {

    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

    }

    public void setInitialFrames(ArrayList<H264Frame> initialFrames){
        this.videoFileHandler.setInitialFrames(initialFrames);
    }

    public File getMP4File() {return this.videoFileHandler.getVideoMP4File();}
}
