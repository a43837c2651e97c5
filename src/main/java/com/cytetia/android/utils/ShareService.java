package com.cytetia.android.utils;

import org.json.JSONObject;

/**
 * A service videos can be shared to, as the server's settings describe it: its key (the name the
 * API knows it by, such as "facebook"), the name shown, its icons (the plain one, and the active
 * one for a chosen service), whether it is optional (offered only when enabled) and whether a new
 * video is shared to it unless the user says otherwise.
 */
public class ShareService {
    private final String key;
    private final String displayName;
    private final String iconUrl;
    private final String activeIconUrl;
    private final boolean optional;
    private final boolean enabled;
    private final boolean selectedByDefault;

    ShareService(JSONObject settings) {
        key = settings.optString("key");
        displayName = settings.optString("name", key);
        iconUrl = settings.optString("icon_url", null);
        activeIconUrl = settings.optString("active_icon_url", iconUrl);
        optional = settings.optBoolean("optional", false);
        enabled = settings.optBoolean("enabled", true);
        selectedByDefault = settings.optBoolean("selected_by_default", false);
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getActiveIconUrl() {
        return activeIconUrl;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelectedByDefault() {
        return selectedByDefault;
    }

    /**
     * An optional service that is not enabled is not offered.
     */
    public boolean isUnavailable() {
        return optional && !enabled;
    }

    @Override
    public String toString() {
        return key;
    }
}
