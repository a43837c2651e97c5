/*
 * Stand-in for the host side of C2DM, Google's push service (the Android Cloud to Device
 * Messaging service has been shut down and no registry serves it). A plain Service inside the app
 * that answers the app's REGISTER and UNREGISTER intents the way the push service did: with a
 * REGISTRATION broadcast to the asking package, carrying a "registration_id" it makes (kept per
 * package and sender until unregistered), an "error", or "unregistered".
 */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

public class C2DMService extends Service {
    private static final String TAG = "C2DMService";

    public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";

    private static final String PREFS_NAME = "com.google.android.c2dm.standin";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final Intent reply = answer(intent);
            if (reply != null) {
                sendBroadcast(reply);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The REGISTRATION broadcast for a REGISTER or UNREGISTER intent, or null for anything else.
     * The asking package is the creator of the "app" PendingIntent, or this app without one.
     */
    Intent answer(Intent request) {
        final String action = request.getAction();
        if (!REGISTER.equals(action) && !UNREGISTER.equals(action)) {
            Log.w(TAG, "ignored " + request);
            return null;
        }

        final PendingIntent app = request.getParcelableExtra("app");
        String packageName = app != null ? app.getCreatorPackage() : null;
        if (packageName == null) {
            packageName = getPackageName();
        }

        final Intent reply = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
        reply.setPackage(packageName);
        reply.addCategory(packageName);

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (REGISTER.equals(action)) {
            final String sender = request.getStringExtra("sender");
            if (TextUtils.isEmpty(sender)) {
                reply.putExtra(C2DMBaseReceiver.EXTRA_ERROR, "INVALID_SENDER");
            } else {
                final String key = packageName + "|" + sender;
                String id = prefs.getString(key, null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    prefs.edit().putString(key, id).commit();
                }
                reply.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, id);
            }
        } else {
            final SharedPreferences.Editor editor = prefs.edit();
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith(packageName + "|")) {
                    editor.remove(key);
                }
            }
            editor.commit();
            reply.putExtra(C2DMBaseReceiver.EXTRA_UNREGISTERED, packageName);
        }
        Log.d(TAG, action + " from " + packageName + " -> " + reply.getExtras());
        return reply;
    }
}
