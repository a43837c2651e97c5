/*
 * Robolectric tests that drive the recording flow from the home screen's camera button through the
 * title, tag and share screens to the upload service, against a Backend that each test creates and
 * stops. The test writes the take's bytes itself to the path stored in the take's upload row, then
 * checks the rows, the chunks and what the server received. startRecording sets the shared fields
 * camera and path and leaves the uploader's start intent queued, so write, stopRecording and
 * startUploader must come after it. startUploader stores uploader and uploaderIntent, and tearDown
 * and destroyUploader release them. Waiting goes through await, which advances the main looper's
 * clock while background threads run in real time.
 */
package com.cytetia.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytetia.android.Backend;
import com.cytetia.android.R;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.response.object.PublicVideo;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.service.VideoUploadService;
import com.cytetia.android.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

/** Record, title, tag, share and upload a video; the recorder's file is bytes the test writes. */
@RunWith(RobolectricTestRunner.class)
public class RecordUploadTest {

    /**
     * The test's backend, created in setUp and stopped in tearDown; its server field is used to
     * count chunks, list shares, and be stopped and restarted on one port.
     */
    private Backend b;
    /**
     * The value signIn returns; tests use it as the user key in upload and video URIs and as the
     * user a friend follows.
     */
    private String me;
    private ActivityController<CameraActivity> camera;
    /**
     * The file of the most recent take, read from its row by startRecording; each new take
     * overwrites it.
     */
    private String path;
    /**
     * Non-null while a service is running; tearDown destroys it only then, and destroyUploader
     * sets it back to null.
     */
    private ServiceController<VideoUploadService> uploader;
    /**
     * Kept so a test can start the service again with the same intent, as a restart by the system
     * would.
     */
    private Intent uploaderIntent;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        me = b.signIn("fb-recorder");
        // The device: a back camera with its recording profile, and free storage.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // One back-facing camera at id 0, with a high-quality recording profile for that same id.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Registered for camera 0 and QUALITY_HIGH, so a lookup of that camera's high-quality
        // profile finds one.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                1000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1));
        // Gives external storage nonzero block counts, so free-space checks on it pass.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() throws Exception {
        // A test that already stopped and destroyed its uploader leaves this null.
        if (uploader != null) {
            destroyUploader();
        }
        // Runs after the uploader is gone, so its worker isn't mid-request when the backend stops.
        b.stop();
    }

    /**
     * Destroys the uploader once its worker, if still running, has ended the message in hand:
     * onDestroy closes the cursors that the worker reads.
     */
    private void destroyUploader() throws Exception {
        // The worker thread is private to the service and is reached by reflection.
        Field worker = VideoUploadService.class.getDeclaredField("mWorkerThread");
        worker.setAccessible(true);
        // HandlerThread.getLooper returns null when the thread is not alive; in that case there is
        // nothing to drain.
        Looper looper = ((HandlerThread) worker.get(uploader.get())).getLooper();
        if (looper != null) {
            Backend.drain(looper);
        }
        uploader.destroy();
        uploader = null;
    }

    /** Runs the main looper, letting the clock go on, until done holds. */
    private static void await(Callable<Boolean> done) throws Exception {
        // At most 600 rounds of 100 ms of main-looper time, which is 60 simulated seconds; each 5
        // ms real sleep lets worker threads and the backend progress between rounds.
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // Checked once more, so a condition still false after the last round fails the test here.
        assertTrue(done.call());
    }

    private static Intent next(Activity a) {
        // Each call takes the oldest queued start off the queue, so two calls return two different
        // intents, and null once none is left.
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * A null projection returns all columns; the selection and its args may be null and empty.
     */
    private static Cursor query(Uri uri, String selection, String... args) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
    }

    /** One column of the first row, or null when there is none. */
    private static String value(Uri uri, String column) {
        try (Cursor c = query(uri, null)) {
            // getColumnIndexOrThrow fails the test if the column does not exist, rather than
            // returning -1.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    private static byte[] video(int size) {
        final byte[] bytes = new byte[size];
        // Seeded with the size, so equal sizes give equal bytes; video(1000) twice writes the same
        // content.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** From the title bar's camera button to a running take; returns the take's phone tag. */
    private String startRecording() throws Exception {
        // A fresh home screen each time, so tests can record several takes.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // From the content view, the first child's first child is taken as the title bar, and its
        // last child as the camera button.
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        camera = Robolectric.buildActivity(CameraActivity.class, next(home)).setup();
        // The preview's surface comes up while the screen is off; coming back prepares the recorder.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) camera.get().findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
        // The fake holder never reports a surface by itself, so every registered callback is told
        // it was created.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        camera.pause().resume();
        // Runs whatever the resume posted to the main thread before the start button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // Empties the started-service queue, so the loop below sees only the service this click
        // starts, and startUploader later takes that same intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        camera.get().findViewById(R.id.start).performClick();
        // The row is stored on the query handler's worker thread; then the uploader is started.
        // The clock stands still meanwhile, so the take's length counts from the click.
        for (int i = 0; i < 2000 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The last row the user's query returns is taken as this take's row; earlier takes in the
        // same test come before it.
        try (Cursor c = query(ApiContract.VideoUpload.buildUserUploadUri(me), null)) {
            c.moveToLast();
            path = c.getString(c.getColumnIndexOrThrow("videoupload_path"));
            return c.getString(c.getColumnIndexOrThrow("videoupload_phone_tag"));
        }
    }

    /** The recorder writes bytes to the take's file. */
    private void write(byte[] bytes, boolean append) throws Exception {
        // append false truncates the file first; true adds to the end, as a recorder that is still
        // writing would.
        try (FileOutputStream out = new FileOutputStream(path, append)) {
            out.write(bytes);
        }
    }

    /** Stops the take five seconds in; returns the intent for the screen that follows. */
    private Intent stopRecording() {
        // Advances the main clock by 5 s after the start click, so the stored duration is 5000 ms
        // and the tests read it back as 5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The same button that started the take stops it.
        camera.get().findViewById(R.id.start).performClick();
        assertTrue(camera.get().isFinishing());
        // Read before the controller is destroyed; the title screen's intent carries the take's
        // row URI as its data.
        Intent title = next(camera.get());
        camera.pause().stop().destroy();
        return title;
    }

    private static int count(Uri uri, String selection, String... args) {
        try (Cursor c = query(uri, selection, args)) {
            return c.getCount();
        }
    }

    /** Starts the uploader as ServiceUtils.startUploader asked, as the system would. */
    private void startUploader() {
        // Takes the intent that startRecording left queued after peeking at it.
        uploaderIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VideoUploadService.class.getName(), uploaderIntent.getComponent().getClassName());
        // Created and given one start command with flags 0 and start id 1.
        uploader = Robolectric.buildService(VideoUploadService.class, uploaderIntent).create().startCommand(0, 1);
    }

    private static boolean uploaded(String tag) {
        // The column is read as a string, so an uploaded row reads "1".
        return "1".equals(value(ApiContract.VideoUpload.buildTagUploadUri(tag), "videoupload_file_uploaded"));
    }

    /** The share step as the tag step leads to it, with nobody tagged; shares to no service. */
    private static void release(Intent title, String name) {
        // Built the way the tag screen's intent is, with the row URI, a title and an empty
        // tagged-actor list, so a test can release a take without the title and tag screens.
        Intent intent = new Intent(null, title.getData(), RuntimeEnvironment.getApplication(), PostRecordShareActivity.class)
                .putExtra("com.cytetia.android.intent.extra.TITLE", name)
                .putParcelableArrayListExtra("com.cytetia.android.intent.extra.TAGGED_ACTORS", new ArrayList<Parcelable>());
        Activity share = Robolectric.buildActivity(PostRecordShareActivity.class, intent).setup().get();
        // With no share checkbox ticked, saving only releases the take.
        share.findViewById(R.id.save).performClick();
        assertTrue(share.isFinishing());
    }

    private static String md5(byte[] bytes, int from, int to) throws Exception {
        // BigInteger with signum 1 treats the digest as positive, and %032X pads it to 32
        // upper-case hex digits, so a digest whose first byte is zero keeps its leading zeros.
        return String.format("%032X", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(bytes, from, to))));
    }

    @Test
    public void cameraRecordsAndGoesToTitle() throws Exception {
        // Another user's row, present before the take, checks that marking a take complete touches
        // only that take's row.
        ContentValues other = new ContentValues();
        other.put("videoupload_user_urlkey", "someone-else");
        other.put("videoupload_phone_tag", "1_1");
        other.put("videoupload_path", "/sdcard/other.mp4");
        other.put("videoupload_start_time", 1L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ApiContract.VideoUpload.buildUploadUri(), other);

        String tag = startRecording();
        assertTrue(path.endsWith(".mp4"));
        write(video(3000), false);
        Intent title = stopRecording();

        assertEquals(PostRecordTitleActivity.class.getName(), title.getComponent().getClassName());
        assertEquals(ApiContract.VideoUpload.buildTagUploadUri(tag), title.getData());
        Uri row = ApiContract.VideoUpload.buildTagUploadUri(tag);
        // The duration is written after the stop returns, so the test polls the row until it
        // appears.
        await(() -> value(row, "videoupload_duration") != null);
        assertEquals("1", value(row, "videoupload_file_complete"));
        // Integer division of milliseconds, so any value from 5000 to 5999 passes.
        assertEquals(5, Long.parseLong(value(row, "videoupload_duration")) / 1000);
        assertEquals(3000, new File(path).length());
        // Only this take is marked complete.
        assertEquals("0", value(ApiContract.VideoUpload.buildTagUploadUri("1_1"), "videoupload_file_complete"));

        // Discarding it on the title screen deletes the take and goes back to the camera.
        Activity titleScreen = Robolectric.buildActivity(PostRecordTitleActivity.class, title).setup().get();
        titleScreen.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(row, null));
        assertEquals(CameraActivity.class.getName(), next(titleScreen).getComponent().getClassName());
    }

    @Test
    public void titleTagAndShareReleaseTheUpload() throws Exception {
        // The friend follows the signed-in user, and the test expects that friend as the only row
        // in the tag list.
        String friendToken = b.newUser("fb-friend");
        String friend = Api.getPrivateUser(friendToken).user.urlkey;
        Api.followUser(friendToken, me);
        String tag = startRecording();
        write(video(150000), false);
        Intent intent = stopRecording();
        startUploader();
        // The uploader runs while the screens are not yet open; all chunks of the 150000-byte file
        // go up first.
        await(() -> uploaded(tag));
        // Stopped, the uploader leaves the released row for the checks below.
        await(() -> shadowOf(uploader.get()).isStoppedBySelf());
        destroyUploader();
        shadowOf(Looper.getMainLooper()).idle();

        // The title screen comes after the chunks went up: on resume it asks, the uploader's mirror answers.
        ActivityController<PostRecordTitleActivity> title = Robolectric.buildActivity(PostRecordTitleActivity.class, intent).setup();
        ProgressBar progress = title.get().findViewById(android.R.id.progress);
        // The bar must be determinate and full at 10000 before the title is typed.
        await(() -> !progress.isIndeterminate() && progress.getProgress() == 10000);
        ((EditText) title.get().findViewById(R.id.title)).setText("Beach day");
        title.get().findViewById(R.id.save).performClick();

        Activity tagging = Robolectric.buildActivity(PostRecordTagActivity.class, next(title.get())).setup().get();
        ListView list = tagging.findViewById(R.id.list);
        await(() -> list.getChildCount() == 1);
        Button tagButton = list.getChildAt(0).findViewById(R.id.tag);
        tagButton.performClick();
        // Tagging is done once the button's text changes to the untag label.
        await(() -> tagButton.getText().toString().equals(tagging.getString(R.string.people_untag)));
        tagging.findViewById(R.id.save).performClick();

        ActivityController<PostRecordShareActivity> share = Robolectric.buildActivity(PostRecordShareActivity.class, next(tagging)).setup();
        share.windowFocusChanged(true);
        await(() -> "Beach day".equals(((TextView) share.get().findViewById(R.id.title)).getText().toString()));
        // The video key is read from the row before sharing, so the server's share list can be
        // checked by it.
        String vkey = value(ApiContract.VideoUpload.buildTagUploadUri(tag), "videoupload_video_urlkey");
        share.get().findViewById(R.id.facebook_checkbox).performClick();
        share.get().findViewById(R.id.save).performClick();
        await(() -> share.get().isFinishing());

        assertEquals(Arrays.asList("facebook"), b.server.shares(vkey));
        // The tagged friend is stored as a deferred tag on the take's row, not sent at once.
        assertEquals(friend, value(ApiContract.DeferredTags.buildVideouploadUri(tag), "deferredtag_actor_urlkey"));
        Uri row = ApiContract.VideoUpload.buildTagUploadUri(tag);
        assertEquals("Beach day", value(row, "videoupload_title"));
        // Saving the share screen marks the row released and opens the user's video list.
        assertEquals("1", value(row, "videoupload_file_released"));
        Intent videos = next(share.get());
        assertEquals(VideoListActivity.class.getName(), videos.getComponent().getClassName());
        assertEquals(ApiContract.PublicVideos.buildUserVideoUri(me), videos.getData());
    }

    @Test
    public void uploadReachesTheServerAndYourVideos() throws Exception {
        // 250000 bytes make three 100 KiB chunks: 102400, 102400 and 45200.
        byte[] bytes = video(250000);
        String tag = startRecording();
        write(bytes, false);
        Intent title = stopRecording();
        startUploader();
        await(() -> uploaded(tag));
        // 100 KiB chunks, each with its MD5.
        String id = value(ApiContract.VideoUpload.buildTagUploadUri(tag), "_id");
        try (Cursor c = query(ApiContract.VideoUploadPart.buildUri(), "videouploadpart_videoupload_id=?", id)) {
            assertEquals(3, c.getCount());
            for (int i = 0; c.moveToNext(); i++) {
                // Chunk i covers bytes i*102400 to min(length, (i+1)*102400); the third covers
                // 204800 to 250000.
                assertEquals(md5(bytes, i * 102400, Math.min(bytes.length, (i + 1) * 102400)),
                        c.getString(c.getColumnIndexOrThrow("videouploadpart_hash")));
            }
        }
        String vkey = value(ApiContract.VideoUpload.buildTagUploadUri(tag), "videoupload_video_urlkey");
        await(() -> shadowOf(uploader.get()).isStoppedBySelf());
        destroyUploader();

        // The uploader stopped before the take was released, so it is started again to finish; the
        // row is deleted once the upload is done.
        release(title, "Surf");
        startUploader();
        await(() -> count(ApiContract.VideoUpload.buildTagUploadUri(tag), null) == 0);
        // The local video row, shown until the next refresh: its length is in seconds.
        assertEquals("Surf", value(ApiContract.PublicVideos.buildVideoUri(vkey), "video_title"));
        // The stored length is parsed as a double and cut to whole seconds.
        assertEquals(5, (int) Double.parseDouble(value(ApiContract.PublicVideos.buildVideoUri(vkey), "video_length")));

        PublicVideo video = Api.getVideo(Prefs.getAuthToken(RuntimeEnvironment.getApplication()), vkey).video;
        assertEquals("Surf", video.title);
        assertEquals(5, video.length);
        // The file the server serves must match the written bytes exactly.
        try (InputStream in = new URL(video.files.get(0).media_url).openStream()) {
            ByteArrayOutputStream held = new ByteArrayOutputStream();
            in.transferTo(held);
            assertArrayEquals(bytes, held.toByteArray());
        }
        // It shows in "your videos" with its title and length.
        Activity list = Robolectric.buildActivity(VideoListActivity.class, new Intent(Intent.ACTION_VIEW,
                ApiContract.PublicVideos.buildUserVideoUri(me), RuntimeEnvironment.getApplication(), VideoListActivity.class)).setup().get();
        ListView videos = list.findViewById(R.id.tab_content_your_videos).findViewById(android.R.id.list);
        // Waits until at least one row shows beyond the list's header and footer views.
        await(() -> videos.getChildCount() > videos.getHeaderViewsCount() + videos.getFooterViewsCount());
        View row = videos.getChildAt(videos.getHeaderViewsCount());
        assertEquals("Surf", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Five seconds are shown as minutes and two-digit seconds.
        assertEquals("(0:05)", ((TextView) row.findViewById(R.id.duration)).getText().toString());
    }

    @Test
    public void resumedUploadSkipsChunksTheServerHolds() throws Exception {
        String tag = startRecording();
        // 204800 bytes is exactly two whole chunks, so both can be sent while the take is still
        // recording.
        write(video(204800), false);
        // The uploader starts with the take: it sends the two whole chunks written so far.
        startUploader();
        String id = value(ApiContract.VideoUpload.buildTagUploadUri(tag), "_id");
        Uri parts = ApiContract.VideoUploadPart.buildUri();
        await(() -> count(parts, "videouploadpart_videoupload_id=?", id) == 2);
        assertEquals(2, b.server.chunksTaken());
        // The process dies; the take ends; the system starts the service again.
        destroyUploader();
        // Appending 30000 bytes makes 234800, so a third, short chunk remains.
        write(video(30000), true);
        stopRecording();
        // Start id 2, with the intent the first start used.
        uploader = Robolectric.buildService(VideoUploadService.class, uploaderIntent).create().startCommand(0, 2);
        await(() -> uploaded(tag));
        // Only the third chunk is sent again; the server's total goes from two to three.
        assertEquals(3, b.server.chunksTaken());
        assertEquals(0, count(parts, "videouploadpart_videoupload_id=? AND videouploadpart_verified=0", id));
    }

    @Test
    public void refusedChunkIsSentAgain() throws Exception {
        String tag = startRecording();
        startUploader();
        // The upload token shows the uploader has begun talking to the server before the server is
        // stopped.
        await(() -> value(ApiContract.VideoUpload.buildTagUploadUri(tag), "videoupload_upload_token") != null);
        // The port is kept so the server can come back at the same address.
        int port = b.server.port();
        b.server.stop();
        // 120000 bytes make two chunks, 102400 and 17600.
        write(video(120000), false);
        stopRecording();
        // Three simulated seconds with the server down, then a real pause for the worker, and the
        // take is still not uploaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(200);
        assertFalse(uploaded(tag));
        b.server.start(port);
        await(() -> uploaded(tag));
        // After the restart, the server counts two chunks for this file.
        assertEquals(2, b.server.chunksTaken());
    }

    @Test
    public void takeWhoseFileGoesAwayIsSentOnceItIsBack() throws Exception {
        String tag = startRecording();
        // 50000 bytes are less than one chunk, so the first chunk is short while the take records.
        write(video(50000), false);
        startUploader();
        await(() -> value(ApiContract.VideoUpload.buildTagUploadUri(tag), "videoupload_upload_token") != null);
        // The uploader rereads the short first chunk; then the file goes away for a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(200);
        // The file is deleted while the take is still recording.
        new File(path).delete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(200);
        // Written anew, not appended: 120000 bytes, two chunks.
        write(video(120000), false);
        stopRecording();
        await(() -> uploaded(tag));
        // Two chunks are counted, so the short chunk read before the deletion is not sent.
        assertEquals(2, b.server.chunksTaken());
    }

    @Test
    public void unreleasedTakeIsOfferedOnResume() throws Exception {
        // Two takes, neither released.
        startRecording();
        write(video(1000), false);
        stopRecording();
        String newest = startRecording();
        write(video(1000), false);
        stopRecording();

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Opening the home screen starts the offer screen right away.
        Intent offer = next(home);
        assertEquals(UnreleasedVideoActivity.class.getName(), offer.getComponent().getClassName());
        Activity keep = Robolectric.buildActivity(UnreleasedVideoActivity.class, offer).setup().get();
        keep.findViewById(R.id.save).performClick();
        assertTrue(keep.isFinishing());
        // Keeping leads to the newest take's row, not the first take's.
        assertEquals(ApiContract.VideoUpload.buildTagUploadUri(newest), next(keep).getData());

        // A second home screen offers a take again, since keeping released nothing.
        Activity discard = Robolectric.buildActivity(UnreleasedVideoActivity.class, next(Robolectric.buildActivity(HomeActivity.class).setup().get())).setup().get();
        discard.findViewById(R.id.delete).performClick();
        // Deleting from the offer removes both of the user's rows.
        assertEquals(0, count(ApiContract.VideoUpload.buildUserUploadUri(me), null));
        // Clears leftover activity starts, so null means this home screen started nothing.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertNull(next(Robolectric.buildActivity(HomeActivity.class).setup().get()));
    }

    /** A recorder whose stop fails, as it does for a take stopped before it holds valid data. */
    @Implements(MediaRecorder.class)
    public static class FailingStopRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Throws on every stop, whatever the recorder's state.
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = FailingStopRecorder.class)
    public void takeWhoseStopFailsIsDroppedNotMarkedComplete() throws Exception {
        String tag = startRecording();
        write(video(1000), false);
        stopRecording();
        // The row stays incomplete, and the file on disk is removed.
        assertEquals("0", value(ApiContract.VideoUpload.buildTagUploadUri(tag), "videoupload_file_complete"));
        assertFalse(new File(path).exists());
    }
}
