package com.cytetia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderClient;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.cytetia.android.api.Api;
import com.cytetia.android.api.response.VideoResponse;
import com.cytetia.android.host.Device;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.provider.ApiProvider;
import com.cytetia.android.util.Prefs;
import com.cytetia.server.BackendServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The tests' backend: the stand-in server on the port the build gives (cytetia.server), and
 * users signed in on it through the app's own Api.
 */
public final class Backend {

    public final BackendServer server;

    public Backend() throws Exception {
        server = BackendServer.startForApi();
        Device.install(RuntimeEnvironment.getApplication());
    }

    /** Signs a new user in on the server, as a Facebook login does; returns its auth token. */
    public String newUser(String facebookToken) throws Exception {
        return Api.callUserFacebook(facebookToken, "3600").auth_token;
    }

    /** Signs a new user in and stores it in Prefs as the app's signed-in user; returns its urlkey. */
    public String signIn(String facebookToken) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final String token = newUser(facebookToken);
        final String urlkey = Api.getPrivateUser(token).user.urlkey;
        Prefs.setAuthToken(context, token);
        Prefs.setUserUrlkey(context, urlkey);
        // CreateFacebookConnectActivity reads the user through the provider, which stores it.
        context.getContentResolver().query(ApiContract.PrivateUsers.buildUri(),
                new String[] { "_id", "user_urlkey" }, null, null, null).close();
        return urlkey;
    }

    /**
     * Uploads a one-chunk video as the upload service does; returns its urlkey. Lists show the
     * latest start time first.
     */
    public String upload(String token, String title, long startTime) throws Exception {
        return upload(token, title, startTime, new byte[] { 1, 2, 3 });
    }

    /** Uploads a one-chunk video of these bytes; returns its urlkey. */
    public String upload(String token, String title, long startTime, byte[] file) throws Exception {
        final VideoResponse v = Api.getVideoByPhoneTag(token, title);
        Api.callBackendUploadChunk(v.upload_token, file, 0, v.urlkey);
        Api.callBackendVideoUploaded(v.upload_token, v.urlkey, "video/mp4", startTime, 2500f, title);
        return v.urlkey;
    }


    /** Runs the main looper until done holds, giving background work up to 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Waits for the list refreshes the provider runs in the background (one at a time, in the
     * order asked), then runs what they posted: a screen that asked for one has settled.
     */
    public static void awaitRefreshes() throws Exception {
        try (ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(ApiContract.CONTENT_AUTHORITY)) {
            final Field refresher = ApiProvider.class.getDeclaredField("mRefresher");
            refresher.setAccessible(true);
            ((ExecutorService) refresher.get(client.getLocalContentProvider())).submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until a worker looper has run what it holds now; one that has quit holds nothing. */
    public static void drain(Looper looper) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        if (new Handler(looper).post(done::countDown)) {
            done.await(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Lets the query handler's worker thread, the AsyncTasks (ListApi's calls, one at a time) and
     * the provider's refreshes finish, and runs what they posted while the app is still there, so
     * that none of it reaches the next test; then stops the server.
     */
    public void stop() {
        try {
            final Field worker = AsyncQueryHandler.class.getDeclaredField("sLooper");
            worker.setAccessible(true);
            if (worker.get(null) != null) {
                drain((Looper) worker.get(null));
            }
            final CountDownLatch tasks = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
            tasks.await(10, TimeUnit.SECONDS);
            awaitRefreshes();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.stop();
    }
}
