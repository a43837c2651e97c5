/*
 * Navigation and sharing helpers: each static method builds an Intent for one app screen, usually
 * an explicit activity class paired with a content URI from ApiContract, and starts it from the
 * given Context. Some methods chain two launches, and the order of those calls decides what the
 * back stack holds. The share helpers build the subject and body from string resources and send
 * them through a system chooser or the messaging app. The nested IntentBuilder makes the video
 * detail, play and profile intents that the comment, share, tag, play and profile methods start.
 * Analytics events are logged before each play or share launch.
 */
package com.cytetia.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.CytetiaIntent;
import com.cytetia.android.IdMaps;
import com.cytetia.android.R;
import com.cytetia.android.api.Api;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.CameraActivity;
import com.cytetia.android.ui.CreateFacebookConnectActivity;
import com.cytetia.android.ui.FindFriendsActivity;
import com.cytetia.android.ui.HomeActivity;
import com.cytetia.android.ui.NoSuggestedPeopleActivity;
import com.cytetia.android.ui.PeopleActivity;
import com.cytetia.android.ui.PostRecordTitleActivity;
import com.cytetia.android.ui.ProfileActivity;
import com.cytetia.android.ui.ServiceLoginActivity;
import com.cytetia.android.ui.SettingsAboutActivity;
import com.cytetia.android.ui.SettingsAccountActivity;
import com.cytetia.android.ui.SettingsActivity;
import com.cytetia.android.ui.SuggestedPeopleActivity;
import com.cytetia.android.ui.VideoDetailActivity;
import com.cytetia.android.ui.VideoListActivity;
import com.cytetia.android.ui.VideoPlayActivity;

public class UIUtils {

    private static final Uri BASE_SITE_URI = Uri.parse("http://videosite.example/");

