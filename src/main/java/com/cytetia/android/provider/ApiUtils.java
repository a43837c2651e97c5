/*
 * Stores API response objects in local SQLite tables, builds one-row MatrixCursors from login and
 * private-user responses, and reads a cached user's first name back through the content resolver.
 * Each upsert tries an update keyed by a urlkey column and inserts only when no row changed.
 * upsertPublicVideo runs inside one transaction and calls upsertPublicUser, whose transaction
 * nests inside it, so with Android's nested transactions the video, its owner, files, thumbnails
 * and cameo users commit or roll back together. Child rows for files, thumbnails and cameos are
 * deleted for the video and then rewritten from the response.
 */
package com.cytetia.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cytetia.android.api.response.LoginResponse;
import com.cytetia.android.api.response.object.PrivateUser;
import com.cytetia.android.api.response.object.PublicUser;
import com.cytetia.android.api.response.object.PublicVideo;
import com.cytetia.android.api.response.object.RecommendedActor;
import com.cytetia.android.api.response.object.Thumbnail;
import com.cytetia.android.api.response.object.UserFeedback;
import com.cytetia.android.api.response.object.VideoFile;

public class ApiUtils {

	/**
	 * Queries the users URI built from the urlkey and returns the first row's first name, or null
	 * when the key is null or no row matches.
	 */
	public static String getFirstNameFromUserUrlkey(Context context, String userUrlkey) {

		String firstName = null;

		if (userUrlkey != null) {
			ContentResolver resolver = context.getContentResolver();
			Uri userUri = ApiContract.PublicUsers.buildUserUri(userUrlkey);

			String[] projection = new String[] { "_id", "user_urlkey", "user_first_name",
					"user_last_name" };

			Cursor c = resolver.query(userUri, projection, null, null, null);

			// The index is read before moving the cursor; getColumnIndex gives -1 if the provider
			// does not return that column.
			int firstNameIndex = c.getColumnIndex("user_first_name");
			if (c.moveToFirst()) {
				firstName = c.getString(firstNameIndex);
			}
			c.close();
		}
		return firstName;
	}
	
