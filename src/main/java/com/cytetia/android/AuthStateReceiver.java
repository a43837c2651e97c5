package com.cytetia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Restarts the app at LaunchActivity when a user logs in or out, so that it picks the screen for
 * the new state.
 */
class AuthStateReceiver extends BroadcastReceiver {

    /**
     * launchMainActivity starts from the application context itself, so nothing of app is kept.
     */
    AuthStateReceiver(CytetiaApp app) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("CytetiaApp", "auth state: " + intent.getAction());
        CytetiaApp.launchMainActivity();
    }
}
