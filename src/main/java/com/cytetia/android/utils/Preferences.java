package com.cytetia.android.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cytetia.android.CytetiaApp;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.StringResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * Settings the server hands the app (feature switches and the like), kept in private preferences
 * as one JSON object so that they hold from one start to the next.
 */
public class Preferences {
    private static final String PREFS_NAME = "com.cytetia.android.server_preferences";
    private static final String CONFIG = "config";

    private static volatile JSONObject config = new JSONObject();
    private static volatile boolean loaded;

    /**
     * Loads the stored settings, then broadcasts "cytetia.config.loaded", or
     * "cytetia.config.failed_to_load" when none are stored. Then the server's current settings
     * are fetched (refresh).
     */
    public static void init() {
        final Context context = CytetiaApp.getAppContext();
        final String stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(CONFIG, null);
        boolean ok = false;
        if (stored != null) {
            try {
                config = new JSONObject(stored);
                ok = true;
            } catch (JSONException e) {
                Log.e("Preferences", "bad settings: " + e);
            }
        }
        loaded = ok;
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ok ? "cytetia.config.loaded" : "cytetia.config.failed_to_load"));
        refresh();
    }

    /**
     * Fetches the server's settings in the background. When they come they replace the others, are
     * stored, and "cytetia.config.loaded" is broadcast; a failed fetch changes nothing.
     */
    private static void refresh() {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                final StringResponse r = Api.getConfig();
                if (r == null || r.status != 200) {
                    return null;
                }
                try {
                    return new JSONObject(r.body);
                } catch (JSONException e) {
                    Log.e("Preferences", "bad settings from the server: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject fetched) {
                if (fetched == null) {
                    return;
                }
                final Context context = CytetiaApp.getAppContext();
                config = fetched;
                loaded = true;
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putString(CONFIG, fetched.toString()).commit();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("cytetia.config.loaded"));
            }
        }.execute();
    }

    /**
     * Whether settings are known: stored ones, or ones the server sent.
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * defaultValue when the setting is missing or not a number.
     */
    public static int getInt(String name, int defaultValue) {
        return config.optInt(name, defaultValue);
    }

    /**
     * defaultValue when the setting is missing or not a list.
     */
    public static JSONArray getJSONArray(String name, JSONArray defaultValue) {
        final JSONArray value = config.optJSONArray(name);
        return value != null ? value : defaultValue;
    }

    /**
     * The same as getJSONArray.
     */
    public static JSONArray getJsonArray(String name, JSONArray defaultValue) {
        return getJSONArray(name, defaultValue);
    }

    /**
     * What a #hashtag is in a text: the "hashtag_pattern" setting, else a "#" and a word.
     */
    public static Pattern getHashTagPattern() {
        return Pattern.compile(config.optString("hashtag_pattern", "#\\w+"));
    }

    /**
     * defaultValue when the setting is missing or not a boolean ("true" and "false" strings count).
     */
    public static boolean getBoolean(String name, boolean defaultValue) {
        return config.optBoolean(name, defaultValue);
    }
}
