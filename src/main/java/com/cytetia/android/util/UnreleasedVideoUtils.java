/*
 * Manages the current user's upload rows whose released flag is "0", all scoped by the user urlkey
 * stored in Prefs and ordered by start time, newest first. checkUnreleasedVideos opens
 * UnreleasedVideoActivity when any such row exists. saveNewestUnreleasedVideo marks the newest row
 * complete and returns its phone tag. deleteAllUnreleasedVideos removes all of them.
 */
package com.cytetia.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.UnreleasedVideoActivity;

public class UnreleasedVideoUtils {
    public static void checkUnreleasedVideos(Context context) {
        // The count query runs first, and the screen opens only when at least one unreleased row
        // exists.
        if (unreleasedVideoCount(context) > 0) {
            context.startActivity(new Intent(null, null, context, UnreleasedVideoActivity.class));
        }
    }

    public static void deleteAllUnreleasedVideos(Context context) {
        ContentResolver cr = context.getContentResolver();
        Uri videoUploadUri = getUserUploadUri(context);
        // Deletes every row under the user's upload URI whose released flag is "0"; the count is
        // logged only when it is above zero.
        final int rowsAffected = cr.delete(
                videoUploadUri,
                "videoupload_file_released=?",
                new String[] { "0" });
        if (rowsAffected > 0) {
            Log.d("UNRV",
                    String.format("deleteAllUnreleasedVideos just deleted %d rows", rowsAffected));
        }
    }

    public static String saveNewestUnreleasedVideo(Context context) {
        Cursor cursor = unreleasedVideosCursor(context);
        String result = null;
        // The cursor is sorted by start time descending, so the first row is the newest upload;
        // with no rows, result stays null.
        if (cursor.moveToFirst()) {
            final int vidId;
            int vidColIdx;
            vidColIdx = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            vidId = cursor.getInt(vidColIdx);
            vidColIdx = cursor.getColumnIndexOrThrow("videoupload_phone_tag");
            result = cursor.getString(vidColIdx);
            ContentValues values = new ContentValues();
            // The complete flag is set through the single-row URI built from the row's _id, not
            // through the user-wide URI, so only the newest row changes.
            values.put("videoupload_file_complete", "1");
            Uri uri = ApiContract.VideoUpload.buildUploadUri(vidId);
            ContentResolver r = context.getContentResolver();
            int rowsAffected = r.update(uri, values, null, null);
            // If no row was updated, null is returned, so the caller never gets the tag of an
            // upload that was not saved.
            if (rowsAffected <= 0) {
                result = null;
            }
        }
        cursor.close();
        Log.d("UNRV",
                String.format("saveNewestUnreleasedVideo returns %s", result != null ? result
                        : "(null)"));
        return result;
    }

    private static int unreleasedVideoCount(Context context) {
        Cursor cursor = unreleasedVideosCursor(context);
        // The full query is run only to read its row count; the cursor is closed before returning.
        int cnt = cursor.getCount();
        cursor.close();
        if (cnt > 0) {
            Log.d("UNRV", String.format("unreleasedVideoCount returns %d", cnt));
        }

        return cnt;
    }

    private static Cursor unreleasedVideosCursor(Context context) {
        ContentResolver cr = context.getContentResolver();
        // A null projection returns all columns, which includes both _id and videoupload_phone_tag
        // read by saveNewestUnreleasedVideo.
        return cr.query(
                getUserUploadUri(context),
                null,
                "videoupload_file_released=?",
                new String[] { "0" },
                "videoupload_start_time DESC");
    }

    private static Uri getUserUploadUri(Context context) {
        return ApiContract.VideoUpload.buildUserUploadUri(Prefs.getUserUrlkey(context));
    }
}