    /**
     * Uses the view's window token, so the view should be attached to a window for the hide
     * request to reach the keyboard; flag 0 requests no special hide behaviour.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Requests the soft keyboard for the given view with no flags; the view is the one that will
     * receive the typed input.
     */
    public static void showSoftKeyboard(Context context, View view){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    public static void goAccountSettings(Context context) {
        Intent intent = new Intent(null, null, context, SettingsAccountActivity.class);
        context.startActivity(intent);
    }

    /**
     * clearHome runs first, so HomeActivity is sent its custom DIE action before the login screen
     * starts; CLEAR_TOP on the login intent then removes any activities above an existing login
     * screen in the task.
     */
    public static void goLogin(Context context) {
        clearHome(context);
        Intent intent = new Intent(null, null, context, CreateFacebookConnectActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Uses the same clearHome step as goLogin, then hands the URL to whichever installed app
     * handles ACTION_VIEW for it; if no app can handle it, startActivity throws
     * ActivityNotFoundException.
     */
    public static void goBetaUpgrade(Context context, String url) {
        clearHome(context);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Uses the followers URI, the same one goFollowers gives PeopleActivity, but opens
     * SuggestedPeopleActivity instead.
     */
    public static void goSuggestedPeopleDuringLogin(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ApiContract.PublicUsers.buildFollowersUri(),
                context, SuggestedPeopleActivity.class);
        context.startActivity(intent);
    }

    public static void goNoSuggestedPeopleDuringLogin(Context context) {
        Intent intent = new Intent(context, NoSuggestedPeopleActivity.class);
        context.startActivity(intent);
    }

    /**
     * Sets CLEAR_TOP without SINGLE_TOP, so for a standard launch mode an existing HomeActivity is
     * finished and created again, rather than reused through onNewIntent as goHome does.
     */
    private static void goHomeAfterLogin(Context context) {
        Intent intent = new Intent(null, null, context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Starts two activities in a row: home first and the video list second, so the list sits on
     * top and Back from it returns to home. Swapping the two calls would leave home covering the
     * list.
     */
    public static void goAllVideosAfterLogin(Context context) {
        goHomeAfterLogin(context);
        goAllVideos(context);
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP removes everything above an existing HomeActivity and
     * delivers this intent to its onNewIntent instead of recreating it.
     */
    public static void goHome(Context context) {
        Intent intent = new Intent(null, null, context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void goSettings(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    public static void goAbout(Context context) {
        Intent intent = new Intent(null, null, context, SettingsAboutActivity.class);
        context.startActivity(intent);
    }

    /**
     * The upload URI is built from the phone tag, for example the tag returned by
     * saveNewestUnreleasedVideo, so the title screen is tied to that upload row.
     */
    public static void goPostRecord(Context context, String phone_tag) {
        Intent intent = new Intent(null, ApiContract.VideoUpload.buildTagUploadUri(phone_tag), context, PostRecordTitleActivity.class);
        context.startActivity(intent);
    }

    /**
     * The friend_source extra selects the source FindFriendsActivity lists; the fixed-source
     * goFindFriends helpers differ only in this value.
     */
    public static void goFindFriendsAddressBook(Context context) {
        Intent intent = new Intent(null, null, context, FindFriendsActivity.class);
        intent.putExtra("friend_source", CytetiaIntent.SERVICE_CONTACTS);
        context.startActivity(intent);
    }

    public static void goFindFriendsFacebook(Context context) {
        Intent intent = new Intent(null, null, context, FindFriendsActivity.class);
        intent.putExtra("friend_source", CytetiaIntent.SERVICE_FACEBOOK);
        context.startActivity(intent);
    }

    /**
     * service must have an entry in IdMaps.mServiceName; with no entry, the null it gives is
     * unboxed and throws.
     */
    public static void goServiceLogin(Context context, int service) {
        // Looks up the service's display-name resource in IdMaps.mServiceName and formats it into
        // settings_connect_format; the result is the prompt passed on as login_message.
        String message = context.getResources().getString(
                R.string.settings_connect_format,
                context.getResources().getString(IdMaps.mServiceName.get(service)));
        Intent intent = new Intent(null, null, context, ServiceLoginActivity.class);
        intent.putExtra("login_service", service);
        intent.putExtra("login_message", message);
        context.startActivity(intent);
    }

    public static void goFindFriendsSource(Context context, int source) {
        // Both login checks below use this stored auth token.
        String auth_token = Prefs.getAuthToken(context);
        // When the source is not logged in, the login screen is started. startActivity returns at
        // once, so the check below runs again right away, and the friends list opens only if that
        // second check passes.
        if (!Api.serviceIsLoggedIn(auth_token, source)) {
            UIUtils.goServiceLogin(context, source);
        }
        if (Api.serviceIsLoggedIn(auth_token, source)) {
            Intent intent = new Intent(null, null, context, FindFriendsActivity.class);
            intent.putExtra("friend_source", source);
            context.startActivity(intent);
        }
    }

    public static void goFindFriendsSearch(Context context) {
        Intent intent = new Intent(null, null, context, FindFriendsActivity.class);
        intent.putExtra("friend_source", CytetiaIntent.SERVICE_SEARCH);
        context.startActivity(intent);
    }

    public static void goFindFriendsSuggested(Context context) {
        Intent intent = new Intent(null, null, context, FindFriendsActivity.class);
        intent.putExtra("friend_source", CytetiaIntent.SERVICE_SUGGESTED);
        context.startActivity(intent);
    }

    /**
     * goHome first resets the stack to HomeActivity, then the current user's video list is placed
     * on top of it.
     */
    public static void goUserVideosAfterRecording(Context context) {
        goHome(context);
        goUserVideos(context);
    }

    /**
     * The overloads that take no key fall back to the signed-in user's urlkey stored in Prefs.
     */
    public static void goUserVideos(Context context) {
        goUserVideos(context, Prefs.getUserUrlkey(context));
    }

    public static void goUserVideos(Context context, String userUrlkey) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ApiContract.PublicVideos.buildUserVideoUri(userUrlkey),
                context, VideoListActivity.class);
        context.startActivity(intent);
    }

    public static void goAllVideos(Context context) {
        goAllVideos(context, Prefs.getUserUrlkey(context));
    }

    /**
     * All three video-list variants open VideoListActivity; only the URI builder, which selects
     * all, own or tagged videos, differs.
     */
    public static void goAllVideos(Context context, String userUrlkey) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ApiContract.PublicVideos.buildAllVideoUri(userUrlkey),
                context, VideoListActivity.class);
        context.startActivity(intent);
    }

    public static void goTaggedVideos(Context context) {
        goTaggedVideos(context, Prefs.getUserUrlkey(context));
    }

    public static void goTaggedVideos(Context context, String userUrlkey) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ApiContract.PublicVideos.buildTaggedVideoUri(userUrlkey),
                context, VideoListActivity.class);
        context.startActivity(intent);
    }

    /**
     * The following, followers and suggested screens all use PeopleActivity; the URI alone selects
     * which list it shows.
     */
    public static void goFollowing(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ApiContract.PublicUsers.buildFollowingUri(),
                context, PeopleActivity.class);
        context.startActivity(intent);
    }

    public static void goFollowers(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ApiContract.PublicUsers.buildFollowersUri(),
                context, PeopleActivity.class);
        context.startActivity(intent);
    }

    public static void goFindFriends(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ApiContract.PublicUsers.buildSuggestedUri(),
                context, PeopleActivity.class);
        context .startActivity(intent);
    }

