/*
 * Stand-in for Google Analytics for Android v1 (com.google.android.apps.analytics.GoogleAnalyticsTracker),
 * which no registry serves. It sends nothing anywhere: events and page views are kept in memory in
 * the order they are tracked, and dispatch() "sends" them by writing them to the log and emptying
 * the queue. Written from the app's calls only.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";

    private static GoogleAnalyticsTracker sInstance;

    private final List<String> mQueue = new ArrayList<String>();
    private String mAccountId;
    private Handler mHandler;
    private long mPeriodMillis;

    private final Runnable mPeriodicDispatch = new Runnable() {
        public void run() {
            synchronized (GoogleAnalyticsTracker.this) {
                dispatch();
                if (mHandler != null) {
                    mHandler.postDelayed(this, mPeriodMillis);
                }
            }
        }
    };

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleAnalyticsTracker();
        }
        return sInstance;
    }

    /**
     * Starts a session for the account. With a period above zero, queued hits are dispatched
     * every dispatchPeriod seconds on the main thread; otherwise only dispatch() sends them.
     */
    public synchronized void start(String accountId, int dispatchPeriod, Context context) {
        stop();
        mAccountId = accountId;
        if (dispatchPeriod > 0) {
            mPeriodMillis = dispatchPeriod * 1000L;
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(mPeriodicDispatch, mPeriodMillis);
        }
        Log.d(TAG, "start " + accountId + ", dispatch period " + dispatchPeriod + " s");
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        queue("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public synchronized void trackPageView(String page) {
        queue("pageview " + page);
    }

    /**
     * Logs every queued hit in order and empties the queue. Returns false when there was nothing
     * to send.
     */
    public synchronized boolean dispatch() {
        if (mQueue.isEmpty()) {
            return false;
        }
        for (String hit : mQueue) {
            Log.i(TAG, "dispatch to " + mAccountId + ": " + hit);
        }
        mQueue.clear();
        return true;
    }

    /**
     * Ends the periodic dispatch. Hits still queued stay until the next dispatch().
     */
    public synchronized void stop() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mPeriodicDispatch);
            mHandler = null;
        }
    }


    private void queue(String hit) {
        mQueue.add(hit);
        Log.d(TAG, "queued " + hit);
    }
}
