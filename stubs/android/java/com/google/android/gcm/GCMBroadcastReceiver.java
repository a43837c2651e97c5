/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm), which no
 * registry serves. Declared in the manifest for the REGISTRATION and RECEIVE broadcasts; it
 * passes each one on to the app's <package>.GCMIntentService service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        GCMBaseIntentService.runIntentInService(context, intent);
    }
}
