package com.cytetia.android.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * The services videos can be shared to, as the server's settings name them ("share_services").
 */
public class ShareServices {
    private static volatile List<String> names = Collections.emptyList();

    /**
     * Reads the list from the settings; without one, no service is offered.
     */
    public static void load() {
        final List<String> loaded = new ArrayList<String>();
        final JSONArray list = Preferences.getJSONArray("share_services", new JSONArray());
        for (int i = 0; i < list.length(); i++) {
            final String name = list.optString(i, null);
            if (name != null) {
                loaded.add(name);
            }
        }
        names = loaded;
        Log.i("ShareServices", "share services: " + loaded);
    }
}
