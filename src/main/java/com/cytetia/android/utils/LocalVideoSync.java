package com.cytetia.android.utils;

import android.app.Activity;

import com.cytetia.android.util.UnreleasedVideoUtils;

/**
 * Recordings that are on the phone but were never posted.
 */
public class LocalVideoSync {

    /**
     * Opens the main version's prompt about unposted recordings when there are any.
     */
    public static void showPrompt(Activity activity) {
        UnreleasedVideoUtils.checkUnreleasedVideos(activity);
    }
}
