package com.cytetia.android.utils;

import android.os.SystemClock;
import android.util.Log;

import com.cytetia.android.CytetiaApp;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Start-up timings and device figures. log() records the time since the last mark as a timing
 * hit on Google Analytics' tracker.
 */
public class Metrics {
    /** Until the first mark, times count from when this class was first used. */
    private static String markName = "metrics start";
    private static long markTime = SystemClock.elapsedRealtime();

    public static synchronized void mark(String name) {
        markName = name;
        markTime = SystemClock.elapsedRealtime();
    }

    public static synchronized void log(String message) {
        final long since = SystemClock.elapsedRealtime() - markTime;
        Log.i("Metrics", message + ": " + since + " ms after " + markName);
        EasyTracker.getTracker().sendTiming("metrics", since, message, markName);
    }

    /**
     * Heap still free for the app in MB: what the VM may still grow to plus what is free now.
     */
    public static int getFreeMemory() {
        final Runtime runtime = Runtime.getRuntime();
        final long used = runtime.totalMemory() - runtime.freeMemory();
        return (int) ((runtime.maxMemory() - used) / (1024 * 1024));
    }

    public static int getScreenDpi() {
        return CytetiaApp.getAppContext().getResources().getDisplayMetrics().densityDpi;
    }
}
