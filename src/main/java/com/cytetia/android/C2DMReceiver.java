/*
 * Registers the device for C2DM push, reports the registration ID to the server, and turns
 * incoming push payloads into status-bar notifications. Registration state lives in a private
 * SharedPreferences file tagged with a version number. ensureRegistered and unregister start the
 * C2DM service; onRegistered stores the ID, marks it queued and calls Api.registerC2DM, and on
 * failure hands the ID to WorkHandler, which calls onRegistered again after a doubling delay.
 * onMessage checks that the payload is for the signed-in user and queries a refresh URI for the
 * video. It then picks one of five nested helpers by the reason extra; each builds text and an
 * Intent and calls showNotification, which routes the tap through RedirectActivity.
 */
package com.cytetia.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.ApiException;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.UIUtils;

/**
 * Device registration and message receiver for Cytetia, using
 * Android C2DM. It provides crude, temporary data storage and
 * scheduled work item queuing for C2DM tasks.
 */
public class C2DMReceiver extends C2DMBaseReceiver {
    private static final String TAG = "Cytetia C2DMReceiver";
    /**
     * Preference keys in the file named by PREFS_NAME. The state key holds one of the three
     * REG_STATE_ values below and is trusted only when the version key matches REG_STATE_VERSION.
     */
    private static final String DEVICE_REGISTRATION_ID = "device_registration_id";
    private static final String DEVICE_REGISTRATION_STATE_VERSION = "device_registration_state_version";
    private static final String DEVICE_REGISTRATION_STATE = "device_registration_state";
    private static final String REG_STATE_REGISTERED = "registered";
    private static final String REG_STATE_NOT_REGISTERED = "not_registered";
    private static final String REG_STATE_QUEUED_REGISTRATION = "queued_registration";
    /**
     * Written with every state change and checked on every read. A stored state whose version
     * differs, including a file with no version saved (read as 0), is treated as unknown, so
     * raising this number makes every signed-in device register again.
     */
    private static final int REG_STATE_VERSION = 3;
    private static final String PREFS_NAME = "com.cytetia.android.c2dm";

    /**
     * Used as the notification ID by all five payload handlers, so each new push notification
     * replaces whichever one is still showing instead of stacking beside it.
     */
    static final int NOTI_TAGGED = 200;
    private static final String PUSH_ACCOUNT = "push-sender@mail.example";

    /**
     * Set in onCreate; showNotification depends on it, so notifications can only be posted after
     * the service has been created.
     */
    private NotificationManager mNotificationManager;
    /**
     * Created once and then reused; the looper it runs on is fixed by the first getWorkHandler
     * call, which onCreate makes with the main looper.
     */
    private WorkHandler mWorkHandler;

    public C2DMReceiver() {
        // The same sender constant is sent as the sender extra of the REGISTER intent in
        // ensureRegistered.
        super(PUSH_ACCOUNT);
    }

