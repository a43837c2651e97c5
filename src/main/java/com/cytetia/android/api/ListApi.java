/*
 * Maps a relative API path to the Api call that serves it, runs that call in the background
 * through Call, and hands the list to the callback on the main thread. Each public method parses
 * the path with Uri, drops the ".json" ending in segments, and tests the segments against patterns
 * with is, where a null slot takes a value such as a user's urlkey. Call fixes the session token
 * when it is built, logs ApiException and JSONException and gives null for them, and unknown gives
 * null for paths no pattern matches.
 */
package com.cytetia.android.api;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.cytetia.android.CytetiaApp;
import com.cytetia.android.api.response.object.PublicUser;
import com.cytetia.android.api.response.object.PublicVideo;
import com.cytetia.android.api.response.object.RecommendedActor;
import com.cytetia.android.model.TaggableUser;
import com.cytetia.android.utils.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lists that the newer screens name by an API path, such as "users/<urlkey>/videos.json" or
 * "search/videos.json?keyword=cat". Each is asked for in the background, with the session's
 * token, through the Api call that serves that path; the callback runs on the main thread.
 */
public class ListApi {

    /**
     * done is called once per request, from onPostExecute.
     */
    public interface Callback<T> {
        /**
         * items is null when the path names no list that Api serves or the request failed.
         */
        void done(List<T> items);
    }

    /**
     * "users/<urlkey>/videos.json", "users/<urlkey>/videos/likes.json",
     * "users/<urlkey>/tagged_in.json" or "search/videos.json?keyword=...": at most limit videos,
     * those after the sortkey after (null for the newest).
     */
    public static void videos(final String path, final int limit, final String after, Callback<PublicVideo> callback) {
        new Call<PublicVideo>(callback) {
            @Override
            List<PublicVideo> call(String token) throws ApiException {
                // Example: "users/abc/videos/likes.json" gives [users, abc, videos, likes], which
                // matches the likes pattern with s.get(1) = "abc" as the urlkey.
                final Uri uri = Uri.parse(path);
                final List<String> s = segments(uri);
                // Patterns need an exact segment count, so "users/abc/videos" never matches the
                // likes path and the order of these tests does not matter.
                if (is(s, "users", null, "videos")) {
                    return Api.getUserVideos(s.get(1), token, limit, after).videos;
                } else if (is(s, "users", null, "tagged_in")) {
                    return Api.getTaggedVideos(s.get(1), token, limit, after).videos;
                } else if (is(s, "users", null, "videos", "likes")) {
                    return Api.getLikedVideos(s.get(1), token, limit, after).videos;
                } else if (is(s, "search", "videos")) {
                    // keyword is null when the query lacks it, and is passed on as it is.
                    return Api.searchVideos(token, uri.getQueryParameter("keyword"), limit, after).videos;
                }
                return unknown(path);
            }
        }.execute();
    }

    /**
     * "user/followers.json" or "user/following.json" (of the user_id given, else of the signed-in
     * user), "user/suggest/search.json?q=..." or "user/suggest/tagging" (the people one may tag).
     */
    public static void users(final String path, Callback<TaggableUser> callback) {
        new Call<TaggableUser>(callback) {
            @Override
            List<TaggableUser> call(String token) throws ApiException {
                final Uri uri = Uri.parse(path);
                final List<String> s = segments(uri);
                // Used only for followers and following; the other paths ignore it.
                final String userId = uri.getQueryParameter("user_id");
                final List<PublicUser> users;
                if (is(s, "user", "followers") || is(s, "user", "following")) {
                    // s.get(1) can only be "followers" or "following" here, as only those two
                    // patterns matched.
                    final boolean following = s.get(1).equals("following");
                    // With a user_id one getUsersFollow call serves both directions through
                    // following; without one, the signed-in user's own list is read.
                    users = userId != null ? Api.getUsersFollow(token, userId, following).users
                            : following ? Api.getUsersFollowing(token).users : Api.getUsersFollowers(token).users;
                } else if (is(s, "user", "suggest", "search")) {
                    users = Api.getUsersSuggestedSearch(token, CytetiaApp.getAppContext(), uri.getQueryParameter("q")).users;
                } else if (is(s, "user", "suggest", "tagging")) {
                    // Suggested actors come as RecommendedActor, so they are parsed and returned
                    // here, bypassing the PublicUser loop below.
                    final List<TaggableUser> list = new ArrayList<TaggableUser>();
                    for (RecommendedActor actor : Api.getActorsSuggested(token).actors) {
                        list.add(TaggableUser.parse(actor.json));
                    }
                    return list;
                } else {
                    return unknown(path);
                }
                // Each user's JSON is parsed into a TaggableUser, keeping the server's order.
                final List<TaggableUser> list = new ArrayList<TaggableUser>();
                for (PublicUser user : users) {
                    list.add(TaggableUser.parse(user.json));
                }
                return list;
            }
        }.execute();
    }

