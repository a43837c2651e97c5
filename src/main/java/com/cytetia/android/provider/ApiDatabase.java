/*
 * Defines and maintains the local SQLite schema through Android's SQLiteOpenHelper: the SQL for
 * every table and view is kept as string constants in nested interfaces, onCreate runs it for a
 * new file, and onUpgrade migrates an older file. Rows keyed by text url keys (users, videos) are
 * referenced by other tables through foreign keys that cascade deletes, and most tables replace a
 * row on a duplicate unique key instead of failing the insert. onUpgrade walks a fall-through
 * switch of per-version steps, and a starting version it has no case for is wiped and rebuilt with
 * onCreate. onOpen turns on foreign key enforcement each time a writable connection opens.
 */
package com.cytetia.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ApiDatabase extends SQLiteOpenHelper {

	private static final String TAG = "Cytetia Database";
        
	/**
	 * Schema versions stored in the database file; each value from 16 to 21 is a case label in
	 * onUpgrade where migration can start, and 22 is the current version.
	 */
	private static final int VER_2011_02_04_INTERNAL = 16;
	private static final int VER_2011_02_07_MIGRATION_TEST = 17;
	private static final int VER_2011_02_07_SORTKEY = 18;
	private static final int VER_2011_02_09_NOTIFICATIONS = 19;
	private static final int VER_2011_07_08_ADDRESS_BOOK = 20;
	private static final int VER_2011_07_15_MORE_FINDFRIENDS = 21;
	private static final int VER_2011_08_10_PRIVATE_PROFILE = 22;
	/**
	 * Passed to SQLiteOpenHelper, so raising it makes the helper call onUpgrade on existing files;
	 * the last migration step must then assign this same value to oldVersion, otherwise the check
	 * after the switch drops all data.
	 */
	private static final int DATABASE_VERSION = VER_2011_08_10_PRIVATE_PROFILE;
	
	private static final String DATABASE_NAME = "cytetia_api.db";

	/**
	 * SQLiteOpenHelper opens lazily: the first getWritableDatabase or getReadableDatabase call
	 * runs onCreate for a missing file, or onUpgrade when the stored version is lower than
	 * DATABASE_VERSION.
	 */
	public ApiDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Table names shared by the creation SQL and the drop statements in onUpgrade, so a rename
	 * here changes both creation and cleanup.
	 */
	interface Tables {
		String VIDEOUPLOADS = "videouploads";
		String VIDEOUPLOAD_PARTS = "videoupload_parts";
		String DEFERRED_TAGS = "deferred_tags";
		String USERS = "users";
		String USERS_SUGGESTED = "users_suggested";
		String USERS_SUGGESTED_ADDRESS_BOOK = "users_suggested_address_book";
		String USERS_SUGGESTED_FACEBOOK = "users_suggested_facebook";
		String USERS_SUGGESTED_TWITTER = "users_suggested_twitter";
		String USERS_SUGGESTED_SEARCH = "users_suggested_search";
		String ACTORS = "actors";
		String ACTORS_SUGGESTED = "actors_suggested";
		String VIDEOS = "videos";
		String CAMEOS = "cameos";
		String VIDEOS_USER="videos_user";
		String VIDEOS_FEED="videos_feed";
		String VIDEOS_TAGGED="videos_tagged";
		String FILES = "files";
		String THUMBNAILS = "thumbnails";
		String RESPONSES = "responses";
	}
	
	/**
	 * Names and SQL of objects from older schemas; onUpgrade drops these names when migrating from
	 * version 16 and whenever it rebuilds the schema.
	 */
	private interface Deprecated {
		interface Tables {
			String ARCHIVES = "archives";
			String COMMENTS = "comments";
		}
		
		interface Views {
			String ARCHIVES_VIEW = "archives_with_unread";
		}
		
		interface Triggers {
			String COMMENTS_DELETE = "comments_delete";
			String COMMENTS_INSERT = "comments_insert";
		}
		
		interface References {
			String VIDEO_ID = "REFERENCES " + Tables.ARCHIVES + "(video_id) ON DELETE CASCADE";
		}
		
		interface Sql {
			/**
			 * A unique video_id with ON CONFLICT REPLACE makes storing an archive again overwrite
			 * the earlier row rather than raise a constraint error; it also lets video_id serve as
			 * a foreign key parent.
			 */
			String CREATE_TABLE_ARCHIVES = "CREATE TABLE " + Tables.ARCHIVES + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "video_id INTEGER NOT NULL,"
				+ "video_channel TEXT NOT NULL,"
				+ "video_duration INTEGER NOT NULL,"
				+ "video_views INTEGER NOT NULL,"
				+ "video_comments INTEGER NOT NULL,"
				+ "video_created INTEGER NOT NULL,"
				+ "video_start INTEGER NOT NULL,"
				+ "video_title TEXT NOT NULL,"
				+ "video_description TEXT,"
				+ "video_image_url_medium TEXT NOT NULL,"
				+ "video_file_url TEXT NOT NULL,"
				+ "video_hidden BOOLEAN NOT NULL,"
				+ "video_most_recent_comment INTEGER NOT NULL,"
				+ "video_author_name TEXT NOT NULL,"
				+ "video_author_login TEXT NOT NULL,"
				+ "item_last_seen INTEGER NOT NULL,"
				+ "UNIQUE (video_id) ON CONFLICT REPLACE)";

			/**
			 * Each comment points at its archive by video_id and goes with it when the archive is
			 * deleted while foreign keys are enforced; a repeated comment_id replaces the stored
			 * comment.
			 */
			String CREATE_TABLE_COMMENTS = "CREATE TABLE " + Tables.COMMENTS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "comment_video_id INTEGER NOT NULL REFERENCES " + Tables.ARCHIVES + "(video_id) ON DELETE CASCADE,"
				+ "comment_id INTEGER NOT NULL,"
				+ "comment_created_on INTEGER NOT NULL,"
				+ "comment_author_login TEXT NOT NULL,"
				+ "comment_author_name TEXT NOT NULL,"
				+ "comment_message TEXT NOT NULL,"
				+ "comment_unread BOOLEAN NOT NULL DEFAULT 1,"
				+ "UNIQUE (comment_id)  ON CONFLICT REPLACE)";

			/**
			 * For example, an archive with video_comments 3 and no stored comments yields 1; with
			 * stored comments whose newest read comment_id is 40 and video_most_recent_comment 42
			 * it yields 1, and with 40 it yields 0. If every stored comment is unread, MAX returns
			 * NULL and the column is NULL.
			 */
			String CREATE_VIEW_ARCHIVES_VIEW = "CREATE VIEW " + Views.ARCHIVES_VIEW
				+ " AS SELECT _id,video_id,video_channel,video_duration,video_views,video_comments,video_created,video_start,video_title,video_description,video_image_url_medium,video_file_url,video_hidden,"
				// While no comments for an archive are stored yet, the archive counts as unread
				// whenever it reports any comments; otherwise compare against the newest read comment.
				+ "(CASE WHEN (SELECT COUNT(1) FROM " + Tables.COMMENTS + " WHERE comment_video_id=video_id) = 0 THEN (video_comments> 0) ELSE ((SELECT MAX(comment_id) FROM " + Tables.COMMENTS + " WHERE comment_video_id=video_id AND comment_unread= 0)<video_most_recent_comment) END) AS has_unread_comments"
				+ ",video_author_name,video_author_login,item_last_seen FROM " + Tables.ARCHIVES + ";";
			
			/**
			 * Recounts instead of decrementing, so after each delete video_comments equals the
			 * number of comment rows stored for that archive.
			 */
			String CREATE_TRIGGER_COMMENTS_DELETE = "CREATE TRIGGER "+Triggers.COMMENTS_DELETE
				+" AFTER DELETE ON "+Tables.COMMENTS
				+" BEGIN "
				+"UPDATE "+Tables.ARCHIVES+" SET video_comments="
				+" (SELECT COUNT(*) FROM "+Tables.COMMENTS+" WHERE comment_video_id= OLD.comment_video_id)"
				+" WHERE video_id= OLD.comment_video_id;"
				+" END;";
			
			/**
			 * Same recount after an insert, so an insert that replaces an existing comment_id
			 * still leaves the exact count.
			 */
			String CREATE_TRIGGER_COMMENTS_INSERT = "CREATE TRIGGER "+Triggers.COMMENTS_INSERT
			+" AFTER INSERT ON "+Tables.COMMENTS
			+" BEGIN "
			+"UPDATE "+Tables.ARCHIVES+" SET video_comments="
			+" (SELECT COUNT(*) FROM "+Tables.COMMENTS+" WHERE comment_video_id= NEW.comment_video_id)"
			+" WHERE video_id= NEW.comment_video_id;"
			+" END;";
		}
	}

	interface Views {
		String VIDEOS_VIEW="videos_plus_owner";
		
	}

	private interface Triggers {
	}
	
	/**
	 * Foreign key clauses appended after a column's type. Each target is the parent's _id or a
	 * column declared UNIQUE, as SQLite requires of a parent key, and ON DELETE CASCADE removes
	 * the referencing rows when the parent row is deleted while enforcement is on.
	 */
	private interface References {
		String ACTOR_OID = "REFERENCES " + Tables.ACTORS + "(_id) ON DELETE CASCADE";
		String VIDEO_URLKEY = "REFERENCES " + Tables.VIDEOS + "(video_urlkey) ON DELETE CASCADE";
		String USER_URLKEY = "REFERENCES " + Tables.USERS + "(user_urlkey) ON DELETE CASCADE";
		String VIDEOUPLOAD_OID = "REFERENCES " + Tables.VIDEOUPLOADS + "(_id) ON DELETE CASCADE";
	}
	
	private interface Sql {
		/**
		 * An upload is identified by its path: inserting the same path again replaces the whole
		 * row, so the five progress flags fall back to 0 unless the insert supplies them.
		 */
		String CREATE_TABLE_VIDEOUPLOADS	= "CREATE TABLE " + Tables.VIDEOUPLOADS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "videoupload_path TEXT NOT NULL,"
			+ "videoupload_user_urlkey TEXT NOT NULL,"
			+ "videoupload_start_time INTEGER NOT NULL,"
			+ "videoupload_duration INTEGER,"
			+ "videoupload_title TEXT,"
			+ "videoupload_phone_tag TEXT NOT NULL,"
			+ "videoupload_upload_token TEXT,"
			+ "videoupload_video_urlkey TEXT,"
			+ "videoupload_file_complete BOOLEAN NOT NULL DEFAULT 0,"
			+ "videoupload_file_uploaded BOOLEAN NOT NULL DEFAULT 0,"
			+ "videoupload_file_released BOOLEAN NOT NULL DEFAULT 0,"
			+ "videoupload_file_deleted BOOLEAN NOT NULL DEFAULT 0,"
			+ "videoupload_file_tagged BOOLEAN NOT NULL DEFAULT 0,"
			+ "UNIQUE (videoupload_path) ON CONFLICT REPLACE)";

		/**
		 * Parts are unique per upload and part number, so writing part 3 of upload 7 again
		 * overwrites its earlier hash and verified flag; deleting the upload deletes its parts.
		 */
		String CREATE_TABLE_VIDEOUPLOAD_PARTS = "CREATE TABLE " + Tables.VIDEOUPLOAD_PARTS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "videouploadpart_videoupload_id INTEGER NOT NULL " + References.VIDEOUPLOAD_OID + ","
			+ "videouploadpart_part_number INTEGER NOT NULL,"
			+ "videouploadpart_verified BOOLEAN NOT NULL,"
			+ "videouploadpart_hash TEXT NOT NULL,"
			+ "UNIQUE (videouploadpart_videoupload_id,videouploadpart_part_number) ON CONFLICT REPLACE)";

		/**
		 * Two unique pairs let a tag name its actor by either of two identifiers; SQLite treats
		 * NULLs as distinct under UNIQUE, so a row with NULL in one actor column is effectively
		 * checked only against the other pair.
		 */
		String CREATE_TABLE_DEFERRED_TAGS = "CREATE TABLE " + Tables.DEFERRED_TAGS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "deferredtag_videoupload_tag TEXT NOT NULL,"
			+ "deferredtag_actor_urlkey TEXT,"
			+ "deferredtag_actor_facebook_id TEXT,"
			+ "deferredtag_actor_first_name TEXT,"
			+ "deferredtag_actor_last_name TEXT,"
			+ "UNIQUE (deferredtag_videoupload_tag,deferredtag_actor_urlkey) ON CONFLICT REPLACE,"
			+ "UNIQUE (deferredtag_videoupload_tag,deferredtag_actor_facebook_id) ON CONFLICT REPLACE)";

		/**
		 * user_urlkey is the column the other tables reference, which is why it carries the UNIQUE
		 * constraint.
		 */
		String CREATE_TABLE_USERS = "CREATE TABLE " + Tables.USERS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "user_urlkey TEXT NOT NULL,"
			+ "user_first_name TEXT NOT NULL,"
			+ "user_last_name TEXT NOT NULL,"
			+ "user_source TEXT NOT NULL,"
			+ "user_picture TEXT,"
			+ "user_private_profile BOOLEAN NOT NULL,"
			+ "user_followed_by_you BOOLEAN NOT NULL,"
			+ "user_following_you BOOLEAN NOT NULL,"
			+ "user_following_request_pending BOOLEAN NOT NULL,"
			+ "user_facebook_id TEXT,"
			+ "user_email TEXT,"
			+ "user_login TEXT,"			
			+ "user_phone TEXT,"
			+ "UNIQUE (user_urlkey) ON CONFLICT REPLACE)";

		/**
		 * The five suggestion tables share one shape: a list of user url keys, each at most once
		 * per table, whose entries are removed when the referenced user row is deleted.
		 */
		String CREATE_TABLE_USERS_SUGGESTED = "CREATE TABLE " + Tables.USERS_SUGGESTED + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "user_urlkey TEXT NOT NULL " + References.USER_URLKEY + ","
			+ "UNIQUE (user_urlkey) ON CONFLICT REPLACE)";

		String CREATE_TABLE_USERS_SUGGESTED_ADDRESS_BOOK = "CREATE TABLE " + Tables.USERS_SUGGESTED_ADDRESS_BOOK + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "user_urlkey TEXT NOT NULL " + References.USER_URLKEY + ","
			+ "UNIQUE (user_urlkey) ON CONFLICT REPLACE)";

		String CREATE_TABLE_USERS_SUGGESTED_FACEBOOK = "CREATE TABLE " + Tables.USERS_SUGGESTED_FACEBOOK + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "user_urlkey TEXT NOT NULL " + References.USER_URLKEY + ","
			+ "UNIQUE (user_urlkey) ON CONFLICT REPLACE)";

		String CREATE_TABLE_USERS_SUGGESTED_TWITTER = "CREATE TABLE " + Tables.USERS_SUGGESTED_TWITTER + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "user_urlkey TEXT NOT NULL " + References.USER_URLKEY + ","
			+ "UNIQUE (user_urlkey) ON CONFLICT REPLACE)";

		String CREATE_TABLE_USERS_SUGGESTED_SEARCH = "CREATE TABLE " + Tables.USERS_SUGGESTED_SEARCH + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "user_urlkey TEXT NOT NULL " + References.USER_URLKEY + ","
			+ "UNIQUE (user_urlkey) ON CONFLICT REPLACE)";

		/**
		 * The CHECK demands at least one of the two identifiers, and each is unique on its own; an
		 * insert matching one existing row by url key and another by the second id makes REPLACE
		 * remove both before inserting.
		 */
		String CREATE_TABLE_ACTORS = "CREATE TABLE " + Tables.ACTORS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "actor_urlkey TEXT,"
			+ "actor_facebook_id TEXT,"
			+ "actor_source TEXT,"
			+ "actor_first_name TEXT NOT NULL,"
			+ "actor_last_name TEXT NOT NULL,"
			+ "actor_picture TEXT NOT NULL,"
			+ "UNIQUE (actor_urlkey) ON CONFLICT REPLACE,"
			+ "UNIQUE (actor_facebook_id) ON CONFLICT REPLACE,"
			+ "CHECK (actor_urlkey IS NOT NULL OR actor_facebook_id IS NOT NULL))";

		/**
		 * Refers to actors by _id, the one key every actor row has, since either of the actor's
		 * text identifiers may be NULL.
		 */
		String CREATE_TABLE_ACTORS_SUGGESTED = "CREATE TABLE " + Tables.ACTORS_SUGGESTED + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "actor_oid INTEGER NOT NULL " + References.ACTOR_OID + ","
			+ "UNIQUE (actor_oid) ON CONFLICT REPLACE)";

		/**
		 * While foreign keys are enforced, video_owner_urlkey must name a stored user, so a user
		 * has to be written before that user's videos; video_sortkey is TEXT, so ordering by it
		 * compares strings.
		 */
		String CREATE_TABLE_VIDEOS = "CREATE TABLE " + Tables.VIDEOS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "video_urlkey TEXT NOT NULL,"
			+ "video_owner_urlkey TEXT NOT NULL " + References.USER_URLKEY + ","
			+ "video_length INTEGER,"
			+ "video_time INTEGER,"
			+ "video_title TEXT,"
			+ "video_comment_count INTEGER NOT NULL,"
			+ "video_like_count INTEGER NOT NULL,"
			+ "video_liked_by_you BOOLEAN NOT NULL,"
			+ "video_sortkey TEXT NOT NULL,"
			+ "video_new_content_for_you BOOLEAN NOT NULL DEFAULT 0,"
			+ "UNIQUE (video_urlkey) ON CONFLICT REPLACE)";

		String CREATE_TABLE_CAMEOS = "CREATE TABLE " + Tables.CAMEOS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "video_urlkey TEXT NOT NULL " + References.VIDEO_URLKEY + ","
			+ "user_urlkey TEXT NOT NULL " + References.USER_URLKEY + ","
			+ "UNIQUE (video_urlkey,user_urlkey) ON CONFLICT REPLACE)";

		/**
		 * Each of the three list tables pairs a video with a user and its own sort key; only
		 * video_urlkey is unique, so a video appears at most once per table and adding it again,
		 * even for another user, replaces the earlier entry.
		 */
		String CREATE_TABLE_VIDEOS_USER = "CREATE TABLE "+Tables.VIDEOS_USER+" ("
			+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+"user_urlkey TEXT NOT NULL " + References.USER_URLKEY + ","
			+"video_urlkey TEXT NOT NULL " + References.VIDEO_URLKEY + ","
			+"video_sortkey TEXT NOT NULL,"
			+"UNIQUE (video_urlkey) ON CONFLICT REPLACE)";
		
		String CREATE_TABLE_VIDEOS_FEED = "CREATE TABLE "+Tables.VIDEOS_FEED+" ("
			+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+"user_urlkey TEXT NOT NULL " + References.USER_URLKEY + ","
			+"video_urlkey TEXT NOT NULL " + References.VIDEO_URLKEY + ","
			+"video_sortkey TEXT NOT NULL,"
			+"UNIQUE (video_urlkey) ON CONFLICT REPLACE)";
		
		String CREATE_TABLE_VIDEOS_TAGGED ="CREATE TABLE "+Tables.VIDEOS_TAGGED+" ("
			+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+"user_urlkey TEXT NOT NULL " + References.USER_URLKEY + ","
			+"video_urlkey TEXT NOT NULL " + References.VIDEO_URLKEY + ","
			+"video_sortkey TEXT NOT NULL,"
			+"UNIQUE (video_urlkey) ON CONFLICT REPLACE)";

		/**
		 * Adds owner details and a cameo count to each videos row through correlated subqueries:
		 * the owner name is first and last name joined by a space, both owner columns are NULL
		 * when no users row matches, and video_actor_count is 0 for a video without cameos. The
		 * column list is explicit, so a new videos column shows here only after the view is
		 * dropped and recreated.
		 */
		String CREATE_VIEW_VIDEOS_VIEW = "CREATE VIEW " + Views.VIDEOS_VIEW
			+ " AS SELECT _id,video_urlkey,video_owner_urlkey,video_length,video_time,video_title,video_like_count,video_comment_count,video_liked_by_you,video_sortkey,video_new_content_for_you"
			+ ",(SELECT user_first_name||' '||user_last_name FROM users WHERE user_urlkey=video_owner_urlkey) AS video_owner_name"
			+ ",(SELECT user_picture FROM users WHERE user_urlkey=video_owner_urlkey) AS video_owner_picture_url"
			+ ",(SELECT COUNT(1) FROM cameos WHERE cameos.video_urlkey=videos.video_urlkey) AS video_actor_count"
		  + " FROM videos;";

		/**
		 * Files, thumbnails and responses each hang off a video by url key and are removed with
		 * it, while being unique by their own url key.
		 */
		String CREATE_TABLE_FILES = "CREATE TABLE " + Tables.FILES + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "file_urlkey TEXT NOT NULL,"
			+ "file_video_urlkey TEXT NOT NULL " + References.VIDEO_URLKEY + ","
			+ "file_container_format TEXT NOT NULL,"
			+ "file_bytes INTEGER,"
			+ "file_audio_codec TEXT,"
			+ "file_audio_bits_per_second FLOAT,"
			+ "file_video_codec TEXT,"
			+ "file_video_bits_per_second FLOAT,"
			+ "file_media_url TEXT NOT NULL,"
			+ "UNIQUE (file_urlkey) ON CONFLICT REPLACE)";
			
		String CREATE_TABLE_THUMBNAILS = "CREATE TABLE " + Tables.THUMBNAILS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "thumbnail_urlkey TEXT NOT NULL,"
			+ "thumbnail_video_urlkey TEXT NOT NULL " + References.VIDEO_URLKEY + ","
			+ "thumbnail_format TEXT NOT NULL,"
			+ "thumbnail_width INTEGER NOT NULL,"
			+ "thumbnail_height INTEGER NOT NULL,"
			+ "thumbnail_time_offset FLOAT NOT NULL,"
			+ "thumbnail_media_url TEXT NOT NULL,"
			+ "UNIQUE (thumbnail_urlkey) ON CONFLICT REPLACE)";
		
		String CREATE_TABLE_RESPONSES = "CREATE TABLE " + Tables.RESPONSES + "("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "response_urlkey TEXT NOT NULL,"
			+ "response_user_urlkey TEXT NOT NULL " + References.USER_URLKEY +","
			+ "response_video_urlkey TEXT NOT NULL " + References.VIDEO_URLKEY +","
			+ "response_time INTEGER NOT NULL,"
			+ "response_message TEXT,"
			+ "UNIQUE (response_urlkey) ON CONFLICT REPLACE)";


	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only for a new file, inside the transaction SQLiteOpenHelper opens around it; the
		// view is created after videos, users and cameos, the tables it selects from.
		db.execSQL(Sql.CREATE_TABLE_VIDEOUPLOADS);
		db.execSQL(Sql.CREATE_TABLE_VIDEOUPLOAD_PARTS);
		db.execSQL(Sql.CREATE_TABLE_DEFERRED_TAGS);
		db.execSQL(Sql.CREATE_TABLE_USERS);
		db.execSQL(Sql.CREATE_TABLE_USERS_SUGGESTED);
		db.execSQL(Sql.CREATE_TABLE_USERS_SUGGESTED_ADDRESS_BOOK);
		db.execSQL(Sql.CREATE_TABLE_USERS_SUGGESTED_FACEBOOK);
		db.execSQL(Sql.CREATE_TABLE_USERS_SUGGESTED_TWITTER);
		db.execSQL(Sql.CREATE_TABLE_USERS_SUGGESTED_SEARCH);
		db.execSQL(Sql.CREATE_TABLE_ACTORS);
		db.execSQL(Sql.CREATE_TABLE_ACTORS_SUGGESTED);
		db.execSQL(Sql.CREATE_TABLE_VIDEOS);
		db.execSQL(Sql.CREATE_TABLE_CAMEOS);
		db.execSQL(Sql.CREATE_VIEW_VIDEOS_VIEW);
		db.execSQL(Sql.CREATE_TABLE_VIDEOS_USER);
		db.execSQL(Sql.CREATE_TABLE_VIDEOS_FEED);
		db.execSQL(Sql.CREATE_TABLE_VIDEOS_TAGGED);
		db.execSQL(Sql.CREATE_TABLE_FILES);
		db.execSQL(Sql.CREATE_TABLE_THUMBNAILS);
		db.execSQL(Sql.CREATE_TABLE_RESPONSES);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

		// Each case falls through to all later upgrade steps.  Versions without
		// a case are dropped and recreated from scratch below.
		switch (oldVersion) {
			
			// Starting here also runs every later step; the IF EXISTS forms let the drops succeed
			// whether or not these old objects are present.
			case VER_2011_02_04_INTERNAL:
				// drop all comments and archives
				db.execSQL("DROP TABLE IF EXISTS " + Deprecated.Tables.ARCHIVES);
				db.execSQL("DROP TABLE IF EXISTS " + Deprecated.Tables.COMMENTS);
				db.execSQL("DROP VIEW IF EXISTS " + Deprecated.Views.ARCHIVES_VIEW);
				db.execSQL("DROP TRIGGER IF EXISTS " + Deprecated.Triggers.COMMENTS_INSERT);
				db.execSQL("DROP TRIGGER IF EXISTS " + Deprecated.Triggers.COMMENTS_DELETE);
				
			// Video data is rebuilt empty: the view is dropped before the tables it reads and
			// recreated only after they exist again.
			case VER_2011_02_07_MIGRATION_TEST:
				// drop all video data
				db.execSQL("DROP VIEW IF EXISTS " + Views.VIDEOS_VIEW);
				db.execSQL("DROP TABLE IF EXISTS " + Tables.VIDEOS_FEED);
				db.execSQL("DROP TABLE IF EXISTS " + Tables.VIDEOS_TAGGED);
				db.execSQL("DROP TABLE IF EXISTS " + Tables.VIDEOS_USER);
				db.execSQL("DROP TABLE IF EXISTS " + Tables.VIDEOS);
				db.execSQL(Sql.CREATE_TABLE_VIDEOS);
				db.execSQL(Sql.CREATE_TABLE_VIDEOS_USER);
				db.execSQL(Sql.CREATE_TABLE_VIDEOS_TAGGED);
				db.execSQL(Sql.CREATE_TABLE_VIDEOS_FEED);
				db.execSQL(Sql.CREATE_VIEW_VIDEOS_VIEW);
				
			// For a file starting at 17, the table just recreated above already has this column,
			// so the ALTER fails and the catch lets the migration go on; SQLite accepts adding a
			// NOT NULL column only because a default is given. The view is then rebuilt so its
			// explicit column list matches the table.
			case VER_2011_02_07_SORTKEY:
				try { db.execSQL("ALTER TABLE "+Tables.VIDEOS+" ADD COLUMN video_new_content_for_you BOOLEAN NOT NULL DEFAULT 0"); }
				catch (SQLiteException e) { /* column may already exist */ }
				db.execSQL("DROP VIEW IF EXISTS " + Views.VIDEOS_VIEW);
				db.execSQL(Sql.CREATE_VIEW_VIDEOS_VIEW);
				
			// Worked case: a file at 19 creates this table, then the three other suggestion
			// tables, then adds the two users columns, and reaches the end of the switch at 22
			// with its data intact.
			case VER_2011_02_09_NOTIFICATIONS:
				db.execSQL(Sql.CREATE_TABLE_USERS_SUGGESTED_ADDRESS_BOOK);
				
			case VER_2011_07_08_ADDRESS_BOOK:
				db.execSQL(Sql.CREATE_TABLE_USERS_SUGGESTED_FACEBOOK);
				db.execSQL(Sql.CREATE_TABLE_USERS_SUGGESTED_TWITTER);
				db.execSQL(Sql.CREATE_TABLE_USERS_SUGGESTED_SEARCH);
				
			case VER_2011_07_15_MORE_FINDFRIENDS:
				// Existing users rows receive 0 in both new columns through the defaults.
				try { db.execSQL("ALTER TABLE "+Tables.USERS+" ADD COLUMN user_private_profile BOOLEAN NOT NULL DEFAULT 0"); }
				catch (SQLiteException e) { /* column may already exist */ }
				try { db.execSQL("ALTER TABLE "+Tables.USERS+" ADD COLUMN user_following_request_pending BOOLEAN NOT NULL DEFAULT 0"); }
				catch (SQLiteException e) { /* column may already exist */ }
				
				
				// Setting oldVersion to the current version is what keeps the check below from
				// wiping the migrated data.
				oldVersion = VER_2011_08_10_PRIVATE_PROFILE;	/* force up to current */
				break;
			
			
		}
		
		Log.d(TAG, "after upgrade logic, at version " + oldVersion);
		// An oldVersion with no matching case, such as 15, arrives here unchanged, so every table,
		// view and trigger, current and old, is dropped and onCreate builds an empty schema.
		if (oldVersion != DATABASE_VERSION) {
			Log.w(TAG, "Destroying old data during upgrade");

			// The view goes first, and tables that reference others are dropped before the tables
			// they reference: parts before uploads, the video-linked tables before videos, and
			// videos and suggestions before users.
			db.execSQL("DROP VIEW IF EXISTS " + Views.VIDEOS_VIEW);

			db.execSQL("DROP TABLE IF EXISTS " + Tables.VIDEOUPLOAD_PARTS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.VIDEOUPLOADS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.DEFERRED_TAGS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.RESPONSES);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.THUMBNAILS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.CAMEOS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.FILES);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.VIDEOS_USER);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.VIDEOS_FEED);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.VIDEOS_TAGGED);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.VIDEOS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS_SUGGESTED);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS_SUGGESTED_ADDRESS_BOOK);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS_SUGGESTED_FACEBOOK);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS_SUGGESTED_TWITTER);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS_SUGGESTED_SEARCH);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.ACTORS_SUGGESTED);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.ACTORS);
			
			// Old-schema objects are dropped as well, so a rebuilt file holds none of them
			// whatever version it started from.
			db.execSQL("DROP TABLE IF EXISTS " + Deprecated.Tables.ARCHIVES);
			db.execSQL("DROP TABLE IF EXISTS " + Deprecated.Tables.COMMENTS);
			db.execSQL("DROP VIEW IF EXISTS " + Deprecated.Views.ARCHIVES_VIEW);
			db.execSQL("DROP TRIGGER IF EXISTS " + Deprecated.Triggers.COMMENTS_INSERT);
			db.execSQL("DROP TRIGGER IF EXISTS " + Deprecated.Triggers.COMMENTS_DELETE);
			onCreate(db);
		}
	}
	
	/**
	 * SQLiteOpenHelper calls this on every open, after any create or upgrade. SQLite keeps foreign
	 * key enforcement per connection, so it has to be switched on at each open for the reference
	 * checks and cascades above to apply; read-only connections are left as they are. synchronous
	 * OFF has SQLite hand writes to the operating system without waiting for them to reach
	 * storage.
	 */
	@Override
	public void onOpen (SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys = ON");
			db.execSQL("PRAGMA synchronous = OFF");
		}
	}

}
