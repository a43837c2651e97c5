/*
 * Stand-in for what a device's installer gives the app and Robolectric leaves out: the signing
 * certificate of the installed package. It is a release certificate, not the debug one.
 */
package com.cytetia.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

public final class Device {

    public static void install(Context context) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] { new Signature("3082010a0282010100c0ffee") };
    }

    private Device() {}
}
