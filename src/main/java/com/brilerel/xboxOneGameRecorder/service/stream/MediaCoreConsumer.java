/*
 * Wraps one VideoStreamService set up for H.264 (AVC) at 1280x720 and passes texture lifecycle
 * events, setup values and recording commands on to it. Callers supply the XboxAPI, context,
 * shared preferences and initial frames before startDecoding, because starting and stopping both
 * read the controller's connection state through the XboxAPI stored here. A recording runs as
 * record and pause toggles, then stopRecording converts it to MP4, then
 * stopAndSaveStreamDialogAction keeps or discards that MP4.
 */
package com.brilerel.xboxOneGameRecorder.service.stream;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaFormat;

import com.brilerel.xboxOneGameRecorder.XboxAPI;
import com.brilerel.xboxOneGameRecorder.remote.nano.consumer.H264Frame;

import java.io.File;
import java.util.ArrayList;

public class MediaCoreConsumer {

    private VideoStreamService videoStreamService;

    public MediaCoreConsumer(){
        this.videoStreamService = new VideoStreamService(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
    }

    public void setSurfaceTextureEvent(SurfaceTextureEvent textureEvent){
        // TextureUpdated falls to default and does nothing. A size change stops decoding and
        // rebinds the texture but does not restart, so startDecoding has to be called again.
        switch (textureEvent.eventType){
            case TextureAvailable:
                videoStreamService.setSurfaceTexture(textureEvent.surfaceTexture);
                break;
            case TextureSizeChanged:
                stopDecoding();
                videoStreamService.setSurfaceTexture(textureEvent.surfaceTexture);
                break;
            case TextureDestroyed:
                videoStreamService.removeSurfaceTexture();
                stopDecoding();
                break;
            default:
                break;
        }
    }

    public void setXboxAPI(XboxAPI xboxAPI){
        videoStreamService.setXboxAPI(xboxAPI);
    }
    public void setContext(Context context){videoStreamService.setContext(context);}

    public void setInitialFrames(ArrayList<H264Frame> initialFrames){
        videoStreamService.setInitialFrames(initialFrames);
    }

    public void startDecoding(){
        // setXboxAPI must come first, because this check dereferences the stored API.
        if(videoStreamService.getXboxAPI().getXboxController().isConnected()) {
            videoStreamService.start();
        }
    }

    private void stopDecoding(){
        if(videoStreamService.getXboxAPI().getXboxController().isConnected()) {
            videoStreamService.stop();
        }
    }

    public void recordStream(){
        videoStreamService.setIsRecording(true);
    }

    public void pauseStream(){
        videoStreamService.setIsRecording(false);
    }

    /**
     * Returns false when the MP4 conversion fails.
     */
    public boolean stopRecording(){
        return videoStreamService.stopAndSaveTempRecord();
    }

    /**
     * True counts the recording as saved and moves on to the next number; false deletes the MP4
     * and returns whether the delete succeeded.
     */
    public boolean stopAndSaveStreamDialogAction(boolean isSave){
        return videoStreamService.stopAndSaveRecord(isSave);
    }

    public void setSharedPref(SharedPreferences sharedPref){
        videoStreamService.setSharedprefAndInitRecordingNum(sharedPref);
    }

    public File getMP4File() {return videoStreamService.getMP4File();}
}
