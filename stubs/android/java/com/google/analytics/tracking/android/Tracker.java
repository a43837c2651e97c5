/*
 * Stand-in for Google Analytics v2's Tracker (com.google.analytics.tracking.android.Tracker), which
 * no registry serves. It sends nothing anywhere: views, events and timings are queued in memory in
 * the order they come, and GAServiceManager.dispatch() "sends" them by logging them and emptying
 * the queue. Written from the app's calls only.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    private static final String TAG = "Tracker";

    private final List<String> mQueue = new ArrayList<String>();
    private boolean mStartSession;

    Tracker() {
    }

    public void sendView(String screen) {
        queue("view " + screen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        queue("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
        queue("timing " + category + "/" + name + "/" + label + " " + intervalInMilliseconds + " ms");
    }

    /** The next hit is marked as the first of a new session. */
    public synchronized void setStartSession(boolean startSession) {
        mStartSession = startSession;
    }

    /** The hits queued so far, oldest first, and the queue emptied. */
    synchronized List<String> takeHits() {
        final List<String> hits = new ArrayList<String>(mQueue);
        mQueue.clear();
        return hits;
    }

    private synchronized void queue(String hit) {
        if (mStartSession) {
            hit = hit + " (session start)";
            mStartSession = false;
        }
        mQueue.add(hit);
        Log.d(TAG, "queued " + hit);
    }
}
