/*
 * Launches RedirectActivity with the launcher intent and checks where it sends the user. Signed
 * out, it goes to CreateFacebookConnectActivity, whose connect view must show some text; after
 * Backend.signIn, it goes to HomeActivity. In both cases the redirect marks itself finishing.
 */
package com.cytetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cytetia.android.host.Device;
import com.cytetia.android.ui.CreateFacebookConnectActivity;
import com.cytetia.android.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RedirectActivityTest {

    @Test
    public void signedOutStartLandsOnFacebookConnect() {
        // No Backend is created and no sign-in happens in this test.
        Device.install(RuntimeEnvironment.getApplication());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, launch).setup().get();

        // The redirect ends itself once it has started the next screen.
        assertTrue(redirect.isFinishing());
        Intent next = shadowOf(redirect).getNextStartedActivity();
        assertEquals(CreateFacebookConnectActivity.class.getName(), next.getComponent().getClassName());

        Activity connect = Robolectric.buildActivity(CreateFacebookConnectActivity.class, next).setup().get();
        assertNotNull(connect.findViewById(R.id.connect));
        // The connect view must be a TextView with a non-empty label.
        assertTrue(((android.widget.TextView) connect.findViewById(R.id.connect)).getText().length() > 0);
    }

    @Test
    public void signedInStartGoesHome() throws Exception {
        Backend b = new Backend();
        // The finally block stops the backend even when an assertion fails.
        try {
            b.signIn("fb-redirect");
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, launch).setup().get();

            assertTrue(redirect.isFinishing());
            Intent next = shadowOf(redirect).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            b.stop();
        }
    }
}