	/**
	 * @param projection the requested projection
	 * @param loginSession the login response to map
	 * @return cursor with the mapped login
	 */
	static MatrixCursor cursorFromLogin(String[] projection, LoginResponse loginSession) {
		// Builds exactly one row: "_id" is always 0, only "login_auth_token" is filled, and any
		// other column is null, e.g. projection {"_id","login_auth_token","x"} yields {0, token,
		// null}.
		final MatrixCursor cursor = new MatrixCursor(projection);
		final Object[] values = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			final String field = projection[i];
			if ("_id".equals(field)) {
				values[i] = 0;
			} else if ("login_auth_token".equals(field)) {
				values[i] = loginSession.auth_token;
			} else {
				values[i] = null;
			}
		}
		cursor.addRow(values);
		return cursor;
	}
	
	
	/**
	 * @param projection the requested projection
	 * @param privateUser the user to map
	 * @return cursor with the mapped user
	 */
	static MatrixCursor cursorFromPrivateUser(String[] projection, PrivateUser privateUser) {
		// Same one-row mapping as cursorFromLogin; column names not listed below are returned as
		// null rather than rejected.
		final MatrixCursor cursor = new MatrixCursor(projection);
		final Object[] values = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			final String field = projection[i];
			if ("_id".equals(field)) {
				values[i] = 0;
			} else if ("user_urlkey".equals(field)) {
				values[i] = privateUser.urlkey;
			} else if ("user_first_name".equals(field)) {
				values[i] = privateUser.first_name;
			} else if ("user_last_name".equals(field)) {
				values[i] = privateUser.last_name;
			} else if ("user_facebook_id".equals(field)) {
				values[i] = privateUser.facebook_id;
			} else if ("user_phone".equals(field)) {
				values[i] = privateUser.phone;
			} else if ("user_login".equals(field)) {
				values[i] = privateUser.login;
			} else if ("user_email".equals(field)) {
				values[i] = privateUser.email;
			} else {
				values[i] = null;
			}
		}
		cursor.addRow(values);
		return cursor;
	}

	static void upsertPublicVideo(SQLiteDatabase db, PublicVideo publicVideo) {

		final ContentValues values = new ContentValues();

		db.beginTransaction();
		try {

			int updateCount = 0;

			// The owner row is written first because the video row stores the owner's urlkey in
			// video_owner_urlkey.
			upsertPublicUser(db, publicVideo.user);

			values.clear();

			/** Video table */
			values.put("video_urlkey", publicVideo.urlkey);
			values.put("video_title", publicVideo.title);
			values.put("video_time", publicVideo.started_at);
			values.put("video_length", publicVideo.length);
			values.put("video_owner_urlkey", publicVideo.user.urlkey);
			values.put("video_comment_count", publicVideo.comments_count);
			values.put("video_like_count", publicVideo.likes_count);
			// SQLite has no boolean type, so the flag is stored as integer 1 or 0.
			values.put("video_liked_by_you", (publicVideo.liked_by_you) ? 1 : 0);
			values.put("video_sortkey", publicVideo.sortkey);
			// update returns the number of rows changed; 0 means this urlkey is new, so the same
			// values are inserted below.
			updateCount = db.update("videos", values, "video_urlkey= ?",
					new String[] { publicVideo.urlkey });

			if (updateCount == 0) {

				db.insert("videos", null, values);

			}

			/** Files table */
			db.delete("files", "file_video_urlkey=?", new String[] { publicVideo.urlkey });

			// Old file rows for this video were deleted just above, so files dropped by the server
			// disappear; the update by file_urlkey still catches a row with that key stored under
			// another video.
			for (VideoFile videoFile : publicVideo.files) {

				values.clear();
				values.put("file_urlkey", videoFile.urlkey);
				values.put("file_video_urlkey", publicVideo.urlkey);
				values.put("file_media_url", videoFile.media_url);
				values.put("file_bytes", videoFile.bytes);
				values.put("file_container_format", videoFile.container_format);
				values.put("file_audio_codec", videoFile.audio_codec);
				values.put("file_audio_bits_per_second", videoFile.audio_bits_per_second);
				values.put("file_video_codec", videoFile.video_codec);
				values.put("file_video_bits_per_second", videoFile.video_bits_per_second);

				updateCount = db.update("files", values, "file_urlkey= ?", new String[] { videoFile.urlkey });
				if (updateCount == 0) {
					db.insert("files", null, values);
				}
			}

			/** Thumbnails table */
			db.delete("thumbnails", "thumbnail_video_urlkey=?", new String[] { publicVideo.urlkey });

			for (Thumbnail thumbnail : publicVideo.thumbnails) {

				int w = thumbnail.width;
				// Only 150-pixel-wide thumbnails are kept; e.g. a width of 300 matches no case and
				// is skipped.
				switch (w) {
					case 150:

						values.clear();
						values.put("thumbnail_urlkey", thumbnail.urlkey);
						values.put("thumbnail_video_urlkey", publicVideo.urlkey);
						values.put("thumbnail_format", thumbnail.format);
						values.put("thumbnail_time_offset", thumbnail.time_offset);
						values.put("thumbnail_width", thumbnail.width);
						values.put("thumbnail_height", thumbnail.height);
						values.put("thumbnail_media_url", thumbnail.media_url);

						updateCount = db.update("thumbnails", values, "thumbnail_urlkey= ?", new String[] { thumbnail.urlkey });
						if (updateCount == 0) {
							db.insert("thumbnails", null, values);
						}
						break;
				}
			}

			/** Cameos table */
			db.delete("cameos", "video_urlkey=?", new String[] { publicVideo.urlkey });

			/** Update each user and create a new entry with the correct video_urlkey */
			for (PublicUser actor : publicVideo.actors) {
				// Each actor is upserted into users and linked by a fresh cameos row; the delete
				// above keeps repeated syncs from piling up links.
				ApiUtils.upsertPublicUser(db, actor);
				values.clear();
				values.put("user_urlkey", actor.urlkey);
				values.put("video_urlkey", publicVideo.urlkey);
				db.insert("cameos", null, values);
			}

			// Without this call, endTransaction rolls back every write made since
			// beginTransaction, including those of the nested user upserts.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the update count, 1 after a successful insert, or 0 if the insert failed; flags are
	 * stored as the strings "1" and "0".
	 */
	static int upsertPublicUser(SQLiteDatabase db, PublicUser publicUser) {

		final ContentValues values = new ContentValues();

		db.beginTransaction();
		int updateCount;
		try {

			values.clear();
			values.put("user_urlkey", publicUser.urlkey);
			values.put("user_first_name", publicUser.first_name);
			values.put("user_last_name", publicUser.last_name);
			values.put("user_source", publicUser.source);
			values.put("user_picture", publicUser.picture_url);
			values.put("user_private_profile", publicUser.private_profile ? "1" : "0");
			values.put("user_following_you", publicUser.following_you ? "1" : "0");
			values.put("user_followed_by_you", publicUser.followed_by_you ? "1" : "0");
			values.put("user_following_request_pending", publicUser.following_request_pending ? "1" : "0");

			updateCount = db.update("users", values, "user_urlkey= ?", new String[] { publicUser.urlkey });

			if (updateCount == 0) {
				long rowId = db.insert("users", null, values);
				// insert returns -1 on failure, which leaves updateCount at 0.
				if (rowId != -1) {
					updateCount = 1;
				}
			}
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
		return updateCount;
	}

	/**
	 * The follow flags are left out of the update so an existing row keeps them; they are set to 0
	 * only when a new row is inserted.
	 */
	static int upsertPrivateUser(SQLiteDatabase db, PrivateUser privateUser) {

		final ContentValues values = new ContentValues();

		db.beginTransaction();
		int updateCount;
		try {

			values.clear();
			values.put("user_urlkey", privateUser.urlkey);
			values.put("user_first_name", privateUser.first_name);
			values.put("user_last_name", privateUser.last_name);
			values.put("user_source", privateUser.source);
			values.put("user_picture", privateUser.picture_url);
			values.put("user_private_profile", privateUser.private_profile ? "1" : "0");
			values.put("user_facebook_id", privateUser.facebook_id);
			values.put("user_email", privateUser.email);
			values.put("user_login", privateUser.login);
			values.put("user_phone", privateUser.phone);

			updateCount = db.update("users", values, "user_urlkey= ?", new String[] { privateUser.urlkey });

			if (updateCount == 0) {
				// Add initial values that are not in the update
				values.put("user_following_you", 0);
				values.put("user_followed_by_you", 0);
				values.put("user_following_request_pending", 0);
				long rowId = db.insert("users", null, values);
				if (rowId != -1) {
					updateCount = 1;
				}
			}
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
		return updateCount;
	}

	/**
	 * Always inserts, with no update step; insertOrThrow throws SQLException instead of returning
	 * -1, e.g. on a constraint violation.
	 */
	static long upsertActor(SQLiteDatabase db, RecommendedActor recommendedActor) {
		final ContentValues values = new ContentValues();
		values.put("actor_facebook_id", recommendedActor.facebook_id);
		values.put("actor_urlkey", recommendedActor.urlkey);
		values.put("actor_first_name", recommendedActor.first_name);
		values.put("actor_last_name", recommendedActor.last_name);
		values.put("actor_picture", recommendedActor.picture_url);

		return db.insertOrThrow("actors", null, values);
	}

	/**
	 * The feedback author is upserted first in its own transaction, then the response is inserted
	 * without one; returns the new row id or -1.
	 */
	static long upsertResponse(SQLiteDatabase db, UserFeedback userFeedback) {
		final ContentValues values = new ContentValues();
		ApiUtils.upsertPublicUser(db, userFeedback.user);
		values.clear();
		values.put("response_urlkey", userFeedback.urlkey);
		values.put("response_time", userFeedback.time);
		values.put("response_message", userFeedback.message);
		values.put("response_user_urlkey", userFeedback.user.urlkey);
		values.put("response_video_urlkey", userFeedback.video_urlkey);
		return db.insert("responses", null, values);
	}
}
