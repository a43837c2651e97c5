/*
 * Stand-in for the old Facebook Android SDK's com.facebook.android.Facebook, which no registry
 * serves (Maven Central only has SDK 4 and later). Facebook login is a sign-in service, so this is
 * a plain stand-in: authorize() asks nobody and completes through the caller's DialogListener with
 * an access token it makes itself, so that the app's own login code runs.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class Facebook {
    private static final String TAG = "Facebook";

    /** Lifetime in seconds of a token granted without "offline_access". */
    private static final long EXPIRES_IN = 7200;

    /**
     * Result of a login dialog. Exactly one method is called per authorize().
     */
    public static interface DialogListener {
        public void onComplete(Bundle values);
        public void onFacebookError(FacebookError e);
        public void onError(DialogError e);
        public void onCancel();
    }

    private final String mAppId;

    public Facebook(String appId) {
        if (appId == null) {
            throw new IllegalArgumentException("appId is null");
        }
        mAppId = appId;
    }

    /**
     * Grants the permissions at once. The listener is called on the main thread, after this
     * returns, with "access_token" and "expires_in" (seconds as a string; "0", never, when
     * "offline_access" is among the permissions). No activity is started, so activityCode is only
     * logged.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode,
            final DialogListener listener) {
        final boolean offline = permissions != null
                && Arrays.asList(permissions).contains("offline_access");
        final Bundle values = new Bundle();
        values.putString("access_token", mAppId + "|" + UUID.randomUUID().toString().replace("-", ""));
        values.putString("expires_in", offline ? "0" : Long.toString(EXPIRES_IN));
        Log.d(TAG, "authorize app " + mAppId + " for " + Arrays.toString(permissions)
                + " (request " + activityCode + ")");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /**
     * authorize() starts no activity, so no result belongs to it; this only logs.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "authorizeCallback " + requestCode + "/" + resultCode + " ignored");
    }
}
