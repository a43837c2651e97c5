/*
 * Stand-in for Google Analytics v2's CampaignTrackingReceiver
 * (com.google.analytics.tracking.android.CampaignTrackingReceiver), which no registry serves. The
 * app hands it the Play Store's INSTALL_REFERRER broadcast; instead of reporting the campaign it
 * logs the "referrer" extra and keeps the last one received.
 */
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    private static final String TAG = "CampaignTrackingReceiver";

    private static String sLastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            Log.d(TAG, "no referrer in " + intent);
            return;
        }
        Log.i(TAG, "campaign referrer: " + referrer);
        synchronized (CampaignTrackingReceiver.class) {
            sLastReferrer = referrer;
        }
    }

}
