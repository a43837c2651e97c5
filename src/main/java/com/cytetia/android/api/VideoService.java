package com.cytetia.android.api;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.cytetia.android.utils.UserSession;

/**
 * Changes to the signed-in user's own videos, for the newer screens. Each runs in the background
 * through Api and answers with a local broadcast; a failure's broadcast carries the server's
 * message as "error".
 */
public class VideoService {

    /**
     * The same as VideoApi.fetchVideo.
     */
    public static void fetchVideo(String urlkey, VideoApi.VideoCallback callback) {
        VideoApi.fetchVideo(urlkey, callback);
    }

    /**
     * Sets the title and the privacy level (0 the owner only, 1 the owner's followers too, 2
     * everyone). Broadcasts "cytetia.api.video_update_success" or "cytetia.api.video_update_failed",
     * with the "urlkey".
     */
    public static void saveVideo(final String urlkey, final String title, final int privacy) {
        new Change("cytetia.api.video_update", urlkey) {
            @Override
            void change(String token) throws ApiException {
                Api.setVideoTitle(token, urlkey, title);
                Api.setVideoPrivacy(token, urlkey, privacy);
            }
        }.execute();
    }

    /**
     * Broadcasts "cytetia.api.video_delete_success" or "cytetia.api.video_delete_failed", with the
     * "urlkey".
     */
    public static void deleteVideo(final String urlkey) {
        new Change("cytetia.api.video_delete", urlkey) {
            @Override
            void change(String token) throws ApiException {
                Api.deleteVideo(token, urlkey);
            }
        }.execute();
    }

    private abstract static class Change extends AsyncTask<Void, Void, String> {
        private final String action;
        private final String urlkey;
        private final String token = UserSession.getToken();
        private boolean ok;

        Change(String action, String urlkey) {
            this.action = action;
            this.urlkey = urlkey;
        }

        abstract void change(String token) throws ApiException;

        @Override
        protected String doInBackground(Void... p) {
            try {
                change(token);
                ok = true;
                return null;
            } catch (ApiException e) {
                return AccountApi.errorOf(e.response);
            }
        }

        @Override
        protected void onPostExecute(String error) {
            if (!ok) {
                Log.e("VideoService", action + " " + urlkey + ": " + error);
            }
            final Intent answer = new Intent(action + (ok ? "_success" : "_failed"));
            answer.putExtra("urlkey", urlkey);
            answer.putExtra("error", error);
            AccountApi.broadcast(answer);
        }
    }
}
