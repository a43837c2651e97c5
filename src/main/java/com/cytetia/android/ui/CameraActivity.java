/*
 * Runs a video-recording screen: the camera is opened on a background thread while the layout
 * inflates, and the surface callbacks then attach the preview, unlock the camera and post a
 * message that prepares a MediaRecorder configured by the per-SDK VideoConfig. The record button
 * starts a prepared recorder and inserts an upload row keyed by a generated tag. A second press
 * stops it, updates that row with duration and completion, and opens the post-record screen. The
 * camera, recorder, recording flag and filename/tag pair are shared across lifecycle callbacks,
 * surface callbacks and MainHandler messages. The camera must be locked by this process to
 * configure or release it, and unlocked before MediaRecorder takes it.
 */
package com.cytetia.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.R;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.widget.PreviewFrameLayout;
import com.cytetia.android.util.NotifyingAsyncQueryHandler;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.ServiceUtils;
import com.cytetia.android.util.UIUtils;
import com.cytetia.android.util.VersionedFileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Random;

/**
 * The activity is its own listener for clicks, surface lifecycle, recorder errors and info, async
 * query results and preview layout size changes, so all these callbacks share the fields below.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends CytetiaActivity implements View.OnClickListener, SurfaceHolder.Callback,
        MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener,
        NotifyingAsyncQueryHandler.AsyncQueryListener,
        PreviewFrameLayout.OnSizeChangedListener {

    /**
     * Wraps the RuntimeException from Camera.open so startPreview callers must handle it. onCreate
     * records it in mStartPreviewFail, and onResume shows the error dialog.
     */
    public class CameraHardwareException extends Exception {
        private static final long serialVersionUID = 1L;

        public CameraHardwareException(Throwable t) {
            super(t);
        }
    }

    // expand a HashMap with a default value
    private static class DefaultHashMap<K, V> extends HashMap<K, V> {
        /**
         * Returned by get for absent keys, including a null key. It stays null until putDefault is
         * called.
         */
        private V mDefaultValue;

        public void putDefault(V d) {
            mDefaultValue = d;
        }

        @Override
        public V get(Object k) {
            // Example: AUDIO_ENCODER_TABLE.get("aac") finds no entry and yields
            // AudioEncoder.DEFAULT.
            V v = super.get(k);
            return v == null ? mDefaultValue : v;
        }
    }

    // Use a different configuration object, depending on the OS version.
    public static abstract class VideoConfig {

        /**
         * Chooses a singleton by SDK_INT. Below 7 it throws. 7 uses the system-property based
         * EclairMR1 config, 8 uses Froyo's CamcorderProfile config, and 9 or higher uses
         * Gingerbread, which inherits Froyo unchanged. Repeated calls return the same instance for
         * a given device.
         */
        public static VideoConfig getInstance() {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion < 7) {
                throw new IllegalStateException("SDK version " + sdkVersion + " not supported");
            } else if (sdkVersion < 8) {
                return VideoConfigEclairMR1.INSTANCE;
            } else if (sdkVersion < 9) {
                return VideoConfigFroyo.INSTANCE;
            } else {
                return VideoConfigGingerbread.INSTANCE;
            }
        }

        /**
         * Expects audio and video sources already set on the recorder, as initializeRecorder does
         * before calling it and before setting the output file.
         */
        public abstract void configureMediaRecorder(MediaRecorder mediaRecorder);
        public abstract void setCameraParameters(Camera camera);

        /**
         * Frame width and height feed the preview aspect ratio in resizeForPreviewAspectRatio.
         */
        public abstract int getFrameWidth();
        public abstract int getFrameHeight();
        /**
         * Decides the file suffix chosen in buildFilename.
         */
        public abstract int getOutputFormat();

        /**
         * Caps shared by both configs: bitrate at 1,200,000 bit/s, and any height above 480 is
         * replaced by 720x480 as a pair.
         */
        private static final int MAX_VIDEO_BITRATE = 1200000;
        private static final int MAX_VIDEO_HEIGHT = 480;
        private static final int VIDEO_WIDTH_AT_MAX_HEIGHT = 720; // assume 3:2 aspect ratio

        private static class VideoConfigFroyo extends VideoConfigEclairMR1 {

            public static VideoConfigFroyo INSTANCE = new VideoConfigFroyo();

            private VideoConfigFroyo() { }

            /**
             * Fetches the high-quality profile and applies the caps again on every call, so each
             * getter and both configure paths see the same adjusted values. Example: a 1920x1080
             * MPEG-4 profile at 12,000,000 bit/s comes back as 720x480 at 1,200,000 bit/s, still
             * MPEG-4.
             */
            private CamcorderProfile getProfile() {
                CamcorderProfile p;

                p = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

                p.videoBitRate = Math.min(p.videoBitRate, MAX_VIDEO_BITRATE);

                // Only MPEG_4 is kept. Every other container becomes THREE_GPP, so buildFilename
                // gets one of these two from this config.
                switch (p.fileFormat) {
                case MediaRecorder.OutputFormat.MPEG_4:
                    break;
                default:
                    p.fileFormat = MediaRecorder.OutputFormat.THREE_GPP;
                }

                // The width is overwritten along with the height, so a 1280x720 profile becomes
                // 720x480 rather than a scaled 16:9 size.
                if (p.videoFrameHeight > MAX_VIDEO_HEIGHT) {
                    p.videoFrameHeight = MAX_VIDEO_HEIGHT;
                    p.videoFrameWidth = VIDEO_WIDTH_AT_MAX_HEIGHT;
                }

                return p;
            }


            @Override
            public void configureMediaRecorder(MediaRecorder mediaRecorder) {
                CamcorderProfile p = getProfile();

                // setProfile applies format, encoders, bitrates, frame size and frame rate in one
                // call.
                mediaRecorder.setProfile(p);
            }

            @Override
            public void setCameraParameters(Camera camera) {
                // Read-modify-write of the camera parameters, so the preview size and rate match
                // the frames the recorder will capture.
                Camera.Parameters parameters = camera.getParameters();

                CamcorderProfile p = getProfile();

                parameters.setPreviewSize(p.videoFrameWidth, p.videoFrameHeight);
                parameters.setPreviewFrameRate(p.videoFrameRate);

                camera.setParameters(parameters);
            }

            @Override
            public int getFrameWidth() {
                return getProfile().videoFrameWidth;
            }

            @Override
            public int getFrameHeight() {
                return getProfile().videoFrameHeight;
            }

            @Override
            public int getOutputFormat() {
                return getProfile().fileFormat;
            }
        }

        /**
         * Adds nothing to Froyo; it exists only as the SDK 9 and higher branch of getInstance.
         */
        private static class VideoConfigGingerbread extends VideoConfigFroyo {
            public static VideoConfigGingerbread INSTANCE = new VideoConfigGingerbread();

            private VideoConfigGingerbread() { }
        }


        /**
         * Reads recording settings from the device's system properties once, through sProfile, and
         * applies them field by field to the recorder.
         */
        private static class VideoConfigEclairMR1 extends VideoConfig {

            public static VideoConfigEclairMR1 INSTANCE = new VideoConfigEclairMR1();

            /**
             * Immutable snapshot of the recording settings, filled in the constructor from system
             * properties or their defaults.
             */
            private static class MediaRecorderProfile {
                public final int mAudioEncoder;
                public final int mAudioBitrate;
                public final int mAudioChannels;
                public final int mAudioSamplingRate;
                public final int mVideoBitrate;
                public final int mVideoFps;
                public final int mVideoHeight;
                public final int mVideoWidth;
                public final int mVideoEncoder;
                public final int mOutputFormat;

                /**
                 * Property strings mapped to recorder constants. Any unknown or missing value
                 * falls back to the table's default: 3GP here, and DEFAULT for the encoder tables
                 * below.
                 */
                private static final DefaultHashMap<String, Integer> OUTPUT_FORMAT_TABLE = new DefaultHashMap<String, Integer>();
                static {
                    OUTPUT_FORMAT_TABLE.put("3gp", MediaRecorder.OutputFormat.THREE_GPP);
                    OUTPUT_FORMAT_TABLE.put("mp4", MediaRecorder.OutputFormat.MPEG_4);
                    OUTPUT_FORMAT_TABLE.putDefault(MediaRecorder.OutputFormat.THREE_GPP);
                }

                private static final DefaultHashMap<String, Integer> VIDEO_ENCODER_TABLE = new DefaultHashMap<String, Integer>();
                static {
                    VIDEO_ENCODER_TABLE.put("h263", MediaRecorder.VideoEncoder.H263);
                    VIDEO_ENCODER_TABLE.put("h264", MediaRecorder.VideoEncoder.H264);
                    VIDEO_ENCODER_TABLE.put("m4v", MediaRecorder.VideoEncoder.MPEG_4_SP);
                    VIDEO_ENCODER_TABLE.putDefault(MediaRecorder.VideoEncoder.DEFAULT);
                }

                private static final DefaultHashMap<String, Integer> AUDIO_ENCODER_TABLE = new DefaultHashMap<String, Integer>();
                static {
                    AUDIO_ENCODER_TABLE.put("amrnb", MediaRecorder.AudioEncoder.AMR_NB);
                    AUDIO_ENCODER_TABLE.putDefault(MediaRecorder.AudioEncoder.DEFAULT);
                }

                /**
                 * Missing properties fall back to 352x288 at 20 fps, 23450 bit/s audio, one
                 * channel at 8000 Hz. The video bitrate is capped at MAX_VIDEO_BITRATE whatever
                 * the property says.
                 */
                public MediaRecorderProfile() {
                    int width = getInt("ro.media.enc.hprof.vid.width", 352);
                    int height = getInt("ro.media.enc.hprof.vid.height", 288);
                    mVideoFps = getInt("ro.media.enc.hprof.vid.fps", 20);
                    int videoBitRate = getInt("ro.media.enc.hprof.vid.bps", MAX_VIDEO_BITRATE);
                    mVideoBitrate = Math.min(videoBitRate, MAX_VIDEO_BITRATE);

                    mAudioEncoder = getFromTable("ro.media.enc.hprof.codec.aud", AUDIO_ENCODER_TABLE);
                    mAudioBitrate = getInt("ro.media.enc.hprof.aud.bps", 23450);
                    mAudioChannels = getInt("ro.media.enc.hprof.aud.ch", 1);
                    mAudioSamplingRate = getInt("ro.media.enc.hprof.aud.hz", 8000);
                    mOutputFormat = getFromTable("ro.media.enc.hprof.file.format", OUTPUT_FORMAT_TABLE);
                    mVideoEncoder = getFromTable("ro.media.enc.hprof.codec.vid", VIDEO_ENCODER_TABLE);

                    // Example: a property height of 576 exceeds 480, so the size becomes 720x480
                    // and the property width is discarded.
                    if (height > MAX_VIDEO_HEIGHT) {
                        mVideoHeight = MAX_VIDEO_HEIGHT;
                        mVideoWidth = VIDEO_WIDTH_AT_MAX_HEIGHT;
                    } else {
                        mVideoHeight = height;
                        mVideoWidth = width;
                    }
                }

                /**
                 * Calls the hidden SystemProperties.get(key) by reflection. Any reflection failure
                 * leaves s null, and the table lookup then returns the table's default. Example:
                 * "mp4" gives MPEG_4, and an unreadable property gives THREE_GPP.
                 */
                private int getFromTable(String key, DefaultHashMap<String, Integer> table) {
                    String s = null;
                    try {
                        Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
                        Method get = SystemProperties.getMethod("get", new Class[] { String.class });
                        s = (String) get.invoke(null, key);
                    } catch(ClassNotFoundException cnfe) {
                    } catch(SecurityException se) {
                    } catch(NoSuchMethodException nsme) {
                    } catch(IllegalArgumentException iae) {
                    } catch(IllegalAccessException iae) {
                    } catch(InvocationTargetException ite) {
                    }
                    // Each table sets a default in its static block, so v is non-null here and the
                    // unboxing does not throw.
                    Integer v = table.get(s);
                    return v.intValue();
                }

                /**
                 * Calls SystemProperties.getInt(key, v) by reflection. On any reflection failure
                 * the caller's default v is returned unchanged.
                 */
                private int getInt(String key, int v) {
                    try {
                        Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
                        Method get = SystemProperties.getMethod("getInt", new Class[] { String.class, Integer.TYPE });
                        v = ((Integer) get.invoke(null, key, v)).intValue();
                    } catch(ClassNotFoundException cnfe) {
                    } catch(SecurityException se) {
                    } catch(NoSuchMethodException nsme) {
                    } catch(IllegalArgumentException iae) {
                    } catch(IllegalAccessException iae) {
                    } catch(InvocationTargetException ite) {
                    }

                    return v;
                }
            }

            /**
             * Built when this class initializes. Because Froyo extends this class, initializing
             * Froyo also builds it, even though Froyo never reads it.
             */
            private static MediaRecorderProfile sProfile = new MediaRecorderProfile();

            @Override
            public void configureMediaRecorder(MediaRecorder mediaRecorder) {
                // The output format is set before the frame rate, size and encoders, which
                // MediaRecorder requires in this order.
                mediaRecorder.setOutputFormat(sProfile.mOutputFormat);
                mediaRecorder.setVideoFrameRate(sProfile.mVideoFps);
                mediaRecorder.setVideoSize(sProfile.mVideoWidth, sProfile.mVideoHeight);

                // Extra settings go through setParameters as key=value strings. Example: a bitrate
                // of 1200000 becomes "video-param-encoding-bitrate=1200000".
                setParameters(mediaRecorder, String.format("video-param-encoding-bitrate=%d", sProfile.mVideoBitrate));
                setParameters(mediaRecorder, String.format("audio-param-encoding-bitrate=%d", sProfile.mAudioBitrate));
                setParameters(mediaRecorder, String.format("audio-param-number-of-channels=%d", sProfile.mAudioChannels));
                setParameters(mediaRecorder, String.format("audio-param-sampling-rate=%d", sProfile.mAudioSamplingRate));

                mediaRecorder.setVideoEncoder(sProfile.mVideoEncoder);
                mediaRecorder.setAudioEncoder(sProfile.mAudioEncoder);
            }

            /**
             * Looks up MediaRecorder.setParameters(String) by reflection. If the method is absent
             * or the call fails, the exception is swallowed and the recorder keeps its own value
             * for that setting.
             */
            private void setParameters(MediaRecorder mediaRecorder, String x) {
                try {
                    Method p = MediaRecorder.class.getMethod("setParameters", String.class);
                    p.invoke(mediaRecorder, x);
                } catch (SecurityException e) {
                } catch (NoSuchMethodException e) {
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            }

            @Override
            public void setCameraParameters(Camera camera) {
                Camera.Parameters parameters = camera.getParameters();

                // Preview size and rate mirror the recording size and fps from sProfile.
                parameters.setPreviewSize(sProfile.mVideoWidth, sProfile.mVideoHeight);
                parameters.setPreviewFrameRate(sProfile.mVideoFps);

                camera.setParameters(parameters);
            }

            @Override
            public int getFrameWidth() {
                return sProfile.mVideoWidth;
            }

            @Override
            public int getFrameHeight() {
                return sProfile.mVideoHeight;
            }

            @Override
            public int getOutputFormat() {
                return sProfile.mOutputFormat;
            }
        }
    }


    private static final String TAG = "Cytetia Camera";

    /**
     * Child indexes of mRecordingTimeSwitcher. onCreate checks that the layout's children are in
     * this order.
     */
    private static final int SWITCHER_LOGO = 0;
    private static final int SWITCHER_TIME = 1;

    /**
     * Codes handled by MainHandler. Any other code makes it throw.
     */
    private static final int MSG_INIT_RECORDER = 11000;
    private static final int MSG_UPDATE_RECORD_TIME = 11001;
    private static final int MSG_CLEAR_SCREEN_DELAY = 11002;
    private static final int MSG_SHOW_DIALOG = 11003;

    /**
     * Screen brightness used for the preview when the system is in
     * automatic brightness mode.
     */
    private static final float DEFAULT_CAMERA_BRIGHTNESS = 0.7f;

    /**
     * Two minutes, in milliseconds, that the screen is kept on after the last interaction while
     * not recording.
     */
    private static final int SCREEN_DELAY = 2 * 60 * 1000;

    /**
     * getAvailableStorage only ever returns CANNOT_STAT_ERROR as a sentinel. NO_STORAGE_ERROR
     * comes only from getStorageStatus(false).
     */
    private static final long NO_STORAGE_ERROR = -1L;
    private static final long CANNOT_STAT_ERROR = -2L;

    /**
     * 512 KiB, that is 524,288 bytes. Less free space than this counts as low storage.
     */
    private static final long LOW_STORAGE_THRESHOLD = 512L * 1024L;

    private static final int STORAGE_STATUS_OK = 0;
    private static final int STORAGE_STATUS_LOW = 1;
    private static final int STORAGE_STATUS_NONE = 2;

    private ImageView mArrowView;
    private TextView mCameraOrientation;
    private ViewAnimator mRecordingTimeSwitcher;
    private TextView mRecordingTimeView;
    private ImageButton mRecordButton;
    private NotifyingAsyncQueryHandler mQueryHandler;

    private SurfaceView mVideoPreview;
    private SurfaceHolder mSurfaceHolder = null;
    private PreviewFrameLayout mPreviewFrameLayout;

    private MediaRecorder mMediaRecorder;
    private android.hardware.Camera mCameraDevice;
    /**
     * Refreshed in onResume. Any non-OK value sends recorder output to /dev/null and blocks
     * startVideoRecording.
     */
    private int mStorageStatus = STORAGE_STATUS_OK;
    /**
     * Set together by createVideoPath and cleared together. The tag keys the upload row, and the
     * filename is the recorder's output path.
     */
    private String mCameraVideoFilename;
    private String mCameraVideoFileTag;

    /**
     * Epoch time is stored in the database. Uptime drives the on-screen timer and the duration, so
     * wall-clock changes do not affect them.
     */
    private long mVideoStartTimeEpoch;
    private long mVideoStartTimeUptime;
    private long mVideoDuration;

    /**
     * True only between a successful MediaRecorder.start and the next stopVideoRecording.
     */
    private boolean mMediaRecorderRecording = false;

    /**
     * True between onPause and onResume. surfaceChanged does nothing while it is set.
     */
    private boolean mPausing = false;

    /**
     * Did opening the camera or starting the preview fail?
     */
    private boolean mStartPreviewFail;

    /**
     * Is the camera acquired and the preview running?
     */
    private boolean mPreviewing = false;




    /**
     * Passed to showDialog as arg1 of MSG_SHOW_DIALOG.
     */
    private static final int DIALOG_CAMERA_ERROR = 700;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Forwards to the Bundle overload with null args.
        return onCreateDialog(id, null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {
        case DIALOG_CAMERA_ERROR:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the neutral button is the only way out, and it finishes the
            // activity.
            builder.setCancelable(false);
            builder.setTitle(R.string.camera_dialog_camera_error_title);
            builder.setMessage(R.string.camera_dialog_camera_error_body);
            builder.setNeutralButton(R.string.camera_dialog_camera_error_btn_neu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            dialog = builder.create();
            break;
        default:
            // Any other id yields no dialog.
            dialog = null;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // No per-show state is prepared for any dialog.
        onPrepareDialog(id, dialog, null);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
        case DIALOG_CAMERA_ERROR:
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        tracker.trackPageView("/camera");
        Log.d("GA", "page: /camera");

        Window win = getWindow();

        // Only in automatic brightness mode is the window pinned at 0.7. A missing setting reads
        // as manual and leaves brightness alone.
        int brightness_mode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (brightness_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            WindowManager.LayoutParams winParams = win.getAttributes();
            winParams.screenBrightness = DEFAULT_CAMERA_BRIGHTNESS;
            win.setAttributes(winParams);
        }

        // This function may take a few seconds.
        // So we spawn a thread here to open the camera.
        Thread startPreviewThread = new Thread(new Runnable() {
            // Resets the failure flag before opening the camera and records a
            // CameraHardwareException for the main thread to read after join. No surface exists
            // yet, so startPreview keeps the camera locked with no preview display.
            public void run() {
                try {
                    mStartPreviewFail = false;
                    startPreview();
                } catch (CameraHardwareException e) {
                    mStartPreviewFail = true;
                }
            }
        });
        startPreviewThread.start();

        // From now on until "startPreviewThread.join()",
        // let's not touch anything related to the camera device.

        setContentView(R.layout.activity_camera);

        // Async inserts and updates on the upload table report back to this activity.
        mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

        mPreviewFrameLayout = (PreviewFrameLayout) findViewById(R.id.frame_layout);
        mPreviewFrameLayout.setOnSizeChangedListener(this);
        // Example: a 720x480 config gives an aspect ratio of 1.5.
        resizeForPreviewAspectRatio();

        mVideoPreview = (SurfaceView) findViewById(R.id.camera_preview);
        SurfaceHolder holder = mVideoPreview.getHolder();
        holder.addCallback(this);
        // Camera previews on these older API levels need a push-buffers surface.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mRecordingTimeSwitcher = (ViewAnimator) findViewById(R.id.recording_time_switcher);
        // Guards the SWITCHER_LOGO and SWITCHER_TIME indexes against the layout's child order. A
        // mismatch throws.
        if (mRecordingTimeSwitcher.getChildAt(SWITCHER_LOGO).getId() != R.id.recording_time_logo) {
            throw new IllegalStateException("bad setup in recording time switcher");
        }
        if (mRecordingTimeSwitcher.getChildAt(SWITCHER_TIME).getId() != R.id.recording_time) {
            throw new IllegalStateException("bad setup in recording time switcher");
        }

        mRecordingTimeSwitcher.setDisplayedChild(SWITCHER_LOGO);
        mRecordingTimeView = (TextView) findViewById(R.id.recording_time);

        mArrowView = (ImageView) findViewById(R.id.this_end_up);
        mCameraOrientation = (TextView) findViewById(R.id.camera_orientation);
        // The orientation hint shows only until a first recording has been stopped from the
        // button, which increments the count.
        if (Prefs.getRecordCount(this) > 0) {
            mArrowView.setVisibility(View.GONE);
            mCameraOrientation.setVisibility(View.GONE);
        }

        mRecordButton = (ImageButton) findViewById(R.id.start);

        // true selects the idle image.
        updateRecordingIndicator(true);

        try {
            // Blocks until the background camera open finishes before anything else touches the
            // camera. A failure goes to the error dialog. An interrupt is ignored.
            startPreviewThread.join();
            if (mStartPreviewFail) {
                showCameraErrorAndFinish();
            }
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Handle the result from an sql query, insert, update, or delete
     */
    public void onQueryComplete(int token, Object cookie, Cursor cursor) { }
    public void onUpdateComplete(int token, Object cookie, int result) { }
    /**
     * The only insert is the one started when recording begins, so each started take launches the
     * uploader once its row exists.
     */
    public void onInsertComplete(int token, Object cookie, Uri uri) {
        ServiceUtils.startUploader(this);
    }
    public void onDeleteComplete(int token, Object cookie, int result) { }

    /**
     * While recording, a press stops the take, opens the post-record screen and finishes. While
     * idle, it starts only if a recorder has been prepared; before MSG_INIT_RECORDER runs, the
     * press is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.start:
            Log.v(TAG, "start clicked");
            if (mMediaRecorderRecording) {
                Prefs.incrementRecordCount(this);
                // Saved here because stopVideoRecording clears mCameraVideoFileTag.
                String phone_tag = mCameraVideoFileTag;

                onStopVideoRecording();

                UIUtils.goPostRecord(this, phone_tag);
                finish();
            } else if (mMediaRecorder != null) {
                Log.v(TAG, "recording will start soon");
                startVideoRecording();
            }
            break;
        }
    }

    /**
     * Stops and releases the current recorder, then prepares a fresh one with a new file path for
     * the next take.
     */
    private void onStopVideoRecording() {
        stopVideoRecording();
        initializeRecorder();
    }

    /**
     * true checks external storage, and false always reports none. CANNOT_STAT_ERROR (-2) is below
     * the threshold, so it reads as low. Example: 300,000 free bytes gives LOW, and 1,000,000
     * gives OK.
     */
    private int getStorageStatus(boolean isVideoCapture) {
        long remaining;
        if (isVideoCapture) {
            remaining = getAvailableStorage();
        } else {
            remaining = NO_STORAGE_ERROR;
        }

        int status = STORAGE_STATUS_OK;
        if (remaining == NO_STORAGE_ERROR) {
            status = STORAGE_STATUS_NONE;
        } else if (remaining < LOW_STORAGE_THRESHOLD) {
            status = STORAGE_STATUS_LOW;
        }

        return status;
    }

    /**
     * Make sure the preview is the correct aspect ratio by resizing
     * it in the layout.
     */
    private void resizeForPreviewAspectRatio() {
        // The division is done in double. Both getInstance calls return the same singleton.
        mPreviewFrameLayout.setAspectRatio(
                (double) VideoConfig.getInstance().getFrameWidth() / VideoConfig.getInstance().getFrameHeight());
    }

    @Override
    protected void onResume() {
        super.onResume();

        mPausing = false;

        mVideoPreview.setVisibility(View.VISIBLE);

        resizeForPreviewAspectRatio();

        // Reopens the camera after onPause closed it, but not if the startup open already failed,
        // because onCreate is then showing the error.
        if (!mPreviewing && !mStartPreviewFail) {
            try {
                startPreview();
            } catch (CameraHardwareException e) {
                showCameraErrorAndFinish();
                return;
            }
        }

        keepScreenOnAwhile();

        // install an intent filter to receive SD card related events.
        IntentFilter intentFilter =
                new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addDataScheme("file");
        mReceiver = new MyBroadcastReceiver();
        // Registered on each resume and unregistered in onPause. The receiver takes no action on
        // these events.
        registerReceiver(mReceiver, intentFilter);
        // Storage is rechecked on every resume and decides between a real file and /dev/null.
        mStorageStatus = getStorageStatus(true);

        // Covers a holder that already exists. Otherwise surfaceChanged posts the same message
        // once the surface is created.
        if (mSurfaceHolder != null) {
            mHandler.sendEmptyMessage(MSG_INIT_RECORDER);
        }
    }

    /**
     * Any failure attaching the preview surface goes to the error dialog path.
     */
    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            mCameraDevice.setPreviewDisplay(holder);
        } catch (Throwable ex) {
            showCameraErrorAndFinish();
        }
    }

    // This can take a few seconds to execute.
    private void startPreview() throws CameraHardwareException {
        // Does nothing while previewing. Otherwise it opens the camera if needed, locks it so this
        // process can set parameters, and starts the preview.
        if (!mPreviewing) {
            if (mCameraDevice == null) {
                try {
                    mCameraDevice = android.hardware.Camera.open();
                } catch (RuntimeException e) {
                    throw new CameraHardwareException(e);
                }
            }
            // Locking reclaims the camera if an earlier unlock handed it to a MediaRecorder.
            mCameraDevice.lock();
            setCameraParameters();
            setPreviewDisplay(mSurfaceHolder);
            try {
                mCameraDevice.startPreview();
                mPreviewing = true;
            } catch (Throwable ex) {
                // After a failed start, mPreviewing stays false and showCameraErrorAndFinish
                // releases the camera.
                showCameraErrorAndFinish();
                return;
            }

            // The camera is unlocked for MediaRecorder only when a surface exists. Otherwise
            // surfaceChanged does the unlock later.
            if (mSurfaceHolder != null) {
                mCameraDevice.unlock();
            }
        }
    }

    /**
     * Lock before release so this process owns the camera again. Clearing mPreviewing lets
     * onResume reopen it.
     */
    private void closeCamera() {
        if (mCameraDevice != null) {
            mCameraDevice.lock();
            mCameraDevice.release();
            mCameraDevice = null;
            mPreviewing = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mPausing = true;

        mVideoPreview.setVisibility(View.INVISIBLE);

        // Recording is stopped and the recorder released before the camera, because the recorder
        // is bound to it.
        stopVideoRecording();
        closeCamera();

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        resetScreenOn();
        // Drops a pending recorder setup so no recorder is built against the released camera.
        mHandler.removeMessages(MSG_INIT_RECORDER);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // While recording, the screen stays on with no timeout, so interactions do not restart the
        // timer.
        if (!mMediaRecorderRecording) keepScreenOnAwhile();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Make sure we have a surface in the holder before proceeding.
        if (holder.getSurface() == null) {
            return;
        }

        // The mCameraDevice will be null if it fails to connect to the camera hardware.
        if (mPausing || mCameraDevice == null) return;

        // Any surface change ends a running take, including its database update.
        if (mMediaRecorderRecording) stopVideoRecording();

        // Only hook up the preview and the recorder when the surface is first created.
        if (holder.isCreating()) {
            setPreviewDisplay(holder);
            // Hands the camera over to MediaRecorder.setCamera in initializeRecorder.
            mCameraDevice.unlock();
            mHandler.sendEmptyMessage(MSG_INIT_RECORDER);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Non-null only between surfaceCreated and surfaceDestroyed. initializeRecorder
        // dereferences it.
        mSurfaceHolder = holder;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
    }

    private static long getAvailableStorage() {
        try {
            String storageDirectory =
                Environment.getExternalStorageDirectory().toString();
            StatFs stat = new StatFs(storageDirectory);
            // Casting to long before multiplying avoids int overflow. Example: 100,000 blocks of
            // 4096 bytes gives 409,600,000.
            return ((long)stat.getAvailableBlocks() * (long)stat.getBlockSize());
        } catch (RuntimeException ex) {
            // if we can't stat the filesystem then we don't know how many
            // free bytes exist. It might be zero but just leave it
            // blank since we really don't know.
            return CANNOT_STAT_ERROR;
        }
    }

    /**
     * Deletes the output file only when it is zero bytes long, as when a recorder was prepared but
     * never started, and clears the name so stopVideoRecording skips the database update. A
     * non-empty file is kept.
     */
    private void cleanupEmptyFile() {
        if (mCameraVideoFilename != null) {
            File f = new File(mCameraVideoFilename);
            if (f.length() == 0 && f.delete()) {
                mCameraVideoFileTag = null;
                mCameraVideoFilename = null;
            }
        }
    }

    /**
     * Does nothing if a recorder already exists. The order runs camera, sources, format and
     * encoders, output file, preview surface, size limit, then prepare. A failed prepare goes to
     * the error dialog.
     */
    private void initializeRecorder() {
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setCamera(mCameraDevice);

            mMediaRecorder.setAudioSource(
                    MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setVideoSource(
                    MediaRecorder.VideoSource.CAMERA);

            VideoConfig.getInstance().configureMediaRecorder(mMediaRecorder);

            // No filename is created on this branch, so no database row can follow from this
            // recorder.
            if (mStorageStatus != STORAGE_STATUS_OK) {
                // if we can't record video at all, then just defensively
                // route it all to /dev/null.
                mMediaRecorder.setOutputFile("/dev/null");
            } else {
                // Pick a unique file name for the new video.
                createVideoPath();

                mMediaRecorder.setOutputFile(mCameraVideoFilename);
            }

            mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());

            // Keep some free space below the size limit.
            long maxFileSize = getAvailableStorage() - 131072L;
            try {
                mMediaRecorder.setMaxFileSize(maxFileSize);
            } catch (RuntimeException exception) {
                // We are going to ignore failure of setMaxFileSize here, as
                // a) The composer selected may simply not support it, or
                // b) The underlying media framework may not handle 64-bit range
                // on the size restriction.
            }

            try {
                mMediaRecorder.prepare();
            } catch (IOException exception) {
                showCameraErrorAndFinish();
                return;
            }
            // The recorder is now prepared but idle.
            mMediaRecorderRecording = false;
        }
    }

    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            // Runs while mCameraVideoFilename is still set, so an empty output file can be found
            // and removed.
            cleanupEmptyFile();
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * Example: a time of 1000 and a unique value of 42 give tag "1000_42" and file
     * "video_1000_42.3gp" in the video directory. The unsigned shift makes unique non-negative,
     * from 0 to 2^31-1.
     */
    private void createVideoPath() {
        long dateTaken = System.currentTimeMillis();

        Random rgenerator = new Random();
        int unique = rgenerator.nextInt() >>> 1;

        mCameraVideoFileTag = buildTag(dateTaken, unique);
        mCameraVideoFilename = buildFilename("video", dateTaken, unique);
    }

    private String buildTag(long dateTaken, int unique) {
        return String.format("%d_%d", dateTaken, unique);
    }

    /**
     * The suffix follows the config's output format, and an unknown format gets none. The mkdirs
     * result is ignored, so an existing directory is fine.
     */
    private String buildFilename(String prefix, long dateTaken, int unique) {
        String title = String.format("%s_%d_%d", prefix, dateTaken, unique);
        String suffix;
        switch (VideoConfig.getInstance().getOutputFormat()) {
        case MediaRecorder.OutputFormat.THREE_GPP:
            suffix = ".3gp";
            break;
        case MediaRecorder.OutputFormat.MPEG_4:
            suffix = ".mp4";
            break;
        default:
            suffix = "";
        }
        title += suffix;

        File dir = VersionedFileUtils.getInstance().getVideoDirectory(this);
        dir.mkdirs();

        File video = new File(dir, title);

        return video.getAbsolutePath();
    }

    /**
     * Only the unknown-error code stops the take. Other codes are ignored.
     */
    public void onError(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
            stopVideoRecording();
        }
    }

    /**
     * Reaching either limit stops the take and prepares a new recorder. The post-record screen is
     * not opened, so the activity stays on the camera.
     */
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            if (mMediaRecorderRecording == true) onStopVideoRecording();
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            if (mMediaRecorderRecording == true) onStopVideoRecording();
        }
    }

    /**
     * Starts only when idle, storage is OK and a recorder is prepared. The listeners are attached
     * before start so limit and error events reach this activity.
     */
    private void startVideoRecording() {
        if (!mMediaRecorderRecording
                && (mStorageStatus == STORAGE_STATUS_OK)
                && (mMediaRecorder != null)) {
            try {
                mMediaRecorder.setOnErrorListener(this);
                mMediaRecorder.setOnInfoListener(this);
                mMediaRecorder.start();   // Recording is now started
                Log.v(TAG, "recording started");
            } catch (RuntimeException exception) {
                // A failed start returns before any flag, timer or UI change.
                return;
            }

            GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
            tracker.trackEvent("video",  // Category
                    "start recording", // Action
                    null,       // Label
                    1);        // Value
            Log.d("GA", "event: start recording");

            mMediaRecorderRecording = true;
            // Both clocks are read only after start succeeds. Epoch goes to the database, and
            // uptime feeds the timer.
            mVideoStartTimeEpoch = System.currentTimeMillis();
            mVideoStartTimeUptime = SystemClock.uptimeMillis();

            mArrowView.setVisibility(View.GONE);
            mCameraOrientation.setVisibility(View.GONE);
            updateRecordingIndicator(false);

            mRecordingTimeView.setText("");
            mRecordingTimeSwitcher.setDisplayedChild(SWITCHER_TIME);
            // The first call draws the time and schedules the next tick.
            updateRecordingTime();
            // The screen stays on with no timeout until the take stops.
            keepScreenOn();

            // Record the new video in the local database.
            Uri uri = ApiContract.VideoUpload.buildUploadUri();
            ContentValues values = new ContentValues();
            values.put("videoupload_user_urlkey",
                    Prefs.getUserUrlkey(this));
            values.put("videoupload_phone_tag",
                    mCameraVideoFileTag);
            values.put("videoupload_path",
                    mCameraVideoFilename);
            values.put("videoupload_start_time",
                    mVideoStartTimeEpoch);
            mQueryHandler.startInsert(uri, values);
        }
    }

    /**
     * Stops a running take, releases the recorder and restores the idle UI. It then updates the
     * row when the output file survives. Called without a take, as from onPause, the prepared but
     * empty file is deleted and no update happens.
     */
    private void stopVideoRecording() {
        if (mMediaRecorderRecording || mMediaRecorder != null) {
            // stop is called only when a take is running on an existing recorder. The listeners
            // are cleared first so stopping does not call back into this activity.
            if (mMediaRecorderRecording && mMediaRecorder != null) {
                try {
                    mMediaRecorder.setOnErrorListener(null);
                    mMediaRecorder.setOnInfoListener(null);
                    // A failed stop leaves a file with no valid data: it is deleted and, as for an
                    // empty take, the database update below is skipped. The state is still reset.
                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                    new File(mCameraVideoFilename).delete();
                    mCameraVideoFileTag = null;
                    mCameraVideoFilename = null;
                }
                mMediaRecorderRecording = false;

                GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
                tracker.trackEvent("video",  // Category
                        "end recording", // Action
                        null,       // Label
                        1);        // Value
                Log.d("GA", "event: video/end recording");
            }
            releaseMediaRecorder();
            updateRecordingIndicator(true);

            mRecordingTimeSwitcher.setDisplayedChild(SWITCHER_LOGO);
            keepScreenOnAwhile();
        }

        // Example: a start uptime of 5000 and a current uptime of 65000 give a duration of 60000
        // ms.
        mVideoDuration = SystemClock.uptimeMillis() - mVideoStartTimeUptime;

        // update our database with final state of the video
        if (mCameraVideoFilename != null) {
            // Addresses the row inserted at start by its phone tag.
            Uri uri = ApiContract.VideoUpload.buildTagUploadUri(mCameraVideoFileTag);

            ContentValues values = new ContentValues();
            values.put("videoupload_user_urlkey",
                    Prefs.getUserUrlkey(this));
            values.put("videoupload_phone_tag",
                    mCameraVideoFileTag);
            values.put("videoupload_path",
                    mCameraVideoFilename);
            values.put("videoupload_start_time",
                    mVideoStartTimeEpoch);
            values.put("videoupload_duration",
                    mVideoDuration);
            values.put("videoupload_file_complete", "1");

            // The asynchronous update carries the full final values, including the duration.
            mQueryHandler.startUpdate(uri, values);

            // This synchronous update marks only this take complete, before the post-record
            // screens and the uploader read its row.
            ContentValues allComplete = new ContentValues();
            allComplete.put("videoupload_file_complete", "1");

            getContentResolver().update(uri, allComplete, null, null);
        }

        // Cleared in every case, so the next recorder gets a fresh pair from createVideoPath.
        mCameraVideoFileTag = null;
        mCameraVideoFilename = null;
    }

    // Listens for SD card related events; they are currently ignored.
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_EJECT)
                    || action.equals(Intent.ACTION_MEDIA_MOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)
                    || action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            }
        }
    }

    /**
     * Non-null only between onResume and onPause.
     */
    private BroadcastReceiver mReceiver = null;

    @Override
    public void onSizeChanged() {
        // ignore
    }


    /**
     * Cancels a pending timeout and lets the screen turn off at once.
     */
    private void resetScreenOn() {
        mHandler.removeMessages(MSG_CLEAR_SCREEN_DELAY);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Removing first keeps a single pending timeout, and each call restarts the two-minute window.
     */
    private void keepScreenOnAwhile() {
        mHandler.removeMessages(MSG_CLEAR_SCREEN_DELAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler.sendEmptyMessageDelayed(MSG_CLEAR_SCREEN_DELAY, SCREEN_DELAY);
    }

    /**
     * Keeps the screen on with no timeout, cancelling any pending one.
     */
    private void keepScreenOn() {
        mHandler.removeMessages(MSG_CLEAR_SCREEN_DELAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Update the recording indicator (record and pause icons) to their
    // appropriate current state.
    private void updateRecordingIndicator(boolean showRecording) {
        // true maps to the play-off image shown while idle, and false to the play-on image shown
        // while recording.
        int drawableId = (showRecording ? R.drawable.btn_camera_play_off
                : R.drawable.btn_camera_play_on);
        mRecordButton.setImageResource(drawableId);
    }

    // Update the recording time indicator and schedule the next update
    // at the next full second.
    private void updateRecordingTime() {
        // Ends the once-per-second tick chain after a take stops.
        if (!mMediaRecorderRecording) {
            return;
        }

        long now = SystemClock.uptimeMillis();
        long delta = now - mVideoStartTimeUptime;

        // Aligns ticks to whole seconds. Example: delta 2300 ms shows "0:02" and schedules the
        // next tick in 700 ms. Delta 3,725,000 ms shows "1:02:05".
        long next_update_delay = 1000 - (delta % 1000);

        long seconds = delta / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long remainderMinutes = minutes % 60;
        long remainderSeconds = seconds % 60;

        String text;
        if (hours == 0) {
            text = String.format("%d:%02d", remainderMinutes, remainderSeconds);
        } else {
            text = String.format("%d:%02d:%02d", hours, remainderMinutes, remainderSeconds);
        }

        mRecordingTimeView.setText(text);

        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_RECORD_TIME, next_update_delay);
    }


    /**
     * Releases the recorder and camera immediately, then posts the dialog through mHandler so
     * showDialog runs on the main thread even when called from the preview thread.
     */
    private void showCameraErrorAndFinish() {
        releaseMediaRecorder();
        closeCamera();

        mHandler.obtainMessage(MSG_SHOW_DIALOG, DIALOG_CAMERA_ERROR, 0).sendToTarget();
    }

    /**
     * Runs all deferred work on the main thread. Any unknown message code throws.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_INIT_RECORDER: {
                initializeRecorder();
                break;
            }

            case MSG_UPDATE_RECORD_TIME: {
                updateRecordingTime();
                break;
            }

            case MSG_CLEAR_SCREEN_DELAY: {
                // The two-minute timeout has expired, so the screen may turn off again.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            }

            case MSG_SHOW_DIALOG: {
                // arg1 carries the dialog id set in showCameraErrorAndFinish.
                showDialog(msg.arg1);
                break;
            }

            default:
                throw new UnsupportedOperationException("Unhandled message: " + msg.what);
            }
        }
    }

    /**
     * Created during construction on the main thread, so its messages run there, including those
     * sent from the preview thread.
     */
    private final Handler mHandler = new MainHandler();

    /**
     * Applies the config's preview size and frame rate. startPreview calls it after locking and
     * before attaching the display.
     */
    private void setCameraParameters() {
        VideoConfig.getInstance().setCameraParameters(mCameraDevice);
    }
}
