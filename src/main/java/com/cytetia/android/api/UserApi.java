package com.cytetia.android.api;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.cytetia.android.IdMaps;
import com.cytetia.android.model.TaggableUser;
import com.cytetia.android.utils.UserSession;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls about the signed-in user, for the newer screens. Each runs in the background through Api
 * with the session's token and answers with a local broadcast.
 */
public class UserApi {

    public interface UserCallback {
        /**
         * user is null when the request failed.
         */
        void done(TaggableUser user);
    }

    /**
     * The follow state of the users followed or unfollowed here since they were last fetched, by
     * urlkey.
     */
    private static final Map<String, Boolean> followed = new HashMap<String, Boolean>();

    /**
     * Reads the user with this urlkey, with the counts of a profile.
     */
    public static void fetchUser(final String urlkey, final UserCallback callback) {
        final String token = UserSession.getToken();
        new AsyncTask<Void, Void, TaggableUser>() {
            @Override
            protected TaggableUser doInBackground(Void... p) {
                try {
                    return TaggableUser.parse(Api.getUserInfo(token, urlkey).user.json);
                } catch (ApiException e) {
                    Log.e("UserApi", "user " + urlkey + ": " + AccountApi.errorOf(e.response));
                    return null;
                }
            }

            @Override
            protected void onPostExecute(TaggableUser user) {
                if (user != null) {
                    followed.remove(urlkey);
                }
                callback.done(user);
            }
        }.execute();
    }

    /**
     * Brings the user up to date with the follows and unfollows done since it was fetched: its
     * follow state and its followers count.
     */
    public static void refreshUser(TaggableUser user) {
        final Boolean following = followed.get(user.getId());
        if (following != null && following != user.isFollowing()) {
            try {
                user.toJson().put("followed_by_you", following);
                user.toJson().put("followers_count", user.getFollowersCount() + (following ? 1 : -1));
            } catch (JSONException e) {
                // put only fails for a null name
            }
        }
    }

    /**
     * Broadcasts "cytetia.follow_success" or "cytetia.follow_failed" with the "urlkey".
     */
    public static void follow(String urlkey) {
        follow(urlkey, true);
    }

    /**
     * Broadcasts "cytetia.unfollow_success" or "cytetia.unfollow_failed" with the "urlkey".
     */
    public static void unfollow(String urlkey) {
        follow(urlkey, false);
    }

    private static void follow(final String urlkey, final boolean follow) {
        final String token = UserSession.getToken();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... p) {
                try {
                    if (follow) {
                        Api.followUser(token, urlkey);
                        return true;
                    }
                    return Api.unfollowUser(token, urlkey);
                } catch (ApiException e) {
                    Log.e("UserApi", "follow " + urlkey + ": " + AccountApi.errorOf(e.response));
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                if (ok) {
                    followed.put(urlkey, follow);
                }
                final Intent answer = new Intent("cytetia." + (follow ? "follow" : "unfollow") + (ok ? "_success" : "_failed"));
                answer.putExtra("urlkey", urlkey);
                AccountApi.broadcast(answer);
            }
        }.execute();
    }

    /**
     * Sends the user[...] fields. The server's updated user replaces the session's
     * (UserSession broadcasts "cytetia.session.updated"); a refusal broadcasts
     * "cytetia.api.user_update_failed".
     */
    public static void update(RequestParams params) {
        final String token = UserSession.getToken();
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
                        UserSession.updateUser(user);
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
        final String token = UserSession.getToken();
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
        final String token = UserSession.getToken();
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
     * Reads the signed-in user from the server into the session (UserSession broadcasts
     * "cytetia.session.updated"); a failure is only logged.
     */
    public static void reloadUser() {
        final String token = UserSession.getToken();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... p) {
                final StringResponse r = Api.getAccountSettings(token);
                return r != null && r.status == 200 ? r.body : null;
            }

            @Override
            protected void onPostExecute(String user) {
                try {
                    if (user != null) {
                        UserSession.updateUser(new JSONObject(user));
                        return;
                    }
                } catch (JSONException e) {
                    // logged below
                }
                Log.e("UserApi", "could not reload the user");
            }
        }.execute();
    }

    /**
     * Takes the service's account ("twitter"...) off the signed-in user, then reloads the user.
     */
    public static void unlinkService(final String service) {
        final String token = UserSession.getToken();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... p) {
                for (Map.Entry<Integer, String> e : IdMaps.mServiceApiName.entrySet()) {
                    if (e.getValue().equals(service)) {
                        Api.serviceDoLogout(token, e.getKey());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                reloadUser();
            }
        }.execute();
    }

    /**
     * The name, value fields of the params, as Api takes them: a file or stream goes in Base64,
     * as Api sends pictures.
     */
    static Map<String, String> toMap(RequestParams params) {
        final Map<String, String> fields = new HashMap<String, String>();
        try {
            // A multipart entity reports its progress to a handler, and fails without one.
            final AsyncHttpResponseHandler progress = new AsyncHttpResponseHandler();
            progress.setUseSynchronousMode(true);
            final HttpEntity entity = params.getEntity(progress);
            final Header type = entity.getContentType();
            if (type != null && type.getValue().startsWith("multipart/")) {
                readParts(entity, type.getValue(), fields);
            } else {
                for (NameValuePair pair : URLEncodedUtils.parse(entity)) {
                    fields.put(pair.getName(), pair.getValue());
                }
            }
        } catch (IOException e) {
            Log.e("UserApi", "bad params: " + e);
        }
        return fields;
    }

    /**
     * The parts of a multipart form, each "--boundary", headers, a blank line, then its bytes and
     * a line end.
     */
    private static void readParts(HttpEntity entity, String type, Map<String, String> fields) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        // ISO-8859-1 keeps each byte as one char, so a file's bytes come back unchanged.
        final String body = out.toString("ISO-8859-1");
        final String boundary = "--" + type.replaceFirst(".*boundary=", "");
        for (String part : body.split(Pattern.quote(boundary))) {
            final int headersEnd = part.indexOf("\r\n\r\n");
            final Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            final byte[] value = part.substring(headersEnd + 4, part.length() - 2).getBytes("ISO-8859-1");
            fields.put(name.group(1), part.substring(0, headersEnd).contains("filename=")
                    ? Base64.encodeToString(value, Base64.NO_WRAP) : new String(value, "UTF-8"));
        }
    }
}
