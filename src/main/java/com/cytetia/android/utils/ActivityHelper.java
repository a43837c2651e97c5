package com.cytetia.android.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;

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
     * A screen was made: its ad banner once came here.
     */
    public static synchronized void setupActivity(Activity activity) {
        Log.d("ActivityHelper", "set up " + activity.getClass().getSimpleName());
    }

    /**
     * The screen's content was reloaded.
     */
    public static synchronized void refresh(Activity activity) {
        Log.d("ActivityHelper", "refreshed " + activity.getClass().getSimpleName());
    }

    /**
     * The screen's ad banner: none, with no ad service.
     */
    public static View getAdBanner(Activity activity) {
        return null;
    }

    /**
     * A screen with room for ads was made.
     */
    public static synchronized void attachAds(Activity activity) {
        Log.d("ActivityHelper", "no ads for " + activity.getClass().getSimpleName());
    }

    public static synchronized void releaseAds(Activity activity) {
        Log.d("ActivityHelper", "released ads of " + activity.getClass().getSimpleName());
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
