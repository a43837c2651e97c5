/*
 * Runs sign-in, sign-up, Facebook sign-in, sign-out and password-reset requests off the main
 * thread and reports each outcome as a local broadcast through broadcast. The three sign-in calls
 * share SignInTask: an anonymous subclass supplies the request in signIn, doInBackground trades
 * its token for the account settings, and onPostExecute hands both to UserSession.login on the
 * main thread or broadcasts that subclass's failure action. errorOf turns a failed response into
 * the text of each "error" extra.
 */
package com.cytetia.android.api;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cytetia.android.CytetiaApp;
import com.cytetia.android.api.response.LoginResponse;
import com.cytetia.android.utils.UserSession;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account calls of the newer screens. Each runs in the background through Api and answers with a
 * local broadcast; a sign-in starts the session in UserSession, which broadcasts
 * "cytetia.user.login". A failure's broadcast carries the server's message as "error".
 */
public class AccountApi {

    public static void login(final String email, final String password) {
        // The first argument names the failure broadcast; a null service leaves "service" out of
        // the session data.
        new SignInTask("cytetia.session.login_failed", null) {
            @Override
            LoginResponse signIn() throws ApiException {
                return Api.loginWithEmail(email, password);
            }
        }.execute();
    }

    public static void createAccount(RequestParams params) {
        // The params become a map here, on the calling thread, before the task starts, so the
        // background call reads only the finished map.
        final Map<String, String> fields = UserApi.toMap(params);
        new SignInTask("cytetia.api.account_creation_failed", null) {
            @Override
            LoginResponse signIn() throws ApiException {
                return Api.createAccount(fields);
            }
        }.execute();
    }

    public static void createFacebookAccount(final String accessToken, final String expiresIn) {
        // "facebook" goes into the session data as its "service".
        new SignInTask("cytetia.session.facebook_login_failed", "facebook") {
            @Override
            LoginResponse signIn() throws ApiException {
                return Api.callUserFacebook(accessToken, expiresIn);
            }
        }.execute();
    }

    /**
     * Ends the session on the server and broadcasts "cytetia.user.logout". The caller forgets the
     * session here (UserSession.clear).
     */
    public static void logout() {
        // The token is read here, on the calling thread, so the server request uses the session as
        // it was when logout was called.
        final String token = UserSession.getToken();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Api.destroyAuthToken(token);
                } catch (ApiException e) {
                    Log.e("AccountApi", "logout failed");
                }
                return null;
            }
        }.execute();
        // Sent at once, without waiting for the server; a failed server call is only logged.
        broadcast(new Intent("cytetia.user.logout"));
    }

    /**
     * Broadcasts "cytetia.api.retrieve_password_ok" once the server took the request, else
     * "cytetia.api.retrieve_password_failed".
     */
    public static void retrievePassword(final String email) {
        new AsyncTask<Void, Void, String>() {
            // Set in the background and read in onPostExecute, which AsyncTask runs after
            // doInBackground has finished.
            private boolean ok;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    Api.requestPasswordReset(email);
                    ok = true;
                    return null;
                } catch (ApiException e) {
                    // A failure leaves ok false and this message becomes the "error" extra; on
                    // success the extra is null.
                    return errorOf(e.response);
                }
            }

            @Override
            protected void onPostExecute(String error) {
                final Intent answer = new Intent(ok ? "cytetia.api.retrieve_password_ok" : "cytetia.api.retrieve_password_failed");
                answer.putExtra("error", error);
                broadcast(answer);
            }
        }.execute();
    }

    /**
     * The server's {"error": ...} message, or null when there was no answer.
     */
    static String errorOf(StringResponse r) {
        if (r == null) {
            return null;
        }
        try {
            // Example: the body {"error":"Wrong password"} gives "Wrong password", an object
            // without "error" gives the whole body, and a body that is not a JSON object falls to
            // the catch and also gives the whole body.
            return new JSONObject(r.body).optString("error", r.body);
        } catch (JSONException e) {
            return r.body;
        }
    }

    static void broadcast(Intent intent) {
        // The broadcast stays inside this app and is delivered through the application context, so
        // the caller needs no Context.
        LocalBroadcastManager.getInstance(CytetiaApp.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Signs in, reads the signed-in user, and starts the session on the main thread; or
     * broadcasts the failure.
     */
    private abstract static class SignInTask extends AsyncTask<Void, Void, JSONObject> {
        private final String failedAction;
        private final String service;
        /**
         * Written in the background or in onPostExecute, and read in onPostExecute to fill the
         * failure's "error" extra.
         */
        private String error;

        SignInTask(String failedAction, String service) {
            this.failedAction = failedAction;
            this.service = service;
        }

        abstract LoginResponse signIn() throws ApiException;

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                final String token = signIn().auth_token;
                final StringResponse r = Api.getAccountSettings(token);
                // A missing answer or any status but 200 becomes an ApiException, so it takes the
                // same path as a failed sign-in; errorOf gives null when r is null.
                if (r == null || r.status != 200) {
                    throw new ApiException(r);
                }
                // Shape: {"auth_token": token, "user": the settings object, "service":
                // "facebook"}, the last only for a service sign-in.
                final JSONObject data = new JSONObject();
                data.put("auth_token", token);
                data.put("user", new JSONObject(r.body));
                if (service != null) {
                    data.put("service", service);
                }
                return data;
            } catch (ApiException e) {
                error = errorOf(e.response);
            } catch (JSONException e) {
                error = e.getMessage();
            }
            // Null tells onPostExecute that the sign-in failed, with error already set.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            if (data != null) {
                try {
                    // On success this returns before any failure broadcast; if login throws, the
                    // failure path below runs with its message.
                    UserSession.login(data);
                    return;
                } catch (JSONException e) {
                    error = e.getMessage();
                }
            }
            Log.e("AccountApi", failedAction + ": " + error);
            final Intent failed = new Intent(failedAction);
            failed.putExtra("error", error);
            broadcast(failed);
        }
    }
}
