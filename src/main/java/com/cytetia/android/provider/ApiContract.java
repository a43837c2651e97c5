package com.cytetia.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.cytetia.android.IdMaps;

import java.util.List;

public class ApiContract {
  /**
   * Must match the authority the provider is registered under, or these URIs resolve to no
   * provider.
   */
  public static final String CONTENT_AUTHORITY = "com.cytetia.android.api";

  private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

  interface ActorColumns {
    String ACTOR_FACEBOOK_ID = "actor_facebook_id";
    String ACTOR_FIRST_NAME = "actor_first_name";
    String ACTOR_LAST_NAME = "actor_last_name";
    String ACTOR_PICTURE = "actor_picture";
    String ACTOR_SOURCE = "actor_source";
    String ACTOR_URLKEY = "actor_urlkey";
  }

  interface ActorSuggestedColumns {
    String ACTOR_OID = "actor_oid";
  }

  interface ActorViewColumns {
    String ACTOR_NAME = "actor_name";
  }

  interface CommentsColumns {
    String COMMENT_ID = "comment_id";
    String COMMENT_MESSAGE = "comment_message";
    String COMMENT_CREATED_ON = "comment_created_on";
    String COMMENT_UNREAD = "comment_unread";
    String COMMENT_VIDEO_ID = "comment_video_id";
    String COMMENT_AUTHOR_LOGIN = "comment_author_login";
    String COMMENT_AUTHOR_NAME = "comment_author_name";

    /**
     * Newest comments first.
     */
    String DEFAULT_SORT_ORDER = COMMENT_CREATED_ON + " DESC";
  }

  interface DeferredTagColumns {
    String DEFERREDTAG_ACTOR_URLKEY="deferredtag_actor_urlkey";
    String DEFERREDTAG_ACTOR_FACEBOOK_ID="deferredtag_actor_facebook_id";
    String DEFERREDTAG_ACTOR_FIRST_NAME="deferredtag_actor_first_name";
    String DEFERREDTAG_ACTOR_LAST_NAME="deferredtag_actor_last_name";
    String DEFERREDTAG_VIDEOUPLOAD_TAG="deferredtag_videoupload_tag";
  }

  interface FileColumns {
    String FILE_URLKEY = "file_urlkey";
    String FILE_MEDIA_URL = "file_media_url";
    String FILE_BYTES = "file_bytes";
    String FILE_AUDIO_BITS_PER_SECOND = "file_audio_bits_per_second";
    String FILE_CONTAINER_FORMAT = "file_container_format";
    String FILE_VIDEO_BITS_PER_SECOND = "file_video_bits_per_second";
    String FILE_AUDIO_CODEC = "file_audio_codec";
    String FILE_VIDEO_CODEC = "file_video_codec";
    String FILE_VIDEO_URLKEY = "file_video_urlkey";

    /**
     * The sort column comes from FileViewColumns, so this order only works on a query source that
     * provides file_total_bits_per_second. The highest bitrate comes first.
     */
    String DEFAULT_SORT_ORDER = FileViewColumns.FILE_TOTAL_BITS_PER_SECOND + " DESC";
  }

  interface FileViewColumns {
    String FILE_TOTAL_BITS_PER_SECOND = "file_total_bits_per_second";
  }

  interface LoginColumns {
    String LOGIN_AUTH_TOKEN = "login_auth_token";
  }

  interface PostliveVideoColumns {
    String VIDEO_ID = "video_id";
    String VIDEO_TITLE = "video_title";
    String VIDEO_DESCRIPTION = "video_description";
    String VIDEO_CREATED = "video_created";
    String VIDEO_START = "video_start";
    String VIDEO_DURATION = "video_duration";
    String ITEM_LAST_SEEN = "item_last_seen";
    String HAS_UNREAD_COMMENTS = "has_unread_comments";
    String VIDEO_COMMENTS = "video_comments";
    String VIDEO_VIEWS = "video_views";
    String VIDEO_MOST_RECENT_COMMENT = "video_most_recent_comment";
    String VIDEO_AUTHOR_LOGIN = "video_author_login";
    String VIDEO_AUTHOR_NAME = "video_author_name";
    String VIDEO_FILE_URL = "video_file_url";
    String VIDEO_IMAGE_URL_MEDIUM = "video_image_url_medium";
    String VIDEO_HIDDEN = "video_hidden";
    String VIDEO_CHANNEL = "video_channel";
    /**
     * Newest postlive videos first.
     */
    String DEFAULT_SORT_ORDER = VIDEO_CREATED + " DESC";
  }

  interface PrivateUserColumns {
    /**
     * The column names use the "user_" prefix, not "privateuser_", unlike the constant names.
     */
    String PRIVATEUSER_EMAIL = "user_email";
    String PRIVATEUSER_PHONE = "user_phone";
    String PRIVATEUSER_LOGIN = "user_login";
    String PRIVATEUSER_FACEBOOK_ID = "user_facebook_id";
  }

  interface PublicUserColumns {
    String PUBLICUSER_FOLLOWING_YOU = "user_following_you";
    String PUBLICUSER_FOLLOWED_BY_YOU = "user_followed_by_you";
    String PUBLICUSER_FOLLOWING_REQUEST_PENDING = "user_following_request_pending";
  }

  interface PublicVideoColumns {
    String VIDEO_URLKEY = "video_urlkey";
    String VIDEO_TITLE = "video_title";
    String VIDEO_TIME = "video_time";
    String VIDEO_OWNER_URLKEY = "video_owner_urlkey";
    String VIDEO_LIKED_BY_YOU = "video_liked_by_you";
    String VIDEO_COMMENT_COUNT = "video_comment_count";
    String VIDEO_LIKE_COUNT = "video_like_count";
    String VIDEO_LENGTH = "video_length";
    String VIDEO_SORTKEY = "video_sortkey";
  }

  interface PublicVideoLocalColumns {
    String VIDEO_NEW_CONTENT_FOR_YOU = "video_new_content_for_you";
  }

  interface PublicVideoViewColumns {
    String VIDEO_ACTOR_COUNT = "video_actor_count";
    String VIDEO_OWNER_NAME = "video_owner_name";
    String VIDEO_OWNER_PICTURE = "video_owner_picture_url";
  }

  interface ResponseColumns {
    String RESPONSE_URLKEY = "response_urlkey";
    String RESPONSE_VIDEO_URLKEY = "response_video_urlkey";
    String RESPONSE_MESSAGE = "response_message";
    String RESPONSE_TIME = "response_time";
    String RESPONSE_USER_URLKEY = "response_user_urlkey";
  }

  interface ResponseViewColumns {
    String RESPONSE_USER_NAME = "response_user_name";
    String RESPONSE_USER_PICTURE = "response_user_picture_url";
  }

  interface ShareColumns {
    String SHARE_MESSAGE = "share_message";
  }

