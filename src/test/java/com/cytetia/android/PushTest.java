/*
 * Feeds C2DM RECEIVE broadcasts to the app under Robolectric and checks three things: the
 * notification each message raises, where tapping it lands through RedirectActivity, and the
 * provider rows that a video message caches. setUp starts a Backend, signs in, uploads one video
 * and creates a second user, then starts a local HttpServer that records every request path in
 * pinged. push() adds a ping_url on that server to each message and runs every service the
 * broadcast started. It then asserts that the last ping matches and returns the tagged
 * notification. The registration test instead stops the backend and steps the main looper's clock
 * to time the retries.
 */
package com.cytetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ViewAnimator;

import com.cytetia.android.api.Api;
import com.cytetia.android.api.response.object.PrivateUser;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.ProfileActivity;
import com.cytetia.android.ui.VideoDetailActivity;
import com.cytetia.android.util.Prefs;
import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** C2DM messages to notifications, and their taps through RedirectActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the same application; push and receive drain its queue of started-service intents.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private Backend b;
    /** Stands for the backend's ping endpoint: any host the cytetia.server setting names passes. */
    private HttpServer pings;
    /**
     * Request paths in arrival order; copy-on-write because the HttpServer's own thread adds to it
     * while the test thread reads it.
     */
    private final List<String> pinged = new CopyOnWriteArrayList<String>();
    /**
     * me and myToken are the signed-in user's urlkey and auth token, video is a video me uploaded,
     * and other and otherName are a second user's urlkey and "first last" name.
     */
    private String me, myToken, video, other, otherName;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        // Port 0 lets the system choose a free port; push reads the chosen one back through
        // getAddress().
        pings = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pings.createContext("/", ex -> {
            pinged.add(ex.getRequestURI().getPath());
            // Status 204 with length -1 declares no body, so the exchange completes without
            // writing one.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        pings.start();
        me = b.signIn("fb-me");
        // signIn returns the urlkey; the token the app holds is read back from Prefs.
        myToken = Prefs.getAuthToken(context);
        video = b.upload(myToken, "Beach", System.currentTimeMillis());
        PrivateUser u = Api.getPrivateUser(b.newUser("fb-ann")).user;
        other = u.urlkey;
        // Built the same way the expected notification texts below join the name.
        otherName = u.first_name + " " + u.last_name;
    }

    @After
    public void tearDown() {
        pings.stop(0);
        b.stop();
    }

    /** Delivers a message as the push service does: a RECEIVE broadcast with the payload as extras. */
    private Notification push(String... payload) throws Exception {
        // The package and a category equal to the package name address the broadcast to this app's
        // own receivers.
        Intent message = new Intent(C2DMBaseReceiver.C2DM_INTENT).setPackage(context.getPackageName())
                .addCategory(context.getPackageName());
        // payload holds name/value pairs, with names at 0, 2, 4 and values at 1, 3, 5. An odd
        // length throws at the last name. payload[1] is the first value, the reason in every call
        // here.
        for (int i = 0; i < payload.length; i += 2) {
            message.putExtra(payload[i], payload[i + 1]);
        }
        // The ping path ends in the first value, e.g. /ping/upload, so the assertion below can
        // tell this message's ping from an earlier one.
        message.putExtra("ping_url", "http://127.0.0.1:" + pings.getAddress().getPort() + "/ping/" + payload[1]);
        context.sendBroadcast(message);
        // Runs the broadcast on the main looper so the receivers have queued their service starts
        // before the loop drains them.
        shadowOf(Looper.getMainLooper()).idle();
        // Both push handlers get the broadcast, as on a device.
        for (Intent start; (start = app.getNextStartedService()) != null; ) {
            run(start);
        }
        // If this message sent no ping, the last entry is an earlier push's path, or get(-1)
        // throws on an empty list.
        assertEquals("/ping/" + payload[1], pinged.get(pinged.size() - 1));
        // The notification posted under the id NOTI_TAGGED, or null if none was posted.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(C2DMReceiver.NOTI_TAGGED);
    }

    /**
     * Runs the C2DMReceiver that a C2DM broadcast started, until the system destroys it. (The
     * same broadcasts start GCMIntentService too: those starts are passed over.)
     */
    private void receive() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent start;
        // Skips every started service that is not C2DMReceiver. If the queue empties first,
        // getNextStartedService returns null and getComponent throws.
        while (!C2DMReceiver.class.getName().equals((start = app.getNextStartedService()).getComponent().getClassName())) {
        }
        run(start);
    }

    /** Runs the service started so until it stops itself, then destroys it as the system does. */
    @SuppressWarnings("unchecked")
    private static void run(Intent start) throws Exception {
        // The service class is loaded by name from the start intent's component, so any service
        // the app started can be run this way.
        ServiceController<? extends Service> c = Robolectric.buildService(
                (Class<? extends Service>) Class.forName(start.getComponent().getClassName()), start);
        c.create().startCommand(0, 1);
        // Polls until the service has called stopSelf, so work it started off the main thread has
        // ended before it is destroyed.
        Backend.await(() -> shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** How many rows the provider holds for the video, without asking the server. */
    private int cached(String urlkey) {
        // Reads only the local provider; a count of 0 means nothing was cached for that urlkey.
        return context.getContentResolver().query(ApiContract.PublicVideos.buildVideoUri(urlkey),
                null, null, null, null).getCount();
    }

    private static void assertShows(Notification n, String ticker, String title, String text) {
        assertEquals(ticker, n.tickerText.toString());
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Where tapping the notification lands, after RedirectActivity. */
    private static Intent tap(Notification n) {
        // The PendingIntent's saved intent is what RedirectActivity is started with; the intent it
        // then starts is the tap's destination.
        Intent redirected = shadowOf(n.contentIntent).getSavedIntent();
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, redirected).setup().get();
        return shadowOf(redirect).getNextStartedActivity();
    }

    @Test
    public void videoReasonsPrefetchTheVideoAndNotify() throws Exception {
        // Nothing is cached before the first message, so the 1 after it comes from handling the
        // push.
        assertEquals(0, cached(video));
        assertShows(push("reason", "upload", "you", me, "video", video, "video_title", "Beach"),
                "\"Beach\" has been uploaded", "Upload complete", "\"Beach\" is ready to watch");
        assertEquals(1, cached(video));
        assertShows(push("reason", "comment", "you", me, "video", video, "video_title", "Beach",
                "commenter", other, "commenter_name", otherName, "comment_message", "Nice"),
                otherName + " commented on \"Beach\": Nice", "New comment on \"Beach\"", otherName + ": Nice");
        // With an empty video_title, all three expected texts name only the liker and no title.
        assertShows(push("reason", "like_your_video", "you", me, "video", video, "video_title", "",
                "liker", other, "liker_name", otherName),
                otherName + " likes your video", otherName + " likes your video", otherName + " likes your video");
        // A video owned by the second user, with time 0; a tagged message caches it too, as
        // checked below.
        String theirs = b.upload(b.newUser("fb-ann"), "Party", 0);
        Notification tagged = push("reason", "tagged", "you", me, "video", theirs, "video_title", "Party",
                "owner", other, "owner_name", otherName);
        assertShows(tagged, otherName + " tagged you in \"Party\"", "You were tagged", otherName + " tagged you in \"Party\"");
        assertEquals(1, cached(theirs));
    }

    @Test
    public void commentTapOpensTheVideoComments() throws Exception {
        Intent next = tap(push("reason", "comment", "you", me, "video", video, "video_title", "Beach",
                "commenter", other, "commenter_name", otherName, "comment_message", "Nice"));
        assertEquals(VideoDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.cytetia.android.intent.action.COMMENT", next.getAction());
        assertEquals(ApiContract.PublicVideos.buildVideoUri(video), next.getData());
        assertEquals(me, next.getStringExtra("com.cytetia.android.intent.extra.VIDEO_OWNER_URLKEY"));
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, next).setup().get();
        // The COMMENT action leaves the tab content on its second child.
        assertEquals(1, ((ViewAnimator) detail.findViewById(android.R.id.tabcontent)).getDisplayedChild());
    }

    @Test
    public void followedNotifiesAndTapOpensTheFollowersProfile() throws Exception {
        Notification n = push("reason", "followed", "you", me, "follower", other, "follower_name", otherName);
        assertShows(n, otherName + " is now following you", "New follower", otherName + " is now following you");
        // Exactly one notification exists in all, so a followed message posts no other.
        assertEquals(1, notifications().size());
        Intent next = tap(n);
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ApiContract.PublicVideos.buildUserVideoUri(other), next.getData());
    }

    @Test
    public void failedRegistrationRetriesAfterOneThenTwoSeconds() throws Exception {
        // Kept so the server can restart on the address the app already uses.
        int port = b.server.port();
        b.server.stop();
        C2DMReceiver.ensureRegistered(context);
        // Registration runs through C2DMService first; receive() then runs the C2DMReceiver that
        // the registration result starts.
        Robolectric.buildService(C2DMService.class, app.getNextStartedService()).create().startCommand(0, 1);
        receive();
        // The backend is down, so this id cannot yet have been sent to the server.
        String id = C2DMReceiver.getDeviceRegistrationId(context);
        idleFor(1500); // the retry at 1 s fails too
        b.server.start(port);
        idleFor(1000);
        // Clock at 2500 ms: the first retry at 1000 ms failed, and the next is due 2 s later, at
        // 3000 ms. The server therefore does not know the id yet and answers 404.
        assertEquals(404, Api.unregisterC2DM(myToken, id).status);
        idleFor(1000); // the next one comes 2 s after the first retry
        // Clock at 3500 ms: the 3000 ms retry has registered the id, so unregistering it succeeds.
        assertEquals(200, Api.unregisterC2DM(myToken, id).status);
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock, running every delayed task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void messageForAnotherUserIsPingedButDropped() throws Exception {
        // The message is addressed to other, not me. push still requires the ping, but nothing is
        // posted and nothing is cached.
        assertNull(push("reason", "upload", "you", other, "video", video, "video_title", "Beach"));
        assertEquals(0, notifications().size());
        assertEquals(0, cached(video));
    }
}
