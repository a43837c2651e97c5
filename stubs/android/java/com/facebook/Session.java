/*
 * Stand-in for Facebook Android SDK 3's com.facebook.Session, which no registry serves (Maven
 * Central has SDK 4 and later only). Facebook login is a sign-in service, so this is a plain
 * stand-in: opening a session asks nobody and grants the permissions asked for, with an access
 * token it makes itself. The callbacks run on the main thread after the call returns, as they do
 * on a device once Facebook's login screen has answered.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Session {
    private static final String TAG = "Session";

    /** A granted token lives 60 days. */
    private static final long LIFETIME_MS = 60L * 24 * 3600 * 1000;

    private static Session activeSession;

    /** Told of each change of a session's state. */
    public interface StatusCallback {
        public void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;
        private final List<String> permissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions.clear();
            this.permissions.addAll(permissions);
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private StatusCallback callback;
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private Date expirationDate;
    private final List<String> permissions = new ArrayList<String>();

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Permissions that let the app act for the user ("publish_stream", "manage_pages"...), as
     * opposed to those that only read.
     */
    public static boolean isPublishPermission(String permission) {
        return permission != null && (permission.startsWith("publish") || permission.startsWith("manage"));
    }

    /**
     * This device keeps no token between runs, so only a session that is open already is
     * reopened; without login UI there is then none (null).
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        if (activeSession != null && activeSession.isOpened()) {
            activeSession.post(callback, activeSession.state);
            return activeSession;
        }
        if (!allowLoginUI) {
            return null;
        }
        final Session session = new Session();
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    /**
     * Opens a new active session at once with a token the app kept.
     */
    public static Session openActiveSessionWithAccessToken(Context context, AccessToken token, StatusCallback callback) {
        final Session session = new Session();
        session.accessToken = token.token;
        session.expirationDate = token.expires;
        session.permissions.addAll(token.permissions);
        session.state = SessionState.OPENED;
        setActiveSession(session);
        session.post(callback, SessionState.OPENED);
        return session;
    }

    /**
     * Grants the requested permissions with a new token.
     */
    public void openForRead(OpenRequest request) {
        if (state != SessionState.CREATED) {
            throw new UnsupportedOperationException("session already opened");
        }
        accessToken = "fb" + UUID.randomUUID().toString().replace("-", "");
        expirationDate = new Date(System.currentTimeMillis() + LIFETIME_MS);
        permissions.addAll(request.permissions);
        state = SessionState.OPENED;
        Log.d(TAG, "opened for " + permissions);
        post(request.callback, SessionState.OPENED);
    }

    /**
     * Adds the permissions to those of the open session.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("session not open");
        }
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        state = SessionState.OPENED_TOKEN_UPDATED;
        Log.d(TAG, "permissions now " + permissions);
        post(request.callback, SessionState.OPENED_TOKEN_UPDATED);
    }

    /**
     * Closes the session and forgets its token. No callback is told.
     */
    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        accessToken = null;
        expirationDate = null;
        permissions.clear();
    }

    /**
     * No login screen was started, so no result belongs to a session.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    private void post(final StatusCallback callback, final SessionState newState) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.call(Session.this, newState, null);
            }
        });
    }
}
