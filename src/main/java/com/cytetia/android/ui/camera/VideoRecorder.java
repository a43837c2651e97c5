package com.cytetia.android.ui.camera;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.MediaRecorder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Surface;

import com.cytetia.android.CytetiaApp;
import com.cytetia.android.utils.DeviceSupport;
import com.cytetia.android.utils.Preferences;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the frames GLCameraRenderer draws, with the microphone's sound, into an MP4 file: the
 * platform's MediaRecorder takes the frames on its input surface (Android 5 and later). When the
 * recorder fails, "cytetia.video_encoding_failed" is broadcast.
 */
@TargetApi(21)
public class VideoRecorder {
    private static final String TAG = "VideoRecorder";

    private MediaRecorder recorder;
    private String videoFile;
    private int width;
    private int height;
    private volatile int frameCount;
    private volatile boolean active;

    /**
     * The size of the video, in the orientation it is shown in, and a new file for it in the media
     * directory.
     */
    public void setup(int width, int height) {
        this.width = width;
        this.height = height;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        videoFile = new File(DeviceSupport.getMediaDirectory(), "VID_" + timeStamp + ".mp4").getPath();
    }

    /**
     * The bit rate is the "capture_bitrate_android" setting, else 5 bits per pixel per second.
     */
    public void start() {
        frameCount = 0;
        recorder = new MediaRecorder();
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                Log.e(TAG, "recorder error " + what + "/" + extra);
                fail();
            }
        });
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoSize(width, height);
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncodingBitRate(Preferences.getInt("capture_bitrate_android", width * height * 5));
            recorder.setOutputFile(videoFile);
            recorder.prepare();
            recorder.start();
            active = true;
        } catch (IOException e) {
            Log.e(TAG, "cannot prepare the recorder: " + e);
            fail();
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot start the recorder: " + e);
            fail();
        }
    }

    /**
     * Where the renderer draws the frames to record.
     */
    Surface getSurface() {
        return recorder.getSurface();
    }

    /**
     * The renderer drew one more frame to the surface.
     */
    void frameRendered() {
        frameCount++;
    }

    /**
     * Ends the file. A recorder that got no frame cannot end it, and says so in the log.
     */
    public void stop() {
        if (active) {
            active = false;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "stop failed after " + frameCount + " frames: " + e);
            }
        }
    }

    public void release() {
        stop();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void fail() {
        active = false;
        LocalBroadcastManager.getInstance(CytetiaApp.getAppContext()).sendBroadcast(
                new Intent("cytetia.video_encoding_failed"));
    }

    public String getVideoFile() {
        return videoFile;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isActive() {
        return active;
    }
}