  interface ShareSettingsColumns {
    String SHARESETTINGS_NAME = "sharesettings_name";
    String SHARESETTINGS_SERVICE = "sharesettings_service";
    String SHARESETTINGS_PROFILE_IMAGE_URL = "sharesettings_profile_image_url";

    String SHARESETTINGS_AUTHORIZED = "sharesettings_authorized";
    String SHARESETTINGS_AUTOSHARE = "sharesettings_autoshare";
  }

  interface ThumbnailColumns {
    String THUMBNAIL_URLKEY = "thumbnail_urlkey";
    String THUMBNAIL_VIDEO_URLKEY = "thumbnail_video_urlkey";
    String THUMBNAIL_MEDIA_URL = "thumbnail_media_url";
    String THUMBNAIL_FORMAT = "thumbnail_format";
    String THUMBNAIL_WIDTH = "thumbnail_width";
    String THUMBNAIL_HEIGHT = "thumbnail_height";
    String THUMBNAIL_TIME_OFFSET = "thumbnail_time_offset";
  }

  interface UserViewColumns {
    String USER_NAME = "user_name";
  }

  interface UserColumns {
    String USER_FIRST_NAME = "user_first_name";
    String USER_LAST_NAME = "user_last_name";
    String USER_SOURCE = "user_source";
    String USER_URLKEY = "user_urlkey";
    String USER_PICTURE = "user_picture";
    String USER_PRIVATE_PROFILE = "user_private_profile";
  }

  interface VideoUploadColumns {
    String VIDEOUPLOAD_TITLE = "videoupload_title";
    String VIDEOUPLOAD_USER_URLKEY = "videoupload_user_urlkey";
    String VIDEOUPLOAD_VIDEO_URLKEY = "videoupload_video_urlkey";
    String VIDEOUPLOAD_UPLOAD_TOKEN = "videoupload_upload_token";
    String VIDEOUPLOAD_DURATION = "videoupload_duration";
    String VIDEOUPLOAD_PATH = "videoupload_path";
    String VIDEOUPLOAD_PHONE_TAG = "videoupload_phone_tag";
    String VIDEOUPLOAD_START_TIME = "videoupload_start_time";

    String VIDEOUPLOAD_FILE_RELEASED="videoupload_file_released";
    String VIDEOUPLOAD_FILE_UPLOADED="videoupload_file_uploaded";
    String VIDEOUPLOAD_FILE_COMPLETE="videoupload_file_complete";
    String VIDEOUPLOAD_FILE_DELETED="videoupload_file_deleted";
    String VIDEOUPLOAD_FILE_TAGGED="videoupload_file_tagged";

    /**
     * The most recently started uploads come first.
     */
    String DEFAULT_SORT_ORDER = VIDEOUPLOAD_START_TIME + " DESC";
  }

  interface VideoUploadPartColumns {
    String VIDEOUPLOADPART_VIDEOUPLOAD_ID="videouploadpart_videoupload_id";
    String VIDEOUPLOADPART_PART_NUMBER="videouploadpart_part_number";
    String VIDEOUPLOADPART_VERIFIED="videouploadpart_verified";
    String VIDEOUPLOADPART_HASH="videouploadpart_hash";

    /**
     * Expands to "videouploadpart_videoupload_id ASC,videouploadpart_part_number ASC", which
     * groups parts by upload and puts each upload's parts in part order.
     */
    String DEFAULT_SORT_ORDER = VIDEOUPLOADPART_VIDEOUPLOAD_ID + " ASC" + "," +
                                VIDEOUPLOADPART_PART_NUMBER + " ASC";
  }

  interface VideoUploadViewColumns {
    /**
     * Same column names as PublicVideoViewColumns, so both tables expose these view columns under
     * identical keys.
     */
    String VIDEO_ACTOR_COUNT = "video_actor_count";
    String VIDEO_OWNER_NAME = "video_owner_name";
    String VIDEO_OWNER_PICTURE = "video_owner_picture_url";
  }

  /**
   * The bare authority URI with no path segments, so any getPathSegments().get(n) on it throws.
   */
  public static final Uri EMPTY_URI = BASE_CONTENT_URI;

  // Path for whole_cache
  public static final Uri WHOLE_CACHE_URI = BASE_CONTENT_URI.buildUpon()
                                            .appendPath("whole_cache").build();

  // Available paths
  private static final String PATH_USER = "user";
  private static final String PATH_VIDEO = "video";
  private static final String PATH_VIDEOS = "videos";
  private static final String PATH_VIDEOUPLOAD = "videoupload";
  private static final String PATH_VIDEOUPLOADPART = "videouploadpart";
  private static final String PATH_DEFERREDTAG = "deferredtag";
  private static final String PATH_ACTOR = "actor";
  private static final String PATH_LOGIN = "login";
  private static final String PATH_COMMENTS = "comments";
  private static final String PATH_SUGGESTED = "suggested";
  private static final String PATH_ACTORS = "actors";
  private static final String PATH_FOLLOWERS = "followers";
  private static final String PATH_FOLLOWING = "following";
  private static final String PATH_RESPONSES = "responses";
  private static final String PATH_SEARCH = "search";
  private static final String PATH_THUMBNAILS = "thumbnails";
  private static final String PATH_TAGGED = "tagged";
  private static final String PATH_NOTIFICATIONS = "notifications";

  private static final String PATH_ID = "id";
  private static final String PATH_TAG = "tag";
  private static final String PATH_CHANNEL = "channel";
  private static final String PATH_ALL = "all";
  private static final String PATH_SHARE = "share";
  private static final String PATH_SHARESETTINGS = "sharesettings";
  private static final String PATH_TWITTER = "twitter";
  private static final String PATH_FACEBOOK = "facebook";
  private static final String PATH_ADDRESS_BOOK = "address_book";
  private static final String PATH_FILES = "files";

  // Available query parameters
  private static final String QUERY_QUERY = "q";
  private static final String QUERY_MINIMUM_COUNT = "minimum_count";
  private static final String QUERY_REFRESH = "refresh";
  private static final String QUERY_SORTKEY_AFTER = "sortkey_after";
  private static final String QUERY_SORTKEY_BEFORE = "sortkey_before";
  private static final String QUERY_LIMIT = "limit";
  private static final String QUERY_OFFSET = "offset";
  private static final String QUERY_BLOCK = "block";
  private static final String QUERY_EXPIRES_IN = "expires_in";
  private static final String QUERY_ACCESS_TOKEN = "access_token";
  private static final String QUERY_AUTH_TOKEN = "auth_token";

  private ApiContract() {
    // Contract is not meant to be instantiated
  }

  /**
   * The Login table contains fields needed to sign in with the API.
   */
  public static class Login implements LoginColumns, BaseColumns {
    // Content type definition
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.com.cytetia.android.login";

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                                          .appendPath(PATH_LOGIN).build();

