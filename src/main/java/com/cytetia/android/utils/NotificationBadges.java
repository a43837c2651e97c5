package com.cytetia.android.utils;

import android.content.Context;

import com.cytetia.android.CytetiaApp;

/**
 * Flags the app keeps about what it has already shown the user, in private preferences.
 */
public class NotificationBadges {
    private static final String PREFS_NAME = "com.cytetia.android.notification_badges";

    public static boolean getBoolean(String name, boolean defaultValue) {
        return CytetiaApp.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(name, defaultValue);
    }

    public static void setFlag(String name, boolean value) {
        CytetiaApp.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(name, value).commit();
    }
}
