/*
 * Drives the video screens through Robolectric against a local Backend. setUp signs "me" in, makes
 * Bo, and has Bo follow me. Each test uploads a video and builds the screen under test with the
 * video's urlkey. The screens load data off the main thread, so the tests poll with Backend.await
 * until a view or the server changes. Server-side effects are read back through Api. The helpers
 * at the end build a page, a player, the options menu and a started screen, and read a TextView.
 */
package com.cytetia.android.ui.activity;

import static com.cytetia.android.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.cytetia.android.Backend;
import com.cytetia.android.R;
import com.cytetia.android.api.AccountApi;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.response.object.RecommendedActor;
import com.cytetia.android.model.MediaItem;
import com.cytetia.android.ui.dialog.FacebookPublishDialog;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.utils.UserSession;
import com.facebook.Session;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The newer video page, its edit and tagging screens, the player, the web view and the Facebook
 * share dialog against the stand-in server. Bo follows the signed-in user and has a video.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend b;
    /**
     * me and bo are user urlkeys, and the two tokens authenticate as those users.
     */
    private String me, myToken, bo, boToken;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        me = b.signIn("fb-me");
        // My token is read from Prefs because signIn stores it there; signIn's return value is my
        // urlkey.
        myToken = Prefs.getAuthToken(app);
        boToken = b.newUser("fb-bo");
        // Bo's urlkey comes from the server's private-user record for Bo's token.
        bo = Api.getPrivateUser(boToken).user.urlkey;
        Api.followUser(boToken, me);
    }

    @After
    public void tearDown() {
        // The active Facebook session is a static field, so clearing it keeps the share test's
        // session out of later tests.
        Session.setActiveSession(null);
        b.stop();
    }

    @Test
    public void openAVideoPage() throws Exception {
        String video = b.upload(boToken, "Sunset", 1000);
        Api.tagActor(video, boToken, new RecommendedActor.Description(me, null, null, null, null, null));
        VideoInfoActivity page = page(video);
        // Display names follow creation order: signIn in setUp makes User 1 (me) and newUser makes
        // User 2 (Bo), who owns this video.
        assertEquals("by User 2", text(page, R.id.author));
        assertEquals("0 plays, 0 likes, 0 comments", text(page, R.id.status));
        // The tag made just after the upload names me, so the actors line shows User 1.
        assertEquals("With User 1", text(page, R.id.actors));
        assertEquals("Video Info", page.getSupportActionBar().getTitle());
        RoboMenu menu = menu(page);
        assertEquals(1, menu.size());
        assertEquals("Report Inappropriate", menu.findItem(R.id.menu_report).getTitle());
    }

    @Test
    public void ownerEditsTitleAndPrivacy() throws Exception {
        String video = b.upload(myToken, "Old title", 1000);
        VideoInfoActivity page = page(video);
        ((RoboMenuItem) menu(page).getItem(0)).click();
        // The owner's first menu item opens the edit screen; open() asserts the started intent
        // names VideoEditActivity before building it.
        VideoEditActivity edit = open(shadowOf(page).getNextStartedActivity(), VideoEditActivity.class);
        EditText title = (EditText) edit.findViewById(R.id.video_title_edit);
        assertEquals("Old title", title.getText().toString());
        // A fresh upload starts out Public.
        assertEquals("Public", ((Spinner) edit.findViewById(R.id.video_privacy_level_edit)).getSelectedItem());

        title.setText("New title");
        ((Spinner) edit.findViewById(R.id.video_privacy_level_edit)).setSelection(0);
        // Selection 0 is Private: the server then holds privacy level 0, and the next test shows
        // level 0 as "Private".
        edit.findViewById(R.id.save_button).performClick();
        // Polls until the edit screen finishes, and only then reads the server's copy of the
        // video.
        await(edit::isFinishing);
        MediaItem saved = video(myToken, video);
        assertEquals("New title", saved.getTitle());
        assertEquals(0, saved.getPrivacyLevel());
        // Private: Bo no longer finds it.
        assertEquals(0, Api.getUserVideos(me, boToken, 10, null).videos.size());
    }

    @Test
    public void editShowsThePassedPrivacyBeforeItsFetch() throws Exception {
        String video = b.upload(myToken, "Secret", 1000);
        Api.setVideoPrivacy(myToken, video, 0);
        // The video's JSON travels in the intent, and the spinner is read right after create,
        // before any fetch can finish, so "Private" can only come from that JSON. The server is
        // set to level 0 first so that the JSON carries it.
        Intent intent = new Intent(app, VideoEditActivity.class).putExtra("urlkey", video)
                .putExtra("video_json", video(myToken, video).toJson().toString());
        VideoEditActivity edit = Robolectric.buildActivity(VideoEditActivity.class, intent).create().get();
        assertEquals("Private", ((Spinner) edit.findViewById(R.id.video_privacy_level_edit)).getSelectedItem());
    }

    @Test
    public void pageOfAVideoWithNoOwnerHasItsMenu() throws Exception {
        String video = b.upload(boToken, "Sunset", 1000);
        Intent intent = new Intent(app, VideoInfoActivity.class).putExtra("urlkey", video)
                .putExtra("video_json", "{\"urlkey\":\"" + video + "\",\"title\":\"Sunset\"}");
        VideoInfoActivity page = Robolectric.buildActivity(VideoInfoActivity.class, intent).create().get();
        assertEquals("Report Inappropriate", menu(page).findItem(R.id.menu_report).getTitle());
    }

    @Test
    public void tagAndUntagPeople() throws Exception {
        String video = b.upload(myToken, "Party", 1000);
        VideoInfoActivity page = page(video);
        RoboMenuItem manageTags = (RoboMenuItem) menu(page).findItem(R.id.menu_manage_tags);
        assertEquals("Manage Tagging", manageTags.getTitle());
        manageTags.click();
        VideoTaggingActivity tagging = open(shadowOf(page).getNextStartedActivity(), VideoTaggingActivity.class);
        // Waits for both the candidate list, whose single row turns out to be Bo, and the loaded
        // tagged users, so that the row's button shows the right label.
        await(() -> tagging.taggingFragment.getAdapter().getCount() == 1 && tagging.taggedUsers != null);

        // getView with no parent builds a fresh row. Its "follow" button acts as the tag toggle,
        // and reading it again after the click shows the label flipped from Tag to Untag.
        Button tag = (Button) tagging.taggingFragment.getAdapter().getView(0, null, null).findViewById(R.id.follow);
        assertEquals("Tag", tag.getText().toString());
        tag.performClick();
        // Tagging goes to the server asynchronously, so the test polls until one tag appears.
        await(() -> video(myToken, video).getTaggedUsers().size() == 1);
        assertEquals(bo, video(myToken, video).getTaggedUsers().get(0).getId());

        tag = (Button) tagging.taggingFragment.getAdapter().getView(0, null, null).findViewById(R.id.follow);
        assertEquals("Untag", tag.getText().toString());
        tag.performClick();
        await(() -> video(myToken, video).getTaggedUsers().isEmpty());
    }

    @Test
    public void playAFileVideo() throws Exception {
        String video = b.upload(myToken, "Clip", 1000);
        String url = Api.getVideo(myToken, video).video.files.get(0).media_url;
        VideoPlayerActivity player = play(url, video);
        // For a file URL the player puts a VideoView first in player_layout; a "youtube_id:" URL
        // gets a YouTubePlayerView there instead.
        VideoView view = (VideoView) ((FrameLayout) player.findViewById(R.id.player_layout)).getChildAt(0);
        ShadowVideoView shadow = shadowOf(view);
        assertEquals(url, shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // Starting playback counts one play on the server.
        await(() -> video(myToken, video).getPlayCount() == 1);

        // Robolectric's VideoView never prepares by itself, so the listeners are fired by hand.
        // Prepared hides the loading bar, and completion finishes the activity.
        shadow.getOnPreparedListener().onPrepared(null);
        await(() -> player.findViewById(R.id.loading_progress_bar).getVisibility() == View.GONE);
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void playAYouTubeVideo() throws Exception {
        String video = b.upload(myToken, "Clip", 1000);
        VideoPlayerActivity player = play("youtube_id:dQw4w9WgXcQ", video);
        YouTubePlayerView view = (YouTubePlayerView) ((FrameLayout) player.findViewById(R.id.player_layout)).getChildAt(0);
        // Polls the player view's first child until it reads "YouTube " followed by the id given
        // after the "youtube_id:" prefix.
        await(() -> ((TextView) view.getChildAt(0)).getText().toString().equals("YouTube dQw4w9WgXcQ"));
        assertEquals(View.GONE, player.findViewById(R.id.player_loading_image).getVisibility());
        await(() -> video(myToken, video).getPlayCount() == 1);
    }

    @Test
    public void reportAVideo() throws Exception {
        String video = b.upload(boToken, "Rude", 1000);
        VideoInfoActivity page = page(video);
        ((RoboMenuItem) menu(page).findItem(R.id.menu_report)).click();
        // Confirming the latest alert dialog sends the report; the toast then appears, and the
        // server lists me as the only reporter.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Thank you, the video was reported.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.singletonList(me), b.server.reports(video));
    }

    @Test
    public void openAWebPageInTheApp() throws Exception {
        String url = "https://videoapp.example/v/abc.android?inapp=true";
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("url", url).putExtra("screen_name", "Video page")).setup().get();
        assertEquals(url, shadowOf(web.webFragment.getWebView()).getLastLoadedUrl());
        // This screen hides its action bar.
        assertTrue(!web.getSupportActionBar().isShowing());
    }

    @Test
    public void recreatedWebPageKeepsOneFragment() throws Exception {
        String url = "https://videoapp.example/v/abc.android?inapp=true";
        // recreate() destroys the activity and builds it again. The container holding exactly one
        // child shows the restored fragment is reused rather than joined by a second one.
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("url", url)).setup().recreate();
        assertEquals(1, ((ViewGroup) web.get().findViewById(R.id.webview_fragment)).getChildCount());
        assertEquals(url, shadowOf(web.get().webFragment.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void shareAVideoToFacebookThroughTheDialog() throws Exception {
        // Clears the earlier sign-in so that the share uses the account made next.
        UserSession.clear();
        AccountApi.createFacebookAccount("fb-sharer", "3600");
        await(UserSession::isLoggedIn);
        Session facebook = new Session.Builder(app).build();
        Session.setActiveSession(facebook);
        // openForRead opens the session at once with no permissions, and no callback is given.
        facebook.openForRead(new Session.OpenRequest(null));
        String video = b.upload(UserSession.getToken(), "Sunset", 1000);

        FacebookPublishDialog.shareVideo(video(UserSession.getToken(), video));
        // shareVideo gets no activity, so the app's started-activity queue is polled. peek leaves
        // the intent in place for the getNextStartedActivity call that follows.
        await(() -> shadowOf(app).peekNextStartedActivity() != null && FacebookPublishDialog.class.getName()
                .equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
        FacebookPublishDialog publish = open(shadowOf(app).getNextStartedActivity(), FacebookPublishDialog.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message holds the title, the author and the video link, one per line; fb-sharer is
        // the third user, hence User 3.
        assertEquals(Arrays.asList("Sunset", "by User 3", "https://videoapp.example/v/" + video),
                Arrays.asList(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().split("\n")));
        // button1 is the dialog's positive button. Pressing it finishes the activity and records
        // one facebook share on the server.
        dialog.findViewById(android.R.id.button1).performClick();
        assertTrue(publish.isFinishing());
        assertEquals(Collections.singletonList("facebook"), b.server.shares(video));
    }

    /** The video's page, once the video has come. */
    private VideoInfoActivity page(String video) throws Exception {
        // setup() runs the page through resume, and the page's fetch fills page.video. Every test
        // using page() therefore also checks the title view against the fetched video.
        VideoInfoActivity page = Robolectric.buildActivity(VideoInfoActivity.class,
                new Intent(app, VideoInfoActivity.class).putExtra("urlkey", video)).setup().get();
        await(() -> page.video != null);
        assertEquals(page.video.getTitle(), text(page, R.id.title));
        return page;
    }

    private VideoPlayerActivity play(String url, String video) {
        // play_url is either a media file URL or "youtube_id:" followed by an id.
        return Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("play_url", url).putExtra("urlkey", video)).setup().get();
    }

    /** The video as the server shows it to the user of this token. */
    private static MediaItem video(String token, String video) {
        try {
            // Goes through MediaItem.fromJson, so the checks see the same parsing the app uses.
            // ApiException becomes an AssertionError, so the helper throws no checked exception
            // and can be used inside the await lambdas.
            return MediaItem.fromJson(Api.getVideo(token, video).video.json);
        } catch (ApiException e) {
            throw new AssertionError(e);
        }
    }

    /** The options menu as the window holds it. */
    private static RoboMenu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // A new menu is filled on each call, so its items reflect the activity's state at that
        // moment; the assert requires the activity to agree to show the panel.
        assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        return menu;
    }

    private static <T extends Activity> T open(Intent intent, Class<T> screen) {
        // Fails with both class names if the intent starts a different screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
