package com.cytetia.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.ServiceUtils;
import com.cytetia.android.util.UIUtils;

/**
 * A dispatch activity for notification intents that handles starting/re-starting
 * the application.
 */
public class RedirectActivity extends Activity {

    @Override
    protected void onCreate(Bundle icicle) {
        // The uploader is started on every launch, whether or not the user is signed in.
        super.onCreate(icicle);
        
        // Make sure the uploader service is running.
        ServiceUtils.startUploader(this);
        if (isLoggedIn()) {
            // Process the actual intent contents to make sure this has a notification.
            Intent baseIntent = getIntent();
            Bundle extras = baseIntent.getExtras();
            // Only intents built by C2DMReceiver.showNotification carry this extra.
            if (extras != null &&
                extras.containsKey("com.cytetia.android.intent.extra.NOTIFICATION_ID")) {
                handleNotification(baseIntent);
            } else {
                // Make sure device is registered with server.
                C2DMReceiver.ensureRegistered(this);
                UIUtils.goHome(this);
            }
        } else {
            // Go to the log in step.
            UIUtils.goLogin(this);
        }
        // Always finishes, so this activity never stays on the back stack.
        finish();
    }

    private boolean isLoggedIn() {
        return Prefs.getAuthToken(this) != null;
    }

    private void handleNotification(Intent baseIntent) {
        ComponentName component =
            baseIntent.getParcelableExtra("com.cytetia.android.intent.extra.COMPONENT");
        // Only components inside this package are started; anything else goes home.
        if (component == null || !getPackageName().equals(component.getPackageName())) {
            UIUtils.goHome(this);
            return;
        }
        baseIntent.setComponent(component);
        // Removes URI grant flags so the forwarded intent carries no read or write access.
        baseIntent.setFlags(baseIntent.getFlags()
                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        startActivity(baseIntent);
        return;
    }
}
