/*
 * Wraps the server's REST API as static calls. Each public method builds a URI on one of two base
 * URIs, gathers parameters (mostly with the caller's auth_token), and hands them to restGet,
 * restPost, restPut or restDelete, which build an HttpClient request for execute. execute adds
 * device and app headers, runs the request on one shared thread-safe client, reads the body as
 * UTF-8 and returns it with its status as a StringResponse, or null if anything throws. Most
 * public methods pass that to a response type's makeOrThrow or check for status 200 and throw
 * ApiException; the others return the raw response. The client asks for gzip and unzips replies
 * transparently.
 */
package com.cytetia.android.api;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;

import com.cytetia.android.IdMaps;
import com.cytetia.android.CytetiaIntent;
import com.cytetia.android.CytetiaApplication;
import com.cytetia.android.api.response.FeedbackResponse;
import com.cytetia.android.api.response.FeedbackSingleResponse;
import com.cytetia.android.api.response.LoginResponse;
import com.cytetia.android.api.response.NotificationResponse;
import com.cytetia.android.api.response.PrivateUserResponse;
import com.cytetia.android.api.response.PublicUserResponse;
import com.cytetia.android.api.response.PublicUserSingleResponse;
import com.cytetia.android.api.response.PublicVideoResponse;
import com.cytetia.android.api.response.PublicVideoSingleResponse;
import com.cytetia.android.api.response.RecommendedActorResponse;
import com.cytetia.android.api.response.RemoveTagResponse;
import com.cytetia.android.api.response.ServiceLoginResponse;
import com.cytetia.android.api.response.ShareResponse;
import com.cytetia.android.api.response.UploadChunkResponse;
import com.cytetia.android.api.response.VideoResponse;
import com.cytetia.android.api.response.VideoUploadedResponse;
import com.cytetia.android.api.response.object.RecommendedActor;
import com.cytetia.android.util.BetaVersionsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: the shared state is the static HTTP client, the two base URIs and the
 * per-service field-name maps. Static fields are initialized in textual order during class
 * loading, and the fields declared at the end are only read inside methods, so all of them are set
 * before any call runs.
 */
public class Api {

    private static final String TAG = "Cytetia API";
    private static final boolean LOGGABLE = false;
    /**
     * Milliseconds: 5 s to open a connection and 10 s of silence on an open socket. Either timeout
     * makes the client throw, which execute turns into a null response.
     */
    private static final int TIMEOUT_CONNECTION = 5000;
    private static final int TIMEOUT_SOCKET = 10000;
    /**
     * 8 KiB, that is 8 * 1024 = 8192 bytes per socket buffer.
     */
    private static final int SOCKET_BUFFER_SIZE = 8 * 1024;
    /**
     * The form field that carries the login in serviceDoLogin, keyed by service id; only these
     * five ids are mapped. For example, the Twitter id sends the login as "username", while the
     * Facebook id sends it as "email".
     */
    private static final HashMap<Integer, String> mLoginNameName = new HashMap<Integer, String>() {
        {
            put(CytetiaIntent.SERVICE_FACEBOOK, "email");
            put(CytetiaIntent.SERVICE_TWITTER, "username");
            put(CytetiaIntent.SERVICE_POSTEROUS, "email");
            put(CytetiaIntent.SERVICE_TUMBLR, "email");
            put(CytetiaIntent.SERVICE_DROPBOX, "email");
        }
    };
    /**
     * The JSON field read as the account's display name from the service status reply in
     * serviceGetAccountName. It can differ from the login field: for the Facebook id the login
     * goes out as "email" but the account name comes back as "name".
     */
    private static final HashMap<Integer, String> mAccountNameName = new HashMap<Integer, String>() {
        {
            put(CytetiaIntent.SERVICE_FACEBOOK, "name");
            put(CytetiaIntent.SERVICE_TWITTER, "username");
            put(CytetiaIntent.SERVICE_POSTEROUS, "email");
            put(CytetiaIntent.SERVICE_TUMBLR, "email");
            put(CytetiaIntent.SERVICE_DROPBOX, "email");
        }
    };

    /**
     * Builds BASE_URI_API + v2/user/<service API name>, where IdMaps supplies the path segment for
     * the int id. For a base of ".../api/" and a name "x" this gives ".../api/v2/user/x". The same
     * URI serves the login POST, the logout DELETE and the status GET below.
     */
    private static Uri getServiceUrl(int service) {
        return BASE_URI_API.buildUpon()
                .appendPath("v2")
                .appendPath("user")
                .appendPath(IdMaps.mServiceApiName.get(service))
                .build();
    }

