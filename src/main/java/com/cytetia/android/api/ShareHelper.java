package com.cytetia.android.api;

import android.os.AsyncTask;
import android.util.Log;

import com.cytetia.android.CytetiaIntent;
import com.cytetia.android.utils.UserSession;

/**
 * Shares of a video through a service, for the newer screens.
 */
public class ShareHelper {

    public interface ShareCallback {
        /**
         * The server's share: the video's "urlkey" and the "params" of the story to post. Null
         * when the request failed.
         */
        void done(String shareJson);
    }

    /**
     * Asks the server for a Facebook share of the video; the answer comes to the callback on the
     * main thread.
     */
    public static void requestShare(final String urlkey, final ShareCallback callback) {
        final String token = UserSession.getToken();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... p) {
                try {
                    return Api.shareUsingService(urlkey, "", token, CytetiaIntent.SERVICE_FACEBOOK).body;
                } catch (ApiException e) {
                    Log.e("ShareHelper", "share " + urlkey + ": " + AccountApi.errorOf(e.response));
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String shareJson) {
                callback.done(shareJson);
            }
        }.execute();
    }
}
