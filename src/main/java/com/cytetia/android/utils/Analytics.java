package com.cytetia.android.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;

/**
 * Records what the screens report. Each event becomes an event hit on Google Analytics' tracker,
 * with its properties as the label; flush() sends the hits queued so far.
 */
public class Analytics {

    /**
     * The next event starts a new session.
     */
    public static void start() {
        EasyTracker.getTracker().setStartSession(true);
    }

    /**
     * The same as start.
     */
    public static void startSession() {
        start();
    }

    /**
     * Properties come after the event as name, value pairs, for example
     * track("app launched", "free_memory", 50) gives the label "free_memory=50".
     */
    public static void track(String event, Object... properties) {
        final StringBuilder label = new StringBuilder();
        for (int i = 0; i < properties.length; i += 2) {
            if (label.length() > 0) {
                label.append(", ");
            }
            label.append(properties[i]).append('=');
            if (i + 1 < properties.length) {
                label.append(properties[i + 1]);
            }
        }
        EasyTracker.getTracker().sendEvent("app", event,
                label.length() > 0 ? label.toString() : null, null);
    }

    /**
     * The values are joined with commas into the one property.
     */
    public static void trackWithProperty(String event, String property, Object[] values) {
        track(event, property, TextUtils.join(",", values));
    }

    public static void trackWithProperty(String event, String property, Object value) {
        track(event, property, value);
    }

    /**
     * The same as track.
     */
    public static void logEvent(String event, Object... properties) {
        track(event, properties);
    }

    /**
     * The same as trackWithProperty.
     */
    public static void logEvent(String event, String property, Object[] values) {
        trackWithProperty(event, property, values);
    }

    /**
     * The same as track.
     */
    public static void trackEvent(String event, Object... properties) {
        track(event, properties);
    }

    /**
     * The same as trackLaunch.
     */
    public static void trackIntent(Intent intent) {
        trackLaunch(intent);
    }

    /**
     * How the screen was opened: the intent's action and data.
     */
    public static void trackLaunch(Intent intent) {
        if (intent == null) {
            track("launch");
        } else {
            track("launch", "action", intent.getAction(), "data", intent.getDataString());
        }
    }

    public static void flush() {
        GAServiceManager.getInstance().dispatch();
    }
}
