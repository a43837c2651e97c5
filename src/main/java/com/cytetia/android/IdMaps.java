package com.cytetia.android;

import java.util.HashMap;

/**
 * Links the service keys 100–104 to their views, credential views, check boxes, API names and
 * labels. mServiceViewId and mViewServiceId are inverses and must change together.
 */
public class IdMaps {
    public static final HashMap<Integer, Integer> mServiceViewId = new HashMap<Integer, Integer>() {{
        put(100, R.id.facebook);
        put(101, R.id.twitter);
        put(102, R.id.posterous);
        put(103, R.id.tumblr);
        put(104, R.id.dropbox);
    }};
    
    public static final HashMap<Integer, Integer> mViewServiceId = new HashMap<Integer, Integer>() {{
        put(R.id.facebook, 100);
        put(R.id.twitter, 101);
        put(R.id.posterous, 102);
        put(R.id.tumblr, 103);
        put(R.id.dropbox, 104);
    }};

    public static final HashMap<Integer, Integer> mServiceCredentialId = new HashMap<Integer, Integer>() {{
        put(100, R.id.facebook_credential);
        put(101, R.id.twitter_credential);
        put(102, R.id.posterous_credential);
        put(103, R.id.tumblr_credential);
        put(104, R.id.dropbox_credential);
    }};

    public static final HashMap<Integer, Integer> mServiceCheckBoxId = new HashMap<Integer, Integer>() {{
        put(100, R.id.facebook_checkbox);
        put(101, R.id.twitter_checkbox);
        put(102, R.id.posterous_checkbox);
        put(103, R.id.tumblr_checkbox);
        put(104, R.id.dropbox_checkbox);
    }};
    
    public static final HashMap<Integer, String> mServiceApiName = new HashMap<Integer, String>() {{
        put(100, "facebook");
        put(101, "twitter");
        put(102, "posterous");
        put(103, "tumblr");
        put(104, "dropbox");
    }};

    /**
     * Key 100, "facebook" in mServiceApiName, is missing from this map and the next two, so
     * lookups for it return null.
     */
    public static final HashMap<Integer, Integer> mServiceName = new HashMap<Integer, Integer>() {{
        put(101, R.string.settings_list_twitter);
        put(102, R.string.settings_list_posterous);
        put(103, R.string.settings_list_tumblr);
        put(104, R.string.settings_list_dropbox);
    }};

    public static final HashMap<Integer, Integer> mCredentialId = new HashMap<Integer, Integer>() {{
        put(101, R.id.twitter_credential);
        put(102, R.id.posterous_credential);
        put(103, R.id.tumblr_credential);
        put(104, R.id.dropbox_credential);
    }};

    public static final HashMap<Integer, Integer> mButtonService = new HashMap<Integer, Integer>() {{
        put(R.id.twitter, 101);
        put(R.id.posterous, 102);
        put(R.id.tumblr, 103);
        put(R.id.dropbox, 104);
    }};

    
}