    /**
     * Build a URI for creating a new facebook Login.
     */
    public static Uri buildFacebookUri(String access_token, String expires_in) {
      // The access token and expiry travel as query parameters. appendQueryParameter encodes them,
      // and getAccessToken and getExpiresIn read back the decoded values.
      return CONTENT_URI.buildUpon().
          appendPath(PATH_FACEBOOK).
          appendQueryParameter(QUERY_ACCESS_TOKEN, access_token).
          appendQueryParameter(QUERY_EXPIRES_IN, expires_in).
          build();
    }

    /**
     * Get the access token of the Uri.
     */
    public static String getAccessToken(Uri uri) {
      // Returns null if the URI has no access_token, for example one that was not made by
      // buildFacebookUri.
      return uri.getQueryParameter(QUERY_ACCESS_TOKEN);
    }

    /**
     * Get the expires-in value of the Uri.
     */
    public static String getExpiresIn(Uri uri) {
      return uri.getQueryParameter(QUERY_EXPIRES_IN);
    }
  }

  /**
   * The Comments table contains descriptive fields for posts/comments.
   */
  public static class Comments implements CommentsColumns, BaseColumns {
    // Content type definitions for single and multiple comments
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.com.cytetia.android.comment";
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.com.cytetia.android.comment";

    // Path for saved comments (based on id)
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                                          .appendPath(PATH_COMMENTS).build();

    /**
     * Builds a {@link Uri} that represents a Comment by unique identifier
     *
     * @param commentId the unique ID for the comment
     *
     * @return the {@link Uri} associated with the specified comment
     */
    public static Uri buildCommentUri(long commentId) {
      // Example: buildCommentUri(7) gives comments/id/7.
      return CONTENT_URI.buildUpon().appendPath(PATH_ID).appendPath(Long.toString(commentId)).build();
    }

    /**
     * Pull out the id of a Comments {@link Uri}
     *
     * @param uri the {@link Uri} from which to pull the comment id
     *
     * @return the comment id
     */
    public static long getId(Uri uri) {
      // Segments of comments/id/<commentId> are ["comments","id","<commentId>"]. A URI with fewer
      // than three segments throws IndexOutOfBoundsException, and a non-numeric third segment
      // throws NumberFormatException.
      return Long.valueOf(uri.getPathSegments().get(2));
    }

    /**
     * Builds a {@link Uri} that represents the comments on a particular video.
     *
     * @param videoId The video id for one or more comments
     *
     * @return {@link Uri} for the comments on a particular video with that id
     * @see Comments#CONTENT_URI
     */
    public static Uri buildVideoCommentsUri(long videoId) {
      // This builds on PostliveVideos.buildVideoUri(long), not on Comments.CONTENT_URI. Changing
      // that path layout moves the index that getVideoId reads.
      return ApiContract.PostliveVideos.buildVideoUri(videoId).buildUpon().appendPath(PATH_COMMENTS).build();
    }

    /**
     * Pull out the video id of a Comments {@link Uri}
     *
     * @param uri the {@link Uri} from which to pull the video id
     *
     * @return the video id
     */
    public static long getVideoId(Uri uri) {
      return Long.valueOf(uri.getPathSegments().get(2));
    }
  }

  /**
   * The Response table contains descriptive fields for responses.
   */
  public static class Responses implements ResponseColumns, ResponseViewColumns,
                                           BaseColumns {
    /**
     * Build a URI for video responses.
     *
     * This is an alternate version that allows the "refresh" value
     * to be passed.
     */
    private static Uri buildVideoUri(String videoUrlkey, boolean refresh) {
      // The refresh parameter is always written, as "true" or "false", so shouldRefresh never sees
      // it missing on these URIs.
      return BASE_CONTENT_URI.buildUpon().
          appendPath(PATH_VIDEO).appendPath(videoUrlkey).appendPath(PATH_RESPONSES).
          appendQueryParameter(QUERY_REFRESH, Boolean.toString(refresh)).
          build();
    }

    /**
     * Build a URI for video responses.
     *
     * This Uri should be used to request data and not refresh it.
     */
    public static Uri buildVideoUri(String videoUrlkey) {
      return buildVideoUri(videoUrlkey, false);
    }

    /**
     * Build a URI for video responses.
     *
     * This Uri should be used to request data and refresh it.
     */
    public static Uri buildVideoUriRefresh(String videoUrlkey) {
      return buildVideoUri(videoUrlkey, true);
    }

    /**
     * Return whether a responses uri should be refreshed.
     */
    public static boolean shouldRefresh(Uri uri) {
      // Same rule as the other shouldRefresh methods: a missing or non-"true" value means no
      // refresh.
      return Boolean.parseBoolean(uri.getQueryParameter(QUERY_REFRESH));
    }

    /**
     * Extract a video urlkey from the URI.
     */
    public static String getVideoUrlkey(Uri uri) {
      // Segment 1 of video/<key>/responses.
      return uri.getPathSegments().get(1);
    }
  }

  /**
   * Sharing a video to an external service.
   */
  public static class Share implements ShareColumns, BaseColumns {
    public static final String SERVICE_FACEBOOK = "facebook";
    public static final String SERVICE_TWITTER = "twitter";

    // Uri signalling a successful share
    static final Uri SUCCESS_URI = BASE_CONTENT_URI.buildUpon()
                                   .appendPath(PATH_SHARE).appendPath("success").build();

    /**
     * Build a URI for sharing a video to the given service.
     */
    public static Uri buildServiceShareUri(String videoUrlkey, int service) {
      // The service segment is looked up in IdMaps.mServiceApiName by the int service.
      // getVideoUrlkey reads the video urlkey from segment 1 of video/<key>/share/<service>.
      return BASE_CONTENT_URI.buildUpon().
          appendPath(PATH_VIDEO).appendPath(videoUrlkey).
          appendPath(PATH_SHARE).appendPath(IdMaps.mServiceApiName.get(service)).
          build();
    }

    /**
     * Extract a video urlkey from the URI.
     */
    public static String getVideoUrlkey(Uri uri) {
      // Segment 1 of video/<key>/share/<service>.
      return uri.getPathSegments().get(1);
    }

    /**
     * Return whether the uri is the share success uri.
     */
    public static boolean getSuccess(Uri uri) {
      // Uri equality compares the full string form. The URI must be exactly share/success, with no
      // query and no extra segment.
      return SUCCESS_URI.equals(uri);
    }
  }

  /**
   * The Share settings table contains the sharing settings per service.
   */
  public static class ShareSettings implements BaseColumns,
                                               ShareSettingsColumns {
    // URI for all Share Settings.
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                                          .appendPath(PATH_SHARESETTINGS).build();
  }

