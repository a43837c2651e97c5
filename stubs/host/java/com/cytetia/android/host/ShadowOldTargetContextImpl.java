/*
 * Stand-in for what Android does for an app with an old targetSdkVersion and Robolectric leaves
 * out: an implicit intent given to startService or stopService (the app's C2DM REGISTER and
 * UNREGISTER) is refused only from target 21 (Lollipop) on; before that the platform lets it go.
 */
package com.cytetia.android.host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowOldTargetContextImpl extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
