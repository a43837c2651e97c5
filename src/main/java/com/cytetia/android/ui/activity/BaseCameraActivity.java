package com.cytetia.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cytetia.android.R;
import com.cytetia.android.ui.camera.GLCameraRenderer;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.DeviceSupport;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.SCVideoUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the capture screens share: the camera (the chosen one, with its recording profile), the
 * record button and the take's timer, the filter label and the swipes that change filters, the
 * camera switch, the controls that turn with the device, and the hand-over of a finished take to
 * the uploader and PostCaptureActivity. A subclass records (MediaRecorder, or the GL frames) and
 * applies the filters. The layouts hold capture_button_recording, recording_time, filter_label,
 * switch_camera and the preview's frame camera_frame.
 */
public abstract class BaseCameraActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "BaseCameraActivity";

    /**
     * The camera's settings and the take's state. One for the process, so that warmUp can open the
     * camera before a screen needs it, and the camera chosen last is chosen again.
     */
    protected static class CameraState {
        public int cameraId;
        public int cameraFacing;
        public CamcorderProfile profile;
        public boolean recording;
        /** When the take began: the wall clock for its upload, the uptime for its length. */
        long startTime;
        long startUptime;
        private Camera warmCamera;

        /**
         * Opens the camera now; the next screen takes it open.
         */
        public synchronized void warmUp() {
            if (warmCamera == null) {
                warmCamera = Camera.open(cameraId);
            }
        }

        synchronized Camera open() {
            Camera camera = warmCamera != null ? warmCamera : Camera.open(cameraId);
            warmCamera = null;
            return camera;
        }

        /**
         * The take began now.
         */
        public void notifyRecording() {
            startTime = System.currentTimeMillis();
            startUptime = SystemClock.uptimeMillis();
        }

        /**
         * The same as notifyRecording.
         */
        public void notifyRecordingStarted() {
            notifyRecording();
        }
    }

    protected static final CameraState cameraState = new CameraState();
    /** The same state. */
    protected final CameraState state = cameraState;

    protected Camera camera;
    /** The preview's surface of the screens that show it in a SurfaceView. */
    protected SurfaceHolder surfaceHolder;
    /** The GL screen's view, its renderer and the texture the camera's preview goes to. */
    protected GLSurfaceView surfaceView;
    protected GLCameraRenderer renderer;
    protected SurfaceTexture surfaceTexture;
    protected boolean previewTextureSet;
    protected boolean previewing;
    protected int previewWidth;
    protected int previewHeight;
    protected int screenWidth;
    protected int screenHeight;
    /** How far the device is turned from portrait, clockwise: 0, 90, 180 or 270. */
    protected int orientation;
    /** The current filter's index, as CaptureVideoActivity counts it. */
    protected int currentFilter;
    /** The current filter's index, as GLCaptureVideoActivity counts it. */
    protected int filterIndex;
    /** Whether swipes change the filter and the label shows it. */
    protected boolean filtersEnabled = true;
    /** The longest take, in seconds: the take ends by itself then. */
    protected int duration = 60;
    /** The last take's length, in milliseconds. */
    protected long captureDuration;
    /** The controls that turn with the device. */
    protected final List<View> rotatableViews = new ArrayList<View>();
    protected final List<View> orientedViews = rotatableViews;

    private final Handler handler = new Handler();
    private OrientationEventListener orientationListener;
    private GestureDetector gestures;
    private Button recordButton;
    private Button switchButton;
    private TextView timeView;
    private TextView filterLabel;
    private boolean surfaceReady;
    private boolean ticking;

    /** Shows the take's time each second, and ends the take at duration seconds. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - state.startUptime;
            timeView.setText(String.format("%d:%02d", elapsed / 60000, elapsed / 1000 % 60));
            if (elapsed >= duration * 1000L) {
                finishRecording(true);
            } else {
                handler.postDelayed(this, 1000 - elapsed % 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        orientation = getDefaultOrientation();

        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees == ORIENTATION_UNKNOWN || state.recording) {
                    return;
                }
                int turned = (degrees + 45) / 90 % 4 * 90;
                if (turned != orientation) {
                    onRotationChanged(orientation, turned, turned - orientation);
                }
            }
        };

        gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                screenTouched(findViewById(R.id.camera_frame));
                return true;
            }

            /** A swipe to the left shows the next filter, one to the right the one before. */
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (filtersEnabled && Math.abs(velocityX) > Math.abs(velocityY)) {
                    changeFilter(velocityX < 0);
                }
                return true;
            }
        });
    }

    /**
     * Sets up the controls once the subclass has set its layout.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        recordButton = (Button) findViewById(R.id.capture_button_recording);
        switchButton = (Button) findViewById(R.id.switch_camera);
        timeView = (TextView) findViewById(R.id.recording_time);
        filterLabel = (TextView) findViewById(R.id.filter_label);
        switchButton.setText(LocalizedStrings.get("Switch", "Switch camera button"));

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state.recording) {
                    finishRecording(true);
                } else if (canRecord()) {
                    startRecording();
                } else {
                    Toast.makeText(BaseCameraActivity.this, LocalizedStrings.get(
                            "Videos can't be recorded on this device.", "Recording refused"),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });
        findViewById(R.id.camera_frame).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestures.onTouchEvent(event);
            }
        });

        rotatableViews.clear();
        rotatableViews.add(recordButton);
        rotatableViews.add(switchButton);
        rotatableViews.add(timeView);
        rotatableViews.add(filterLabel);
        showIdle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        orientationListener.enable();
        if (surfaceView != null) {
            surfaceView.onResume();
        }
        if (camera == null && surfaceReady) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        orientationListener.disable();
        releaseCamera();
        if (surfaceView != null) {
            surfaceView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera == null) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    // ===========================================================
    // Camera
    // ===========================================================

    /**
     * Chooses the camera (the one chosen last, else the first) and its recording profile; no
     * profile when the device has no camera or no high-quality profile for it.
     */
    protected void initCameraSettings() {
        int count = Camera.getNumberOfCameras();
        if (state.cameraId >= count) {
            state.cameraId = 0;
        }
        state.profile = null;
        if (count > 0) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(state.cameraId, info);
            state.cameraFacing = info.facing;
            if (CamcorderProfile.hasProfile(state.cameraId, CamcorderProfile.QUALITY_HIGH)) {
                state.profile = CamcorderProfile.get(state.cameraId, CamcorderProfile.QUALITY_HIGH);
            }
        }
    }

    /**
     * Chooses the camera, and opens it when open is true (else it opens with the preview's
     * surface).
     */
    protected void initCamera(boolean open) {
        initCameraSettings();
        if (open) {
            openCamera();
        }
    }

    private void openCamera() {
        try {
            camera = state.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot open camera " + state.cameraId + ": " + e);
            Analytics.track("failed to open camera", "handset", android.os.Build.MODEL);
            Toast.makeText(this, LocalizedStrings.get("The camera can't be opened.", "Video recording problem"),
                    Toast.LENGTH_LONG).show();
            return;
        }
        onCameraOpened();
    }

    /**
     * The camera is open: by default the preview is set up again for it.
     */
    protected void onCameraOpened() {
        resetPreview();
    }

    /**
     * The camera is about to close: a running take ends as failed.
     */
    protected void onCameraStopped() {
        if (state.recording) {
            finishRecording(false);
        }
    }

    protected void releaseCamera() {
        if (camera == null) {
            return;
        }
        onCameraStopped();
        releaseRecorder();
        camera.stopPreview();
        camera.release();
        camera = null;
        previewing = false;
        previewTextureSet = false;
    }

    /**
     * The other camera, when the device has two and no take runs.
     */
    private void switchCamera() {
        int count = Camera.getNumberOfCameras();
        if (state.recording || count < 2) {
            return;
        }
        releaseCamera();
        state.cameraId = (state.cameraId + 1) % count;
        Analytics.track("switch camera", "camera", state.cameraId);
        initCamera(true);
    }

    /**
     * Sets the preview up again after the camera or its size changed; the screens that need it
     * do it.
     */
    protected void resetPreview() {
    }

    /**
     * Starts the preview: restart stops a running one first, focus asks the camera to focus.
     */
    protected void startPreview(boolean restart, boolean focus) {
        if (camera == null) {
            return;
        }
        if (restart && previewing) {
            camera.stopPreview();
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(state.cameraId, info);
        // The screen is portrait; the front camera's picture is mirrored, so it turns the other way.
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - info.orientation) % 360 : info.orientation);
        camera.startPreview();
        previewing = true;
        if (focus) {
            camera.autoFocus(null);
        }
    }

    /**
     * The same as startPreview.
     */
    protected void updatePreview(boolean restart, boolean focus) {
        startPreview(restart, focus);
    }

    protected void pausePreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    protected void resumePreview() {
        startPreview(false, false);
    }

    /**
     * Sets the preview up again on a new texture.
     */
    protected void restartPreview() {
        pausePreview();
        surfaceTexture = null;
        previewTextureSet = false;
        resetPreview();
    }

    /**
     * A tap on the preview: the camera focuses.
     */
    public void screenTouched(View v) {
        if (camera != null) {
            camera.autoFocus(null);
        }
    }

    // ===========================================================
    // Orientation
    // ===========================================================

    protected int getDefaultOrientation() {
        return 0;
    }

    /**
     * The device turned from one orientation to another, diff degrees.
     */
    protected void onRotationChanged(int from, int to, int diff) {
        onOrientationChanged(from, to, diff);
    }

    /**
     * The same as onRotationChanged: the controls turn, so that they stand upright.
     */
    protected void onOrientationChanged(int from, int to, int diff) {
        for (View v : orientedViews) {
            rotateView(v, from, to, diff);
        }
        updateOrientation(to);
    }

    /**
     * Turns the view against the device, from one orientation to the other; a view given a diff
     * of 0 takes its new angle at once.
     */
    protected void rotateView(View v, int from, int to, int diff) {
        Animation turn = new RotateAnimation(diff == 0 ? -to : -from, -to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        turn.setDuration(diff == 0 ? 0 : 300);
        turn.setFillAfter(true);
        v.startAnimation(turn);
    }

    /**
     * Keeps the orientation, given in any turn of degrees (-90 is 270).
     */
    protected void applyOrientation(int degrees) {
        orientation = (degrees % 360 + 360) % 360;
    }

    /**
     * The same as applyOrientation.
     */
    protected void updateOrientation(int degrees) {
        applyOrientation(degrees);
    }

    // ===========================================================
    // Filters
    // ===========================================================

    protected abstract int getFilterCount();

    protected String getFilterName(int index) {
        return null;
    }

    protected String getFilterLabel(int index) {
        return getFilterName(index);
    }

    /**
     * The current filter's key; null when the screen has none.
     */
    public String getCurrentFilterName() {
        return null;
    }

    protected void refreshFilters() {
        loadFilters();
    }

    protected void loadFilters() {
    }

    /**
     * A swipe: the next filter, or the one before.
     */
    public void changeFilter(boolean next) {
        switchFilter(next);
    }

    /**
     * The same as changeFilter, for the screens that count filters with filterIndex.
     */
    public void switchFilter(boolean next) {
    }

    /**
     * Brings filterIndex back into the list, going round: one past the end is the first.
     */
    protected void normalizeFilterIndex() {
        int count = getFilterCount();
        filterIndex = count > 0 ? (filterIndex % count + count) % count : 0;
    }

    /**
     * The label shows the filter (counted by currentFilter) once the change is done.
     */
    protected void beforeFilterChange() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showFilterLabel(getFilterLabel(currentFilter));
            }
        });
    }

    /**
     * The label shows the filter counted by filterIndex.
     */
    protected void onFilterChanged() {
        showFilterLabel(getFilterName(filterIndex));
    }

    protected void setFilterEnabled(boolean enabled) {
        filtersEnabled = enabled;
        filterLabel.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    void showFilterLabel(String label) {
        filterLabel.setText(label);
    }

    // ===========================================================
    // Recording
    // ===========================================================

    /**
     * Whether a take can start: the camera is open, none runs, and the device records videos.
     */
    public boolean canRecord() {
        return camera != null && !state.recording && DeviceSupport.isCaptureSupported();
    }

    public abstract void startRecording();

    public abstract void stopRecording();

    /**
     * Ends the take; a successful one goes to the uploader.
     */
    public void finishRecording(boolean success) {
        onRecordingFinished(success);
    }

    /**
     * The same as finishRecording.
     */
    public void onRecordingFinished(boolean success) {
        stopRecording();
        if (!success) {
            onRecordingFailed();
        }
    }

    /**
     * The take runs: the button stops it, the timer runs, the camera stays.
     */
    protected void onRecordingStarted() {
        recordButton.setSelected(true);
        recordButton.setText(LocalizedStrings.get("Stop", "Capture button while recording"));
        switchButton.setVisibility(View.GONE);
        ticking = true;
        handler.post(tick);
        Analytics.track("recording started", "filter", getCurrentFilterName(), "orientation", orientation);
    }

    /**
     * The take ends: its length is kept and the timer stops.
     */
    protected void prepareStop() {
        if (ticking) {
            ticking = false;
            handler.removeCallbacks(tick);
            captureDuration = SystemClock.uptimeMillis() - state.startUptime;
        }
    }

    protected void onRecordingStopped() {
        prepareStop();
        showIdle();
    }

    protected void cleanupFailedRecording() {
        prepareStop();
        showIdle();
    }

    protected void onRecordingFailed() {
        Toast.makeText(this, LocalizedStrings.get("Unable to start video recording", "Video recording problem"),
                Toast.LENGTH_LONG).show();
        cleanupFailedRecording();
    }

    private void showIdle() {
        recordButton.setSelected(false);
        recordButton.setText(LocalizedStrings.get("Record", "Capture button"));
        switchButton.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
        timeView.setText(getSubtitle());
    }

    /**
     * The take's file goes to the uploader (as a complete upload of the signed-in user) and the
     * user to PostCaptureActivity; encoded says that the file is known to be ready.
     */
    protected void processVideo(String path, boolean encoded) {
        Analytics.track("video captured", "duration", captureDuration, "width", getVideoWidth(),
                "height", getVideoHeight(), "frames", getRecorderFrameCount());
        String tag = SCVideoUploader.addVideo(this, path, state.startTime, captureDuration);
        startActivity(new Intent(this, PostCaptureActivity.class)
                .putExtra("video_phone_tag", tag)
                .putExtra("video_url", Uri.fromFile(new File(path)).toString())
                .putExtra("is_encoded", encoded));
        finish();
    }

    /**
     * Shown under the record button while no take runs; null for nothing.
     */
    public String getSubtitle() {
        return null;
    }

    public int getVideoWidth() {
        return getRecorderWidth();
    }

    public int getVideoHeight() {
        return getRecorderHeight();
    }

    /**
     * Whether the screen may hand over to the GL camera.
     */
    public boolean isGlCameraEnabled() {
        return false;
    }

    // The recorder of the screens that record through their own (they need a take to have begun).

    protected void releaseRecorder() {
    }

    public boolean isRecorderActive() {
        return state.recording;
    }

    public int getRecorderWidth() {
        return 0;
    }

    public int getRecorderHeight() {
        return 0;
    }

    public int getRecorderFrameCount() {
        return 0;
    }

    /**
     * Sets a new GL screen up: no take runs, no preview texture is set yet, and the filters are on
     * when the user turned the vintage filters on in the settings.
     */
    protected void initActivity() {
        filtersEnabled = DeviceSupport.isVintageFiltersEnabled();
        state.recording = false;
        surfaceTexture = null;
        previewTextureSet = false;
    }
}
