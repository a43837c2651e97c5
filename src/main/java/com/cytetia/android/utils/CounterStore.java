package com.cytetia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cytetia.android.CytetiaApp;

/**
 * Named counters kept in private preferences, so that they hold from one start to the next.
 */
public class CounterStore {
    private static final String PREFS_NAME = "com.cytetia.android.counters";

    /**
     * Adds step to the counter, which starts from initial when it is not stored, and returns the
     * new value.
     */
    public static synchronized int increment(String name, int initial, int step) {
        final SharedPreferences prefs = prefs();
        final int value = prefs.getInt(name, initial) + step;
        prefs.edit().putInt(name, value).commit();
        return value;
    }

    /**
     * Forgets the counter: the next increment starts from its initial value again.
     */
    public static synchronized void clear(String name) {
        prefs().edit().remove(name).commit();
    }

    private static SharedPreferences prefs() {
        return CytetiaApp.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
