/*
 * Follows sign-in from the launcher through the connect screen to one of the suggested-people
 * screens and on to the video list, plus refused logins and logout, against a new Backend per
 * test. launch replays the RedirectActivity's started intent into the connect screen, and connect
 * presses its button and waits for it to finish. deliverPush plays out a push registration by
 * running the queued services in turn and returns the id handed out. Background work is awaited
 * with await, which sleeps and advances the main looper so results posted from workers are
 * handled. Started activities and services come from the shadows in queue order, and reading one
 * consumes it.
 */
package com.cytetia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.cytetia.android.Backend;
import com.cytetia.android.C2DMReceiver;
import com.cytetia.android.R;
import com.cytetia.android.RedirectActivity;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.ApiException;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.service.VideoUploadService;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.VersionedFileUtils;
import com.google.android.c2dm.C2DMService;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in from the launcher through Facebook, the first-run screens, and sign out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Not signed in here, unlike the other screen tests, because launch expects to start signed
     * out.
     */
    private Backend b;
    /**
     * One application for the whole test, so its shadow records started services and broadcasts
     * from every screen and service.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        b = new Backend();
    }

    @After
    public void tearDown() {
        b.stop();
    }

    /** Runs the main looper until done holds, giving background work up to 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of a real 50 ms sleep plus 50 ms of looper time, about 10 s; idleFor
        // also runs posts delayed within that time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checks once more so a condition that never held fails the test instead of returning
        // quietly.
        assertTrue(done.getAsBoolean());
    }

    /** Starts from the launcher signed out and returns the Facebook connect screen it opens. */
    private static CreateFacebookConnectActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Signed out, the launcher redirect must lead to the connect screen.
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, launcher).setup().get();
        Intent next = shadowOf(redirect).getNextStartedActivity();
        assertEquals(CreateFacebookConnectActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CreateFacebookConnectActivity.class, next).setup().get();
    }

    /** Presses connect and returns the screen the sign-in goes on to. */
    private static Intent connect() throws InterruptedException {
        CreateFacebookConnectActivity connect = launch();
        connect.findViewById(R.id.connect).performClick();
        // The connect screen finishes only after sign-in has gone through its steps, and the
        // intent it started is the following screen.
        await(connect::isFinishing);
        return shadowOf(connect).getNextStartedActivity();
    }

    /** The next started service with the given action or class, dropping those before it. */
    private Intent startedService(String action, Class<?> cls) {
        // Drains the service queue up to the first match: intents before it are consumed and lost,
        // and with no match the queue ends empty and null is returned.
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
            // Matches by action when one is given, otherwise by component class, skipping intents
            // that have no component.
            if (action != null ? action.equals(i.getAction())
                    : i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Plays the system's part in a C2DM request: the push stand-in answers with a broadcast, whose
     * receiver starts C2DMReceiver; returns the registration id the stand-in handed out.
     */
    private String deliverPush(String action) throws InterruptedException {
        // Runs C2DMService on the queued request with the given action; it answers with a
        // broadcast, taken to be the latest one recorded.
        Robolectric.buildService(C2DMService.class, startedService(action, null)).create().startCommand(0, 1);
        Intent reply = app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1);
        // The reply starts C2DMReceiver, which is run and awaited until it stops itself, so its
        // work, such as telling the server, is done.
        C2DMReceiver receiver = Robolectric.buildService(C2DMReceiver.class,
                startedService(null, C2DMReceiver.class)).create().startCommand(0, 1).get();
        await(() -> shadowOf(receiver).isStoppedBySelf());
        // An unregister reply carries no registration_id, so this returns null there, as the
        // logout test checks.
        return reply.getStringExtra("registration_id");
    }

    @Test
    public void signInWithNobodySuggestedRegistersPushAndGoesOnToVideos() throws Exception {
        // No other users exist on the server, so sign-in leads to the screen for nobody suggested.
        Intent next = connect();
        assertEquals(NoSuggestedPeopleActivity.class.getName(), next.getComponent().getClassName());
        String token = Prefs.getAuthToken(context);
        // The stored urlkey is the one the server reports for the new token.
        assertEquals(Api.getPrivateUser(token).user.urlkey, Prefs.getUserUrlkey(context));
        // Sign-in also starts the upload service.
        assertNotNull(startedService(null, VideoUploadService.class));

        String id = deliverPush(C2DMService.REGISTER);
        // The id the push request handed out is stored on the device and known to the server,
        // since unregistering it returns 200.
        assertEquals(id, C2DMReceiver.getDeviceRegistrationId(context));
        assertEquals(200, Api.unregisterC2DM(token, id).status);

        Activity none = Robolectric.buildActivity(NoSuggestedPeopleActivity.class, next).setup().get();
        none.findViewById(R.id.done).performClick();
        assertTrue(none.isFinishing());
        // Done closes the screen and starts the video list, then home.
        assertOnVideos(none);
    }

    @Test
    public void suggestedPeopleFollowOneThenAllThenGoOnToVideos() throws Exception {
        // Three other users exist before sign-in, so the suggested-people screen comes next.
        for (String fb : new String[] { "fb-ann", "fb-bob", "fb-cy" }) {
            b.newUser(fb);
        }
        Intent next = connect();
        assertEquals(SuggestedPeopleActivity.class.getName(), next.getComponent().getClassName());
        String token = Prefs.getAuthToken(context);
        Activity suggested = Robolectric.buildActivity(SuggestedPeopleActivity.class, next).setup().get();
        ListView list = suggested.findViewById(android.R.id.list);
        // Waits for the adapter and the laid-out children to both reach 4, so getChildAt can reach
        // the rows.
        await(() -> list.getAdapter().getCount() == 4 && list.getChildCount() == 4);

        list.getChildAt(1).findViewById(R.id.follow).performClick();
        // Following one person is checked on the server, not in the list.
        await(() -> following(token) == 1);
        // Follow all brings the count to 3, so the person already followed is not counted twice.
        suggested.findViewById(R.id.follow_all).performClick();
        await(suggested::isFinishing);
        assertEquals(3, following(token));
        assertOnVideos(suggested);
    }

    @Test
    public void refusedTokenShowsTheError() throws Exception {
        CreateFacebookConnectActivity connect = launch();
        Bundle empty = new Bundle();
        empty.putString("access_token", "");
        empty.putString("expires_in", "0");
        // Hands the connect screen a login result directly, bypassing its button; the server
        // refuses it, so a toast shows, no token is stored and the screen stays open.
        connect.onComplete(empty);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("An error occurred while logging in", ShadowToast.getTextOfLatestToast());
        assertNull(Prefs.getAuthToken(context));
        assertFalse(connect.isFinishing());
    }

    @Test
    public void aStepThatGivesNoCursorShowsTheErrorAndEndsTheProgress() throws Exception {
        CreateFacebookConnectActivity connect = launch();
        // While the test holds the server's lock the login is held, so the failed query result is
        // handed on first.
        synchronized (b.server) {
            connect.findViewById(R.id.connect).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The click shows a progress dialog once the looper has run.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // The query handler hands on the login query (token 1000, first attempt) as failed.
            connect.onQueryComplete(1000, 1, null);
        }
        // A failed step must dismiss the progress dialog and show the login error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("An error occurred while logging in", ShadowToast.getTextOfLatestToast());
        // The held login then comes back, and its steps end here rather than in the next test.
        await(connect::isFinishing);
    }

    @Test
    public void logoutUnregistersPushClearsTokenAndCache() throws Exception {
        // Signs in here, since setUp does not.
        String urlkey = b.signIn("fb-out");
        String token = Prefs.getAuthToken(context);
        // Starts a push registration request that deliverPush then plays out.
        C2DMReceiver.ensureRegistered(context);
        String id = deliverPush(C2DMService.REGISTER);
        Uri me = ApiContract.PublicUsers.buildUserUri(urlkey);
        // Querying the refresh URI loads the user into the provider, so the plain URI has a row
        // that logout must clear.
        assertEquals(1, context.getContentResolver().query(ApiContract.PublicUsers.buildUserUriRefresh(urlkey),
                null, null, null, null).getCount());
        // A file placed in the image cache, which logout must remove.
        File cached = new File(VersionedFileUtils.getInstance().getImageCacheDirectory(context), "picture");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.logout).performClick();
        assertEquals(CreateFacebookConnectActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(Prefs.getAuthToken(context));
        // Logout queued an unregister request; its reply carries no registration id.
        assertNull(deliverPush(C2DMService.UNREGISTER));
        // The cache is cleared in the background, so its removal is awaited.
        await(() -> !cached.exists());
        assertEquals(0, context.getContentResolver().query(me, null, null, null, null).getCount());
        // The old token is refused by the server after logout.
        assertEquals(-1, following(token));
        // A new token for the same name cannot find the old registration: 404 shows logout
        // unregistered it on the server.
        assertEquals(404, Api.unregisterC2DM(b.newUser("fb-out"), id).status);

        // launch asserts the redirect leads to the connect screen again, so the app is signed out.
        launch();
    }

    /** How many people the user follows on the server, or -1 when it refuses the token. */
    private static int following(String token) {
        // A refused token surfaces as ApiException, mapped to -1 so await lambdas can compare
        // without handling it.
        try {
            return Api.getUsersFollowing(token).users.size();
        } catch (ApiException e) {
            return -1;
        }
    }

    /** The screen finished into the video list, above home. */
    private static void assertOnVideos(Activity from) {
        // The screen starts two activities: the video list first, then home.
        assertEquals(VideoListActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
