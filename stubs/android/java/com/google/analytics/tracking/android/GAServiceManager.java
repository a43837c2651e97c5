/*
 * Stand-in for Google Analytics v2's GAServiceManager
 * (com.google.analytics.tracking.android.GAServiceManager), which no registry serves. dispatch()
 * "sends" the hits the Tracker has queued by logging them in order, and empties the queue.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.List;

public class GAServiceManager {
    private static final String TAG = "GAServiceManager";

    private static GAServiceManager sInstance;

    public static synchronized GAServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new GAServiceManager();
        }
        return sInstance;
    }

    public void dispatch() {
        final List<String> hits = EasyTracker.getTracker().takeHits();
        for (String hit : hits) {
            Log.i(TAG, "dispatch: " + hit);
        }
    }
}
