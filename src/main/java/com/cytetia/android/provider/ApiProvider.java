/*
 * Each query picks a branch from the URI's match code, may refresh the cached rows from the
 * server, then selects from a table or view, with projection maps adding computed columns.
 * Refreshes are synchronous by default; only user-list queries without blocking hand theirs to the
 * single-thread executor. Every table change notifies either the three cache roots through
 * notifyCache or the upload URI, and each returned cursor is registered on its own URI so it
 * re-queries when either reaches it. The refreshUsers method, bulkInsert and the follow branch of
 * update share the provider's monitor, so none of them interleaves with another.
 */
package com.cytetia.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.cytetia.android.IdMaps;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.response.PrivateUserResponse;
import com.cytetia.android.api.response.PublicUserResponse;
import com.cytetia.android.api.response.PublicVideoResponse;
import com.cytetia.android.api.response.object.PublicUser;
import com.cytetia.android.api.response.object.PublicVideo;
import com.cytetia.android.api.response.object.RecommendedActor;
import com.cytetia.android.api.response.object.UserFeedback;
import com.cytetia.android.api.response.object.VideoNotification;
import com.cytetia.android.provider.ApiContract.Actors;
import com.cytetia.android.provider.ApiContract.DeferredTags;
import com.cytetia.android.provider.ApiContract.Login;
import com.cytetia.android.provider.ApiContract.PublicUsers;
import com.cytetia.android.provider.ApiContract.PublicVideos;
import com.cytetia.android.provider.ApiContract.Responses;
import com.cytetia.android.provider.ApiContract.Share;
import com.cytetia.android.provider.ApiContract.VideoFiles;
import com.cytetia.android.provider.ApiContract.VideoUpload;
import com.cytetia.android.provider.ApiContract.VideoUploadPart;
import com.cytetia.android.provider.ApiDatabase.Tables;
import com.cytetia.android.provider.ApiDatabase.Views;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.VideoCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The provider behind ApiContract. Queries with refresh=true fetch from the server through Api and
 * store the result with ApiUtils before reading the local tables; writes that stand for server
 * actions call Api first and store what it returns. The upload tables are local only.
 */
public class ApiProvider extends ContentProvider {

	/**
	 * Match codes, grouped by hundreds after the first path word: 1xx login, 2xx user, 3xx a
	 * user's video lists, 4xx one video, 5xx actors, 6xx and 7xx uploads, 8xx deferred tags, 900
	 * the whole cache.
	 */
	private static final int LOGIN_FACEBOOK = 100;
	private static final int USER = 200;
	private static final int USER_FOLLOWERS = 201;
	private static final int USER_FOLLOWING = 202;
	private static final int USER_SUGGESTED = 203;
	private static final int USER_SUGGESTED_ADDRESS_BOOK = 204;
	private static final int USER_SUGGESTED_FACEBOOK = 205;
	private static final int USER_SUGGESTED_TWITTER = 206;
	private static final int USER_SUGGESTED_SEARCH = 207;
	private static final int USER_NOTIFICATIONS = 208;
	private static final int USER_KEY = 209;
	private static final int USER_VIDEOS = 300;
	private static final int USER_VIDEOS_ALL = 301;
	private static final int USER_VIDEOS_TAGGED = 302;
	private static final int VIDEO = 400;
	private static final int VIDEO_FILES = 401;
	private static final int VIDEO_THUMBNAILS = 402;
	private static final int VIDEO_ACTORS = 403;
	private static final int VIDEO_ACTOR = 404;
	private static final int VIDEO_RESPONSES = 405;
	private static final int VIDEO_SHARE = 406;
	private static final int ACTORS_SUGGESTED = 500;
	private static final int VIDEOUPLOAD = 600;
	private static final int VIDEOUPLOAD_ID = 601;
	private static final int VIDEOUPLOAD_TAG = 602;
	private static final int VIDEOUPLOAD_USER = 603;
	private static final int VIDEOUPLOADPART = 700;
	private static final int DEFERREDTAG = 800;
	private static final int DEFERREDTAG_VIDEOUPLOAD_TAG = 801;
	private static final int WHOLE_CACHE = 900;