  /**
   * The VideoFiles table contains description for encoded video files.
   */
  public static class VideoFiles implements FileColumns, FileViewColumns, BaseColumns {
    // content type definition
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.com.cytetia.android.videofile";
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.com.cytetia.android.videofile";

    /**
     * Builds a {@link Uri} that represents file descriptions on a particular video.
     *
     * @param videoUrlkey The urlkey of the video
     *
     * @return {@link Uri} for the files of the video with that urlkey
     */
    public static Uri buildVideoFileUri(String videoUrlkey, int minimumCount) {
      // Example: buildVideoFileUri("abc", 2) gives video/abc/files?minimum_count=2. The urlkey is
      // at segment 1.
      return BASE_CONTENT_URI.buildUpon().
                     appendPath(PATH_VIDEO).appendPath(videoUrlkey).appendPath(PATH_FILES).
                     appendQueryParameter(QUERY_MINIMUM_COUNT, Integer.toString(minimumCount)).
                     build();
    }

    /**
     * Pull out the videoUrlkey from a URI.
     */
    public static String getVideoUrlkey(Uri uri) {
      return uri.getPathSegments().get(1);
    }

    /**
     * Pull out the minimum count from a URI.
     */
    public static int getMinimumCount(Uri uri) {
      // Integer.valueOf throws NumberFormatException when minimum_count is absent. Only URIs from
      // buildVideoFileUri are safe to pass.
      return Integer.valueOf(uri.getQueryParameter(QUERY_MINIMUM_COUNT));
    }
  }

  /**
   * The VideoThumbnails table contains the thumbnails of videos.
   */
  public static class VideoThumbnails implements ThumbnailColumns, BaseColumns {
    /**
     * Builds a {@link Uri} that represents the thumbnails of a particular video.
     *
     * @param videoUrlkey The urlkey of the video
     *
     * @return {@link Uri} for the thumbnails of the video with that urlkey
     */
    public static Uri buildVideoThumbnailUrl(String videoUrlkey) {
      return BASE_CONTENT_URI.buildUpon().
          appendPath(PATH_VIDEO).appendPath(videoUrlkey).appendPath(PATH_THUMBNAILS).
          build();
    }

    /**
     * Pull out the videoUrlkey from a URI.
     */
    public static String getVideoUrlkey(Uri uri) {
      return uri.getPathSegments().get(1);
    }
  }

  /**
   * The VideoUpload table contains any data needed for
   * any pending video uploads.
   */
  public static class VideoUpload implements VideoUploadColumns,
                                             VideoUploadViewColumns,
                                             BaseColumns {
    // content type definition
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.com.cytetia.android.videoupload";
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.com.cytetia.android.videoupload";

    // Path for video uploads
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                                          .appendPath(PATH_VIDEOUPLOAD).build();

    /**
     * Builds a {@link Uri} that represents one or more uploads
     * For example:
     *   content://com.cytetia.android.api/videoupload/
     *
     * This Uri should be used to create one or more VideoUpload objects
     * in cprovider.
     */
    public static Uri buildUploadUri() {
      // The plain table URI, used for inserting uploads.
      return CONTENT_URI;
    }

    /**
     * Builds a {@link Uri} that represents one specific VideoUpload
     * For example:
     *   content://com.cytetia.android.api/videoupload/id/471
     *
     * @return {@link Uri} for the video upload with that id
     */
    public static Uri buildUploadUri(long id) {
      // Example: buildUploadUri(471) gives videoupload/id/471.
      return CONTENT_URI.buildUpon().
          appendPath(PATH_ID).appendPath(Long.toString(id)).
          build();
    }

    /**
     * Pull out the video upload id from a URI.
     */
    public static long getId(Uri uri) {
      // videoupload/id/471 gives ["videoupload","id","471"], so index 2 is 471. Tag and user URIs
      // also keep their key at index 2.
      return Long.valueOf(uri.getPathSegments().get(2));
    }

    /**
     * Builds a {@link Uri} that represents a specific VideoUpload.
     *
     * This Uri should be used to access VideoUpload items by phone tag
     * in cprovider.
     */
    public static Uri buildTagUploadUri(String phone_tag) {
      return CONTENT_URI.buildUpon().
          appendPath(PATH_TAG).appendPath(phone_tag).
          build();
    }

    /**
     * Pull out the phone_tag id from a URI.
     */
    public static String getTag(Uri uri) {
      // Segment 2 of videoupload/tag/<tag>. On an id or user URI the same index returns the id or
      // the urlkey instead.
      return uri.getPathSegments().get(2);
    }

    /**
     * Builds a {@link Uri} that represents a specific VideoUpload.
     *
     * This Uri should be used to access VideoUpload items by
     * user in cprovider.
     */
    public static Uri buildUserUploadUri(String urlkey) {
      return CONTENT_URI.buildUpon().
          appendPath(PATH_USER).appendPath(urlkey).
          build();
    }

    /**
     * Pull out the user urlkey from a URI.
     */
    public static String getUserUrlkey(Uri uri) {
      // Segment 2 of videoupload/user/<urlkey>.
      return uri.getPathSegments().get(2);
    }
  }

  /**
   * The VideoUploadPart table contains the parts of pending video uploads.
   */
  public static class VideoUploadPart implements VideoUploadPartColumns, BaseColumns {
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                                          .appendPath(PATH_VIDEOUPLOADPART).build();

    /**
     * Returns the table URI unchanged.
     */
    public static Uri buildUri() {
      return CONTENT_URI;
    }
  }

  /**
   * The DeferredTags table contains tags that are applied
   * to video uploads later on.
   */
  public static class DeferredTags implements DeferredTagColumns, BaseColumns {
    // Path for deferred tags
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                                          .appendPath(PATH_DEFERREDTAG).build();

    /**
     * Shortcut for building a {@link Uri} that represents one or more deferred tags.
     */
    public static Uri buildUri() {
      // Returns the table URI unchanged.
      return CONTENT_URI;
    }

    /**
     * Builds a {@link Uri} that represents one or more tags associated
     * with a single videoupload item, addressed by its phone tag.
     */
    public static Uri buildVideouploadUri(String tag) {
      // Example: buildVideouploadUri("t1") gives deferredtag/videoupload/tag/t1.
      return CONTENT_URI.buildUpon().
          appendPath(PATH_VIDEOUPLOAD).appendPath(PATH_TAG).appendPath(tag).
          build();
    }

    /**
     * Get the tag from the given videoupload uri.
     */
    public static String getVideouploadTag(Uri uri) {
      // Segments of deferredtag/videoupload/tag/<tag> are
      // ["deferredtag","videoupload","tag","<tag>"], so the tag is at index 3.
      return uri.getPathSegments().get(3);
    }
  }

