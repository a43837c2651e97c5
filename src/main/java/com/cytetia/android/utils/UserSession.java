package com.cytetia.android.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cytetia.android.CytetiaApp;
import com.cytetia.android.model.User;
import com.cytetia.android.util.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in session. The auth token and the user's urlkey are the ones util.Prefs keeps, so a
 * sign-in through either version counts. The session data, the server's answer to the sign-in
 * whose "user" member describes the signed-in user, is kept in a preferences file of its own.
 */
public class UserSession {
    private static final String PREFS_NAME = "com.cytetia.android.session2";
    private static final String SESSION_DATA = "session_data";

    private static JSONObject sessionData;

    /**
     * Loads the stored session data, if any.
     */
    public static synchronized void init() {
        sessionData = null;
        final String stored = context().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(SESSION_DATA, null);
        if (stored != null) {
            try {
                sessionData = new JSONObject(stored);
            } catch (JSONException e) {
                Log.e("UserSession", "bad session data: " + e);
            }
        }
    }

    public static boolean isLoggedIn() {
        return getToken() != null;
    }

    public static String getToken() {
        return Prefs.getAuthToken(context());
    }

    public static String getAuthToken() {
        return getToken();
    }

    public static String getUserUrlkey() {
        return Prefs.getUserUrlkey(context());
    }

    /**
     * The signed-in user's id, its urlkey.
     */
    public static String getCurrentUserId() {
        return getUserUrlkey();
    }

    /**
     * The same as getCurrentUserId.
     */
    public static String getUserId() {
        return getUserUrlkey();
    }

    /**
     * Null when signed out or when no session data is stored.
     */
    public static synchronized JSONObject getSessionData() {
        return isLoggedIn() ? sessionData : null;
    }

    /**
     * Null when signed out. Without session data the user is known by urlkey only.
     */
    public static synchronized User getCurrentUser() {
        if (!isLoggedIn()) {
            return null;
        }
        JSONObject user = sessionData != null ? sessionData.optJSONObject("user") : null;
        if (user == null) {
            user = new JSONObject();
            try {
                user.put("urlkey", getUserUrlkey());
            } catch (JSONException e) {
                // put only fails for a null name
            }
        }
        return new User(user);
    }

    public static boolean hasUser() {
        return getCurrentUser() != null;
    }

    /**
     * Starts the session the server answered a sign-in with: its "auth_token", its "user" (the
     * signed-in user), and, for a sign-in through a service such as Facebook, its "service". The
     * token and the user's urlkey go to util.Prefs. Then "cytetia.user.login" is broadcast.
     */
    public static void login(JSONObject data) throws JSONException {
        final String token = data.getString("auth_token");
        final String urlkey = data.getJSONObject("user").getString("urlkey");
        synchronized (UserSession.class) {
            Prefs.setAuthToken(context(), token);
            Prefs.setUserUrlkey(context(), urlkey);
            store(data);
        }
        LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("cytetia.user.login"));
    }

    /**
     * Replaces the signed-in user with the server's newer description of it, then broadcasts
     * "cytetia.session.updated".
     */
    public static void updateUser(JSONObject user) throws JSONException {
        synchronized (UserSession.class) {
            final JSONObject data = sessionData != null ? sessionData : new JSONObject();
            data.put("user", user);
            store(data);
        }
        LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("cytetia.session.updated"));
    }

    /**
     * Forgets the session here: the token, the urlkey and the session data.
     */
    public static synchronized void clear() {
        Prefs.setAuthToken(context(), null);
        Prefs.setUserUrlkey(context(), null);
        store(null);
    }

    /**
     * Signs out as the main version does (util.Prefs.logout: the push registration, the caches
     * and the server's token), forgets the session data, then broadcasts "cytetia.user.logout".
     */
    public static void logout() {
        Prefs.logout(context());
        synchronized (UserSession.class) {
            store(null);
        }
        LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("cytetia.user.logout"));
    }

    private static final UserSession instance = new UserSession();

    public static UserSession getInstance() {
        return instance;
    }

    /**
     * Whether the session was opened through a service (Facebook) rather than with a password.
     */
    public boolean isSocialLogin() {
        final JSONObject data = getSessionData();
        return data != null && data.optString("service", "").length() > 0;
    }

    /**
     * The token the server keeps for the user's account on this service ("facebook"...), or null
     * when the user has not linked one.
     */
    public JSONObject getLinkedAccount(String service) {
        final User user = getCurrentUser();
        return user != null ? user.getServiceToken(service) : null;
    }

    /**
     * Whether the user's videos may be posted to Facebook: a Facebook account is linked.
     */
    public boolean isFacebookPublishEnabled() {
        return getLinkedAccount("facebook") != null;
    }

    private static void store(JSONObject data) {
        sessionData = data;
        context().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(SESSION_DATA, data != null ? data.toString() : null).commit();
    }

    private static Context context() {
        return CytetiaApp.getAppContext();
    }
}
