/*
 * Signs a user in against a BackendServer that is started for each test, and gives that user one
 * uploaded video. It then drives MainActivity's four-page pager and its tab host. The setup stores
 * the token and urlkey in Prefs and marks push registration as done before the activity is built.
 * The test checks the home feed, that choosing a tab moves the pager and the action-bar title, and
 * that moving the pager moves the tab.
 */
package com.cytetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.cytetia.android.R;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.response.VideoResponse;
import com.cytetia.android.ui.fragment.FeedFragment;
import com.cytetia.android.ui.fragment.SCWebViewFragment;
import com.cytetia.android.ui.widget.SCTabHost;
import com.cytetia.android.util.Prefs;
import com.cytetia.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Started in signIn and stopped in stopServer, so each test gets its own server.
     */
    private BackendServer server;

    @Before
    public void signIn() throws Exception {
        server = BackendServer.startForApi();
        // Runs before any MainActivity is built in the test, because its launch tasks read these
        // preferences.
        registeredForPush();
        Application app = RuntimeEnvironment.getApplication();
        String token = Api.callUserFacebook("fb-main", "3600").auth_token;
        Prefs.setAuthToken(app, token);
        Prefs.setUserUrlkey(app, Api.getPrivateUser(token).user.urlkey);
        VideoResponse v = Api.getVideoByPhoneTag(token, "tag-main");
        // The chunk upload and then the uploaded notice give the video the title "Beach day",
        // which the home feed is later expected to show first.
        Api.callBackendUploadChunk(v.upload_token, new byte[] { 1, 2, 3 }, 0, v.urlkey);
        Api.callBackendVideoUploaded(v.upload_token, v.urlkey, "video/mp4", 1000L, 2.5f, "Beach day");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void fourTabsDriveThePagerAndTheTitle() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SCTabHost tabs = (SCTabHost) main.findViewById(android.R.id.tabhost);
        assertEquals(4, main.pagerAdapter.getCount());

        // The home page lists the signed-in user's own videos from the server.
        FeedFragment home = (FeedFragment) page(main, 0);
        // The feed loads off the main thread, so this polls up to 50 times at 100 ms, about 5 s,
        // and idles the looper each time so the adapter's posted update lands; if the list never
        // fills, getItem(0) below fails.
        for (int i = 0; i < 50 && home.getListAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(home.getListAdapter().getItem(0).toString().startsWith("Beach day"));

        // A tab moves the pager and the title; the tabs are named after the pages.
        tabs.setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Friends", tabs.getCurrentTabTag());
        assertEquals(2, main.pager.getCurrentItem());
        assertTrue(page(main, 2) instanceof FeedFragment);
        assertEquals("Friends", main.getSupportActionBar().getTitle());

        // A swipe moves the tab.
        main.pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Activity", tabs.getCurrentTabTag());
        SCWebViewFragment activity = (SCWebViewFragment) page(main, 3);
        assertTrue(activity.getWebView().getUrl().startsWith("https://videoapp.example/feed/activity.android?inapp=true&auth_token="));
        assertEquals("Activity", main.getSupportActionBar().getTitle());
    }

    /**
     * The device is already registered for push, so MainActivity's launch tasks ask nothing of
     * C2DM (whose implicit service intent Robolectric refuses).
     */
    static void registeredForPush() {
        // commit() writes the state and its version synchronously, so both are stored before the
        // activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.cytetia.android.c2dm", Context.MODE_PRIVATE)
                .edit().putString("device_registration_state", "registered")
                .putInt("device_registration_state_version", 3).commit();
    }

    private static Fragment page(MainActivity main, int position) {
        // Finds pages by the tag form "android:switcher:<container id>:<position>" that the
        // support FragmentPagerAdapter gives its pages; a page not yet created gives null.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }
}
