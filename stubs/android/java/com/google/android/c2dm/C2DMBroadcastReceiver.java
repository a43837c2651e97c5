/*
 * Stand-in for the C2DM client library's C2DMBroadcastReceiver (com.google.android.c2dm), which
 * no registry serves. Declared in the manifest for the REGISTRATION and RECEIVE broadcasts; it
 * passes each one on to the app's <package>.C2DMReceiver service.
 */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        C2DMBaseReceiver.runIntentInService(context, intent);
    }
}
