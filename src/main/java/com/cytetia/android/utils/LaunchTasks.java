package com.cytetia.android.utils;

import android.app.Activity;

import com.cytetia.android.C2DMReceiver;
import com.cytetia.android.api.UserApi;

/**
 * Chores for when the home screen starts.
 */
public class LaunchTasks {

    /**
     * Makes sure the device is registered for push messages, as the main version does at start,
     * and brings the session's user up to date (an account set up since the sign-in is registered
     * now, which LaunchActivity reads at the next start).
     */
    public static void run(Activity activity) {
        C2DMReceiver.ensureRegistered(activity);
        UserApi.reloadUser();
    }
}