  /**
   * The Actor table contains descriptive fields for an actor.
   */
  public static class Actors implements ActorColumns, ActorViewColumns,
                                        BaseColumns {
    // URI for all Actors.
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                                          .appendPath(PATH_ACTOR).build();

    /**
     * Build a URI to return a list of suggested actors.
     */
    public static Uri buildSuggestedUri(boolean no_refresh) {
      // The flag is inverted before it goes in the URI. buildSuggestedUri(true) writes
      // refresh=false, and buildSuggestedUri(false) writes refresh=true.
      return CONTENT_URI.buildUpon().appendPath(PATH_SUGGESTED).
          appendQueryParameter(QUERY_REFRESH, Boolean.toString(!no_refresh)).
          build();
    }

    /**
     * Return whether these actors should be refreshed from cache or from the
     * server.
     */
    public static boolean shouldRefresh(Uri uri) {
      // Reads the value written by buildSuggestedUri, which already holds the inverted no_refresh
      // flag.
      return Boolean.parseBoolean(uri.getQueryParameter(QUERY_REFRESH));
    }
  }

  /**
   * The User table contains basic information about a user such
   * as their name, source type, url key, etc.  This class holds
   * the private data of the signed in user.
   */
  public static class PrivateUsers implements PrivateUserColumns, UserViewColumns,
                                              UserColumns, BaseColumns {
    // Content type definition
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.com.cytetia.android.private_user";

    // Path for user
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                                          .appendPath(PATH_USER).build();

    /**
     * Shortcut for building a {@link Uri} that represents a single private user.
     */
    public static Uri buildUri() {
      // PrivateUsers and PublicUsers share the same CONTENT_URI. The URI alone does not say
      // whether private or public data is wanted.
      return CONTENT_URI;
    }

    /**
     * Return an auth token from a user uri
     */
    public static String getAuthToken(Uri uri) {
      // Returns null when no auth_token is present. No builder in this class adds one.
      return uri.getQueryParameter(QUERY_AUTH_TOKEN);
    }
  }

