package com.cytetia.android.utils;

import android.app.Activity;
import android.util.Log;

/**
 * Per-screen chores of the newer version. Its ad banners came from an ad service that is not part
 * of this build, so what is left is a log of which screen comes and goes.
 */
public class ActivityHelper {
    private static String current;

    public static synchronized void init() {
        current = null;
    }

    public static synchronized void resume(Activity activity) {
        current = activity.getClass().getSimpleName();
        Log.d("ActivityHelper", "resumed " + current);
    }

    /**
     * The screen's content was reloaded.
     */
    public static synchronized void refresh(Activity activity) {
        Log.d("ActivityHelper", "refreshed " + activity.getClass().getSimpleName());
    }

    public static synchronized void release(Activity activity) {
        if (activity.getClass().getSimpleName().equals(current)) {
            current = null;
        }
        Log.d("ActivityHelper", "released " + activity.getClass().getSimpleName());
    }

    public static synchronized void stop() {
        Log.d("ActivityHelper", "stopped, last screen " + current);
        current = null;
    }
}
