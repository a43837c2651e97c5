package com.cytetia.android.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The services videos can be shared to, as the server's settings list them ("share_services"): an
 * object per service (see ShareService), or just its key.
 */
public class ShareServices {
    private static volatile List<ShareService> services;

    /**
     * Reads the list from the settings; without one, no service is offered.
     */
    public static void load() {
        final List<ShareService> loaded = new ArrayList<ShareService>();
        final JSONArray list = Preferences.getJSONArray("share_services", new JSONArray());
        for (int i = 0; i < list.length(); i++) {
            JSONObject settings = list.optJSONObject(i);
            final String name = list.optString(i, null);
            if (settings == null && name != null) {
                settings = new JSONObject(Collections.singletonMap("key", name));
            }
            if (settings != null && settings.optString("key").length() > 0) {
                loaded.add(new ShareService(settings));
            }
        }
        services = loaded;
        Log.i("ShareServices", "share services: " + loaded);
    }

    /**
     * The services in the settings' order; read from the settings on first use when nothing
     * loaded them before.
     */
    public static List<ShareService> getAll() {
        if (services == null) {
            load();
        }
        return services;
    }

    /**
     * The same as getAll.
     */
    public static List<ShareService> all() {
        return getAll();
    }

    /**
     * The service with this key; null when the settings list none.
     */
    public static ShareService forName(String key) {
        for (ShareService service : getAll()) {
            if (service.getKey().equals(key)) {
                return service;
            }
        }
        return null;
    }
}