    /**
     * Uses the same user-video URI as goUserVideos, but opens ProfileActivity instead of
     * VideoListActivity.
     */
    public static void goProfile(Context context, String urlkey) {
        Intent intent = IntentBuilder.buildProfile(context, urlkey);
        context.startActivity(intent);
    }

    /**
     * commentVideo, shareVideo and viewTaggedVideo all open VideoDetailActivity for the same video
     * URI; only the custom action set by IntentBuilder differs.
     */
    public static void commentVideo(Context context, String urlkey, String ownerUrlkey) {
        context.startActivity(IntentBuilder.buildVideoDetailComments(context, urlkey, ownerUrlkey));
    }

    public static void shareVideo(Context context, String urlkey, String ownerUrlkey) {
        context.startActivity(IntentBuilder.buildVideoDetailSharing(context, urlkey, ownerUrlkey));
    }

    public static void viewTaggedVideo(Context context, String urlkey, String ownerUrlkey) {
        context.startActivity(IntentBuilder.buildVideoDetailPeople(context, urlkey, ownerUrlkey));
    }

    public static void playVideo(Context context, String urlkey, String ownerUrlkey) {
        // The analytics event is recorded before the launch, with the video urlkey as label and 1
        // as value.
        GoogleAnalyticsTracker.getInstance().trackEvent("video", "play", urlkey, 1);
        Log.d("GA","event: video/play");
        Intent intent = IntentBuilder.buildVideoPlay(context, urlkey, ownerUrlkey);
        // false marks this launch as not coming from the video detail screen;
        // playVideoFromVideoDetail sends true.
        intent.putExtra("com.cytetia.android.intent.extra.FROM_VIDEO_DETAIL", false);
        context.startActivity(intent);
    }

    /**
     * Takes an Activity because startActivityForResult is needed. The player's result returns to
     * that activity's onActivityResult with request code REQUEST_PLAY_VIDEO.
     */
    public static void playVideoFromVideoDetail(Activity activity, String urlkey, String ownerUrlkey) {
        GoogleAnalyticsTracker.getInstance().trackEvent("video", "play_from_detail", urlkey, 1);
        Log.d("GA","event: video/play_from_detail");
        Intent intent = IntentBuilder.buildVideoPlay(activity, urlkey, ownerUrlkey);
        intent.putExtra("com.cytetia.android.intent.extra.FROM_VIDEO_DETAIL", true);
        activity.startActivityForResult(intent, CytetiaIntent.REQUEST_PLAY_VIDEO);
    }

