/*
 * Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm), which no
 * registry serves. An IntentService: the app's GCMIntentService subclass gets the REGISTRATION
 * and RECEIVE intents (forwarded by GCMBroadcastReceiver) on a worker thread, and they are turned
 * into onRegistered / onUnregistered / onError / onRecoverableError / onMessage calls.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {
    private static final String TAG = "GCMBaseIntentService";

    static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    static final String MESSAGE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    /** The push service's request for an id, as the host push service takes it. */
    static final String REGISTER_INTENT = "com.google.android.c2dm.intent.REGISTER";
    /** The push service could not be reached: worth asking again later. */
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    /** Class name, after the app's package, of the service GCMBroadcastReceiver starts. */
    static final String SERVICE_CLASS = ".GCMIntentService";

    private final String[] mSenderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCM-" + TextUtils.join(",", senderIds));
        mSenderIds = senderIds;
    }

    /** The id the push service gave this device; called on the worker thread. */
    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /** errorId is the push service's "error" extra, for example "INVALID_SENDER". */
    protected abstract void onError(Context context, String errorId);

    /** A pushed message; its data is in the intent's extras. */
    protected abstract void onMessage(Context context, Intent intent);

    /**
     * For SERVICE_NOT_AVAILABLE: true asks the push service for an id again, false gives up and
     * reports it through onError.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        if (REGISTRATION_CALLBACK_INTENT.equals(action)) {
            handleRegistration(intent);
        } else if (MESSAGE_INTENT.equals(action)) {
            onMessage(this, intent);
        } else {
            Log.w(TAG, "ignored " + intent);
        }
    }

    /**
     * An "unregistered" extra wins over "error", which wins over "registration_id".
     */
    private void handleRegistration(Intent intent) {
        final String registrationId = intent.getStringExtra("registration_id");
        final String error = intent.getStringExtra("error");
        if (intent.hasExtra("unregistered")) {
            onUnregistered(this, intent.getStringExtra("unregistered"));
        } else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
            if (onRecoverableError(this, error)) {
                register();
            } else {
                onError(this, error);
            }
        } else if (error != null) {
            onError(this, error);
        } else if (registrationId != null) {
            onRegistered(this, registrationId);
        } else {
            Log.w(TAG, "registration reply without id or error");
        }
    }

    /** Asks the host push service for an id for this app and its senders. */
    private void register() {
        final Intent request = new Intent(REGISTER_INTENT);
        request.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        request.putExtra("sender", TextUtils.join(",", mSenderIds));
        startService(request);
    }

    /**
     * Hands a push intent to the app's service <package>.GCMIntentService.
     */
    static void runIntentInService(Context context, Intent intent) {
        final String packageName = context.getPackageName();
        final Intent service = new Intent(intent);
        service.setClassName(packageName, packageName + SERVICE_CLASS);
        context.startService(service);
    }
}
