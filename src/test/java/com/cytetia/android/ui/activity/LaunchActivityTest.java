/*
 * Each test sends a local broadcast, checks that the app answers by starting LaunchActivity, then
 * builds that activity from the captured intent and lets its delayed work run, to see which screen
 * it forwards to and that it finishes itself. The auth token and user urlkey stored in Prefs
 * decide the branch: with both set it goes to MainActivity, and with neither it goes to
 * MainLoginActivity.
 */
package com.cytetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cytetia.android.util.Prefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A login or logout broadcast restarts the app at LaunchActivity, which picks the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void signedInGoesHome() {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.setAuthToken(app, "token-1");
        Prefs.setUserUrlkey(app, "me");
        assertEquals(MainActivity.class.getName(), launchAfter("cytetia.user.login"));
    }

    @Test
    public void signedOutGoesToTheLandingAfterTheSplash() {
        // Nothing is written to Prefs here, so this branch rests on Robolectric's fresh
        // application state for each test.
        assertEquals("com.cytetia.android.ui.activity.MainLoginActivity", launchAfter("cytetia.user.logout"));
    }

    private String launchAfter(String broadcast) {
        Application app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(broadcast));
        // The broadcast is handled on the main looper, so the looper must be idled before the
        // started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());

        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        // Advances the looper 1.5 s so that work posted with a delay inside that span runs; the
        // forward and finish happen only after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
