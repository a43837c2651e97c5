/*
 * Runs the capture flow under Robolectric, from the capture screen to the upload reaching the
 * server. setUp signs a user in, registers a back and a front camera with a 640x480 high-quality
 * profile each, and loads server settings naming colour effects and share services before any
 * screen is built. Each test builds the screen the camera button would start and raises its
 * preview surface by hand. It records through record(), which clicks the capture button twice
 * around five seconds of looper time and writes the requested number of bytes to the take's file.
 * Results are read from the upload rows in the app's content provider, keyed by the take's phone
 * tag, and from the server through Api.
 */
package com.cytetia.android.ui.activity;

import static com.cytetia.android.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cytetia.android.Backend;
import com.cytetia.android.R;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.ApiException;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.service.VideoUploadService;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.utils.DeviceSupport;
import com.cytetia.android.utils.Preferences;
import com.cytetia.android.utils.ShareServices;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The newer capture screens (the platform camera's and the GL one) and the screen after a take,
 * from MainActivity's camera button to the upload on the stand-in server. The device has a back
 * and a front camera; the server's settings name the back camera's colour effects and the share
 * services. The recorder's file is bytes the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureScreensTest {

    /**
     * The Robolectric application; its shadow records started activities and services, which the
     * tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend b;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        // Every take belongs to this signed-in user; its urlkey is later compared with the upload
        // row's.
        b.signIn("fb-camera");
        MainActivityTest.registeredForPush();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // facing equals the id: 0 is CAMERA_FACING_BACK and 1 is CAMERA_FACING_FRONT.
            info.facing = id;
            // The back sensor is mounted at 90 degrees, the front at 270.
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            // Each camera's high-quality profile is MPEG-4 with H.264 at 1,000,000 bps, 30 fps,
            // 640x480, and AAC at 64,000 bps, 44,100 Hz, one channel.
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                    id, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                    1000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1));
        }
        // With the camera feature on, recording is allowed; recordingRefusedWithoutCaptureSupport
        // turns it off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // cameraState is static and outlives a test, so every test starts on camera 0, the back
        // one.
        BaseCameraActivity.cameraState.cameraId = 0;

        // The icon URLs point at the server, so the share buttons load their images from it.
        String icons = b.server.url() + "/media/services/";
        // The suffix 0 is the back camera's id; filtersAndCameraSwitch adds the front camera's
        // list under suffix 1.
        b.server.settings.put("device_supported_fitlers_0", Arrays.asList("none", "mono", "sepia"));
        // Three services: facebook chosen by default, twitter plain, and tumblr optional and not
        // enabled.
        b.server.settings.put("share_services", Arrays.asList(
                Map.of("key", "facebook", "name", "Facebook", "selected_by_default", true,
                        "icon_url", icons + "facebook.png", "active_icon_url", icons + "facebook-on.png"),
                Map.of("key", "twitter", "name", "Twitter",
                        "icon_url", icons + "twitter.png", "active_icon_url", icons + "twitter-on.png"),
                Map.of("key", "tumblr", "optional", true, "enabled", false)));
        // The settings come at the app's start; the landing screen then loads the share services.
        Preferences.init();
        // Settings the app's start may have stored before these were put count as loaded too.
        await(() -> Preferences.getJsonArray("share_services", null) != null);
        // ShareServices reads the loaded settings, so it is loaded only after the await.
        ShareServices.load();
    }

    @After
    public void tearDown() {
        b.stop();
    }

    /**
     * What MainActivity's camera button starts (SCTabHost.onCameraTabClick). With a camera, the
     * tab bar cannot be built under Robolectric, whose TabHost keeps no tab views.
     */
    private Intent cameraButton() {
        // DeviceSupport picks the screen class: CaptureVideoActivity here, and
        // GLCaptureVideoActivity once GL ES 2 and the vintage filters preference are set, as
        // glScreenRecordsWhereGLWorks shows.
        return new Intent(app, DeviceSupport.getCaptureActivityClass());
    }

    /** The platform camera's screen, with its preview's surface up. */
    private CaptureVideoActivity capture(Intent intent) {
        CaptureVideoActivity capture = Robolectric.buildActivity(CaptureVideoActivity.class, intent).setup().get();
        SurfaceView preview = capture.findViewById(R.id.CameraView);
        // Robolectric's fake surface does not call its callbacks, so the test calls surfaceCreated
        // on each registered one itself.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // Runs the work those callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return capture;
    }

    private static Intent record(BaseCameraActivity camera, int bytes) throws Exception {
        // Nothing to do while the take runs.
        return record(camera, bytes, () -> { });
    }

    /** Records five seconds; returns the screen that follows, whose take's file holds bytes. */
    private static Intent record(BaseCameraActivity camera, int bytes, Runnable meanwhile) throws Exception {
        // The same button starts and stops a take.
        View button = camera.findViewById(R.id.capture_button_recording);
        button.performClick();
        assertTrue(camera.state.recording);
        // meanwhile runs while the take is on, so a test can read the live recorder or feed it
        // frames.
        meanwhile.run();
        // Five seconds of main-looper time drive the timer label to "0:05".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("0:05", text(camera, R.id.recording_time));
        button.performClick();
        // Stopping finishes the camera screen and starts PostCaptureActivity.
        assertTrue(camera.isFinishing());
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(PostCaptureActivity.class.getName(), next.getComponent().getClassName());
        // The file named by the video_url extra is filled with the given count of zero bytes, so
        // later steps work on a file of known size.
        try (FileOutputStream out = new FileOutputStream(Uri.parse(next.getStringExtra("video_url")).getPath())) {
            out.write(new byte[bytes]);
        }
        return next;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A swipe across the preview. */
    private static void swipe(BaseCameraActivity camera, boolean left) {
        View frame = camera.findViewById(R.id.camera_frame);
        long t = SystemClock.uptimeMillis();
        // A left swipe runs from x 300 to 20, a right one from 20 to 300, both at y 240.
        float from = left ? 300 : 20, to = left ? 20 : 300;
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 240, 0));
        // A move at the midpoint, 20 ms after the down, with the up at 40 ms.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 240, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 240, 0));
        // Runs whatever the swipe posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(String tag, String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ApiContract.VideoUpload.buildTagUploadUri(tag), null, null, null, null)) {
            // null when no row carries the tag; the upload test relies on this to see the row
            // removed.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    @Test
    public void captureScreenRecordsATake() throws Exception {
        assertEquals(CaptureVideoActivity.class.getName(), cameraButton().getComponent().getClassName());
        CaptureVideoActivity capture = capture(cameraButton());
        Intent post = record(capture, 3000);

        // The take is a complete upload of the signed-in user, five seconds long.
        String tag = post.getStringExtra("video_phone_tag");
        // The row is marked complete once the take stops.
        assertEquals("1", row(tag, "videoupload_file_complete"));
        // The stored duration is in milliseconds; dividing by 1000 gives 5 for the five seconds,
        // whatever the remainder.
        assertEquals(5, Long.parseLong(row(tag, "videoupload_duration")) / 1000);
        assertEquals(Uri.parse(post.getStringExtra("video_url")).getPath(), row(tag, "videoupload_path"));
        assertEquals(Prefs.getUserUrlkey(app), row(tag, "videoupload_user_urlkey"));
        // Stopping the take also starts the upload service.
        assertEquals(VideoUploadService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stoppedTakeReleasesItsRecorder() throws Exception {
        CaptureVideoActivity capture = capture(cameraButton());
        MediaRecorder[] recorder = new MediaRecorder[1];
        // The recorder field is read during the take, before the second click stops it.
        record(capture, 1000, () -> recorder[0] = ReflectionHelpers.getField(capture, "mediaRecorder"));
        // The recorder that ran the take has been released once the take stops.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder[0]).getState());
    }

    @Test
    public void filtersAndCameraSwitch() throws Exception {
        // Camera 1, the front one, gets its own list of two effects.
        b.server.settings.put("device_supported_fitlers_1", Arrays.asList("none", "negative"));
        // Settings are read again and awaited so the new key is loaded before the screen is built.
        Preferences.init();
        await(() -> Preferences.getJsonArray("device_supported_fitlers_1", null) != null);
        CaptureVideoActivity capture = capture(cameraButton());
        // The first entry, "none", shows as "No Filter".
        assertEquals("No Filter", text(capture, R.id.filter_label));

        swipe(capture, true);
        // A left swipe moves one place on, to "mono": shown upper-case on the label and set as the
        // camera's colour effect.
        assertEquals("MONO", text(capture, R.id.filter_label));
        assertEquals("mono", capture.camera.getParameters().getColorEffect());
        swipe(capture, true);
        // A left and then a right swipe return to the same place, so each swipe moves one step.
        swipe(capture, false);
        assertEquals("MONO", text(capture, R.id.filter_label));

        // The front camera has its own effects; the filter's place is kept.
        capture.findViewById(R.id.switch_camera).performClick();
        // Runs the switch's posted work so the front camera is opened.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The second place is kept across the switch; on the front list "none", "negative" that
        // entry is "negative".
        assertEquals("NEGATIVE", text(capture, R.id.filter_label));
        assertEquals("negative", capture.camera.getParameters().getColorEffect());
    }

    @Test
    public void glScreenRecordsWhereGLWorks() throws Exception {
        ConfigurationInfo gl = new ConfigurationInfo();
        // 0x20000 is GL ES 2.0 in reqGlEsVersion's encoding, with the major version in the upper
        // 16 bits.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gl);
        // Together with GL ES 2.0, this preference makes the camera button lead to the GL screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("camera_settings.vintage_filters", true).commit();
        Intent intent = cameraButton();
        assertEquals(GLCaptureVideoActivity.class.getName(), intent.getComponent().getClassName());
        GLCaptureVideoActivity camera = Robolectric.buildActivity(GLCaptureVideoActivity.class, intent).setup().get();

        // The view's GL thread makes the surface; the preview goes to the renderer's texture.
        camera.renderer.onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(camera.surfaceTexture);
        assertEquals("No Filter", text(camera, R.id.filter_label));
        swipe(camera, true);
        // The GL screen writes the filter's name in title case, "Mono".
        assertEquals("Mono", text(camera, R.id.filter_label));
        assertEquals("mono", camera.getCurrentFilterName());

        // Two frames of the GL thread go to the recorder too, turned upright: 640x480 trimmed to
        // multiples of 64, portrait.
        Intent post = record(camera, 2000, () -> {
            // The surface size is given before the frames; each onDrawFrame then counts as one
            // recorder frame.
            camera.renderer.onSurfaceChanged(null, 320, 470);
            camera.renderer.onDrawFrame(null);
            camera.renderer.onDrawFrame(null);
            assertEquals(2, camera.getRecorderFrameCount());
            assertEquals(448, camera.getRecorderWidth());
            assertEquals(608, camera.getRecorderHeight());
        });
        String tag = post.getStringExtra("video_phone_tag");
        assertEquals(5, Long.parseLong(row(tag, "videoupload_duration")) / 1000);
        // The GL take is written as an .mp4 file.
        assertTrue(row(tag, "videoupload_path").endsWith(".mp4"));
    }

    @Test
    public void postCaptureTitlesSetsPrivacySharesAndUploads() throws Exception {
        // 150,000 bytes give the upload a file of known size.
        Intent intent = record(capture(cameraButton()), 150000);
        String tag = intent.getStringExtra("video_phone_tag");
        // Clears the service started by the take, so the next started service is the one posting
        // starts.
        shadowOf(app).clearStartedServices();
        PostCaptureActivity post = Robolectric.buildActivity(PostCaptureActivity.class, intent).setup().get();
        // The posting block is shown for the take.
        assertEquals(View.VISIBLE, post.findViewById(R.id.posting_block).getVisibility());

        ((EditText) post.findViewById(R.id.edit_title)).setText("Beach day");
        post.findViewById(R.id.option_private).performClick();
        assertTrue(((CompoundButton) post.findViewById(R.id.option_private)).isChecked());
        assertFalse(((CompoundButton) post.findViewById(R.id.option_public)).isChecked());
        // Private shows its own description.
        assertEquals("Only people I share with can see this video.", text(post, R.id.privacy_description));

        // Facebook is chosen already; the optional tumblr is not offered; the user adds Twitter.
        ViewGroup shares = (ViewGroup) post.findViewById(R.id.share_options);
        // Only two share buttons, facebook and twitter; the optional tumblr one is left out.
        assertEquals(2, shares.getChildCount());
        ImageButton twitter = (ImageButton) shares.getChildAt(1);
        // The icons load asynchronously from their URLs, so the test waits for both drawables
        // before tapping.
        await(() -> twitter.getDrawable() != null && ((ImageButton) shares.getChildAt(0)).getDrawable() != null);
        // Adds twitter to facebook, which is chosen already.
        twitter.performClick();
        post.findViewById(R.id.button_post).performClick();
        assertTrue(post.isFinishing());
        // The toast has a custom view; its first child holds the text.
        assertEquals("Your video is being posted.", ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString());

        // Posting marks the file released, and only then is the upload service started.
        await(() -> "1".equals(row(tag, "videoupload_file_released")));
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records the start, so the service is built and run by hand, with flags
        // 0 and start id 1.
        Robolectric.buildService(VideoUploadService.class, started).create().startCommand(0, 1);
        // The upload row is removed once the upload is done, so row() returns null.
        await(() -> row(tag, "videoupload_phone_tag") == null);

        String token = Prefs.getAuthToken(app);
        // The server finds the video by the take's phone tag.
        String vkey = Api.getVideoByPhoneTag(token, tag).urlkey;
        assertEquals("Beach day", Api.getVideo(token, vkey).video.title);
        List<String> shared = b.server.shares(vkey);
        Collections.sort(shared);
        // Sorted because the order of the server's share list is not fixed.
        assertEquals(Arrays.asList("facebook", "twitter"), shared);
        // Private: nobody else sees it.
        try {
            // Another user asks for the private video; the ApiException is expected, and reaching
            // the next line fails the test.
            Api.getVideo(b.newUser("fb-other"), vkey);
            throw new AssertionError("seen by another");
        } catch (ApiException expected) {
        }
    }

    @Test
    public void recordingRefusedWithoutCaptureSupport() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = (ViewGroup) main.findViewById(android.R.id.tabhost);
        // The last tab of the tab host, the camera button, is hidden without the camera feature.
        assertEquals(View.GONE, tabs.getChildAt(tabs.getChildCount() - 1).getVisibility());

        // Opened all the same, the screen refuses to record.
        CaptureVideoActivity capture = capture(new Intent(app, CaptureVideoActivity.class));
        // Opened all the same, the screen is asked to record.
        capture.findViewById(R.id.capture_button_recording).performClick();
        assertFalse(capture.state.recording);
        assertEquals("Videos can't be recorded on this device.", ShadowToast.getTextOfLatestToast());
        // No upload row was written, since no take started.
        try (Cursor c = app.getContentResolver().query(ApiContract.VideoUpload.buildUploadUri(), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
