/*
 * Stand-in for the C2DM client library's C2DMBaseReceiver (com.google.android.c2dm), which no
 * registry serves. An IntentService: the app's C2DMReceiver subclass gets the REGISTRATION and
 * RECEIVE intents (forwarded by C2DMBroadcastReceiver) on a worker thread that has a Looper, and
 * they are turned into onRegistered / onUnregistered / onError / onMessage calls.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class C2DMBaseReceiver extends IntentService {
    private static final String TAG = "C2DMBaseReceiver";

    public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_UNREGISTERED = "unregistered";

    /** Class name, after the app's package, of the service runIntentInService starts. */
    static final String RECEIVER_CLASS = ".C2DMReceiver";

    private final String mSenderId;

    public C2DMBaseReceiver(String senderId) {
        super("C2DM-" + senderId);
        mSenderId = senderId;
    }

    /** The id the push service gave this device; called on the worker thread. */
    public abstract void onRegistered(Context context, String registrationId);

    public abstract void onUnregistered(Context context);

    /** errorId is the push service's "error" extra, for example "SERVICE_NOT_AVAILABLE". */
    public abstract void onError(Context context, String errorId);

    /** A pushed message; its data is in the intent's extras. */
    protected abstract void onMessage(Context context, Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        if (REGISTRATION_CALLBACK_INTENT.equals(action)) {
            handleRegistration(intent);
        } else if (C2DM_INTENT.equals(action)) {
            onMessage(this, intent);
        } else {
            Log.w(TAG, "ignored " + intent + " (sender " + mSenderId + ")");
        }
    }

    /**
     * An "unregistered" extra wins over "error", which wins over "registration_id".
     */
    private void handleRegistration(Intent intent) {
        final String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        final String error = intent.getStringExtra(EXTRA_ERROR);
        if (intent.hasExtra(EXTRA_UNREGISTERED)) {
            onUnregistered(this);
        } else if (error != null) {
            onError(this, error);
        } else if (registrationId != null) {
            onRegistered(this, registrationId);
        } else {
            Log.w(TAG, "registration reply without id or error");
        }
    }

    /**
     * Hands a C2DM intent to the app's service <package>.C2DMReceiver.
     */
    static void runIntentInService(Context context, Intent intent) {
        final String packageName = context.getPackageName();
        final Intent service = new Intent(intent);
        service.setClassName(packageName, packageName + RECEIVER_CLASS);
        context.startService(service);
    }
}
