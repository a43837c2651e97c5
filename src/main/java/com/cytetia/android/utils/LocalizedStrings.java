package com.cytetia.android.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cytetia.android.CytetiaApp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Run-time translations of the English texts the screens pass in. A table maps English texts to
 * the texts of one language; the tables are kept in private preferences, one JSON object per
 * language code (for example "fr": {"Settings": "Réglages"}).
 */
public class LocalizedStrings {
    private static final String PREFS_NAME = "com.cytetia.android.localized_strings";

    private static volatile Map<String, String> table = Collections.emptyMap();
    private static volatile boolean loaded;

    /**
     * Loads the table of the device's language, then broadcasts "cytetia.i18n.loaded", or
     * "cytetia.i18n.failed_to_load" when no usable table is stored for it. English needs none.
     */
    public static void load() {
        final Context context = CytetiaApp.getAppContext();
        final String language = Locale.getDefault().getLanguage();
        final Map<String, String> loaded = new HashMap<String, String>();
        boolean ok = "en".equals(language);

        final String stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(language, null);
        if (stored != null) {
            try {
                final JSONObject json = new JSONObject(stored);
                final Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    final String text = keys.next();
                    loaded.put(text, json.getString(text));
                }
                ok = true;
            } catch (JSONException e) {
                Log.e("LocalizedStrings", "bad table for " + language + ": " + e);
            }
        }
        table = loaded;
        LocalizedStrings.loaded = ok;
        Log.i("LocalizedStrings", loaded.size() + " texts for " + language);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ok ? "cytetia.i18n.loaded" : "cytetia.i18n.failed_to_load"));
    }

    /**
     * Whether the texts of the device's language are there (English needs no table).
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * The same as get.
     */
    public static String translate(String text, String note) {
        return get(text, note);
    }

    /**
     * The same as get.
     */
    public static String localize(String text, String note) {
        return get(text, note);
    }

    /**
     * The translation of text when the loaded table has one that is not empty, else text itself.
     * The note says where the text is shown, for translators; it does not change the result.
     */
    public static String get(String text, String note) {
        final String translation = table.get(text);
        if (translation == null || translation.length() == 0) {
            return text;
        }
        return translation;
    }
}
