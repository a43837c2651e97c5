package com.cytetia.android.api;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.cytetia.android.utils.Session2;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls about the signed-in user, for the newer screens. Each runs in the background through Api
 * with the session's token and answers with a local broadcast.
 */
public class UserApi {

    /**
     * Sends the user[...] fields. The server's updated user replaces the session's
     * (Session2 broadcasts "cytetia.session.updated"); a refusal broadcasts
     * "cytetia.api.user_update_failed".
     */
    public static void update(RequestParams params) {
        final String token = Session2.getToken();
        final Map<String, String> fields = toMap(params);
        new AsyncTask<Void, Void, JSONObject>() {
            private String error;

            @Override
            protected JSONObject doInBackground(Void... p) {
                final StringResponse r = Api.putAccountSettings(token, fields);
                if (r == null || r.status != 200) {
                    error = AccountApi.errorOf(r);
                    return null;
                }
                try {
                    return new JSONObject(r.body);
                } catch (JSONException e) {
                    error = e.getMessage();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject user) {
                if (user != null) {
                    try {
                        Session2.updateUser(user);
                        return;
                    } catch (JSONException e) {
                        error = e.getMessage();
                    }
                }
                final Intent failed = new Intent("cytetia.api.user_update_failed");
                failed.putExtra("error", error);
                AccountApi.broadcast(failed);
            }
        }.execute();
    }

    public static void updateUser(RequestParams params) {
        update(params);
    }

    /**
     * Links the service's account to the signed-in user; broadcasts "cytetia.service.logged_in",
     * or "cytetia.service.failed_to_log" with the server's message.
     */
    public static void registerServiceToken(final String service, final String accessToken, final String expiresIn) {
        final String token = Session2.getToken();
        new AsyncTask<Void, Void, String>() {
            private boolean ok;

            @Override
            protected String doInBackground(Void... p) {
                try {
                    Api.registerServiceToken(token, service, accessToken, expiresIn);
                    ok = true;
                    return null;
                } catch (ApiException e) {
                    return AccountApi.errorOf(e.response);
                }
            }

            @Override
            protected void onPostExecute(String error) {
                final Intent answer = new Intent(ok ? "cytetia.service.logged_in" : "cytetia.service.failed_to_log");
                answer.putExtra("service", service);
                answer.putExtra("error", error);
                AccountApi.broadcast(answer);
            }
        }.execute();
    }

    /**
     * Broadcasts "cytetia.api_user_status_response" with the server's status JSON as "json". A
     * failed request is only logged: the caller asks again.
     */
    public static void requestUserStatus() {
        final String token = Session2.getToken();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... p) {
                try {
                    return Api.getUserStatus(token).body;
                } catch (ApiException e) {
                    Log.e("UserApi", "user status: " + AccountApi.errorOf(e.response));
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String json) {
                if (json != null) {
                    final Intent answer = new Intent("cytetia.api_user_status_response");
                    answer.putExtra("json", json);
                    AccountApi.broadcast(answer);
                }
            }
        }.execute();
    }

    /**
     * The plain name, value fields of the params, as Api takes them.
     */
    static Map<String, String> toMap(RequestParams params) {
        final Map<String, String> fields = new HashMap<String, String>();
        try {
            for (NameValuePair pair : URLEncodedUtils.parse(params.getEntity(null))) {
                fields.put(pair.getName(), pair.getValue());
            }
        } catch (IOException e) {
            Log.e("UserApi", "bad params: " + e);
        }
        return fields;
    }
}