    public static String buildShareSubject(Context context, String videoUrlkey, String videoTitle,
                                           String videoOwnerName, String message) {
        // The comma separator is used only when there is a title. For example, a null title gives
        // comma "" and title "", so the subject shows just the owner name.
        String comma = TextUtils.isEmpty(videoTitle) ? "" : context.getResources()
                .getString(R.string.share_other_comma);
        String subject = context.getString(R.string.share_other_subject_format, videoOwnerName,
                comma, videoTitle == null ? "" : videoTitle);
        return subject;
    }

    public static String buildShareBody(Context context, String videoUrlkey, String videoTitle,
                                        String videoOwnerName, String message) {
        // The body combines owner, optional comma, title, colon, the public video link and the
        // message, in the order set by share_other_message_format.
        String videoUrl = makeVideoUrl(videoUrlkey);
        String comma = TextUtils.isEmpty(videoTitle) ? "" : context.getResources()
                .getString(R.string.share_other_comma);
        String colon = context.getResources().getString(R.string.share_other_colon);
        // The title is normalised to "" before the comparison below, so a null title never reaches
        // the format.
        videoTitle = videoTitle == null ? "" : videoTitle;
        // The message is dropped when it is null or equal to the title. For example, title
        // "Sunset" with message "Sunset" gives message "", so the text does not repeat the title.
        message = (message == null || message.equals(videoTitle)) ? "" : message;
        String body = context.getString(R.string.share_other_message_format, videoOwnerName, comma,
                videoTitle, colon, videoUrl, message);
        return body;
    }

    public static void shareActionSend(Context context, String videoUrlkey, String videoTitle,
                                       String videoOwnerName, String contentType, String message) {
        // The event is logged before the chooser opens, so it counts share attempts even if the
        // user backs out.
        GoogleAnalyticsTracker.getInstance().trackEvent("video", "share_other", videoUrlkey, 1);
        Log.d("GA","event: video/share_other");

        // A null or empty content type falls back to text/plain.
        contentType = TextUtils.isEmpty(contentType) ? "text/plain" : contentType;
        String chooserTitle = context.getString(R.string.share_other_chooser_title);

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType(contentType);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                buildShareSubject(context, videoUrlkey, videoTitle, videoOwnerName, message));
        intent.putExtra(android.content.Intent.EXTRA_TEXT,
                buildShareBody(context, videoUrlkey, videoTitle, videoOwnerName, message));

        // createChooser always shows the picker with this title, even if the user has set a
        // default app for ACTION_SEND.
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static void shareOther(Context context, String videoUrlkey, String videoTitle,
                                  String videoOwnerName, String message) {
        UIUtils.shareActionSend(context, videoUrlkey, videoTitle, videoOwnerName, "text/plain", message);
    }

    public static void shareEmail(Context context, String videoUrlkey, String videoTitle,
                                  String videoOwnerName, String message) {
        // The MIME type message/rfc822 limits the chooser to apps that accept email messages.
        UIUtils.shareActionSend(context, videoUrlkey, videoTitle, videoOwnerName, "message/rfc822", message);
    }

    public static void shareSMS(Context context, String videoUrlkey, String videoTitle,
                                String videoOwnerName, String message) {
        // SMS sharing sends only the body, with no subject. The sms_body extra and the
        // vnd.android-dir/mms-sms type route the intent to the messaging app.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.putExtra("sms_body", buildShareBody(context, videoUrlkey, videoTitle, videoOwnerName, message));
        intent.setType("vnd.android-dir/mms-sms");
        context.startActivity(intent);
    }

