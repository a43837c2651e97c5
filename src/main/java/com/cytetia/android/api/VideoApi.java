package com.cytetia.android.api;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.cytetia.android.api.response.object.RecommendedActor;
import com.cytetia.android.model.MediaItem;
import com.cytetia.android.model.TaggableUser;
import com.cytetia.android.utils.UserSession;

/**
 * Calls about one video, for the newer screens. Each runs in the background through Api with the
 * session's token; the answer comes to a callback on the main thread or as a local broadcast.
 */
public class VideoApi {

    public interface VideoCallback {
        /**
         * video is null when the request failed.
         */
        void done(MediaItem video);
    }

    public interface ResultCallback {
        void done(boolean ok);
    }

    /**
     * Reads the video with this urlkey.
     */
    public static void fetchVideo(final String urlkey, final VideoCallback callback) {
        final String token = UserSession.getToken();
        new AsyncTask<Void, Void, MediaItem>() {
            @Override
            protected MediaItem doInBackground(Void... p) {
                try {
                    return MediaItem.fromJson(Api.getVideo(token, urlkey).video.json);
                } catch (ApiException e) {
                    Log.e("VideoApi", "video " + urlkey + ": " + AccountApi.errorOf(e.response));
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MediaItem video) {
                callback.done(video);
            }
        }.execute();
    }

    /**
     * The same as fetchVideo.
     */
    public static void getVideo(String urlkey, VideoCallback callback) {
        fetchVideo(urlkey, callback);
    }

    /**
     * Counts one play of the video on the server.
     */
    public static void recordPlay(final String urlkey) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... p) {
                Api.notifyBackendOfVideoPlay(urlkey);
                return null;
            }
        }.execute();
    }

    /**
     * Tags the user in the video, or removes the tag. Broadcasts "cytetia.api.video_tag_success" or
     * "cytetia.api.video_tag_failed" ("video_untag_..." for a removal), with the video's "urlkey" and
     * the "user_urlkey".
     */
    public static void setTagged(final String videoUrlkey, final TaggableUser user, final boolean tagged) {
        final String token = UserSession.getToken();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... p) {
                try {
                    if (tagged) {
                        Api.tagActor(videoUrlkey, token, new RecommendedActor.Description(user.getId(), null, null, null, null, null));
                    } else {
                        Api.removeTag(videoUrlkey, user.getId(), token);
                    }
                    return true;
                } catch (ApiException e) {
                    Log.e("VideoApi", "tag " + user.getId() + " in " + videoUrlkey + ": " + AccountApi.errorOf(e.response));
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                final Intent answer = new Intent("cytetia.api.video_" + (tagged ? "tag" : "untag") + (ok ? "_success" : "_failed"));
                answer.putExtra("urlkey", videoUrlkey);
                answer.putExtra("user_urlkey", user.getId());
                AccountApi.broadcast(answer);
            }
        }.execute();
    }

    /**
     * Reports the video as inappropriate.
     */
    public static void report(final String urlkey, final ResultCallback callback) {
        final String token = UserSession.getToken();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... p) {
                try {
                    Api.reportVideo(token, urlkey);
                    return true;
                } catch (ApiException e) {
                    Log.e("VideoApi", "report " + urlkey + ": " + AccountApi.errorOf(e.response));
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                callback.done(ok);
            }
        }.execute();
    }
}