    /**
     * "public/hashtags.json?offset=...&limit=..." (the most used) or
     * "search/hashtags.json?keyword=...&limit=...": each a {"name", "videos_count"} object.
     */
    public static void hashtags(final String path, Callback<JSONObject> callback) {
        new Call<JSONObject>(callback) {
            @Override
            List<JSONObject> call(String token) throws ApiException, JSONException {
                final Uri uri = Uri.parse(path);
                final List<String> s = segments(uri);
                final StringResponse r;
                if (is(s, "public", "hashtags")) {
                    // A missing or unparsable offset or limit falls back to 0 or 30:
                    // "public/hashtags.json?limit=x" asks for offset 0, limit 30.
                    r = Api.getTrendingHashtags(intParameter(uri, "offset", 0), intParameter(uri, "limit", 30));
                } else if (is(s, "search", "hashtags")) {
                    r = Api.searchHashtags(token, uri.getQueryParameter("keyword"), intParameter(uri, "limit", 30));
                } else {
                    return unknown(path);
                }
                // The body must be a JSON array of objects; anything else throws a JSONException,
                // which Call logs before handing null to the callback.
                final JSONArray array = new JSONArray(r.body);
                final List<JSONObject> list = new ArrayList<JSONObject>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getJSONObject(i));
                }
                return list;
            }
        }.execute();
    }

    /**
     * The path's segments, without the ".json" ending of the last.
     */
    private static List<String> segments(Uri uri) {
        // Copied so that the last segment can be replaced with set.
        final List<String> s = new ArrayList<String>(uri.getPathSegments());
        final int last = s.size() - 1;
        // Example: [search, videos.json] becomes [search, videos]; an empty path keeps the empty
        // list, and a last segment without ".json" is left as it is.
        if (last >= 0 && s.get(last).endsWith(".json")) {
            s.set(last, s.get(last).substring(0, s.get(last).length() - ".json".length()));
        }
        return s;
    }

    /**
     * Whether the segments are these; a null stands for any one.
     */
    private static boolean is(List<String> segments, String... pattern) {
        // Lengths must match, so a pattern never matches a shorter or longer path.
        if (segments.size() != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            // A null pattern entry accepts any segment.
            if (pattern[i] != null && !pattern[i].equals(segments.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static int intParameter(Uri uri, String name, int defaultValue) {
        final String value = uri.getQueryParameter(name);
        try {
            // Example: "20" gives 20, while "abc" or "" throws NumberFormatException and gives the
            // default, as does a missing parameter.
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static <T> List<T> unknown(String path) {
        Log.e("ListApi", "no list at " + path);
        // The null reaches the callback as "no list".
        return null;
    }

    private abstract static class Call<T> extends AsyncTask<Void, Void, List<T>> {
        private final Callback<T> callback;
        /**
         * The initializer runs when the anonymous subclass is built, on the calling thread, so a
         * later sign-out does not change the token this request uses.
         */
        private final String token = UserSession.getToken();

        Call(Callback<T> callback) {
            this.callback = callback;
        }

        abstract List<T> call(String token) throws ApiException, JSONException;

        @Override
        protected List<T> doInBackground(Void... p) {
            try {
                return call(token);
            } catch (ApiException e) {
                Log.e("ListApi", "list failed: " + AccountApi.errorOf(e.response));
            } catch (JSONException e) {
                Log.e("ListApi", "bad list: " + e);
            }
            // Either failure ends in null, already logged.
            return null;
        }

        @Override
        protected void onPostExecute(List<T> items) {
            // Runs on the main thread for a null list as well, so each callback has to handle
            // null.
            callback.done(items);
        }
    }
}
