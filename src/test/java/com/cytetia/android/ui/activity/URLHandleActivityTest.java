/*
 * Checks how a view link reaches the app. The link must first resolve to URLHandleActivity through
 * the package manager. With a token, user key and push registration stored, the handler finishes
 * at once and starts MainActivity with the link in the "sc_url_to_handle" extra, and MainActivity
 * in turn starts the video page. With nothing stored, the handler sends the link to LaunchActivity
 * instead.
 */
package com.cytetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.VideoDetailActivity;
import com.cytetia.android.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class URLHandleActivityTest {

    @Before
    public void noHomeScreenYet() {
        // Cleared before each test so that a MainActivity left by an earlier test in the same JVM
        // does not count as already open.
        MainActivity.currentInstance = null;
    }

    @Test
    public void videoLinkOpensHomeThenTheVideoPage() {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.setAuthToken(app, "token-1");
        Prefs.setUserUrlkey(app, "me");
        // Reuses MainActivityTest's helper to put the app into the same registered-for-push state
        // that its signed-in tests use.
        MainActivityTest.registeredForPush();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://videoapp.example/v/abc12"));
        // Resolving through the package manager checks the manifest's intent filter, not only the
        // activity's code.
        assertEquals(URLHandleActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        URLHandleActivity handler = Robolectric.buildActivity(URLHandleActivity.class, link).setup().get();
        assertTrue(handler.isFinishing());
        Intent home = shadowOf(handler).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("https://videoapp.example/v/abc12", home.getStringExtra("sc_url_to_handle"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).create().get();
        Intent video = null;
        // MainActivity may start several activities while it is created, so all of them are
        // drained and only the VideoDetailActivity one is kept. The check then does not depend on
        // the order in which they start.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (VideoDetailActivity.class.getName().equals(started.getComponent().getClassName())) {
                video = started;
            }
        }
        // The key is read back from the started intent's data URI, so "abc12" from the link's path
        // has to survive the trip through both activities.
        assertEquals("abc12", ApiContract.PublicVideos.getVideoUrlkey(video.getData()));
    }

    @Test
    public void signedOutLinkGoesToLaunch() {
        // Nothing is stored in Prefs in this test, so the user counts as signed out; this link
        // also uses a different scheme from the first test.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("videoapp://u/someone"));
        URLHandleActivity handler = Robolectric.buildActivity(URLHandleActivity.class, link).setup().get();
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
    }
}