  /**
   * The User table contains basic information about a user such
   * as their name, source type, url key, etc.  This class holds
   * the public data of users.
   */
  public static class PublicUsers implements PublicUserColumns, UserViewColumns,
                                             UserColumns, BaseColumns {
    // Content type definition
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.com.cytetia.android.public_user";
    /**
     * Directory type for lists such as followers and suggestions. CONTENT_ITEM_TYPE covers a
     * single user.
     */
    public static final String CONTENT_TYPE =
    "vnd.android.cursor.dir/vnd.com.cytetia.android.public_user";

    // Path for user
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                                          .appendPath(PATH_USER).build();

    /**
     * Build a URI to list the followers of the current user.
     *
     * This is an alternate version of this Uri that allows the
     * refresh field to be passed.
     */
    private static Uri buildFollowersUri(boolean refresh) {
      return CONTENT_URI.buildUpon().
          appendPath(PATH_FOLLOWERS).
          appendQueryParameter(QUERY_REFRESH, Boolean.toString(refresh)).build();
    }

    /**
     * Build a URI to list the followers of the current user.
     */
    public static Uri buildFollowersUri() {
      // Reads from cache by writing refresh=false.
      return buildFollowersUri(false);
    }

    /**
     * Build a URI to list the followers of the current user.
     *
     * This is an alternate version of this Uri that allows for
     * the refresh to be set to force a server refresh.
     */
    public static Uri buildFollowersUriRefresh() {
      return buildFollowersUri(true);
    }

    /**
     * Build a URI to list the users that the current user is
     * following.
     *
     * This is an alternate version of this Uri that allows the
     * refresh field to be passed.
     */
    private static Uri buildFollowingUri(boolean refresh) {
      return CONTENT_URI.buildUpon().
          appendPath(PATH_FOLLOWING).
          appendQueryParameter(QUERY_REFRESH, Boolean.toString(refresh)).build();
    }

    /**
     * Build a URI to list the users that the current user is
     * following.
     */
    public static Uri buildFollowingUri() {
      return buildFollowingUri(false);
    }

    /**
     * Build a URI to list the users that the current user is
     * following.
     *
     * This is an alternate version of this Uri that allows for
     * the refresh to be set to force a server refresh.
     */
    public static Uri buildFollowingUriRefresh() {
      return buildFollowingUri(true);
    }

    public static Uri buildFollowingUriBlock() {
      // A blocking URI is built on top of the refresh variant, so block=true always comes with
      // refresh=true.
      return buildFollowingUriRefresh().buildUpon().
          appendQueryParameter(QUERY_BLOCK, Boolean.toString(true)).build();
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow.
     *
     * This is an alternate version of this URI that allows for the
     * refresh value to be specified.
     */
    private static Uri buildSuggestedUri(boolean refresh) {
      return CONTENT_URI.buildUpon().
          appendPath(PATH_SUGGESTED).appendPath(PATH_FOLLOWING).
          appendQueryParameter(QUERY_REFRESH, Boolean.toString(refresh)).
          build();
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow.
     */
    public static Uri buildSuggestedUri() {
      return buildSuggestedUri(false);
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow as a refresh from the server.
     */
    public static Uri buildSuggestedUriRefresh() {
      return buildSuggestedUri(true);
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow as a blocking refresh from the server.
     */
    public static Uri buildSuggestedUriBlock() {
      // Same pattern as the other block builders: refresh=true followed by block=true. The query
      // order is refresh, block.
      return buildSuggestedUriRefresh().buildUpon().
          appendQueryParameter(QUERY_BLOCK, Boolean.toString(true)).build();
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow via phone contacts.
     *
     * This is an alternate version of this URI that allows for the
     * refresh value to be specified.
     */
    private static Uri buildSuggestedAddressBookUri(boolean refresh) {
      return CONTENT_URI.buildUpon().
          appendPath(PATH_SUGGESTED).appendPath(PATH_ADDRESS_BOOK).
          appendQueryParameter(QUERY_REFRESH, Boolean.toString(refresh)).
          build();
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow via phone contacts.
     */
    public static Uri buildSuggestedAddressBookUri() {
      return buildSuggestedAddressBookUri(false);
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow as a refresh from the server.
     */
    public static Uri buildSuggestedAddressBookUriRefresh() {
      return buildSuggestedAddressBookUri(true);
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow as a blocking refresh from the server.
     */
    public static Uri buildSuggestedAddressBookUriBlock() {
      return buildSuggestedAddressBookUriRefresh().buildUpon().
          appendQueryParameter(QUERY_BLOCK, Boolean.toString(true)).build();
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow via facebook.
     *
     * This is an alternate version of this URI that allows for the
     * refresh value to be specified.
     */
    private static Uri buildSuggestedFacebookUri(boolean refresh) {
      return CONTENT_URI.buildUpon().
          appendPath(PATH_SUGGESTED).appendPath(PATH_FACEBOOK).
          appendQueryParameter(QUERY_REFRESH, Boolean.toString(refresh)).
          build();
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow via facebook.
     */
    public static Uri buildSuggestedFacebookUri() {
      return buildSuggestedFacebookUri(false);
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow as a refresh from the server.
     */
    public static Uri buildSuggestedFacebookUriRefresh() {
      return buildSuggestedFacebookUri(true);
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow as a blocking refresh from the server.
     */
    public static Uri buildSuggestedFacebookUriBlock() {
      return buildSuggestedFacebookUriRefresh().buildUpon().
          appendQueryParameter(QUERY_BLOCK, Boolean.toString(true)).build();
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow via twitter.
     *
     * This is an alternate version of this URI that allows for the
     * refresh value to be specified.
     */
    private static Uri buildSuggestedTwitterUri(boolean refresh) {
      return CONTENT_URI.buildUpon().
          appendPath(PATH_SUGGESTED).appendPath(PATH_TWITTER).
          appendQueryParameter(QUERY_REFRESH, Boolean.toString(refresh)).
          build();
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow via twitter.
     */
    public static Uri buildSuggestedTwitterUri() {
      return buildSuggestedTwitterUri(false);
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow as a refresh from the server.
     */
    public static Uri buildSuggestedTwitterUriRefresh() {
      return buildSuggestedTwitterUri(true);
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow as a blocking refresh from the server.
     */
    public static Uri buildSuggestedTwitterUriBlock() {
      return buildSuggestedTwitterUriRefresh().buildUpon().
          appendQueryParameter(QUERY_BLOCK, Boolean.toString(true)).build();
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow from a search query.
     *
     * This is an alternate version of this URI that allows for the
     * refresh value to be specified.
     */
    private static Uri buildSuggestedSearchUri(String query, boolean refresh) {
      Uri uri = CONTENT_URI.buildUpon().
          appendPath(PATH_SUGGESTED).appendPath(PATH_SEARCH).
          appendQueryParameter(QUERY_REFRESH, Boolean.toString(refresh)).
          appendQueryParameter(QUERY_QUERY, query).
          build();
      // Logs the whole URI, including the search term, at debug level under the tag "FF".
      Log.d( "FF", "buildSuggestedSearchUri, uri is " + uri.toString() );
      return uri;
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow from a search query.
     */
    public static Uri buildSuggestedSearchUri(String query) {
      return buildSuggestedSearchUri(query, false);
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow from a search query.
     */
    public static Uri buildSuggestedSearchUriRefresh(String query) {
      return buildSuggestedSearchUri(query, true);
    }

    /**
     * Build a URI to return a list of suggested users the
     * current user might follow as a blocking refresh from the server.
     */
    public static Uri buildSuggestedSearchUriBlock(String query) {
      // The query parameters come out in the order refresh, q, block. getQueryParameter finds each
      // one by name, so the order does not affect reading them.
      return buildSuggestedSearchUriRefresh(query).buildUpon().
          appendQueryParameter(QUERY_BLOCK, Boolean.toString(true)).build();
    }

    /**
     * Return whether a user uri should be refreshed.
     */
    public static boolean shouldRefresh(Uri uri) {
      // parseBoolean returns false when the parameter is missing or is anything other than "true"
      // (case-insensitive). URIs built without a refresh parameter therefore read as no refresh.
      return Boolean.parseBoolean(uri.getQueryParameter(QUERY_REFRESH));
    }

    /**
     * Extract a search query term from the URI.
     */
    public static String extractQueryTerm(Uri uri) {
      return uri.getQueryParameter(QUERY_QUERY);
    }

    /**
     * Determine whether a URI is for followers.
     */
    public static boolean isFollowersUri(Uri uri) {
      // Segment 1 is also where buildUserUri puts a urlkey, so the test rests on that word alone.
      // The bare CONTENT_URI has only the "user" segment, and get(1) then throws
      // IndexOutOfBoundsException.
      return PATH_FOLLOWERS.equals(uri.getPathSegments().get(1));
    }

    /**
     * Determine whether a URI is for followed users.
     */
    public static boolean isFollowingUri(Uri uri) {
      return PATH_FOLLOWING.equals(uri.getPathSegments().get(1));
    }

    /**
     * Determine whether a URI is for suggested users to follow.
     */
    public static boolean isSuggestedUri(Uri uri) {
      // The && skips get(2) when segment 1 is not "suggested". A URI of just user/suggested would
      // throw at get(2). Every suggested builder in this class adds a third segment.
      return PATH_SUGGESTED.equals(uri.getPathSegments().get(1)) &&
             PATH_FOLLOWING.equals(uri.getPathSegments().get(2));
    }

    /**
     * Determine whether a URI is for address book suggestions.
     */
    public static boolean isSuggestedAddressBookUri(Uri uri) {
      return PATH_SUGGESTED.equals(uri.getPathSegments().get(1)) &&
             PATH_ADDRESS_BOOK.equals(uri.getPathSegments().get(2));
    }

    /**
     * Determine whether a URI is for facebook suggestions.
     */
    public static boolean isSuggestedFacebookUri(Uri uri) {
      return PATH_SUGGESTED.equals(uri.getPathSegments().get(1)) &&
             PATH_FACEBOOK.equals(uri.getPathSegments().get(2));
    }

    /**
     * Determine whether a URI is for twitter suggestions.
     */
    public static boolean isSuggestedTwitterUri(Uri uri) {
      return PATH_SUGGESTED.equals(uri.getPathSegments().get(1)) &&
             PATH_TWITTER.equals(uri.getPathSegments().get(2));
    }

    /**
     * Determine whether a URI is for search suggestions.
     */
    public static boolean isSuggestedSearchUri(Uri uri) {
      return PATH_SUGGESTED.equals(uri.getPathSegments().get(1)) &&
             PATH_SEARCH.equals(uri.getPathSegments().get(2));
    }

    /**
     * Build a URI for retrieving data about a specific user.
     *
     * This is an alternate version that allows the "refresh" value
     * to be passed.
     */
    private static Uri buildUserUri(String urlkey, boolean refresh) {
      // The urlkey sits directly under "user", in the same slot used by the fixed words
      // "followers", "following", "suggested" and "notifications".
      return CONTENT_URI.buildUpon().
          appendPath(urlkey).
          appendQueryParameter(QUERY_REFRESH, Boolean.toString(refresh)).
          build();
    }

    /**
     * Build a URI for retrieving data about a specific user.
     *
     * Don't force a server refresh.
     */
    public static Uri buildUserUri(String urlkey) {
      // Writes refresh=false, so shouldRefresh reads false.
      return buildUserUri(urlkey, false);
    }

    /**
     * Build a URI for retrieving data about a specific user.
     *
     * Force a server refresh.
     */
    public static Uri buildUserUriRefresh(String urlkey) {
      // Writes refresh=true.
      return buildUserUri(urlkey, true);
    }

    /**
     * Extract a user urlkey from the URI.
     */
    public static String getUserUrlkey(Uri uri) {
      // Segment 1 of user/<key>. On other user URIs this same index holds "followers", "suggested"
      // and similar words.
      return uri.getPathSegments().get(1);
    }

    /**
     * Build a URI for retrieving data about the actors on a
     * given video.
     */
    public static Uri buildVideoActorsUri(String videoUrlkey) {
      // appendPath encodes each segment, so a urlkey containing "/" stays one segment and
      // getPathSegments returns it decoded.
      return BASE_CONTENT_URI.buildUpon().
          appendPath(PATH_VIDEO).
          appendPath(videoUrlkey).
          appendPath(PATH_ACTORS).build();
    }

    /**
     * Extract a video urlkey from the URI.
     */
    public static String getVideoUrlkey(Uri uri) {
      // Segment 1 of video/<key>/actors, the same index getUserUrlkey reads on user URIs.
      return uri.getPathSegments().get(1);
    }

    /**
     * Build a URI for retrieving data about a given actor
     * on a given video.
     */
    public static Uri buildVideoActorUri(String videoUrlkey, String actorUrlkey) {
      return BASE_CONTENT_URI.buildUpon().
          appendPath(PATH_VIDEO).
          appendPath(videoUrlkey).
          appendPath(PATH_ACTORS).
          appendPath(actorUrlkey).build();
    }

    /**
     * Extract an actor urlkey from the URI.
     */
    public static String getActorUrlkey(Uri uri) {
      // Segment 3 of video/<videoKey>/actors/<actorKey>. Only URIs from buildVideoActorUri have
      // four segments, and others throw IndexOutOfBoundsException.
      return uri.getPathSegments().get(3);
    }

    /**
     * Determine whether the "block" parameter was provided
     * on the URI.
     */
    public static boolean getBlocking(Uri uri) {
      // Block is matched case-sensitively against the exact string "true", unlike shouldRefresh,
      // which uses Boolean.parseBoolean. A missing parameter gives false. The block builders here
      // only ever append "true".
      return "true".equals(uri.getQueryParameter(QUERY_BLOCK));
    }
  }

  /**
   * The Video table contains basic information about a video such
   * as title, owner, sort key, etc.
   */
  public static class PublicVideos implements PublicVideoColumns, PublicVideoViewColumns,
                                              PublicVideoLocalColumns, BaseColumns {
    // Content type definitions
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.com.cytetia.android.video";
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.com.cytetia.android.video";

    /**
     * Build a Uri representing a video subscription and all of the
     * videos associated with it.
     */
    static Uri buildUserVideoSubscriptionUri(String userUrlkey) {
      // Same path as buildUserVideoUri but without a refresh parameter, so shouldRefresh reads
      // false.
      return BASE_CONTENT_URI.buildUpon().
          appendPath(PATH_USER).appendPath(userUrlkey).appendPath(PATH_VIDEO).build();
    }

    /**
     * Add a limit value to a videos uri.
     */
    public static Uri setLimit(Uri uri, int limit) {
      // appendQueryParameter adds a value and does not replace an existing one. Setting the limit
      // twice leaves two values, and getQueryParameter returns the first.
      return uri.buildUpon().appendQueryParameter(QUERY_LIMIT, Integer.toString(limit)).build();
    }

    /**
     * Extract the limit value from a uri.
     */
    public static int getLimit(Uri uri) {
      // parseInt throws NumberFormatException when no limit was set. Call this only on URIs that
      // went through setLimit.
      return Integer.parseInt(uri.getQueryParameter(QUERY_LIMIT));
    }

    /**
     * Add a starting sortkey to a video Uri.  This will
     * select videos with sortkeys AFTER the sortkey provided.
     */
    public static Uri setSortkeyAfter(Uri uri, String after) {
      // Like setLimit, this appends a new value. The first sortkey_after on the URI is the one
      // getSortkeyAfter returns.
      return uri.buildUpon().appendQueryParameter(QUERY_SORTKEY_AFTER, after).build();
    }

    /**
     * Get the start value of a video Uri.
     */
    public static String getSortkeyAfter(Uri uri) {
      // Returns null when the URI carries no sortkey_after.
      return uri.getQueryParameter(QUERY_SORTKEY_AFTER);
    }

    /**
     * Add a starting sortkey to a video Uri.  This will
     * select videos with sortkeys BEFORE the sortkey provided.
     */
    public static Uri setSortkeyBefore(Uri uri, String before) {
      return uri.buildUpon().appendQueryParameter(QUERY_SORTKEY_BEFORE, before).build();
    }

    /**
     * Get the start value of a video Uri.
     */
    public static String getSortkeyBefore(Uri uri) {
      // Returns null when the URI carries no sortkey_before.
      return uri.getQueryParameter(QUERY_SORTKEY_BEFORE);
    }

    /**
     * Build a URI for retrieving data about a specific user's
     * videos.
     *
     * This is an alternate version that allows the "refresh" value
     * to be passed.
     */
    private static Uri buildUserVideoUri(String userUrlkey, boolean refresh) {
      // Example: buildUserVideoUri("k", true) gives user/k/video?refresh=true, with three
      // segments, which is what isUserVideoUri checks for.
      return BASE_CONTENT_URI.buildUpon().
          appendPath(PATH_USER).appendPath(userUrlkey).
          appendPath(PATH_VIDEO).
          appendQueryParameter(QUERY_REFRESH, Boolean.toString(refresh)).
          build();
    }

    /**
     * Build a URI for retrieving data about a specific user's
     * videos.
     *
     * Don't force a server refresh.
     */
    public static Uri buildUserVideoUri(String userUrlkey) {
      return buildUserVideoUri(userUrlkey, false);
    }

    /**
     * Build a URI for retrieving data about a specific user's
     * videos.
     *
     * Force a server refresh.
     */
    public static Uri buildUserVideoUriRefresh(String userUrlkey) {
      return buildUserVideoUri(userUrlkey, true);
    }

    /**
     * Build a URI for retrieving all videos associated with
     * a user.
     *
     * This is an alternate version of this Uri that allows for
     * the refresh parameter to be passed.
     */
    private static Uri buildAllVideoUri(String userUrlkey, boolean refresh) {
      return BASE_CONTENT_URI.buildUpon().
          appendPath(PATH_USER).appendPath(userUrlkey).
          appendPath(PATH_VIDEO).appendPath(PATH_ALL).
          appendQueryParameter(QUERY_REFRESH, Boolean.toString(refresh)).
          build();
    }

    /**
     * Build a URI for retrieving all videos associated with
     * a user.
     */
    public static Uri buildAllVideoUri(String userUrlkey) {
      return buildAllVideoUri(userUrlkey, false);
    }

    /**
     * Build a URI for retrieving all videos associated with
     * a user.
     *
     * This is an alternate version of this Uri that allows
     * for the refresh value to be set so the data refreshes
     * from the server.
     */
    public static Uri buildAllVideoUriRefresh(String userUrlkey) {
      return buildAllVideoUri(userUrlkey, true);
    }

    /**
     * Build a URI for retrieving all videos associated with
     * a user that they were tagged in.
     *
     * This is an alternate version of this Uri that allows for
     * the refresh parameter to be passed.
     */
    private static Uri buildTaggedVideoUri(String userUrlkey, boolean refresh) {
      return BASE_CONTENT_URI.buildUpon().
          appendPath(PATH_USER).appendPath(userUrlkey).
          appendPath(PATH_VIDEO).appendPath(PATH_TAGGED).
          appendQueryParameter(QUERY_REFRESH, Boolean.toString(refresh)).
          build();
    }

    /**
     * Build a URI for retrieving all videos associated with
     * a user that they were tagged in.
     */
    public static Uri buildTaggedVideoUri(String userUrlkey) {
      return buildTaggedVideoUri(userUrlkey, false);
    }

    /**
     * Build a URI for retrieving all videos associated with
     * a user that they were tagged in.
     *
     * This is an alternate version of this Uri that allows
     * for the refresh value to be set so the data refreshes
     * from the server.
     */
    public static Uri buildTaggedVideoUriRefresh(String userUrlkey) {
      return buildTaggedVideoUri(userUrlkey, true);
    }

    /**
     * Return true if the Uri appears to represent
     * a URI for a specific user's videos.
     */
    public static boolean isUserVideoUri(Uri uri) {
      List<String> paths = uri.getPathSegments();
      // Only the segment count is checked. user/<key>/video has three segments, but so does any
      // other three-segment URI, such as video/<key>/responses. Callers must already know the URI
      // belongs to a user's videos.
      return paths.size() == 3;
    }

    /**
     * Return true if the Uri represents a Uri for all videos
     * from a given user.
     */
    public static boolean isAllVideoUri(Uri uri) {
      List<String> paths = uri.getPathSegments();
      // Matches user/<key>/video/all from buildAllVideoUri. The size test comes first so that
      // get(3) cannot run past the end.
      return paths.size() == 4 && PATH_ALL.equals(paths.get(3));
    }

    /**
     * Return true if the Uri represents a Uri for the videos
     * a given user was tagged in.
     */
    public static boolean isTaggedVideoUri(Uri uri) {
      List<String> paths = uri.getPathSegments();
      // Matches user/<key>/video/tagged from buildTaggedVideoUri. Like isAllVideoUri, only the
      // count and the last segment are compared.
      return paths.size() == 4 && PATH_TAGGED.equals(paths.get(3));
    }

    /**
     * Extract a user urlkey from the URI.
     */
    public static String getUserUrlkey(Uri uri) {
      // Segment 1 of user/<key>/video and of its all and tagged forms.
      return uri.getPathSegments().get(1);
    }

    /**
     * Build a URI for retrieving data about a specific video.
     *
     * This is an alternate version that allows the "refresh" value
     * to be passed.
     */
    private static Uri buildVideoUri(String videoUrlkey, boolean refresh) {
      return BASE_CONTENT_URI.buildUpon().
          appendPath(PATH_VIDEO).appendPath(videoUrlkey).
          appendQueryParameter(QUERY_REFRESH, Boolean.toString(refresh)).
          build();
    }

    /**
     * Build a URI for retrieving data about a specific video.
     *
     * Don't force a server refresh.
     */
    public static Uri buildVideoUri(String videoUrlkey) {
      return buildVideoUri(videoUrlkey, false);
    }

    /**
     * Build a URI for retrieving data about a specific video.
     *
     * Force a server refresh.
     */
    public static Uri buildVideoUriRefresh(String videoUrlkey) {
      return buildVideoUri(videoUrlkey, true);
    }

    /**
     * Return whether a video uri should be refreshed.
     */
    public static boolean shouldRefresh(Uri uri) {
      // A URI from buildVideoUri always carries refresh. Other video URIs without it read as
      // false.
      return Boolean.parseBoolean(uri.getQueryParameter(QUERY_REFRESH));
    }

    /**
     * Extract a video urlkey from the URI.
     */
    public static String getVideoUrlkey(Uri uri) {
      // Segment 1 of video/<key>, which is also where getVideoUrlkey in other classes looks.
      return uri.getPathSegments().get(1);
    }
  }

  public static class PostliveVideos implements PostliveVideoColumns, BaseColumns {
    /**
     * These type strings are the same as those in PublicVideos. A provider cannot tell postlive
     * videos from public videos by MIME type alone.
     */
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.com.cytetia.android.video";
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.com.cytetia.android.video";

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                                          .appendPath(PATH_VIDEOS).build();
    public static Uri buildVideoUri(String channel, int offset, int limit) {
      // Example: buildVideoUri("feed", 0, 20) gives videos/channel/feed?offset=0&limit=20.
      return CONTENT_URI.buildUpon().appendPath(PATH_CHANNEL).appendPath(channel)
          .appendQueryParameter(QUERY_OFFSET, Integer.toString(offset))
          .appendQueryParameter(QUERY_LIMIT, Integer.toString(limit)).build();
    }
    public static String getChannel(Uri uri) {
      // The channel and the id from buildVideoUri(long) both sit at segment 2 of
      // "videos/channel/<channel>" and "videos/id/<id>". Callers must know which builder made the
      // URI before choosing getChannel or getId.
      return uri.getPathSegments().get(2);
    }
    public static int getOffset(Uri uri) {
      // parseInt throws NumberFormatException when offset is missing, for example on an id URI.
      // Only channel URIs from buildVideoUri(String, int, int) carry it.
      return Integer.parseInt(uri.getQueryParameter(QUERY_OFFSET));
    }
    public static int getLimit(Uri uri) {
      // Same rule as getOffset: limit exists only on channel URIs.
      return Integer.parseInt(uri.getQueryParameter(QUERY_LIMIT));
    }
    public static Uri buildVideoUri(long id) {
      // Example: buildVideoUri(42) gives videos/id/42.
      return CONTENT_URI.buildUpon().appendPath(PATH_ID).appendPath(Long.toString(id)).build();
    }
    public static long getId(Uri uri) {
      // Reads segment 2 of "videos/id/<id>". Long.valueOf throws NumberFormatException if this is
      // a channel URI whose channel name is not numeric.
      return Long.valueOf(uri.getPathSegments().get(2));
    }
  }

  public static class Notifications {
    /**
     * This sits under the "user" path, so segment 1 is "notifications", in the same slot a user
     * urlkey takes.
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER).appendPath(PATH_NOTIFICATIONS).build();

    public static Uri buildUserNotificationsUri() {
      return CONTENT_URI;
    }
  }
}
