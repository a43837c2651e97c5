package com.cytetia.android.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;

import com.cytetia.android.CytetiaApp;
import com.cytetia.android.IdMaps;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.ApiException;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.ServiceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * The newer version's face of the uploader; the uploading is VideoUploadService's.
 */
public class SCVideoUploader {

    public static void startUploader(Context context) {
        ServiceUtils.startUploader(context);
    }

    /**
     * Hands a finished take to the uploader: a complete upload row of the signed-in user, as the
     * main version's camera writes it (start time and length in milliseconds), then the uploader
     * starts on it. Returns the take's phone tag.
     */
    public static String addVideo(Context context, String path, long startTime, long duration) {
        final String tag = String.format("%d_%d", startTime, new Random().nextInt() >>> 1);
        final ContentValues values = new ContentValues();
        values.put("videoupload_user_urlkey", Prefs.getUserUrlkey(context));
        values.put("videoupload_phone_tag", tag);
        values.put("videoupload_path", path);
        values.put("videoupload_start_time", startTime);
        values.put("videoupload_duration", duration);
        values.put("videoupload_file_complete", "1");
        context.getContentResolver().insert(ApiContract.VideoUpload.buildUploadUri(), values);
        startUploader(context);
        return tag;
    }

    /**
     * Whether the take's file is whole (its upload row is complete); false for a tag without one.
     */
    public static boolean isVideoEncoded(String phoneTag) {
        final Cursor c = CytetiaApp.getAppContext().getContentResolver().query(
                ApiContract.VideoUpload.buildTagUploadUri(phoneTag),
                new String[] { "videoupload_file_complete" }, null, null, null);
        if (c == null) {
            return false;
        }
        try {
            return c.moveToFirst() && "1".equals(c.getString(0));
        } finally {
            c.close();
        }
    }

    /**
     * The user's go-ahead for a take: on the server its privacy level is set (0 the owner only, 1
     * followers too, 2 everyone) and it is shared to the services keyed in shares (null for none);
     * then its row is titled and released, as PostRecordShareActivity does, and the uploader
     * finishes the upload. The server calls run in the background, before the release, so that the
     * video is never seen with other settings; when they fail (no network) the video is released
     * all the same.
     */
    public static void approveVideo(final String phoneTag, final String title, final int privacy,
            final JSONObject shares) {
        final Context context = CytetiaApp.getAppContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final ContentResolver resolver = context.getContentResolver();
                try {
                    // The uploader asks the same: the server keeps one video per phone tag.
                    final String urlkey = Api.getVideoByPhoneTag(Prefs.getAuthToken(context), phoneTag).urlkey;
                    Api.setVideoPrivacy(Prefs.getAuthToken(context), urlkey, privacy);
                    for (Iterator<String> keys = shares != null ? shares.keys() : null; keys != null && keys.hasNext(); ) {
                        share(resolver, urlkey, keys.next());
                    }
                } catch (ApiException e) {
                    Log.e("SCVideoUploader", "privacy and shares of " + phoneTag + " not set: " + e);
                }
                final ContentValues values = new ContentValues();
                values.put("videoupload_title", title);
                values.put("videoupload_file_released", "1");
                resolver.update(ApiContract.VideoUpload.buildTagUploadUri(phoneTag), values, null, null);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                startUploader(context);
            }
        }.execute();
    }

    /**
     * Shares through the provider, as PostRecordShareActivity does.
     */
    private static void share(ContentResolver resolver, String urlkey, String service) {
        for (Map.Entry<Integer, String> e : IdMaps.mServiceApiName.entrySet()) {
            if (e.getValue().equals(service)) {
                final ContentValues values = new ContentValues();
                values.put("share_message", "");
                if (resolver.insert(ApiContract.Share.buildServiceShareUri(urlkey, e.getKey()), values) == null) {
                    Log.e("SCVideoUploader", "not shared to " + service);
                }
                return;
            }
        }
        Log.e("SCVideoUploader", "no such service: " + service);
    }

    /**
     * The uploads the provider holds, one row after another, as text for a debug report.
     */
    public static String getAllVideos() {
        final Cursor c = CytetiaApp.getAppContext().getContentResolver()
                .query(ApiContract.VideoUpload.CONTENT_URI, null, null, null, null);
        if (c == null) {
            return "no uploads";
        }
        try {
            return DatabaseUtils.dumpCursorToString(c);
        } finally {
            c.close();
        }
    }

    /**
     * The upload service's last log lines, or why they could not be read.
     */
    public static String getRecentLog() {
        final StringBuilder log = new StringBuilder();
        try {
            final Process logcat = Runtime.getRuntime().exec(
                    new String[] { "logcat", "-d", "-t", "200", "VideoUploadService:V", "*:S" });
            final BufferedReader in = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    log.append(line).append('\n');
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            log.append("no log: ").append(e);
        }
        return log.toString();
    }
}
