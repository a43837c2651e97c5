package com.cytetia.android.utils;

import android.app.Activity;

import com.cytetia.android.C2DMReceiver;

/**
 * Chores for when the home screen starts.
 */
public class LaunchTasks {

    /**
     * Makes sure the device is registered for push messages, as the main version does at start.
     */
    public static void run(Activity activity) {
        C2DMReceiver.ensureRegistered(activity);
    }
}
