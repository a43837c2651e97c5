package com.cytetia.android.api;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cytetia.android.CytetiaApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deep links: web links the app is opened with.
 */
public class DeepLinkHandler {

    /**
     * Answers with the "cytetia.fb.deep_linking_done" broadcast, whose "url" extra is the app
     * link to open. The newer version asked the backend which app link a Facebook link stands
     * for; the backend has no such call here, so the link is its own answer.
     */
    public static void registerDeepLink(String url) {
        Log.i("DeepLinkHandler", "deep link " + url);
        final Intent done = new Intent("cytetia.fb.deep_linking_done");
        done.putExtra("url", url);
        LocalBroadcastManager.getInstance(CytetiaApp.getAppContext()).sendBroadcast(done);
    }

    public interface ListCallback {
        /**
         * The list, each entry a one-key object of a code and its name ({"de": "German"}).
         */
        void done(JSONArray list);
    }

    /**
     * The languages the app can be set to, from the server's settings ("locales"); the answer
     * comes to the callback on the main thread, and not at all when the server can't be reached.
     */
    public static void fetchLocales(ListCallback callback) {
        fetchList("locales", callback);
    }

    /**
     * The countries the user can choose, from the server's settings ("countries"), as
     * fetchLocales gives the languages.
     */
    public static void fetchCountries(ListCallback callback) {
        fetchList("countries", callback);
    }

    private static void fetchList(final String name, final ListCallback callback) {
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... params) {
                final StringResponse r = Api.getConfig();
                if (r == null || r.status != 200) {
                    return null;
                }
                try {
                    return new JSONObject(r.body).optJSONArray(name);
                } catch (JSONException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONArray list) {
                if (list != null) {
                    callback.done(list);
                } else {
                    Log.e("DeepLinkHandler", "no " + name + " from the server");
                }
            }
        }.execute();
    }
}
