/*
 * Stand-in for what a device gives the app and Robolectric leaves out: the signing certificate
 * of the installed package (a release certificate, not the debug one), and content change
 * notifications that reach the observers of the URIs below the changed one.
 */
package com.cytetia.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContentResolver;
import android.content.pm.Signature;
import android.database.ContentObserver;
import android.net.Uri;

import com.cytetia.android.provider.ApiContract;

import java.util.List;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

public final class Device {

    public static void install(Context context) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] { new Signature("3082010a0282010100c0ffee") };
        notifyBelow(context);
    }

    /**
     * A device tells a change to the observers of the changed URI and of every URI below it;
     * Robolectric tells only those at or above it. The app's provider notifies user/, video/ and
     * actor/, so its screens' cursors hear of changes only with this.
     */
    private static void notifyBelow(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        resolver.registerContentObserver(ApiContract.EMPTY_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                final List<String> changed = uri.getPathSegments();
                final List<?> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
                for (Object e : entries) {
                    final Uri at = ReflectionHelpers.getField(e, "uri");
                    final List<String> below = at.getPathSegments();
                    if (uri.getAuthority().equals(at.getAuthority()) && below.size() > changed.size()
                            && below.subList(0, changed.size()).equals(changed)) {
                        ReflectionHelpers.<ContentObserver>getField(e, "observer").dispatchChange(false, uri);
                    }
                }
            }
        });
    }

    private Device() {}
}
