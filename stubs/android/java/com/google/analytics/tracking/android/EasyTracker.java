/*
 * Stand-in for Google Analytics v2's EasyTracker (com.google.analytics.tracking.android.EasyTracker),
 * which no registry serves. It counts the screens started and stopped, sends a view hit named after
 * each started screen to the one Tracker, and dispatches the queued hits once no screen is left
 * started. Written from the app's calls only.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {
    private static final String TAG = "EasyTracker";

    private static EasyTracker sInstance;
    private static final Tracker sTracker = new Tracker();

    private int mActiveScreens;

    public static synchronized EasyTracker getInstance() {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public static Tracker getTracker() {
        return sTracker;
    }

    public synchronized void activityStart(Activity activity) {
        mActiveScreens++;
        sTracker.sendView(activity.getClass().getName());
    }

    public synchronized void activityStop(Activity activity) {
        if (mActiveScreens > 0) {
            mActiveScreens--;
        }
        Log.d(TAG, "stop " + activity.getClass().getName() + ", " + mActiveScreens + " screens left");
        if (mActiveScreens == 0) {
            GAServiceManager.getInstance().dispatch();
        }
    }
}
