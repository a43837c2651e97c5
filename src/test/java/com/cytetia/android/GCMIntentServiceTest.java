/*
 * Checks that push messages become notifications and that tapping one opens the right screen.
 * setUp signs in the app's own user and creates Bo, with one video, on the backend. push delivers
 * a message, runs each service it starts, and waits until a newer notification appears. latest
 * picks the notification to return, and tap checks where its content intent leads. tearDown lets
 * background work finish before the server stops.
 */
package com.cytetia.android;

import static com.cytetia.android.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cytetia.android.api.Api;
import com.cytetia.android.ui.activity.MainActivity;
import com.cytetia.android.ui.activity.URLHandleActivity;
import com.cytetia.android.ui.activity.UserProfileActivity;
import com.cytetia.android.ui.activity.VideoInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** GCM messages to notifications, and the screens they open. Bo has a video. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));
    private Backend b;
    private String boToken, bo, video;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        // Only this user becomes the app's signed-in user; Bo exists only on the server, and his
        // token is used to read his urlkey and to upload for him.
        b.signIn("fb-me");
        boToken = b.newUser("fb-bo");
        bo = Api.getPrivateUser(boToken).user.urlkey;
        video = b.upload(boToken, "Sunset", 1000);
    }

    @After
    public void tearDown() {
        b.stop();
    }

    @Test
    public void eachKindOfPushNotifiesAndOpensItsScreen() throws Exception {
        // About Bo's video: counted per user, one notification per user.
        assertEquals("Bo likes", title(push("title", "Bo likes", "message", "Sunset", "v", video, "u", bo)));
        // A second like from the same user adds a count to the title, and the size check shows it
        // replaced the first notification rather than adding one.
        Notification liked = push("title", "Bo likes", "message", "Sunset", "v", video, "u", bo);
        assertEquals("Bo likes (2)", title(liked));
        assertEquals(1, notifications.size());
        Intent open = tap(liked, VideoInfoActivity.class);
        assertEquals(video, open.getStringExtra("urlkey"));
        Robolectric.buildActivity(VideoInfoActivity.class, open).setup();
        // Opening the video screen removes Bo's notification, posted under his urlkey as tag with
        // id 0; after that the count starts over, so the next like shows the plain title.
        await(() -> notifications.getNotification(bo, 0) == null);
        assertEquals("Bo likes", title(push("title", "Bo likes", "message", "Sunset", "v", video, "u", bo)));

        // About Bo, with his picture.
        String picture = Api.getPrivateUser(boToken).user.picture_url;
        Notification follower = push("title", "New follower", "u", bo, "image", picture);
        // The "image" extra, here Bo's picture URL, becomes the notification's large icon.
        assertNotNull(follower.getLargeIcon());
        open = tap(follower, UserProfileActivity.class);
        assertEquals(bo, open.getStringExtra("urlkey"));
        Robolectric.buildActivity(UserProfileActivity.class, open).setup();

        String page = "https://videoapp.example/u/" + bo;
        // Action "go_to_url" takes its URL from "p", a JSON array; the notification opens a VIEW
        // intent on that URL, which the app's URLHandleActivity resolves.
        open = shadowOf(push("title", "Look", "a", "go_to_url", "p", "[\"" + page + "\"]").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse(page), open.getData());
        assertEquals(URLHandleActivity.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        Notification news = push("title", "News", "message", "Something new");
        assertEquals("Something new", news.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A message with neither "v" nor "u" opens the home screen without a urlkey.
        assertNull(tap(news, MainActivity.class).getStringExtra("urlkey"));
        // One for Bo (his like and his follow), one for the page, one for the news.
        assertEquals(3, notifications.size());
    }

    /**
     * Delivers a message as the push service does, a RECEIVE broadcast with the payload as extras;
     * runs the services it starts (GCMIntentService, and C2DMReceiver, which passes it on) and
     * returns the notification posted last.
     */
    private Notification push(String... payload) throws Exception {
        // Kept so the wait below can tell a newly posted notification by identity, which also
        // holds when a repost replaces one already shown.
        Notification before = latest();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName());
        // Payload alternates name and value; an odd count throws on the missing value.
        for (int i = 0; i < payload.length; i += 2) {
            message.putExtra(payload[i], payload[i + 1]);
        }
        app.sendBroadcast(message);
        // Runs the receiver, which queues the service starts the loop below picks up.
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while this loop runs are picked up too, so the one C2DMReceiver passes
        // the message to also runs; each one is created, started, waited on until it stops itself,
        // then destroyed.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            @SuppressWarnings("unchecked")
            ServiceController<? extends Service> c = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(start.getComponent().getClassName()), start);
            c.create().startCommand(0, 1);
            await(() -> shadowOf(c.get()).isStoppedBySelf());
            c.destroy();
        }
        await(() -> latest() != before);
        return latest();
    }

    private Notification latest() {
        Notification last = null;
        for (Notification n : notifications.getAllNotifications()) {
            // Newest by post time; on a tie the one found first is kept.
            last = last == null || n.when > last.when ? n : last;
        }
        return last;
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** The screen the notification opens, as it comes from a push. */
    private static Intent tap(Notification n, Class<?> screen) {
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        // Defaults to false, so a missing extra fails the check.
        assertEquals(true, open.getBooleanExtra("coming_from_push", false));
        return open;
    }
}