	/**
	 * UriMatcher tries a node's children in the order they were added, so the fixed words under
	 * "user" come before "user/*".
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		final String a = ApiContract.CONTENT_AUTHORITY;
		sUriMatcher.addURI(a, "login/facebook", LOGIN_FACEBOOK);
		sUriMatcher.addURI(a, "user", USER);
		sUriMatcher.addURI(a, "user/followers", USER_FOLLOWERS);
		sUriMatcher.addURI(a, "user/following", USER_FOLLOWING);
		sUriMatcher.addURI(a, "user/suggested/following", USER_SUGGESTED);
		sUriMatcher.addURI(a, "user/suggested/address_book", USER_SUGGESTED_ADDRESS_BOOK);
		sUriMatcher.addURI(a, "user/suggested/facebook", USER_SUGGESTED_FACEBOOK);
		sUriMatcher.addURI(a, "user/suggested/twitter", USER_SUGGESTED_TWITTER);
		sUriMatcher.addURI(a, "user/suggested/search", USER_SUGGESTED_SEARCH);
		sUriMatcher.addURI(a, "user/notifications", USER_NOTIFICATIONS);
		sUriMatcher.addURI(a, "user/*", USER_KEY);
		sUriMatcher.addURI(a, "user/*/video", USER_VIDEOS);
		sUriMatcher.addURI(a, "user/*/video/all", USER_VIDEOS_ALL);
		sUriMatcher.addURI(a, "user/*/video/tagged", USER_VIDEOS_TAGGED);
		sUriMatcher.addURI(a, "video/*", VIDEO);
		sUriMatcher.addURI(a, "video/*/files", VIDEO_FILES);
		sUriMatcher.addURI(a, "video/*/thumbnails", VIDEO_THUMBNAILS);
		sUriMatcher.addURI(a, "video/*/actors", VIDEO_ACTORS);
		sUriMatcher.addURI(a, "video/*/actors/*", VIDEO_ACTOR);
		sUriMatcher.addURI(a, "video/*/responses", VIDEO_RESPONSES);
		sUriMatcher.addURI(a, "video/*/share/*", VIDEO_SHARE);
		sUriMatcher.addURI(a, "actor/suggested", ACTORS_SUGGESTED);
		sUriMatcher.addURI(a, "videoupload", VIDEOUPLOAD);
		// "#" matches only digits, so VideoUpload.getId reads a numeric row id from this form.
		sUriMatcher.addURI(a, "videoupload/id/#", VIDEOUPLOAD_ID);
		sUriMatcher.addURI(a, "videoupload/tag/*", VIDEOUPLOAD_TAG);
		sUriMatcher.addURI(a, "videoupload/user/*", VIDEOUPLOAD_USER);
		sUriMatcher.addURI(a, "videouploadpart", VIDEOUPLOADPART);
		sUriMatcher.addURI(a, "deferredtag", DEFERREDTAG);
		sUriMatcher.addURI(a, "deferredtag/videoupload/tag/*", DEFERREDTAG_VIDEOUPLOAD_TAG);
		sUriMatcher.addURI(a, "whole_cache", WHOLE_CACHE);
	}

	/**
	 * Projection maps for the columns that callers ask for but no table holds. Other column names
	 * pass through unchanged.
	 */
	private static final Map<String, String> sUserColumns = new HashMap<String, String>();
	private static final Map<String, String> sActorColumns = new HashMap<String, String>();
	private static final Map<String, String> sResponseColumns = new HashMap<String, String>();
	private static final Map<String, String> sFileColumns = new HashMap<String, String>();
	private static final Map<String, String> sUploadColumns = new HashMap<String, String>();
	static {
		// SQLite's || yields NULL when either name is NULL, so a user with no last name gets a
		// NULL user_name.
		sUserColumns.put("user_name", "user_first_name||' '||user_last_name");
		// Public users come without a Facebook id; a suggested actor's row may hold it.
		sUserColumns.put("user_facebook_id",
				"IFNULL(user_facebook_id,(SELECT actor_facebook_id FROM actors WHERE actor_urlkey=user_urlkey))");
		sActorColumns.put("actor_name", "actor_first_name||' '||actor_last_name");
		sResponseColumns.put("response_user_name",
				"(SELECT user_first_name||' '||user_last_name FROM users WHERE user_urlkey=response_user_urlkey)");
		sResponseColumns.put("response_user_picture_url",
				"(SELECT user_picture FROM users WHERE user_urlkey=response_user_urlkey)");
		// A file with audio 128000 and no video rate gives 128000 + 0 = 128000 instead of NULL.
		sFileColumns.put("file_total_bits_per_second",
				"IFNULL(file_audio_bits_per_second,0)+IFNULL(file_video_bits_per_second,0)");
		sUploadColumns.put("video_owner_name",
				"(SELECT user_first_name||' '||user_last_name FROM users WHERE user_urlkey=videoupload_user_urlkey)");
		sUploadColumns.put("video_owner_picture_url",
				"(SELECT user_picture FROM users WHERE user_urlkey=videoupload_user_urlkey)");
	}

	/**
	 * Every table the server feeds; the upload tables are not among them.
	 */
	private static final String[] CACHE_TABLES = { Tables.RESPONSES, Tables.THUMBNAILS, Tables.FILES,
			Tables.CAMEOS, Tables.VIDEOS_USER, Tables.VIDEOS_FEED, Tables.VIDEOS_TAGGED, Tables.VIDEOS,
			Tables.USERS_SUGGESTED, Tables.USERS_SUGGESTED_ADDRESS_BOOK, Tables.USERS_SUGGESTED_FACEBOOK,
			Tables.USERS_SUGGESTED_TWITTER, Tables.USERS_SUGGESTED_SEARCH, Tables.USERS,
			Tables.ACTORS_SUGGESTED, Tables.ACTORS };

	/**
	 * The parent of every video/... URI; notifyCache notifies it so all video cursors re-query.
	 */
	private static final Uri VIDEO_URI = Uri.withAppendedPath(ApiContract.EMPTY_URI, "video");

	/**
	 * Built in onCreate; db() asks it for the writable database on each call.
	 */
	private ApiDatabase mOpenHelper;

	/**
	 * Runs the refreshes that callers did not ask to wait for, one at a time.
	 */
	private final ExecutorService mRefresher = Executors.newSingleThreadExecutor();

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened on the first db() call.
		mOpenHelper = new ApiDatabase(getContext());
		return true;
	}

	/**
	 * No caller asks for types.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(final Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The match code picks a branch; a URI with no match reaches the default and throws.
		final int match = sUriMatcher.match(uri);
		final Cursor c;
		switch (match) {
			case LOGIN_FACEBOOK:
				c = queryLogin(uri, projection);
				break;
			case USER:
				c = queryPrivateUser(projection);
				break;
			case USER_FOLLOWERS:
			case USER_FOLLOWING:
			case USER_SUGGESTED:
			case USER_SUGGESTED_ADDRESS_BOOK:
			case USER_SUGGESTED_FACEBOOK:
			case USER_SUGGESTED_TWITTER:
			case USER_SUGGESTED_SEARCH:
				if (PublicUsers.shouldRefresh(uri)) {
					// Without block the local rows come back at once and the cursor is notified
					// when the fetch is stored; FindFriendsActivity queries these on its main thread.
					if (PublicUsers.getBlocking(uri)) {
						// The fetch runs on the caller's thread and waits for the provider's
						// monitor, so it also waits for any follow or refresh already running.
						refreshUsers(match, uri);
					} else {
						mRefresher.execute(new Runnable() {
							public void run() {
								refreshUsers(match, uri);
							}
						});
					}
				}
				// The local rows are read whether or not the refresh worked; on failure the old
				// list comes back.
				c = select(Tables.USERS, userListWhere(match), null, project(projection, sUserColumns),
						selection, selectionArgs, sortOrder);
				break;
			case USER_NOTIFICATIONS:
				// Runs on the caller's thread on every query of this URI, with no refresh flag to
				// skip it.
				refreshNotifications();
				// Only flagged videos are listed; nothing here clears the flag.
				c = select(Views.VIDEOS_VIEW, "video_new_content_for_you=1", null, projection,
						selection, selectionArgs, sortOrder);
				break;
			case USER_KEY: {
				final String urlkey = PublicUsers.getUserUrlkey(uri);
				if (PublicUsers.shouldRefresh(uri)) {
					try {
						// The stored row is replaced by the server's copy, and notifyCache wakes
						// other cursors showing this user.
						ApiUtils.upsertPublicUser(db(), Api.getUserInfo(authToken(), urlkey).user);
						notifyCache();
					} catch (ApiException e) {
						// the cached row stays
					}
				}
				c = select(Tables.USERS, "user_urlkey=?", new String[] { urlkey },
						project(projection, sUserColumns), selection, selectionArgs, sortOrder);
				break;
			}
			case USER_VIDEOS:
			case USER_VIDEOS_ALL:
			case USER_VIDEOS_TAGGED:
				c = queryVideoList(match, uri, projection, selection, selectionArgs, sortOrder);
				break;
			case VIDEO: {
				final String urlkey = PublicVideos.getVideoUrlkey(uri);
				if (PublicVideos.shouldRefresh(uri)) {
					refreshVideo(urlkey);
				}
				c = select(Views.VIDEOS_VIEW, "video_urlkey=?", new String[] { urlkey }, projection,
						selection, selectionArgs, sortOrder);
				break;
			}
			case VIDEO_FILES: {
				final String urlkey = VideoFiles.getVideoUrlkey(uri);
				// Refetches only when fewer files are stored than the URI asks for: with a minimum
				// of 2 and 1 stored row the video is fetched; a minimum of 0 never fetches, since
				// a count is never below 0.
				if (DatabaseUtils.queryNumEntries(db(), Tables.FILES, "file_video_urlkey=?",
						new String[] { urlkey }) < VideoFiles.getMinimumCount(uri)) {
					refreshVideo(urlkey);
				}
				c = select(Tables.FILES, "file_video_urlkey=?", new String[] { urlkey },
						project(projection, sFileColumns), selection, selectionArgs, sortOrder);
				break;
			}
			case VIDEO_THUMBNAILS:
				// This branch never refreshes; it returns whatever thumbnail rows are stored for
				// the video.
				c = select(Tables.THUMBNAILS, "thumbnail_video_urlkey=?",
						new String[] { ApiContract.VideoThumbnails.getVideoUrlkey(uri) }, projection,
						selection, selectionArgs, sortOrder);
				break;
			case VIDEO_ACTORS:
				// The cameos table links videos to tagged users; insert and delete on a
				// VIDEO_ACTOR URI add and remove those links.
				c = select(Tables.USERS, "user_urlkey IN (SELECT user_urlkey FROM cameos WHERE video_urlkey=?)",
						new String[] { PublicUsers.getVideoUrlkey(uri) }, project(projection, sUserColumns),
						selection, selectionArgs, sortOrder);
				break;
			case VIDEO_RESPONSES: {
				final String urlkey = Responses.getVideoUrlkey(uri);
				if (Responses.shouldRefresh(uri)) {
					refreshResponses(urlkey);
				}
				c = select(Tables.RESPONSES, "response_video_urlkey=?", new String[] { urlkey },
						project(projection, sResponseColumns), selection, selectionArgs,
						sortOrder != null ? sortOrder : "response_time DESC");
				break;
			}
			case ACTORS_SUGGESTED:
				if (Actors.shouldRefresh(uri)) {
					refreshActors();
				}
				// The suggestion table holds only row ids of the actors table, as stored by
				// refreshActors.
				c = select(Tables.ACTORS, "_id IN (SELECT actor_oid FROM actors_suggested)", null,
						project(projection, sActorColumns), selection, selectionArgs, sortOrder);
				break;
			case VIDEOUPLOAD:
				// Upload rows are local only: no branch of this kind calls the server.
				c = select(Tables.VIDEOUPLOADS, null, null, project(projection, sUploadColumns),
						selection, selectionArgs, sortOrder);
				break;
			case VIDEOUPLOAD_TAG:
				c = select(Tables.VIDEOUPLOADS, "videoupload_phone_tag=?",
						new String[] { VideoUpload.getTag(uri) }, project(projection, sUploadColumns),
						selection, selectionArgs, sortOrder);
				break;
			case VIDEOUPLOAD_USER:
				c = select(Tables.VIDEOUPLOADS, "videoupload_user_urlkey=?",
						new String[] { VideoUpload.getUserUrlkey(uri) }, project(projection, sUploadColumns),
						selection, selectionArgs, sortOrder);
				break;
			case VIDEOUPLOADPART:
				c = select(Tables.VIDEOUPLOAD_PARTS, null, null, projection, selection, selectionArgs,
						sortOrder);
				break;
			case DEFERREDTAG_VIDEOUPLOAD_TAG:
				c = select(Tables.DEFERRED_TAGS, "deferredtag_videoupload_tag=?",
						new String[] { DeferredTags.getVideouploadTag(uri) }, projection, selection,
						selectionArgs, sortOrder);
				break;
			default:
				throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		// Reached by every branch, so each cursor watches its own URI and re-queries when a notify
		// reaches it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = db();
		switch (sUriMatcher.match(uri)) {
			case VIDEOUPLOAD: {
				// insert returns -1 on failure; the upload URI is notified either way.
				final long id = db.insert(Tables.VIDEOUPLOADS, null, values);
				notify(VideoUpload.CONTENT_URI);
				// The returned URI has the VIDEOUPLOAD_ID form that update and delete accept.
				return id == -1 ? null : VideoUpload.buildUploadUri(id);
			}
			case VIDEOUPLOADPART: {
				final long id = db.insert(Tables.VIDEOUPLOAD_PARTS, null, values);
				notify(VideoUploadPart.CONTENT_URI);
				return id == -1 ? null : Uri.withAppendedPath(uri, Long.toString(id));
			}
			case DEFERREDTAG: {
				final long id = db.insert(Tables.DEFERRED_TAGS, null, values);
				notify(DeferredTags.CONTENT_URI);
				return id == -1 ? null : Uri.withAppendedPath(uri, Long.toString(id));
			}
			case VIDEO: {
				// A video the upload service has just finished: it goes to its owner's list at once.
				final String urlkey = PublicVideos.getVideoUrlkey(uri);
				final long id = db.insert(Tables.VIDEOS, null, values);
				if (id != -1) {
					final ContentValues entry = new ContentValues();
					// The owner and sortkey come from the same values as the video row; the list
					// row is added only when the video row was inserted.
					entry.put("user_urlkey", values.getAsString("video_owner_urlkey"));
					entry.put("video_urlkey", urlkey);
					entry.put("video_sortkey", values.getAsString("video_sortkey"));
					db.insert(Tables.VIDEOS_USER, null, entry);
				}
				// Sent even when the insert failed.
				notifyCache();
				return id == -1 ? null : uri;
			}
			case VIDEO_ACTOR: {
				final String videoUrlkey = PublicUsers.getVideoUrlkey(uri);
				// The values are passed in the order the Description constructor takes them:
				// urlkey, Facebook id, first name, last name, name, picture.
				final RecommendedActor.Description actor = new RecommendedActor.Description(
						values.getAsString("actor_urlkey"), values.getAsString("actor_facebook_id"),
						values.getAsString("actor_first_name"), values.getAsString("actor_last_name"),
						values.getAsString("actor_name"), values.getAsString("actor_picture"));
				try {
					// The cameo and the returned URI use the urlkey in the server's answer, not
					// actor_urlkey from the values.
					final PublicUser user = Api.tagActor(videoUrlkey, authToken(), actor).user;
					ApiUtils.upsertPublicUser(db, user);
					final ContentValues cameo = new ContentValues();
					cameo.put("video_urlkey", videoUrlkey);
					cameo.put("user_urlkey", user.urlkey);
					db.insert(Tables.CAMEOS, null, cameo);
					notifyCache();
					return PublicUsers.buildVideoActorUri(videoUrlkey, user.urlkey);
				} catch (ApiException e) {
					// On failure nothing is stored and the caller gets null.
					return null;
				}
			}
			case VIDEO_RESPONSES: {
				final String videoUrlkey = Responses.getVideoUrlkey(uri);
				final String message = values.getAsString("response_message");
				// response_time must be present: getAsLong returns a Long, and unboxing a missing
				// value throws.
				final long time = values.getAsLong("response_time");
				try {
					// A message makes the response a comment; without one it is a like.
					final UserFeedback feedback = message != null
							? Api.createComment(videoUrlkey, message, time, authToken()).feedback
							: Api.createLike(videoUrlkey, time, authToken()).feedback;
					final long id = ApiUtils.upsertResponse(db, feedback);
					notifyCache();
					// The query is cleared so the returned URI carries no refresh parameters.
					return Uri.withAppendedPath(uri.buildUpon().clearQuery().build(), Long.toString(id));
				} catch (ApiException e) {
					return null;
				}
			}
			case VIDEO_SHARE: {
				// For video/<urlkey>/share/<service> the segments are 0 video, 1 urlkey, 2 share,
				// 3 service.
				final String service = uri.getPathSegments().get(3);
				// Looks up the service id by its API name; a name that is in no entry falls
				// through to null below.
				for (Map.Entry<Integer, String> e : IdMaps.mServiceApiName.entrySet()) {
					if (e.getValue().equals(service)) {
						try {
							Api.shareUsingService(Share.getVideoUrlkey(uri),
									values.getAsString("share_message"), authToken(), e.getKey());
							return Share.SUCCESS_URI;
						} catch (ApiException ex) {
							return null;
						}
					}
				}
				return null;
			}
			default:
				throw new IllegalArgumentException("Unknown uri: " + uri);
		}
	}

	/**
	 * Only user/following takes a bulk insert: one follow request for all the given users.
	 */
	@Override
	public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
		// Other URIs use ContentProvider's default, which calls insert once per value.
		if (sUriMatcher.match(uri) != USER_FOLLOWING) {
			return super.bulkInsert(uri, values);
		}
		final List<String> urlkeys = new ArrayList<String>();
		// Urlkeys are sent in the order given, duplicates included.
		for (ContentValues v : values) {
			urlkeys.add(v.getAsString("user_urlkey"));
		}
		try {
			final List<PublicUser> users = Api.followUsers(authToken(), urlkeys).users;
			for (PublicUser user : users) {
				ApiUtils.upsertPublicUser(db(), user);
			}
			notifyCache();
			// Counts the users the server returned, which need not equal values.length.
			return users.size();
		} catch (ApiException e) {
			return 0;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = db();
		final int count;
		switch (sUriMatcher.match(uri)) {
			// Holds the same monitor as refreshUsers, so a follow cannot be overwritten by a list
			// fetched before it.
			case USER_KEY: synchronized (this) {
				final String urlkey = PublicUsers.getUserUrlkey(uri);
				// 1 follows, any other number unfollows, and a missing value returns 0 without a
				// server call.
				final Integer follow = values.getAsInteger("user_followed_by_you");
				if (follow == null) {
					return 0;
				}
				try {
					if (follow == 1) {
						// The server's copy of the followed user is stored, flags included.
						count = ApiUtils.upsertPublicUser(db, Api.followUser(authToken(), urlkey).user);
					} else if (Api.unfollowUser(authToken(), urlkey)) {
						final ContentValues v = new ContentValues();
						v.put("user_followed_by_you", 0);
						v.put("user_following_request_pending", 0);
						count = db.update(Tables.USERS, v, "user_urlkey=?", new String[] { urlkey });
					} else {
						return 0;
					}
				} catch (ApiException e) {
					return 0;
				}
				// This branch returns here, so the upload URI below is not notified.
				notifyCache();
				return count;
			}
			case VIDEO: {
				final String urlkey = PublicVideos.getVideoUrlkey(uri);
				// Only the title is taken from the values; other keys are ignored.
				final String title = values.getAsString("video_title");
				try {
					Api.setVideoTitle(authToken(), urlkey, title);
				} catch (ApiException e) {
					return 0;
				}
				final ContentValues v = new ContentValues();
				v.put("video_title", title);
				// The local row changes only after the server call succeeded.
				count = db.update(Tables.VIDEOS, v, "video_urlkey=?", new String[] { urlkey });
				notifyCache();
				return count;
			}
			case VIDEOUPLOAD:
				// Uses the caller's selection alone; a null selection updates every upload row.
				count = db.update(Tables.VIDEOUPLOADS, values, selection, selectionArgs);
				break;
			case VIDEOUPLOAD_ID:
				// The id condition comes first in both the clause and the arguments, so the id
				// binds to the first "?".
				count = db.update(Tables.VIDEOUPLOADS, values, where("_id=?", selection),
						args(new String[] { Long.toString(VideoUpload.getId(uri)) }, selectionArgs));
				break;
			case VIDEOUPLOAD_TAG:
				count = db.update(Tables.VIDEOUPLOADS, values, where("videoupload_phone_tag=?", selection),
						args(new String[] { VideoUpload.getTag(uri) }, selectionArgs));
				break;
			default:
				throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		// Reached only by the upload branches, which change no server-fed table.
		notify(VideoUpload.CONTENT_URI);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = db();
		final int count;
		switch (sUriMatcher.match(uri)) {
			case VIDEO: {
				final String urlkey = PublicVideos.getVideoUrlkey(uri);
				try {
					// The server call comes first; the local row is removed only when it succeeds.
					Api.deleteVideo(authToken(), urlkey);
				} catch (ApiException e) {
					return 0;
				}
				count = db.delete(Tables.VIDEOS, "video_urlkey=?", new String[] { urlkey });
				notifyCache();
				return count;
			}
			case VIDEO_ACTOR: {
				final String videoUrlkey = PublicUsers.getVideoUrlkey(uri);
				final String actorUrlkey = PublicUsers.getActorUrlkey(uri);
				try {
					Api.removeTag(videoUrlkey, actorUrlkey, authToken());
				} catch (ApiException e) {
					return 0;
				}
				count = db.delete(Tables.CAMEOS, "video_urlkey=? AND user_urlkey=?",
						new String[] { videoUrlkey, actorUrlkey });
				notifyCache();
				return count;
			}
			case WHOLE_CACHE: {
				int total = 0;
				// Only the server-fed tables are emptied; uploads, their parts and deferred tags
				// stay. The total is the sum of the rows deleted in each table.
				for (String table : CACHE_TABLES) {
					total += db.delete(table, null, null);
				}
				notifyCache();
				return total;
			}
			// Uploads are deleted only by id or by user; a plain videoupload URI reaches the
			// default and throws.
			case VIDEOUPLOAD_ID:
				count = db.delete(Tables.VIDEOUPLOADS, where("_id=?", selection),
						args(new String[] { Long.toString(VideoUpload.getId(uri)) }, selectionArgs));
				break;
			case VIDEOUPLOAD_USER:
				count = db.delete(Tables.VIDEOUPLOADS, where("videoupload_user_urlkey=?", selection),
						args(new String[] { VideoUpload.getUserUrlkey(uri) }, selectionArgs));
				break;
			default:
				throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		notify(VideoUpload.CONTENT_URI);
		return count;
	}

	private Cursor queryLogin(Uri uri, String[] projection) {
		try {
			// No table is touched: the cursor is built from the login response alone.
			return ApiUtils.cursorFromLogin(projection,
					Api.callUserFacebook(Login.getAccessToken(uri), Login.getExpiresIn(uri)));
		} catch (ApiException e) {
			// On failure the caller gets an empty cursor with the asked columns.
			return new MatrixCursor(projection);
		}
	}

	private Cursor queryPrivateUser(String[] projection) {
		try {
			// Fetched on every query; the row is stored, yet the cursor is built from the
			// response, not read back from the table.
			final PrivateUserResponse r = Api.getPrivateUser(authToken());
			ApiUtils.upsertPrivateUser(db(), r.user);
			notifyCache();
			return ApiUtils.cursorFromPrivateUser(projection, r.user);
		} catch (ApiException e) {
			return new MatrixCursor(projection);
		}
	}

	/**
	 * A refresh without sortkey_after replaces the list with the first page; with sortkey_after
	 * (even without refresh) the next page is fetched and added. The cursor holds the whole list,
	 * newest first, and reports whether the fetch worked and how many videos it brought (0 at the
	 * end of the list). A read from the cache alone cannot tell the end, so it reports -1.
	 */
	private Cursor queryVideoList(int match, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		final String urlkey = PublicVideos.getUserUrlkey(uri);
		// user/<k>/video reads videos_user, user/<k>/video/all reads the feed table and
		// user/<k>/video/tagged the tagged table.
		final String table = match == USER_VIDEOS ? Tables.VIDEOS_USER
				: match == USER_VIDEOS_ALL ? Tables.VIDEOS_FEED : Tables.VIDEOS_TAGGED;
		final String after = PublicVideos.getSortkeyAfter(uri);
		boolean success = true;
		int responseCount = -1;
		// A sortkey_after alone also fetches, since it asks for the next page.
		if (PublicVideos.shouldRefresh(uri) || after != null) {
			final int limit = PublicVideos.getLimit(uri);
			try {
				final PublicVideoResponse r = match == USER_VIDEOS
						? Api.getUserVideos(urlkey, authToken(), limit, after)
						: match == USER_VIDEOS_ALL ? Api.getFeedVideos(authToken(), limit, after)
						: Api.getTaggedVideos(urlkey, authToken(), limit, after);
				// Only a fetch without sortkey_after replaces the stored list.
				storeVideoList(table, urlkey, r.videos, after == null);
				responseCount = r.videos.size();
			} catch (ApiException e) {
				success = false;
				// A failed fetch reports success false with 0 videos; the cursor still holds the
				// cached list.
				responseCount = 0;
			}
		}
		final Cursor c = select(Views.VIDEOS_VIEW,
				"video_urlkey IN (SELECT video_urlkey FROM " + table + " WHERE user_urlkey=?)",
				new String[] { urlkey }, projection, selection, selectionArgs,
				sortOrder != null ? sortOrder : "video_sortkey DESC");
		return new VideoCursor(c, success, responseCount);
	}

	private void storeVideoList(String table, String userUrlkey, List<PublicVideo> videos,
			boolean replace) {
		final SQLiteDatabase db = db();
		final ContentValues values = new ContentValues();
		// One transaction, so a reader never sees the list emptied before the new rows are in.
		db.beginTransaction();
		try {
			if (replace) {
				// Deletes only this user's rows in this list table; the video rows themselves
				// stay.
				db.delete(table, "user_urlkey=?", new String[] { userUrlkey });
			}
			for (PublicVideo video : videos) {
				ApiUtils.upsertPublicVideo(db, video);
				// The same ContentValues is reused; each pass overwrites all three keys.
				values.put("user_urlkey", userUrlkey);
				values.put("video_urlkey", video.urlkey);
				values.put("video_sortkey", video.sortkey);
				db.insert(table, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyCache();
	}

	private static String userListWhere(int match) {
		switch (match) {
			case USER_FOLLOWERS:
				return "user_following_you=1";
			case USER_FOLLOWING:
				return "user_followed_by_you=1";
			default:
				// Used for USER_SUGGESTED and every suggestion source.
				return "user_urlkey IN (SELECT user_urlkey FROM " + suggestedTable(match) + ")";
		}
	}

	private static String suggestedTable(int match) {
		switch (match) {
			case USER_SUGGESTED_ADDRESS_BOOK:
				return Tables.USERS_SUGGESTED_ADDRESS_BOOK;
			case USER_SUGGESTED_FACEBOOK:
				return Tables.USERS_SUGGESTED_FACEBOOK;
			case USER_SUGGESTED_TWITTER:
				return Tables.USERS_SUGGESTED_TWITTER;
			case USER_SUGGESTED_SEARCH:
				return Tables.USERS_SUGGESTED_SEARCH;
			default:
				// USER_SUGGESTED and any code not named above.
				return Tables.USERS_SUGGESTED;
		}
	}

	/**
	 * Followers and followed users are flags on the users table; each suggestion list has a
	 * table of its own. Either way the fetched list replaces the old one. Follows and unfollows
	 * wait for a refresh in progress, so a list fetched before one cannot be stored after it.
	 */
	private synchronized void refreshUsers(int match, Uri uri) {
		final PublicUserResponse r;
		try {
			switch (match) {
				case USER_FOLLOWERS:
					r = Api.getUsersFollowers(authToken());
					break;
				case USER_FOLLOWING:
					r = Api.getUsersFollowing(authToken());
					break;
				case USER_SUGGESTED_ADDRESS_BOOK:
					r = Api.getUsersSuggestedAddressBook(authToken(), getContext());
					break;
				case USER_SUGGESTED_FACEBOOK:
					r = Api.getUsersSuggestedFacebook(authToken(), getContext());
					break;
				case USER_SUGGESTED_TWITTER:
					r = Api.getUsersSuggestedTwitter(authToken(), getContext());
					break;
				case USER_SUGGESTED_SEARCH:
					r = Api.getUsersSuggestedSearch(authToken(), getContext(),
							PublicUsers.extractQueryTerm(uri));
					break;
				default:
					r = Api.getUsersSuggested(authToken());
			}
		} catch (ApiException e) {
			return;
		}
		// A null response leaves the stored list as it was.
		if (r == null) {
			return;
		}
		final String flag = match == USER_FOLLOWERS ? "user_following_you"
				: match == USER_FOLLOWING ? "user_followed_by_you" : null;
		final SQLiteDatabase db = db();
		final ContentValues values = new ContentValues();
		db.beginTransaction();
		try {
			if (flag != null) {
				// Clears the flag on every user, then sets it for those returned: with 3 followers
				// stored and 2 returned, the third loses the flag.
				values.put(flag, 0);
				db.update(Tables.USERS, values, null, null);
				// From here the values hold flag=1 for the loop's updates.
				values.put(flag, 1);
			} else {
				// The suggestion table is emptied and refilled in the same transaction.
				db.delete(suggestedTable(match), null, null);
			}
			for (PublicUser user : r.users) {
				ApiUtils.upsertPublicUser(db, user);
				if (flag != null) {
					db.update(Tables.USERS, values, "user_urlkey=?", new String[] { user.urlkey });
				} else {
					// Adds the user's urlkey to the values, so each insert links one returned user
					// to the suggestion table.
					values.put("user_urlkey", user.urlkey);
					db.insert(suggestedTable(match), null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyCache();
	}

	private void refreshVideo(String urlkey) {
		try {
			// On success the video's rows are replaced by the server's copy.
			ApiUtils.upsertPublicVideo(db(), Api.getVideo(authToken(), urlkey).video);
			notifyCache();
		} catch (ApiException e) {
			// the cached rows stay
		}
	}

	private void refreshResponses(String videoUrlkey) {
		final List<UserFeedback> feedback;
		try {
			feedback = Api.getVideoResponses(videoUrlkey, authToken()).feedback;
		} catch (ApiException e) {
			return;
		}
		final SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			// The server's list replaces all stored responses of this video.
			db.delete(Tables.RESPONSES, "response_video_urlkey=?", new String[] { videoUrlkey });
			for (UserFeedback f : feedback) {
				ApiUtils.upsertResponse(db, f);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyCache();
	}

	private void refreshActors() {
		final List<RecommendedActor> actors;
		try {
			actors = Api.getActorsSuggested(authToken()).actors;
		} catch (ApiException e) {
			return;
		}
		final SQLiteDatabase db = db();
		final ContentValues values = new ContentValues();
		db.beginTransaction();
		try {
			db.delete(Tables.ACTORS_SUGGESTED, null, null);
			for (RecommendedActor actor : actors) {
				// Links the suggestion to the row id that upsertActor returns.
				values.put("actor_oid", ApiUtils.upsertActor(db, actor));
				db.insert(Tables.ACTORS_SUGGESTED, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyCache();
	}

	/**
	 * Marks the videos that have new likes or comments and remembers the newest activity time, so
	 * the next call asks only for what came after it.
	 */
	private void refreshNotifications() {
		final List<VideoNotification> highlights;
		try {
			highlights = Api.getNotifications(authToken(),
					Prefs.getUserNotificationsSince(getContext())).video_highlights;
		} catch (ApiException e) {
			return;
		}
		final ContentValues values = new ContentValues();
		values.put("video_new_content_for_you", 1);
		String since = null;
		for (VideoNotification n : highlights) {
			// Flags each highlighted video; a urlkey with no stored row changes nothing.
			db().update(Tables.VIDEOS, values, "video_urlkey=?", new String[] { n.video_urlkey });
			// activity_at values are compared as strings, and the greatest one is kept.
			if (since == null || n.activity_at.compareTo(since) > 0) {
				since = n.activity_at;
			}
		}
		// With no highlights the stored time stays, so the next call asks from the same point.
		if (since != null) {
			Prefs.setUserNotificationsSince(getContext(), since);
		}
		notifyCache();
	}

	private Cursor select(String table, String where, String[] whereArgs, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// With no fixed condition the caller's selection and arguments are used as they are.
		if (where != null) {
			// The fixed arguments come first, as the fixed condition comes first in the clause.
			selectionArgs = args(whereArgs, selectionArgs);
			selection = where(where, selection);
		}
		return db().query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	private static String[] project(String[] projection, Map<String, String> columns) {
		if (projection == null) {
			return null;
		}
		// Works on a copy, so the caller's array keeps its plain names.
		final String[] out = projection.clone();
		for (int i = 0; i < out.length; i++) {
			if (columns.containsKey(out[i])) {
				// "actor_name" becomes "actor_first_name||' '||actor_last_name AS actor_name", so
				// the cursor column keeps the asked name.
				out[i] = columns.get(out[i]) + " AS " + out[i];
			}
		}
		return out;
	}

	private static String where(String where, String selection) {
		// where("_id=?", "state=1") gives "(_id=?) AND (state=1)"; an empty selection gives
		// "_id=?".
		return TextUtils.isEmpty(selection) ? where : "(" + where + ") AND (" + selection + ")";
	}

	private static String[] args(String[] whereArgs, String[] selectionArgs) {
		if (whereArgs == null || selectionArgs == null) {
			// If one array is null the other is returned as it is, possibly null too.
			return whereArgs != null ? whereArgs : selectionArgs;
		}
		final String[] out = new String[whereArgs.length + selectionArgs.length];
		System.arraycopy(whereArgs, 0, out, 0, whereArgs.length);
		System.arraycopy(selectionArgs, 0, out, whereArgs.length, selectionArgs.length);
		return out;
	}

	private SQLiteDatabase db() {
		// The helper keeps one open database, so each call gets the same one after the first.
		return mOpenHelper.getWritableDatabase();
	}

	private String authToken() {
		// Read on each call, so a new sign-in takes effect on the next request.
		return Prefs.getAuthToken(getContext());
	}

	private void notify(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	/**
	 * Every URI the server cache feeds lies under user/, video/ or actor/, and a change notifies
	 * the cursors of all URIs below the one notified.
	 */
	private void notifyCache() {
		notify(PublicUsers.CONTENT_URI);
		notify(VIDEO_URI);
		notify(Actors.CONTENT_URI);
	}
}