    /**
     * Starts a C2DM registration unless the user is signed out or the stored state already says
     * registered. A null state (never stored, or stored under another version), a queued state and
     * a not-registered state all lead to a new REGISTER request; the resulting ID is handled in
     * onRegistered.
     */
    public static void ensureRegistered(Context context) {
        // No permission to push if we're not signed in!
        if (Prefs.getAuthToken(context) == null)
            return;

        // Device is already registered with server, nothing to do!
        if (REG_STATE_REGISTERED.equals(getDeviceRegistrationState(context)))
            return;

        // Reregister our client to ensure it's enabled
        Intent registrationIntent = new Intent(
                "com.google.android.c2dm.intent.REGISTER");
        // The broadcast PendingIntent in the app extra is how the C2DM service learns which
        // application is asking; the sender extra names the account that may push to it.
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(context,
                0, new Intent(), 0)); // boilerplate
        registrationIntent.putExtra("sender", PUSH_ACCOUNT);
        context.startService(registrationIntent);
    }

    /**
     * Marks the device not registered before asking C2DM to drop it, so a later ensureRegistered
     * call from a signed-in user sends a fresh REGISTER request; onUnregistered only logs the
     * outcome.
     */
    public static void unregister(Context context) {
        setDeviceRegistrationState(context, REG_STATE_NOT_REGISTERED);

        Intent unregIntent = new Intent(
                "com.google.android.c2dm.intent.UNREGISTER");
        unregIntent.putExtra("app",
                PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        context.startService(unregIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Retries wait on the main looper: the worker's looper quits when the service stops itself.
        getWorkHandler(getMainLooper());
    }

    /**
     * Saves the ID, then marks the state queued before the network call. If Api.registerC2DM
     * throws, or the process dies mid-call, the stored state is not registered and
     * ensureRegistered will try again. Success marks it registered and resets the backoff to one
     * second; an ApiException schedules this same method to run again through WorkHandler with the
     * same ID.
     */
    @Override
    public void onRegistered(Context context, String registrationId) {
        Log.d(TAG, "onRegistered " + registrationId);

        setDeviceRegistrationId(context, registrationId);
        setDeviceRegistrationState(context, REG_STATE_QUEUED_REGISTRATION);

        try {
            // The auth token is read through Prefs with this service as the context, not the
            // context argument.
            Api.registerC2DM(Prefs.getAuthToken(this), registrationId);

            // Woohoo, it worked!
            setDeviceRegistrationState(context, REG_STATE_REGISTERED);

            // Reset the retry backoff for the next failure
            getWorkHandler().resetDelay();
        } catch (ApiException e) {
            // Registration failed, try again later
            getWorkHandler().retryRegister(registrationId);
        }
    }

    @Override
    public void onUnregistered(Context context) {
        Log.d(TAG, "onUnregistered");
    }

    /**
     * Returns the existing handler; the current thread's looper is used only if none exists yet,
     * which onCreate normally prevents by creating it on the main looper.
     */
    private WorkHandler getWorkHandler() {
        return getWorkHandler(null);
    }

    /**
     * Lazily creates the single handler. Once it exists, the looper argument is ignored, so a
     * later call with a different looper still gets the handler bound to the first one.
     */
    private WorkHandler getWorkHandler(Looper looper) {
        if (mWorkHandler == null) {
            if (looper == null)
                looper = Looper.myLooper();
            mWorkHandler = new WorkHandler(looper);
        }
        return mWorkHandler;
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.d(TAG, "onError " + errorId);
    }

    /**
     * Handles one push. Every extra is logged, and a ping_url is requested before any other check.
     * The rest runs only when the you extra equals the stored user urlkey; TextUtils.equals treats
     * two nulls as equal, so a payload without you matches a user with no stored urlkey. An
     * unknown or missing reason posts nothing but still performs the prefetch query.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.d(TAG, "onMessage " + intent.getExtras());
        Bundle payload = intent.getExtras();

        // A push with no extras is ignored entirely.
        if (payload != null) {
            for (String key : payload.keySet()) {
                Log.d(TAG, key + " : '" + payload.get(key) + "'");
            }

            final String ping_url = payload.getString("ping_url");
            if (ping_url != null) {
                // Runs for any payload carrying ping_url, even one meant for another user, because
                // it comes before the recipient check.
                Api.pingUrl(ping_url);
            }

            final String you = payload.getString("you");
            final String current_user_urlkey = Prefs
                    .getUserUrlkey(C2DMReceiver.this);
            final boolean isRecipientCurrentUser = TextUtils.equals(you,
                    current_user_urlkey);
            if (!isRecipientCurrentUser) {
                return;
            }

            // Get the type of notification that was sent.
            final String reason = payload.getString("reason");

            // Prefetching stuff
            final String video_urlkey = payload.getString("video");
            Log.d("PREFETCH", String.format("video_urlkey is %s", video_urlkey));

            // The refresh URI for the pushed video is queried before any notification is built.
            // Its rows are never read, only counted and logged, and the cursor is closed straight
            // away.
            Uri refreshUri = ApiContract.PublicVideos
                    .buildVideoUriRefresh(video_urlkey);
            ContentResolver resolver = context.getContentResolver();

            Cursor c1 = resolver.query(refreshUri, null, null, null, null);
            Log.d("PREFETCH", String.format("cursor row count: %d",
                    c1.getCount()));
            boolean hasValue = c1.moveToFirst();
            if (!hasValue) {
                Log.d("PREFETCH", "That's funny, prefetch returned no rows...");
            }
            c1.close();

            // Chooses the handler by the reason extra. Matches are exact and case-sensitive, and
            // any other value falls through with no notification.
            if ("tagged".equals(reason)) {
                Tagged.show(this, payload);

            } else if ("comment".equals(reason)) {
                Comment.show(this, payload);

            } else if ("followed".equals(reason)) {
                Followed.show(this, payload);

            } else if ("like_your_video".equals(reason)) {
                LikeYourVideo.show(this, payload);

            } else if ("upload".equals(reason)) {
                Upload.show(this, payload);
            }
        }
    }

    /**
     * Posts an auto-cancelling notification whose tap opens RedirectActivity instead of the
     * intent's own target. The original component and the notification ID ride along as extras.
     * RedirectActivity restores that component only when it belongs to this package; otherwise it
     * goes home.
     */
    private void showNotification(int id, long when, CharSequence ticker,
            Intent intent, CharSequence title, CharSequence content) {
        final Notification notification = new Notification(
                R.drawable.ic_stat_notify, ticker, when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        final Context context = getApplicationContext();

        // Pass link associated with notification as intent extra, allowing it
        // to be finished later
        intent.putExtra("com.cytetia.android.intent.extra.NOTIFICATION_ID", id);
        // getComponent must be read before setClass below replaces it; swapping the two lines
        // would store RedirectActivity as the target.
        intent.putExtra("com.cytetia.android.intent.extra.COMPONENT",
                intent.getComponent());
        intent.setClass(context, RedirectActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        // setLatestEventInfo is gone from the platform: the same title, text and intent go in
        // directly, and the system builds the view from them.
        notification.contentIntent = pendingIntent;
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, content);
        mNotificationManager.notify(id, notification);
    }

    /**
     * Uses commit, which writes synchronously on the calling thread before returning.
     */
    private static void setDeviceRegistrationId(Context c,
            String deviceRegistrationId) {
        SharedPreferences globalSettings = getPrefs(c);
        SharedPreferences.Editor settingsEditor = globalSettings.edit();
        settingsEditor.putString(DEVICE_REGISTRATION_ID, deviceRegistrationId);
        settingsEditor.commit();
    }

    /**
     * Returns null when no ID has been stored; unlike the state, the ID is not version-checked.
     */
    public static String getDeviceRegistrationId(Context c) {
        SharedPreferences globalSettings = getPrefs(c);
        return globalSettings.getString(DEVICE_REGISTRATION_ID, null);
    }

    /**
     * Stores the state together with the current REG_STATE_VERSION in one commit, so a freshly
     * written state always passes the version check in getDeviceRegistrationState.
     */
    private static void setDeviceRegistrationState(Context c,
            String deviceRegistrationState) {
        SharedPreferences globalSettings = getPrefs(c);
        SharedPreferences.Editor settingsEditor = globalSettings.edit();
        settingsEditor.putString(DEVICE_REGISTRATION_STATE,
                deviceRegistrationState);
        settingsEditor
                .putInt(DEVICE_REGISTRATION_STATE_VERSION, REG_STATE_VERSION);
        settingsEditor.commit();
    }

    /**
     * Returns null, not the stored string, when the saved version is missing (read as 0) or
     * differs from REG_STATE_VERSION. For example, a state saved under version 2 reads as null,
     * which ensureRegistered treats like any unregistered state.
     */
    private static String getDeviceRegistrationState(Context c) {
        SharedPreferences globalSettings = getPrefs(c);
        int version = globalSettings.getInt(DEVICE_REGISTRATION_STATE_VERSION,
                0);
        if (version != REG_STATE_VERSION)
            return null;
        return globalSettings.getString(DEVICE_REGISTRATION_STATE, null);
    }

    private static SharedPreferences getPrefs(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Handle {type:"tagged"} notifications.
     */
    private static class Tagged {
        /**
         * Builds a tagged notification. The video and owner urlkeys from the payload pick the
         * video whose comments open on tap, and the title and owner name fill the three text
         * variants.
         */
        public static void show(C2DMReceiver context, Bundle data) {
            // Pull elements from the payload to populate notification
            String videoId = data.getString("video"); // "urlkey" of incoming
                                                      // "video"
            String videoTitle = data.getString("video_title");

            /* owner */String ownerId = data.getString("owner");
            String ownerName = data.getString("owner_name");

            CharSequence ticker = getTicker(context, videoTitle, ownerName);
            CharSequence title = getTitle(context, videoTitle, ownerName);
            CharSequence content = getContent(context, videoTitle, ownerName);
            Intent intent = UIUtils.IntentBuilder.buildVideoDetailComments(context, videoId, ownerId);
            context.showNotification(NOTI_TAGGED, System.currentTimeMillis(),
                    ticker, intent, title, content);
        }

        /**
         * Each getter picks the _notitle resource when the video title is null or empty. Both
         * arguments are passed either way, and String.format ignores any argument the chosen
         * pattern does not use. The result is parsed as HTML, so markup in the resource or in
         * payload values becomes styled text.
         */
        private static CharSequence getTicker(Context context,
                String videoTitle, String ownerName) {
            final int id = TextUtils.isEmpty(videoTitle) ? R.string.notification_tagged_ticker_notitle
                    : R.string.notification_tagged_ticker;
            return Html.fromHtml(context.getString(id, videoTitle, ownerName));
        }

        private static CharSequence getTitle(Context context,
                String videoTitle, String ownerName) {
            final int id = TextUtils.isEmpty(videoTitle) ? R.string.notification_tagged_title_notitle
                    : R.string.notification_tagged_title;
            return Html.fromHtml(context.getString(id, videoTitle, ownerName));
        }

        private static CharSequence getContent(Context context,
                String videoTitle, String ownerName) {
            final int id = TextUtils.isEmpty(videoTitle) ? R.string.notification_tagged_content_notitle
                    : R.string.notification_tagged_content;
            return Html.fromHtml(context.getString(id, videoTitle, ownerName));
        }
    }

    /**
     * Handle {type:"comment"} notifications.
     */
    private static class Comment {
        /**
         * Unlike Tagged, the owner passed to the intent is the signed-in user's urlkey, not a
         * payload field; the commenter name and message go into all three texts.
         */
        public static void show(C2DMReceiver context, Bundle data) {
            // Pull elements from the payload to populate notification
            String videoId = data.getString("video"); // "urlkey" of incoming
                                                      // "video"
            String videoTitle = data.getString("video_title");

            String nameTitle = data.getString("commenter_name");

            String commentTitle = data.getString("comment_message");

            CharSequence ticker = getTicker(context, videoTitle, nameTitle,
                    commentTitle);
            CharSequence title = getTitle(context, videoTitle, nameTitle,
                    commentTitle);
            CharSequence content = getContent(context, videoTitle, nameTitle,
                    commentTitle);
            String video_owner_id = Prefs.getUserUrlkey(context);
            Intent intent = UIUtils.IntentBuilder.buildVideoDetailComments(context, videoId, video_owner_id);
            context.showNotification(NOTI_TAGGED, System.currentTimeMillis(),
                    ticker, intent, title, content);
        }

        /**
         * Same fallback as in Tagged: the _notitle resource is chosen for a null or empty title,
         * and the commenter name and message are passed as the second and third format arguments.
         */
        private static CharSequence getTicker(Context context,
                String videoTitle, String ownerName, String commentMessage) {
            final int id = TextUtils.isEmpty(videoTitle) ? R.string.notification_comment_ticker_notitle
                    : R.string.notification_comment_ticker;
            return Html.fromHtml(context.getString(id, videoTitle, ownerName,
                    commentMessage));
        }

        private static CharSequence getTitle(Context context,
                String videoTitle, String ownerName, String commentMessage) {
            final int id = TextUtils.isEmpty(videoTitle) ? R.string.notification_comment_title_notitle
                    : R.string.notification_comment_title;
            return Html.fromHtml(context.getString(id, videoTitle, ownerName,
                    commentMessage));
        }

        private static CharSequence getContent(Context context,
                String videoTitle, String ownerName, String commentMessage) {
            final int id = TextUtils.isEmpty(videoTitle) ? R.string.notification_comment_content_notitle
                    : R.string.notification_comment_content;
            return Html.fromHtml(context.getString(id, videoTitle, ownerName,
                    commentMessage));
        }
    }

    /**
     * Handle {type:"followed"} notifications.
     */
    private static class Followed {
        /**
         * Tapping opens the follower's profile, built from the follower urlkey. The follower name
         * is the only text argument, and there is no variant for a missing name.
         */
        public static void show(C2DMReceiver context, Bundle data) {
            // Pull elements from the payload to populate notification
            String notifyId = data.getString("follower"); // "urlkey" of the
                                                          // follower
            String notifyTitle = data.getString("follower_name");

            CharSequence ticker = getTicker(context, notifyTitle);
            CharSequence title = getTitle(context, notifyTitle);
            CharSequence content = getContent(context, notifyTitle);
            Intent intent = UIUtils.IntentBuilder.buildProfile(context, notifyId);
            context.showNotification(NOTI_TAGGED, System.currentTimeMillis(),
                    ticker, intent, title, content);
        }

        private static CharSequence getTicker(Context context, String nameTitle) {
            return Html.fromHtml(context.getString(
                    R.string.notification_followed_ticker, nameTitle));
        }

        private static CharSequence getTitle(Context context, String nameTitle) {
            return Html.fromHtml(context.getString(
                    R.string.notification_followed_title, nameTitle));
        }

        private static CharSequence getContent(Context context, String nameTitle) {
            return Html.fromHtml(context.getString(
                    R.string.notification_followed_content, nameTitle));
        }
    }

    /**
     * Handle {type:"like_your_video"} notifications.
     */
    private static class LikeYourVideo {
        /**
         * Follows the Comment pattern: the signed-in user's urlkey stands as the video owner, and
         * the liker's name is the second text argument.
         */
        public static void show(C2DMReceiver context, Bundle data) {
            // Pull elements from the payload to populate notification
            String videoId = data.getString("video"); // "urlkey" of incoming
                                                      // "video"
            String videoTitle = data.getString("video_title");

            String nameTitle = data.getString("liker_name");

            CharSequence ticker = getTicker(context, videoTitle, nameTitle);
            CharSequence title = getTitle(context, videoTitle, nameTitle);
            CharSequence content = getContent(context, videoTitle, nameTitle);
            String video_owner_id = Prefs.getUserUrlkey(context);
            Intent intent = UIUtils.IntentBuilder.buildVideoDetailComments(context, videoId, video_owner_id);
            context.showNotification(NOTI_TAGGED, System.currentTimeMillis(),
                    ticker, intent, title, content);
        }

        /**
         * Falls back to the _notitle resource for a null or empty title, as the other video
         * handlers do.
         */
        private static CharSequence getTicker(Context context,
                String videoTitle, String nameTitle) {
            final int id = TextUtils.isEmpty(videoTitle) ? R.string.notification_likeyourvideo_ticker_notitle
                    : R.string.notification_likeyourvideo_ticker;
            return Html.fromHtml(context.getString(id, videoTitle, nameTitle));
        }

        private static CharSequence getTitle(Context context,
                String videoTitle, String nameTitle) {
            final int id = TextUtils.isEmpty(videoTitle) ? R.string.notification_likeyourvideo_title_notitle
                    : R.string.notification_likeyourvideo_title;
            return Html.fromHtml(context.getString(id, videoTitle, nameTitle));
        }

        private static CharSequence getContent(Context context,
                String videoTitle, String nameTitle) {
            final int id = TextUtils.isEmpty(videoTitle) ? R.string.notification_likeyourvideo_content_notitle
                    : R.string.notification_likeyourvideo_content;
            return Html.fromHtml(context.getString(id, videoTitle, nameTitle));
        }
    }    

    /**
     * Handle {type:"upload"} notifications.
     */
    private static class Upload {
        /**
         * Uses only the video title for text and the signed-in user's urlkey as owner; no sender
         * name is taken from the payload.
         */
        public static void show(C2DMReceiver context, Bundle data) {
            // Pull elements from the payload to populate notification
            String videoId = data.getString("video"); // "urlkey" of incoming
                                                      // "video"
            String videoTitle = data.getString("video_title");

            CharSequence ticker = getTicker(context, videoTitle);
            CharSequence title = getTitle(context, videoTitle);
            CharSequence content = getContent(context, videoTitle);
            String video_owner_id = Prefs.getUserUrlkey(context);
            Intent intent = UIUtils.IntentBuilder.buildVideoDetailComments(context, videoId, video_owner_id);
            context.showNotification(NOTI_TAGGED, System.currentTimeMillis(),
                    ticker, intent, title, content);
        }

        /**
         * Single-argument versions of the same null-or-empty title fallback.
         */
        private static CharSequence getTicker(Context context,
                String videoTitle) {
            final int id = TextUtils.isEmpty(videoTitle) ? R.string.notification_upload_ticker_notitle
                    : R.string.notification_upload_ticker;
            return Html.fromHtml(context.getString(id, videoTitle));
        }

        private static CharSequence getTitle(Context context, String videoTitle) {
            final int id = TextUtils.isEmpty(videoTitle) ? R.string.notification_upload_title_notitle
                    : R.string.notification_upload_title;
            return Html.fromHtml(context.getString(id, videoTitle));
        }

        private static CharSequence getContent(Context context,
                String videoTitle) {
            final int id = TextUtils.isEmpty(videoTitle) ? R.string.notification_upload_content_notitle
                    : R.string.notification_upload_content;
            return Html.fromHtml(context.getString(id, videoTitle));
        }
    }       

    /**
     * Handle C2DM retry work items for registration and sending registration to
     * server.
     */
    private class WorkHandler extends Handler {
        /**
         * Message code for a pending registration retry; retryRegister keeps at most one such
         * message queued at a time.
         */
        public static final int MSG_RETRY_REGISTER = 22000;

        /**
         * Next retry delay in milliseconds, starting at 1000 from the constructor and doubled
         * after each scheduled retry.
         */
        private long mDelay;

        public WorkHandler(Looper looper) {
            super(looper);
            resetDelay();
        }

        /**
         * Runs on the handler's looper, the main one when onCreate created it, and replays
         * onRegistered with the saved ID. That call either succeeds and resets the delay or
         * schedules the next retry, so each failure leads to another attempt. Any other message
         * code throws.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_RETRY_REGISTER:
                String registrationId = (String) msg.obj;
                C2DMReceiver.this.onRegistered(getApplicationContext(),
                        registrationId);
                break;

            default:
                throw new UnsupportedOperationException("Unknown message: "
                        + msg.what);
            }
        }

        /**
         * Drops any retry already queued, posts a new one after mDelay, then doubles the delay, so
         * consecutive failures wait 1, 2, 4, 8 seconds and so on. Only a successful registration,
         * or a newly built handler, brings it back to one second.
         */
        public void retryRegister(String registrationId) {
            removeMessages(MSG_RETRY_REGISTER);
            sendMessageDelayed(
                    obtainMessage(MSG_RETRY_REGISTER, registrationId), mDelay);
            increaseDelay();
        }

        public void resetDelay() {
            mDelay = 1000;
        }

        public void increaseDelay() {
            mDelay *= 2;
        }
    }
}