    private static void clearHome(Context context) {
        // Sends HomeActivity the custom DIE action with CLEAR_TOP, which removes any activities
        // above an existing HomeActivity; how HomeActivity reacts to DIE is defined in that
        // activity.
        Intent intent = new Intent("com.cytetia.android.intent.action.DIE", null, context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void goBroadcast(Context context) {
        Intent intent = new Intent(context, CameraActivity.class);
        context.startActivity(intent);
    }

    public static String makeVideoUrl(String videoUrlkey) {
        // For example, key "abc" gives the base site URI followed by v/abc. appendPath
        // percent-encodes the key, so spaces or slashes in it stay inside one path segment.
        Uri uri = BASE_SITE_URI.buildUpon().appendPath("v").appendPath(videoUrlkey).build();
        return uri.toString();
    }

    /**
     * A utility method to ensure that a title string will display on the UI.
     *
     */
    public static String titleOrDefault(Context context, String title) {
        // TextUtils.isEmpty treats null and "" alike, so both get the default display title.
        return TextUtils.isEmpty(title) ?
                context.getString(R.string.default_display_title) :
                    title;
    }

    /**
     * The subject and text are fixed resource strings; only the chooser title comes from the
     * caller.
     */
    public static void doSendInvites(Context c, String chooserTitle){
        String subject  = c.getString(R.string.send_invites_subject_text);
        String message = c.getString(R.string.send_invites_message_text);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        c.startActivity(Intent.createChooser(intent, chooserTitle));
    }




    /**
     * Static methods for building {@link Intent} objects which can be used
     * to view given {@link Uri}s.
     */
    public static class IntentBuilder {

        /**
         * The private constructor prevents instances; all builders are static.
         */
        private IntentBuilder() {
        }

        /**
         * The four video intents share the video URI built from urlkey and the owner urlkey extra.
         * Only the custom action and target activity differ, and the action is what tells the
         * three VideoDetailActivity intents apart.
         */
        public static Intent buildVideoDetailPeople(Context context, String urlkey, String ownerUrlkey) {
            Intent intent = new Intent("com.cytetia.android.intent.action.VIEW_TAGGED",
                    ApiContract.PublicVideos.buildVideoUri(urlkey),
                    context, VideoDetailActivity.class);
            intent.putExtra("com.cytetia.android.intent.extra.VIDEO_OWNER_URLKEY", ownerUrlkey);
            return intent;
        }

        public static Intent buildVideoDetailComments(Context context, String urlkey, String ownerUrlkey) {
            Intent intent = new Intent("com.cytetia.android.intent.action.COMMENT",
                    ApiContract.PublicVideos.buildVideoUri(urlkey),
                    context, VideoDetailActivity.class);
            intent.putExtra("com.cytetia.android.intent.extra.VIDEO_OWNER_URLKEY", ownerUrlkey);
            return intent;
        }

        public static Intent buildVideoDetailSharing(Context context, String urlkey, String ownerUrlkey) {
            Intent intent = new Intent("com.cytetia.android.intent.action.SHARE",
                    ApiContract.PublicVideos.buildVideoUri(urlkey),
                    context, VideoDetailActivity.class);
            intent.putExtra("com.cytetia.android.intent.extra.VIDEO_OWNER_URLKEY", ownerUrlkey);
            return intent;
        }

        /**
         * Targets VideoPlayActivity; the FROM_VIDEO_DETAIL extra is added afterwards by playVideo
         * or playVideoFromVideoDetail.
         */
        public static Intent buildVideoPlay(Context context, String urlkey, String ownerUrlkey) {
            Intent intent = new Intent("com.cytetia.android.intent.action.PLAY",
                    ApiContract.PublicVideos.buildVideoUri(urlkey),
                    context, VideoPlayActivity.class);
            intent.putExtra("com.cytetia.android.intent.extra.VIDEO_OWNER_URLKEY", ownerUrlkey);
            return intent;
        }

        public static Intent buildProfile(Context context, String urlkey) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    ApiContract.PublicVideos.buildUserVideoUri(urlkey),
                    context, ProfileActivity.class);
            return intent;
        }
    }
}
