/*
 * Holds static lookup tables between the integer service constants from CytetiaIntent and the view
 * IDs, string resources and name strings for each sharing service. mServiceViewId and
 * mViewServiceId hold the same five pairs in opposite directions, so adding a service means
 * updating both. Each map is filled by an instance initializer in an anonymous HashMap subclass
 * when the class loads.
 */
package com.cytetia.android;

import java.util.HashMap;

public class IdMaps {
    public static final HashMap<Integer, Integer> mServiceViewId = new HashMap<Integer, Integer>() {{
        put(CytetiaIntent.SERVICE_FACEBOOK, R.id.facebook);
        put(CytetiaIntent.SERVICE_TWITTER, R.id.twitter);
        put(CytetiaIntent.SERVICE_POSTEROUS, R.id.posterous);
        put(CytetiaIntent.SERVICE_TUMBLR, R.id.tumblr);
        put(CytetiaIntent.SERVICE_DROPBOX, R.id.dropbox);
    }};
    
    public static final HashMap<Integer, Integer> mViewServiceId = new HashMap<Integer, Integer>() {{
        put(R.id.facebook, CytetiaIntent.SERVICE_FACEBOOK);
        put(R.id.twitter, CytetiaIntent.SERVICE_TWITTER);
        put(R.id.posterous, CytetiaIntent.SERVICE_POSTEROUS);
        put(R.id.tumblr, CytetiaIntent.SERVICE_TUMBLR);
        put(R.id.dropbox, CytetiaIntent.SERVICE_DROPBOX);
    }};

    /**
     * Both this map and the checkbox map below cover all five services, keyed by the service
     * constant.
     */
    public static final HashMap<Integer, Integer> mServiceCredentialId = new HashMap<Integer, Integer>() {{
        put(CytetiaIntent.SERVICE_FACEBOOK, R.id.facebook_credential);
        put(CytetiaIntent.SERVICE_TWITTER, R.id.twitter_credential);
        put(CytetiaIntent.SERVICE_POSTEROUS, R.id.posterous_credential);
        put(CytetiaIntent.SERVICE_TUMBLR, R.id.tumblr_credential);
        put(CytetiaIntent.SERVICE_DROPBOX, R.id.dropbox_credential);
    }};

    public static final HashMap<Integer, Integer> mServiceCheckBoxId = new HashMap<Integer, Integer>() {{
        put(CytetiaIntent.SERVICE_FACEBOOK, R.id.facebook_checkbox);
        put(CytetiaIntent.SERVICE_TWITTER, R.id.twitter_checkbox);
        put(CytetiaIntent.SERVICE_POSTEROUS, R.id.posterous_checkbox);
        put(CytetiaIntent.SERVICE_TUMBLR, R.id.tumblr_checkbox);
        put(CytetiaIntent.SERVICE_DROPBOX, R.id.dropbox_checkbox);
    }};
    
    /**
     * Maps each service to a lowercase name string. The name is not derived from any resource ID,
     * so it must be kept in step with the other tables by hand.
     */
    public static final HashMap<Integer, String> mServiceApiName = new HashMap<Integer, String>() {{
        put(CytetiaIntent.SERVICE_FACEBOOK, "facebook");
        put(CytetiaIntent.SERVICE_TWITTER, "twitter");
        put(CytetiaIntent.SERVICE_POSTEROUS, "posterous");
        put(CytetiaIntent.SERVICE_TUMBLR, "tumblr");
        put(CytetiaIntent.SERVICE_DROPBOX, "dropbox");
    }};

    /**
     * This table and the two below cover four services. Facebook has no entry, so get returns null
     * for it, and unboxing that null into an int throws NullPointerException.
     */
    public static final HashMap<Integer, Integer> mServiceName = new HashMap<Integer, Integer>() {{
        put(CytetiaIntent.SERVICE_TWITTER, R.string.settings_list_twitter);
        put(CytetiaIntent.SERVICE_POSTEROUS, R.string.settings_list_posterous);
        put(CytetiaIntent.SERVICE_TUMBLR, R.string.settings_list_tumblr);
        put(CytetiaIntent.SERVICE_DROPBOX, R.string.settings_list_dropbox);
    }};

    public static final HashMap<Integer, Integer> mCredentialId = new HashMap<Integer, Integer>() {{
        put(CytetiaIntent.SERVICE_TWITTER, R.id.twitter_credential);
        put(CytetiaIntent.SERVICE_POSTEROUS, R.id.posterous_credential);
        put(CytetiaIntent.SERVICE_TUMBLR, R.id.tumblr_credential);
        put(CytetiaIntent.SERVICE_DROPBOX, R.id.dropbox_credential);
    }};

    /**
     * The same pairs as mViewServiceId without the Facebook view, so a lookup with R.id.facebook
     * here returns null.
     */
    public static final HashMap<Integer, Integer> mButtonService = new HashMap<Integer, Integer>() {{
        put(R.id.twitter, CytetiaIntent.SERVICE_TWITTER);
        put(R.id.posterous, CytetiaIntent.SERVICE_POSTEROUS);
        put(R.id.tumblr, CytetiaIntent.SERVICE_TUMBLR);
        put(R.id.dropbox, CytetiaIntent.SERVICE_DROPBOX);
    }};

    
}