    /**
     * Posts the service credentials and the user's auth_token to the service URI. Nothing in the
     * body checks the reply: it is only written to the log with the password and token masked, so
     * whether the link worked must be learned through serviceIsLoggedIn or serviceGetAccountName.
     */
    public static void serviceDoLogin(String auth_token, int service, String login, String password) throws ApiException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("with_user", "true");
        // The key depends on the service, so one form carries the login under "email" or
        // "username" as the map gives it.
        params.put(mLoginNameName.get(service), login);
        params.put("password", password);
        params.put("auth_token", auth_token);
        final Uri uri = getServiceUrl(service);
        final StringResponse r = restPost(uri, params, EMPTY_MAP); // auth already has token param       
        // A null response (network failure) is logged as status 0 and "(null)" rather than
        // dereferenced.
        Log.d("LOGIN", String.format("sent: POST %s %s %s with auth_token = %s; received: [%d] %s",
                uri.toString(),
                login,
                "(hidden)",
                auth_token != null ? "(hidden)" : "(null)",
                r != null ? r.status : 0,
                r != null && r.body != null ? r.body : "(null)"));
    }

    /**
     * Sends DELETE to the service URI; restDelete moves the token into the query string. No status
     * is checked and nothing is thrown: a failed call is only visible in the log line.
     */
    public static void serviceDoLogout(String auth_token, int service) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        final Uri uri = getServiceUrl(service);
        final StringResponse r = restDelete(uri, params, EMPTY_MAP); // auth already has token param
        Log.d("LOGIN", String.format("sent: DELETE %s with auth_token = %s; received: [%d] %s",
                uri.toString(),
                auth_token != null ? "(hidden)" : "(null)",
                r != null ? r.status : 0,
                r != null && r.body != null ? r.body : "(null)"));
    }

    /**
     * A thin wrapper over serviceGetAccountName: a network failure, a reply that
     * ServiceLoginResponse.makeOrNull rejects, or a reply without the name field all read as
     * logged out.
     */
    public static boolean serviceIsLoggedIn(String auth_token, int service) {
        final String accountName = serviceGetAccountName(auth_token, service);
        return accountName != null;
    }

    /**
     * GETs the service URI with the token as a query parameter and reads the account name from the
     * reply. It never throws.
     */
    public static String serviceGetAccountName(String auth_token, int service) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        final Uri uri = getServiceUrl(service);
        final StringResponse r = restGet(uri, params, EMPTY_MAP); // auth already has token param
        final ServiceLoginResponse slr = ServiceLoginResponse.makeOrNull(r);
        // optString with a null fallback returns null when the field is absent. For example, with
        // the Twitter id a reply of {"username":"someone"} gives "someone", while {} gives null.
        final String accountName = slr == null ?
                null : slr.jObj.optString(mAccountNameName.get(service), null);
        Log.d("LOGIN", String.format("sent: GET %s with auth_token = %s; received: [%d] %s (inferring accountName = %s)",
                uri.toString(),
                auth_token != null ? "(hidden)" : "(null)",
                r != null ? r.status : 0,
                r != null && r.body != null ? r.body : "(null)",
                accountName));

        return accountName;
    }

    /**
     * Exchanges a Facebook access token and its expiry for a login to this API. No auth_token is
     * sent, because the LoginResponse is what carries one.
     */
    public static LoginResponse callUserFacebook(String access_token, String expires_in)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("access_token", access_token);
        params.put("expires_in", expires_in);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("facebook")
                .build();
        final StringResponse r = restPost(uri, params, EMPTY_MAP); // no auth_token
        return LoginResponse.makeOrThrow(r);
    }

    /**
     * Signs in with the email (or login) and password of an account made by createAccount.
     */
    public static LoginResponse loginWithEmail(String email, String password)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);
        // The same user/login URI is later sent a DELETE by destroyAuthToken to end the session.
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("login")
                .build();
        final StringResponse r = restPost(uri, params, EMPTY_MAP); // no auth_token
        return LoginResponse.makeOrThrow(r);
    }

    /**
     * Makes an account from the user[...] fields (email, login, first_name, last_name, phone,
     * password) and signs it in.
     */
    public static LoginResponse createAccount(Map<String, String> params)
            throws ApiException {
        // POSTs the caller's map as it stands to base/user. The same path answers GET and PUT for
        // the account settings further down.
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .build();
        // debugLogMap masks every key containing "password", so a user[password] field never
        // reaches the log in clear text.
        debugLogMap("ACT POST", params);
        final StringResponse r = restPost(uri, params, EMPTY_MAP); // no auth_token
        return LoginResponse.makeOrThrow(r);
    }

    /**
     * Asks the server to mail a password reset to the account with this email. Throws on a null
     * response and on any status other than 200.
     */
    public static StringResponse requestPasswordReset(String email)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("password")
                .build();
        final StringResponse r = restPost(uri, params, EMPTY_MAP); // no auth_token
        // A null r means execute caught an exception; it is wrapped in ApiException too, so
        // callers see one failure type for network and server errors.
        if (r == null || r.status != 200)
            throw new ApiException(r);
        return r;
    }

    /**
     * Where the setting up of a new account stands: a JSON object with "nb_following_no_robot"
     * and "next_action". Throws on a null response and on any status other than 200.
     */
    public static StringResponse getUserStatus(String auth_token)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("status")
                .build();
        // restGet puts the token in the query string, as every GET here does.
        final StringResponse r = restGet(uri, params, EMPTY_MAP);
        if (r == null || r.status != 200)
            throw new ApiException(r);
        return r;
    }

    /**
     * Links a service account to the signed-in user by the service's access token, as
     * serviceDoLogin does with a login and password. Throws on a null response and on any status
     * other than 200.
     */
    public static StringResponse registerServiceToken(String auth_token, String service, String access_token, String expires_in)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        params.put("access_token", access_token);
        params.put("expires_in", expires_in);
        // Takes the service's API path name as a string, not an int id, so it skips IdMaps.
        // Otherwise it builds the same v2/user/<name> path as getServiceUrl.
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("v2")
                .appendPath("user")
                .appendPath(service)
                .build();
        final StringResponse r = restPost(uri, params, EMPTY_MAP);
        if (r == null || r.status != 200)
            throw new ApiException(r);
        return r;
    }

    /**
     * The settings the server gives the app (feature switches, Facebook permissions...), a JSON
     * object. Returns the raw response unchecked; null on any network failure.
     */
    public static StringResponse getConfig() {
        // Sends no auth_token, so it can run before anyone signs in. execute returns null on any
        // exception, so callers must expect a null result.
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("config")
                .build();
        return restGet(uri, EMPTY_MAP, EMPTY_MAP);
    }

    /**
     * Sends DELETE to user/login with the token in the query string. The raw response is returned
     * unchecked and may be null, so a failed logout does not throw.
     */
    public static StringResponse destroyAuthToken(String auth_token)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("login")
                .build();
        final StringResponse r = restDelete(uri, params, EMPTY_MAP);
        return r;
    }

    /**
     * A GET on the same base/user path that createAccount POSTs to and putAccountSettings PUTs to.
     */
    public static PrivateUserResponse getPrivateUser(String auth_token)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP);
        return PrivateUserResponse.makeOrThrow(r);
    }

    /**
     * POSTs the phone-side tag as video[phone_tag] to the user's video collection; makeOrThrow
     * turns the reply into a VideoResponse.
     */
    public static VideoResponse getVideoByPhoneTag(String auth_token, String phone_tag)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        params.put("video[phone_tag]", phone_tag);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("videos")
                .build();
        final StringResponse r = restPost(uri, params, EMPTY_MAP);
        return VideoResponse.makeOrThrow(r);
    }

    /**
     * PUTs to user/videos/<urlkey> with a form body; setVideoPrivacy uses the same URI and method
     * and differs only in the field sent.
     */
    public static VideoResponse setVideoTitle(String auth_token, String video_urlkey, String title)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        params.put("video[title]", title);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("videos")
                .appendPath(video_urlkey)
                .build();
        final StringResponse r = restPut(uri, params, EMPTY_MAP);
        return VideoResponse.makeOrThrow(r);
    }

    /**
     * A DELETE has no body here, so restDelete sends the token as a query parameter on
     * user/videos/<urlkey>.
     */
    public static VideoResponse deleteVideo(String auth_token, String video_urlkey)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("videos")
                .appendPath(video_urlkey)
                .build();
        final StringResponse r = restDelete(uri, params, EMPTY_MAP);
        return VideoResponse.makeOrThrow(r);
    }

    /**
     * Who sees the video: 0 its owner only, 1 the owner's followers too, 2 everyone.
     */
    public static VideoResponse setVideoPrivacy(String auth_token, String video_urlkey, int privacy_level)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        // Sent as a decimal string, e.g. 2 becomes "2". The value is passed on without a range
        // check.
        params.put("video[privacy_level]", Integer.toString(privacy_level));
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("videos")
                .appendPath(video_urlkey)
                .build();
        final StringResponse r = restPut(uri, params, EMPTY_MAP);
        return VideoResponse.makeOrThrow(r);
    }

    /**
     * Reports the video as inappropriate. Throws on a null response and on any status other than
     * 200.
     */
    public static StringResponse reportVideo(String auth_token, String urlkey)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        // Uses the public videos/<urlkey> path, not the user's own user/videos collection, so it
        // applies to any video, not just the caller's.
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("videos")
                .appendPath(urlkey)
                .appendPath("report")
                .build();
        final StringResponse r = restPost(uri, params, EMPTY_MAP); // auth already has token param
        if (r == null || r.status != 200)
            throw new ApiException(r);
        return r;
    }
    
    /**
     * Paging: limit is sent as a decimal string, and "after" only when non-null, so the first page
     * omits it. For example, limit 20 and after null send auth_token and limit=20 only. The query
     * order follows HashMap iteration, not insertion order.
     */
    public static PublicVideoResponse getUserVideos(String urlkey, String auth_token, int limit, String after)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        params.put("limit", Integer.toString(limit));
        if (after != null) {
            params.put("after", after);
        }
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("users")
                .appendPath(urlkey)
                .appendPath("videos")
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP); // auth already has token param
        return PublicVideoResponse.makeOrThrow(r);
    }

    /**
     * The signed-in user's feed, paged like getUserVideos; there is no urlkey because the token
     * identifies the user.
     */
    public static PublicVideoResponse getFeedVideos(String auth_token, int limit, String after)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        params.put("limit", Integer.toString(limit));
        if (after != null) {
            params.put("after", after);
        }
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("feed")
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP); // auth already has token param
        return PublicVideoResponse.makeOrThrow(r);
    }

    /**
     * Videos in which the user with this urlkey is tagged, with the same limit and after paging as
     * getUserVideos.
     */
    public static PublicVideoResponse getTaggedVideos(String urlkey, String auth_token, int limit, String after)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        params.put("limit", Integer.toString(limit));
        if (after != null) {
            params.put("after", after);
        }
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("users")
                .appendPath(urlkey)
                .appendPath("tagged_in")
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP); // auth already has token param
        return PublicVideoResponse.makeOrThrow(r);
    }

    /**
     * The videos the user with this urlkey likes, paged as getUserVideos.
     */
    public static PublicVideoResponse getLikedVideos(String urlkey, String auth_token, int limit, String after)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        params.put("limit", Integer.toString(limit));
        if (after != null) {
            params.put("after", after);
        }
        // The path nests one level deeper than getUserVideos: users/<urlkey>/videos/likes.
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("users")
                .appendPath(urlkey)
                .appendPath("videos")
                .appendPath("likes")
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP); // auth already has token param
        return PublicVideoResponse.makeOrThrow(r);
    }

    /**
     * The videos whose title holds the keyword (a "#hashtag" too), paged as getUserVideos. A null
     * or empty keyword never reaches the network: it finds nothing.
     */
    public static PublicVideoResponse searchVideos(String auth_token, String keyword, int limit, String after)
            throws ApiException {
        // trim() makes a blank keyword such as "   " count as empty too. The locally built "[]"
        // with status 200 parses as an empty list.
        if (keyword == null || keyword.trim().length() == 0) {
            return PublicVideoResponse.makeOrThrow(new StringResponse("[]", 200));
        }
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        params.put("keyword", keyword);
        params.put("limit", Integer.toString(limit));
        if (after != null) {
            params.put("after", after);
        }
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("search")
                .appendPath("videos")
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP); // auth already has token param
        return PublicVideoResponse.makeOrThrow(r);
    }

    /**
     * The most used hashtags, a JSON array of {"name", "videos_count"}. Throws on a null response
     * and on any status other than 200.
     */
    public static StringResponse getTrendingHashtags(int offset, int limit)
            throws ApiException {
        // Sends no auth_token. offset and limit are decimal strings, e.g. offset 40 and limit 20
        // ask for the third page of 20.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("offset", Integer.toString(offset));
        params.put("limit", Integer.toString(limit));
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("public")
                .appendPath("hashtags")
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP); // no auth_token
        if (r == null || r.status != 200)
            throw new ApiException(r);
        return r;
    }

    /**
     * The hashtags that contain the keyword, as getTrendingHashtags gives them.
     */
    public static StringResponse searchHashtags(String auth_token, String keyword, int limit)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        // "partial" is sent in every call; the keyword is passed as given, without the blank check
        // that searchVideos does.
        params.put("type", "partial");
        params.put("keyword", keyword);
        params.put("limit", Integer.toString(limit));
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("search")
                .appendPath("hashtags")
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP); // auth already has token param
        if (r == null || r.status != 200)
            throw new ApiException(r);
        return r;
    }

    /**
     * A single video by urlkey, parsed as PublicVideoSingleResponse rather than as a list.
     */
    public static PublicVideoSingleResponse getVideo(String auth_token, String urlkey)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("videos")
                .appendPath(urlkey)
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP); // auth already has token param
        return PublicVideoSingleResponse.makeOrThrow(r);
    }

    /**
     * The signed-in user's own followed list; getUsersFollow reaches the same path with a user_id
     * added.
     */
    public static PublicUserResponse getUsersFollowing(String auth_token)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("following")
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP);
        return PublicUserResponse.makeOrThrow(r);
    }

    public static PublicUserResponse getUsersFollowers(String auth_token)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("followers")
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP);
        return PublicUserResponse.makeOrThrow(r);
    }

    /**
     * The followers (following false) or the followed (following true) of the user with this
     * urlkey.
     */
    public static PublicUserResponse getUsersFollow(String auth_token, String user_urlkey, boolean following)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        // The urlkey is sent under the name user_id on the same user/following or user/followers
        // paths as the two calls above.
        params.put("user_id", user_urlkey);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath(following ? "following" : "followers")
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP);
        return PublicUserResponse.makeOrThrow(r);
    }

    /**
     * GETs user/suggest/following; the other suggestion sources below use sibling paths under
     * user/suggest.
     */
    public static PublicUserResponse getUsersSuggested(String auth_token)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("suggest")
                .appendPath("following")
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP);
        return PublicUserResponse.makeOrThrow(r);
    }

    /**
     * Integer.MAX_VALUE as the limit means the loop stops only when the contacts run out.
     */
    public static PublicUserResponse getUsersSuggestedAddressBook(String auth_token, Context context)
            throws ApiException {
        return getUsersSuggestedAddressBook(auth_token, context, Integer.MAX_VALUE);
    }

    /**
     * Reads every email and phone row from the contacts provider, packs them into one JSON array
     * and POSTs it. Reading contacts needs the platform's contacts permission. A JSONException
     * leaves the result null instead of throwing.
     */
    public static PublicUserResponse getUsersSuggestedAddressBook(String auth_token, Context context, int limit)
            throws ApiException {
        PublicUserResponse result = null;
        try {
            final JSONArray json = new JSONArray();
            final ContentResolver cr = context.getContentResolver();
            Cursor cursor;
            // The selection keeps only rows whose MIME type is the email type or the phone type;
            // the constants are inlined, so there are no selection args.
            cursor = cr.query(Data.CONTENT_URI,
                    new String[] {Data._ID, Data.MIMETYPE, Data.DATA1},
                    Data.MIMETYPE + "='" + CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'" +
                            " OR " +
                            Data.MIMETYPE + "='" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                    null, null);
            final int columnIndexMimeType = cursor.getColumnIndex(Data.MIMETYPE);
            final int columnIndexData1 = cursor.getColumnIndex(Data.DATA1);
            // Counts rows read from the cursor, emails and phones alike, to compare with limit.
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    final String type = cursor.getString(columnIndexMimeType);
                    final String data1 = cursor.getString(columnIndexData1);
                    // Each row becomes its own object: an email "e" gives {"email":{"home":"e"}},
                    // and a phone "p" gives {"phone":{"home":"p"}}.
                    if (type.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        final JSONObject j =
                                new JSONObject().put("email",
                                        new JSONObject().put("home", data1));
                        json.put(j);
                    } else if (type.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                        final JSONObject j =
                                new JSONObject().put("phone",
                                        new JSONObject().put("home", data1));
                        json.put(j);
                    }
                    i++;
                } while (cursor.moveToNext() && i < limit);
            }
            cursor.close(); // Always do this
            final Map<String, String> params = new HashMap<String, String>();
            // The whole array goes out as JSON text in one form field, url-encoded by restPost.
            params.put("address_book", json.toString());
            params.put("auth_token", auth_token);
            final Uri uri = BASE_URI_API.buildUpon()
                    .appendPath("v2")
                    .appendPath("user")
                    .appendPath("suggest")
                    .appendPath("address_book")
                    .build();
            Log.d("FF", "sending to " + uri.toString());
            Log.d("FF", "  auth_token: " + (auth_token != null ? "(hidden)" : "(null)"));
            // Only the number of contacts is logged, never their addresses or numbers.
            Log.d("FF", "  address_book: " + json.length() + " contacts");
            final StringResponse r = restPost(uri, params, EMPTY_MAP);
            Log.d("FF", String.format("received: [%d] %s", r != null ? r.status : 0,
                    r != null && r.body != null ? r.body : "(null response)"));
            final PublicUserResponse pur = PublicUserResponse.makeOrThrow(r); // auth already has token param
            result = pur;
        } catch (final JSONException e) {
            // result stays null
        }
        return result;
    }

    public static PublicUserResponse getUsersSuggestedFacebook(String auth_token, Context context)
            throws ApiException {
        return getUsersSuggestedFacebook(auth_token, context, Integer.MAX_VALUE);
    }

    public static PublicUserResponse getUsersSuggestedFacebook(String auth_token, Context context, int limit)
            throws ApiException {
        // GETs user/suggest/facebook with the token in the query string and logs the reply body.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("suggest")
                .appendPath("facebook")
                .build();
        Log.d("FF", "sending to " + uri.toString());
        Log.d("FF", "  auth_token: " + (auth_token != null ? "(hidden)" : "(null)"));
        final StringResponse r = restGet(uri, params, EMPTY_MAP); // auth already has token param
        Log.d("FF", "received: " + (r != null && r.body != null ? r.body : "(null response)"));
        return PublicUserResponse.makeOrThrow(r);
    }

    public static PublicUserResponse getUsersSuggestedTwitter(String auth_token, Context context)
            throws ApiException {
        return getUsersSuggestedTwitter(auth_token, context, Integer.MAX_VALUE);
    }

    public static PublicUserResponse getUsersSuggestedTwitter(String auth_token, Context context, int limit)
            throws ApiException {
        // Same shape as the Facebook suggestion, on the user/suggest/twitter path; it also logs
        // the status, or 0 for a null response.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("suggest")
                .appendPath("twitter")
                .build();
        Log.d("FF", "sending to " + uri.toString());
        Log.d("FF", "  auth_token: " + (auth_token != null ? "(hidden)" : "(null)"));
        final StringResponse r = restGet(uri, params, EMPTY_MAP); // auth already has token param
        Log.d("FF", String.format("received: [%d] %s", r != null ? r.status : 0,
                r != null && r.body != null ? r.body : "(null response)"));
        return PublicUserResponse.makeOrThrow(r);
    }

    public static PublicUserResponse getUsersSuggestedSearch(String auth_token, Context context, String query)
            throws ApiException {
        return getUsersSuggestedSearch(auth_token, context, query, Integer.MAX_VALUE);
    }

    public static PublicUserResponse getUsersSuggestedSearch(String auth_token, Context context, String query, int limit)
            throws ApiException {
        Log.d("FF", "getUsersSuggestedSearch, query = " + query);
        StringResponse r;
        // Unlike searchVideos there is no trim, so a query of "  " still goes to the server. Only
        // null or "" give the local "[]" with status 200, which parses as an empty list.
        if (query == null || query.length() == 0) { 
            r = new StringResponse("[]", 200);
        } else {
            final Map<String, String> params = new HashMap<String, String>();
            params.put("auth_token", auth_token);
            // The search text goes out under the short name "q".
            params.put("q", query);
            final Uri uri = BASE_URI_API.buildUpon()
                    .appendPath("user")
                    .appendPath("suggest")
                    .appendPath("search")
                    .build();
            Log.d("FF", "sending to " + uri.toString());
            Log.d("FF", "  auth_token: " + (auth_token != null ? "(hidden)" : "(null)"));
            Log.d("FF", "  search: " + query);
            r = restGet(uri, params, EMPTY_MAP); // auth already has token param
        }    
        Log.d("FF", "received: " + (r != null && r.body != null ? r.body : "(null response)"));
        return PublicUserResponse.makeOrThrow(r);
    }

    /**
     * POSTs one urlkey to user/following; the reply is the followed user as a single object.
     */
    public static PublicUserSingleResponse followUser(String auth_token, String urlkey)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        params.put("urlkey", urlkey);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("following")
                .build();
        final StringResponse r = restPost(uri, params, EMPTY_MAP); // auth already has token param
        return PublicUserSingleResponse.makeOrThrow(r);
    }

    public static PublicUserSingleResponse getUserInfo(String auth_token, String urlkey)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("users")
                .appendPath(urlkey)
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP); // auth already has token param
        return PublicUserSingleResponse.makeOrThrow(r);
    }

    public static PublicUserResponse followUsers(String auth_token, List<String> urlkeys)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        // Joins the keys with ";", e.g. ["a","b"] becomes "a;b". The same endpoint as followUser
        // then gets return_type=array, so the reply parses as a list.
        params.put("urlkey", TextUtils.join(";", urlkeys));
        params.put("return_type", "array");
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("following")
                .build();
        final StringResponse r = restPost(uri, params, EMPTY_MAP); // auth already has token param
        return PublicUserResponse.makeOrThrow(r);
    }

    /**
     * Sends DELETE to user/following/<urlkey>. Status 200 and 404 both give true; a null response
     * or any other status gives false, so failure is reported by the result rather than by
     * throwing.
     */
    public static boolean unfollowUser(String auth_token, String urlkey)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("following")
                .appendPath(urlkey)
                .build();
        final StringResponse r = restDelete(uri, params, EMPTY_MAP); // auth already has token param
        return r != null && (r.status == 200 || r.status == 404);
    }

    /**
     * GETs user/suggest/tagging and parses the reply as a list of actors that can be passed to
     * tagActor.
     */
    public static RecommendedActorResponse getActorsSuggested(String auth_token)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        Log.d("AUTH", "auth_token is " + (auth_token != null ? "(hidden)" : "(null)"));
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("suggest")
                .appendPath("tagging")
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP); // auth already has token param
        return RecommendedActorResponse.makeOrThrow(r);
    }

    /**
     * POSTs to videos/<video_urlkey>/actors. Only the non-null fields of the description are sent,
     * so an actor can be named by urlkey, by facebook_id, or only by first and last name.
     */
    public static PublicUserSingleResponse tagActor(
            String video_urlkey, String auth_token, RecommendedActor.Description actor)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        if (actor.urlkey != null)
            params.put("actor[urlkey]", actor.urlkey);
        if (actor.facebook_id != null)
            params.put("actor[facebook_id]", actor.facebook_id);
        if (actor.first_name != null)
            params.put("actor[first_name]", actor.first_name);
        if (actor.last_name != null)
            params.put("actor[last_name]", actor.last_name);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("videos")
                .appendPath(video_urlkey)
                .appendPath("actors")
                .build();
        final StringResponse r = restPost(uri, params, EMPTY_MAP); // auth already has token param
        return PublicUserSingleResponse.makeOrThrow(r);
    }

    /**
     * The same request as tagActor, authorized by an upload_token instead of an auth_token. The
     * raw response, possibly null, is returned without a status check.
     */
    public static StringResponse tagActorWithUploadToken(
            String video_urlkey, String upload_token, RecommendedActor.Description actor)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("upload_token", upload_token);
        if (actor.urlkey != null)
            params.put("actor[urlkey]", actor.urlkey);
        if (actor.facebook_id != null)
            params.put("actor[facebook_id]", actor.facebook_id);
        if (actor.first_name != null)
            params.put("actor[first_name]", actor.first_name);
        if (actor.last_name != null)
            params.put("actor[last_name]", actor.last_name);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("videos")
                .appendPath(video_urlkey)
                .appendPath("actors")
                .build();
        final StringResponse r = restPost(uri, params, EMPTY_MAP);
        return r;
    }

    /**
     * Sends DELETE to videos/<video_urlkey>/actors/<actor_urlkey> with the token in the query
     * string.
     */
    public static RemoveTagResponse removeTag(
            String video_urlkey, String actor_urlkey, String auth_token)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("videos")
                .appendPath(video_urlkey)
                .appendPath("actors")
                .appendPath(actor_urlkey)
                .build();
        final StringResponse r = restDelete(uri, params, EMPTY_MAP); // auth already has token param
        return RemoveTagResponse.makeOrThrow(r);
    }

    /**
     * GETs the videos/<urlkey>/responses collection; createLike and createComment POST to that
     * same path.
     */
    public static FeedbackResponse getVideoResponses(String urlkey, String auth_token)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("videos")
                .appendPath(urlkey)
                .appendPath("responses")
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP); // auth already has token param
        return FeedbackResponse.makeOrThrow(r);
    }

    public static FeedbackSingleResponse createLike(String urlkey, long liked_at, String auth_token)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        // DateFormatHolder turns the epoch milliseconds into the text format the server expects;
        // createComment formats written_at the same way.
        params.put("like[liked_at]", DateFormatHolder.format(liked_at));
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("videos")
                .appendPath(urlkey)
                .appendPath("responses")
                .build();
        final StringResponse r = restPost(uri, params, EMPTY_MAP);
        return FeedbackSingleResponse.makeOrThrow(r);
    }

    public static FeedbackSingleResponse createComment(
            String urlkey, String message, long written_at, String auth_token)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        // Same path as createLike; only the form fields differ (comment[...] instead of
        // like[...]).
        params.put("comment[message]", message);
        params.put("comment[written_at]", DateFormatHolder.format(written_at));
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("videos")
                .appendPath(urlkey)
                .appendPath("responses")
                .build();
        final StringResponse r = restPost(uri, params, EMPTY_MAP);
        return FeedbackSingleResponse.makeOrThrow(r);
    }

    /**
     * The int service id becomes a path segment through IdMaps, giving
     * videos/<urlkey>/share/<service name>.
     */
    public static ShareResponse shareUsingService(
            String urlkey, String message, String auth_token, int service)
            throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        params.put("message", message);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("videos")
                .appendPath(urlkey)
                .appendPath("share")
                .appendPath(IdMaps.mServiceApiName.get(service))
                .build();
        final StringResponse r = restPost(uri, params, EMPTY_MAP); // auth already has token param                
        return ShareResponse.makeOrThrow(r);
    }

    public static NotificationResponse getNotifications(String auth_token, String since) throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        // since is sent only when non-null, so a null since fetches without that filter.
        if (since != null)
            params.put("since", since);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("notifications")
                .build();
        final StringResponse r = restGet(uri, params, EMPTY_MAP);
        return NotificationResponse.makeOrThrow(r);
    }

    /**
     * Sends no auth_token, so it works before sign-in.
     */
    public static BetaVersionsUtils.BetaVersionsResponse getBetaVersions() throws ApiException {
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("beta_versions")
                .build();
        final StringResponse r = restGet(uri, EMPTY_MAP, EMPTY_MAP); // no auth_token
        return BetaVersionsUtils.BetaVersionsResponse.makeOrThrow(r);
    }
    
    /**
     * POSTs the device's push registration string as "content" with service "android". Anything
     * but status 200, or a null response, throws.
     */
    public static StringResponse registerC2DM(String auth_token, String registration) throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        params.put("service", "android");
        params.put("content", registration);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("phone_push")
                .build();
        final StringResponse r = restPost(uri, params, EMPTY_MAP);
        if (r == null || r.status != 200)
            throw new ApiException(r);
        return r;
    }

    /**
     * The same path and fields as registerC2DM, sent as a DELETE with everything in the query
     * string. The raw response, possibly null, comes back unchecked.
     */
    public static StringResponse unregisterC2DM(String auth_token, String registration) throws ApiException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        params.put("service", "android");
        params.put("content", registration);
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .appendPath("phone_push")
                .build();
        final StringResponse r = restDelete(uri, params, EMPTY_MAP);
        return r;
    }

    /**
     * Sends one chunk of a video as the raw PUT body to upload_chunk on the upload host. The
     * metadata travels in headers, not in a form. ByteArrayEntity sends the whole array, so buf
     * must be exactly the chunk's length. The request goes straight to execute, so it carries no
     * Accept header, only the common ones execute adds.
     */
    public static UploadChunkResponse callBackendUploadChunk(String token, byte[] buf, int sequence_number, String video_urlkey) throws ApiException {
        final HttpEntity entity = new ByteArrayEntity(buf);
        final Uri uri = BASE_URI_VIDEO.buildUpon()
                .appendPath("upload_chunk")
                .build();
        final HttpPut method = new HttpPut(uri.toString());
        method.addHeader("X-Protocol-Version", "1");
        method.addHeader("X-SC-videotag", video_urlkey);
        // Both the videotag and the videourlkey headers carry the same urlkey.
        method.addHeader("X-SC-videourlkey", video_urlkey);
        method.addHeader("X-SC-sequence", Integer.toString(sequence_number));
        method.addHeader("X-SCAuthorization", token);
        method.setEntity(entity);
        final StringResponse r = execute(method, null);
        return UploadChunkResponse.makeOrThrow(r);
    }

    public static VideoUploadedResponse callBackendVideoUploaded(String token, String video_urlkey, String mime_type, long start_time, float duration, String title)
            throws ApiException {
        // The metadata is sent both as params and as headers
        final Map<String, String> params = new HashMap<String, String>();
        params.put("format", mime_type);
        // Dividing by 1000 turns milliseconds into seconds, e.g. 12500 becomes "12.5". The result
        // is float division, so fractions are kept.
        params.put("set_length", Float.toString(duration / 1000));
        params.put("set_started_at", DateFormatHolder.format(start_time));
        if (title != null) {
            params.put("set_title", title);
        }
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Protocol-Version", "1");
        headers.put("X-SC-videourlkey", video_urlkey);
        headers.put("X-SCAuthorization", token );
        headers.put("X-SC-videotag", video_urlkey);
        headers.put("X-SC-format", mime_type );
        headers.put("X-SC-set_started_at", DateFormatHolder.format(start_time));
        headers.put("X-SC-set_length", Float.toString(duration / 1000));
        if (title != null) {
            headers.put("X-SC-set_title", title);
        }
        // Uses the upload host, like callBackendUploadChunk, and not the API host.
        final Uri uri = BASE_URI_VIDEO.buildUpon()
                .appendPath("video_uploaded")
                .build();
        final StringResponse r = restPost(uri, params, headers);
        return VideoUploadedResponse.makeOrThrow(r);
    }

    /**
     * GETs videos/<urlkey>/inc_views without a token and ignores the result. restGet returns null
     * instead of throwing, so this call never fails visibly.
     */
    public static void notifyBackendOfVideoPlay(String urlkey){
        final Uri uri = BASE_URI_API.buildUpon()
                .appendPath("videos")
                .appendPath(urlkey)
                .appendPath("inc_views")
                .build();
        Log.d("API", "notifyBackendOfVideoPlay");
        restGet(uri, EMPTY_MAP, EMPTY_MAP);
    }

    /**
     * GETs the same base/user path as getPrivateUser but returns the raw response, possibly null,
     * without parsing it.
     */
    public static StringResponse getAccountSettings(String auth_token) {
        Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .build();
        final Map<String, String> params = new HashMap<String, String>();
        params.put("auth_token", auth_token);
        debugLogMap("ACT GET", params);
        return restGet(uri, params, EMPTY_MAP); // auth already has token param        
    }

    public static StringResponse putAccountSettings(String auth_token, Map<String, String> params) {
        Uri uri = BASE_URI_API.buildUpon()
                .appendPath("user")
                .build();
        // Writes the token into the caller's map, so the map must be mutable. An unmodifiable one,
        // such as EMPTY_MAP, throws UnsupportedOperationException, and the caller's map still
        // holds the token afterwards.
        params.put("auth_token", auth_token);
        debugLogMap("ACT PUT", params);
        return restPut(uri, params, EMPTY_MAP); // auth already has token param
    }

    /**
     * Writes one log line of "key = value; " pairs in HashMap order. For example,
     * {"user[email]":"e","user[password]":"x"} logs "user[email] = e; user[password] = (hidden); "
     * in some order.
     */
    public static void debugLogMap(String prefix, Map<String, String> map) {
        String msg = "";
        for (String k : map.keySet()) {
            // credentials are not written to the log
            final String value = k.equals("auth_token") || k.contains("password") ? "(hidden)" : map.get(k);
            msg += k + " = " + value + "; ";
        }
        Log.d(prefix, msg);
    }

    /**
     * GETs the URI only when its host is the API's own domain, one of its subdomains, or the host
     * of SERVER. Any other host is dropped silently. A URI without a host makes host.equals throw,
     * which the catch swallows like every other failure.
     */
    public static void pingUri(Uri uri) {
        try {
            final String host = uri.getHost();
            if (host.equals("videoshare.example") || host.endsWith(".videoshare.example")
                    || SERVER != null && host.equals(Uri.parse("http://" + SERVER).getHost())) {
                restGet(uri, EMPTY_MAP, EMPTY_MAP);
            }
        } catch (final Throwable e) {
            // ignored
        }
    }

    /**
     * Uri.parse does not validate, so a malformed string still reaches pingUri, where a missing
     * host is caught.
     */
    public static void pingUrl(String url) {
        pingUri(Uri.parse(url));
    }

    private static String getLocaleString() {
        // The default locale's toString, e.g. "en_US", sent by execute as X-Locale.
        return Locale.getDefault().toString();
    }

    /**
     * GET has no body, so the parameters go into the query string, where Uri.Builder
     * percent-encodes each key and value. The JSON Accept header comes first, then any extra
     * headers.
     */
    private static StringResponse restGet(Uri uri, Map<String, String> params, Map<String, String> additionalHeaders) {
        final Uri.Builder uriBuilder = uri.buildUpon();
        for (final String k : params.keySet()) {
            uriBuilder.appendQueryParameter(k, params.get(k));
        }
        final HttpGet method = new HttpGet(uriBuilder.build().toString());
        method.addHeader("Accept", "application/json");
        for (final String k : additionalHeaders.keySet()) {
            method.addHeader(k, additionalHeaders.get(k));
        }
        return execute(method, null );
    }

    /**
     * Sends the parameters as an application/x-www-form-urlencoded body in UTF-8, e.g. {"email":"a
     * b"} becomes "email=a+b". The query string stays empty, so the token travels in the body.
     */
    private static StringResponse restPost(Uri uri, Map<String, String> params, Map<String, String> additionalHeaders) {
        final HttpPost method = new HttpPost(uri.toString());
        method.addHeader("Accept", "application/json");

        for (final String k : additionalHeaders.keySet()) {
            method.addHeader(k, additionalHeaders.get(k));
        }

        final List<NameValuePair> p = new ArrayList<NameValuePair>();
        for (final String k : params.keySet()) {
            p.add(new BasicNameValuePair(k, params.get(k)));
        }
        try {
            // UTF-8 is always available on the platform, so the catch below exists only because
            // the constructor declares the exception.
            method.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
            return execute(method, null );
        } catch (final UnsupportedEncodingException e) {
            // shouldn't happen - if so, something is corrupted in the system
            throw new IllegalStateException(e);
        }
    }

    /**
     * Identical to restPost except for the PUT method: form body, UTF-8, JSON Accept header first.
     */
    private static StringResponse restPut(Uri uri, Map<String, String> params, Map<String, String> additionalHeaders) {
        final HttpPut method = new HttpPut(uri.toString());
        method.addHeader("Accept", "application/json");
        for (final String k : additionalHeaders.keySet()) {
            method.addHeader(k, additionalHeaders.get(k));
        }
        final List<NameValuePair> p = new ArrayList<NameValuePair>();
        for (final String k : params.keySet()) {
            p.add(new BasicNameValuePair(k, params.get(k)));
        }
        try {
            method.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
            return execute(method, null );
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * HttpDelete cannot carry an entity in this HttpClient, so the parameters, auth_token
     * included, go into the query string as in restGet.
     */
    private static StringResponse restDelete(Uri uri, Map<String, String> params, Map<String, String> additionalHeaders) {
        final Uri.Builder uriBuilder = uri.buildUpon();
        for (final String k : params.keySet()) {
            uriBuilder.appendQueryParameter(k, params.get(k));
        }
        final HttpDelete method = new HttpDelete(uriBuilder.build().toString());
        method.addHeader("Accept", "application/json");
        for (final String k : additionalHeaders.keySet()) {
            method.addHeader(k, additionalHeaders.get(k));
        }
        return execute(method, null );
    }

    /**
     * Method returns null on error.
     */
    private static StringResponse execute(HttpUriRequest request, String summary) {
        StringResponse result = null;

        // Added on every request, after the method-specific headers, so the server sees the SDK
        // level, device model, locale and app version on each call.
        request.addHeader("X-Android-sdk-int", Integer.toString(Build.VERSION.SDK_INT));
        request.addHeader("X-Android-model", Build.MODEL);
        request.addHeader("X-Locale", getLocaleString());
        request.addHeader("X-App-Version", CytetiaApplication.getAppVersionName());

        try {
            final HttpResponse res = sHttpClient.execute(request);
            final int statusCode = res.getStatusLine().getStatusCode();

            String result_str = "";
            final HttpEntity entity = res.getEntity();
            // A reply without an entity, e.g. status 204, leaves the body as "".
            if (entity != null) {
                try {
                    // UTF-8 is used only when the reply declares no charset. The finally block
                    // releases the connection back to the pool even if reading fails.
                    result_str = EntityUtils.toString(entity, HTTP.UTF_8);
                } finally {
                    entity.consumeContent();
                }
            }

            result = new StringResponse(result_str, statusCode);
        } catch (final Exception e) {
            // Aborting frees the pooled connection that the failed request held, so later calls on
            // the shared client are not left waiting for it.
            request.abort(); // releases the connection
            result = null;
        }
        return result;
    }

    /**
     * One client serves every call in the app from any thread. Its static initializer runs before
     * the fields at the end of the class, but buildHttpClient reads only the compile-time
     * constants above.
     */
    private final static HttpClient sHttpClient = buildHttpClient();

    private static HttpClient buildHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);
        HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
        // Turning off Expect: 100-continue sends each POST or PUT body at once, without waiting
        // for the server's interim reply.
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpProtocolParams.setHttpElementCharset(params, HTTP.UTF_8);
        // Set the specified user agent on all requests.
        HttpProtocolParams.setUserAgent(params, "Cytetia Android");
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Port 80 for plain http (as used with SERVER) and port 443 for https, with the platform's
        // default socket factories.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The thread-safe manager pools connections, so concurrent requests from different threads
        // can share sHttpClient.
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(manager, params);
        // ask for gzipped responses
        client.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                // A request that already names an encoding keeps its own header; gzip is added
                // only when the header is absent.
                if (request != null && !request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }

        });
        // gunzip responses
        client.addResponseInterceptor(new HttpResponseInterceptor() {
            // Runs before execute reads the body. If the entity declares gzip among its content
            // encodings, it is replaced by a wrapper that inflates on read, so EntityUtils sees
            // plain text.
            public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
                if (response == null) return;
                final HttpEntity entity = response.getEntity();
                if (entity == null) return;
                final Header ceheader = entity.getContentEncoding();
                if (ceheader != null) {
                    for (final HeaderElement codec : ceheader.getElements()) {
                        // The match ignores case, so "GZIP" and "gzip" are both unzipped; any
                        // other encoding is left untouched.
                        if (codec.getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                        }

                    }

                }

            }

        });
        return client;
    }

    /**
     * Decorates an entity so its content is read through gzip inflation; every other method passes
     * through to the wrapped entity.
     */
    private static class GzipDecompressingEntity extends HttpEntityWrapper {
        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException {

            // the wrapped entity's getContent() decides about repeatability
            InputStream wrappedin = wrappedEntity.getContent();

            // Each call wraps a fresh stream from the wrapped entity, so it can be read again only
            // if that entity allows it.
            return new GZIPInputStream(wrappedin);
        }

        /**
         * Returning -1 marks the length as unknown, so readers such as EntityUtils read until the
         * stream ends instead of trusting the compressed size.
         */
        @Override
        public long getContentLength() {
            // length of ungzipped content is not known
            return -1;
        }

    }

    /**
     * The system property "cytetia.server" (host:port, such as 127.0.0.1:8080) points both base
     * URLs at a stand-in backend over plain http. Unset, as on a device, the app's own hosts apply.
     */
    private static final String SERVER = System.getProperty("cytetia.server");
    private static final String BASE_URL_API = SERVER != null ? "http://" + SERVER + "/api/" : "https://api.videoshare.example/api/";
    private static final Uri BASE_URI_API = Uri.parse(BASE_URL_API);
    /**
     * With SERVER set, both bases point at the same host, so uploads and API calls reach one
     * backend.
     */
    private static final String BASE_URL_VIDEO = SERVER != null ? "http://" + SERVER + "/api/" : "https://upload.videoshare.example/api/";
    /**
     * Shared and read-only; restGet, restPost, restPut and restDelete only iterate the maps they
     * get, so it can stand for no parameters or no extra headers.
     */
    private static final Map<String, String> EMPTY_MAP = Collections.unmodifiableMap(new HashMap<String, String>());
    private static final Uri BASE_URI_VIDEO = Uri.parse(BASE_URL_VIDEO);

    private Api() { // this class should be noninstantiable.
    }
}
