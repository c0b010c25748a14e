/*
 * Writes recorded H.264 frames to a raw temp file in an app folder under the external files
 * directory, then wraps that file into an MP4 with mp4parser. createNewVideoFile opens a file for
 * a recording number, saveFrame appends frames to it, and convertToMP4AndSave builds the MP4 and
 * keeps a reference to it so it can be returned or deleted. latestRecordingNum names both files
 * and is lowered when an MP4 is discarded or a conversion fails. setContext must come before
 * createVideosFolder, which resolves the directory from the context.
 */
package com.brilerel.xboxOneGameRecorder.service.stream;

import android.content.Context;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.brilerel.xboxOneGameRecorder.common.Utils;
import com.brilerel.xboxOneGameRecorder.remote.nano.consumer.H264Frame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class VideoFileHandler {

    public static final String FOLDER_MAIN = "xboxOneGameRecorderApp";
    public static final String FILE_PREFIX = "xboxOneGameRecording_";
    private Context context;
    private File externalFilesDir = null;
    private File videoTempFile;
    private File videoMP4File;
    private ArrayList<H264Frame> initialFrames = new ArrayList<>();
    private int latestRecordingNum;

    public void createVideosFolder(){
        // The directory is resolved once and then cached for all later paths.
        if(externalFilesDir == null){
            externalFilesDir = Utils.getExternalFilesDir(context);
        }
        File videosFolder = new File(externalFilesDir, FOLDER_MAIN);
        if(!videosFolder.exists()){ videosFolder.mkdirs(); }
    }

    public boolean createNewVideoFile(int recordingNum){
        createVideosFolder();
        // The same number with a file already open returns false, so the caller keeps its frame
        // counter. Example: a call with 3 creates xboxOneGameRecording_3.h264 and returns true; a
        // second call with 3 returns false.
        if (latestRecordingNum == recordingNum && videoTempFile != null) return false;

        latestRecordingNum = recordingNum;
        videoTempFile = new File(externalFilesDir, "/" + FOLDER_MAIN + "/" + FILE_PREFIX + latestRecordingNum +".h264");
        // An existing file with this name is kept, so new frames are appended after its old
        // content.
        if (!videoTempFile.exists()){
            try {
                videoTempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public void saveFrame(H264Frame frame, int frameNum){
        if(videoTempFile == null) return;

        // the first frames of a recording are taken from the stored initial frames
        if(frameNum < 5) frame = initialFrames.get(frameNum);
        FileOutputStream outputStream = null;
        try {
            // Opened in append mode and closed after every frame, so each write goes to the end of
            // the file.
            outputStream = new FileOutputStream(videoTempFile, true);
            outputStream.write(frame.RawData);
        } catch (IOException e){
            e.printStackTrace();
        } finally {
            if(outputStream != null){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setInitialFrames(ArrayList<H264Frame> initialFrames){
        // Repeated calls append, so the first five entries always come from the earliest list
        // supplied.
        this.initialFrames.addAll(initialFrames);
    }

    public int getInitialFramesSize(){
        return this.initialFrames.size();
    }

    public boolean convertToMP4AndSave(){
        try {
            String latestRecordingNumToStr = String.valueOf(latestRecordingNum);
            // Only the MP4 name gets a zero pad. For example, 7 gives xboxOneGameRecording_07.mp4
            // while the temp file stays xboxOneGameRecording_7.h264; 12 is left as it is.
            if(latestRecordingNum < 10){
                latestRecordingNumToStr = "0" + latestRecordingNumToStr;
            }
            videoMP4File = new File(externalFilesDir, "/" + FOLDER_MAIN + "/" + FILE_PREFIX + latestRecordingNumToStr +".mp4");
            String h264 = videoTempFile.getAbsolutePath();
            // Parses the raw NAL stream into a track; DefaultMp4Builder then wraps that single
            // track into an MP4 container.
            H264TrackImpl h264Track = new H264TrackImpl(new FileDataSourceImpl(h264));
            Log.i("TAG", h264Track.toString());
            Movie movie = new Movie();
            movie.addTrack(h264Track);
            Container mp4file = new DefaultMp4Builder().build(movie);

            // FileOutputStream replaces any existing MP4 with the same name.
            FileChannel fc = new FileOutputStream(videoMP4File).getChannel();
            try {
                mp4file.writeContainer(fc);
            } finally {
                // Closing the track closes its data source over the temp file.
                fc.close();
                h264Track.close();
            }
            return true;
        } catch (Exception e){
            // Any failure while parsing or writing deletes the temp file, so the raw frames are
            // not kept, and lowers the number, so the next createNewVideoFile starts a fresh file.
            deleteTempFile();
            latestRecordingNum--;
            e.printStackTrace();
            return false;
        }
    }

    public boolean deleteTempFile() {
        return deleteFile("h264");
    }

    public boolean deleteMP4File() {
        if(deleteFile("mp4")){
            // Lowering the number after a discard lets the next recording reuse it.
            latestRecordingNum--;
            return true;
        }
        return false;
    }

    private boolean deleteFile(String extension) {
        // The extension picks one of the two tracked files; a file that is missing or unset
        // returns false.
        if ("h264".equals(extension) && videoTempFile != null && videoTempFile.exists()) {
            return videoTempFile.delete();
        } else if ("mp4".equals(extension) && videoMP4File != null && videoMP4File.exists()) {
            return videoMP4File.delete();
        }
        return false;
    }

    public File getVideoMP4File() {
        // Returns null if no conversion has run or the MP4 has since been removed.
        if (videoMP4File == null) {
            return null;
        } else {
            return videoMP4File.exists() ? videoMP4File : null;
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
