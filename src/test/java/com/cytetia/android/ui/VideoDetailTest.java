/*
 * Exercises the video detail screen's people, comments and share tabs, its owner menu, the tag
 * search screen and the video player with its local download proxy. Each test runs against a new
 * Backend. setUp signs in the owner, makes a second user who follows the owner, uploads one video
 * and caches it through the provider, and tests then open screens with IntentBuilder intents.
 * Helpers imported from BrowseScreensTest reach the tab fragments and list rows, and Backend.await
 * waits for asynchronous provider and network work. The proxy tests bind VideoDownloadService by
 * hand and run the download intents it starts themselves. They read HTTP bodies on other threads
 * because the proxy answers only once a download runs.
 */
package com.cytetia.android.ui;

import static com.cytetia.android.Backend.await;
import static com.cytetia.android.ui.BrowseScreensTest.app;
import static com.cytetia.android.ui.BrowseScreensTest.assertStarted;
import static com.cytetia.android.ui.BrowseScreensTest.fragment;
import static com.cytetia.android.ui.BrowseScreensTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.cytetia.android.Backend;
import com.cytetia.android.R;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.response.object.PublicUser;
import com.cytetia.android.api.response.object.RecommendedActor;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.service.VideoDownloadService;
import com.cytetia.android.ui.fragment.ScrollPreservingListFragment;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.UIUtils;
import com.cytetia.android.util.UIUtils.IntentBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** A video's detail tabs, owner menu, tag search and player against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoDetailTest.DeviceVideoView.class)
public class VideoDetailTest {

    private Backend b;
    /**
     * me is the signed-in owner's urlkey, mine the owner's auth token, annKey the other user's
     * urlkey and video the uploaded video's urlkey.
     */
    private String me, mine, annKey, video;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        me = b.signIn("me");
        mine = Prefs.getAuthToken(app());
        final String ann = b.newUser("ann");
        annKey = Api.getPrivateUser(ann).user.urlkey;
        // ann follows the owner, and she is the one person tag search lists in these tests.
        Api.followUser(ann, me);
        video = b.upload(mine, "Beach", 2000000000000L);
        // Reached from a list, as users reach it: the list's refresh has cached the video.
        app().getContentResolver().query(ApiContract.PublicVideos.buildVideoUriRefresh(video), null, null, null, null).close();
    }

    @After
    public void tearDown() {
        b.stop();
    }

    /**
     * Reads the tagged actors from the server, not the provider, so assertions see what was
     * actually stored.
     */
    private List<String> actors() throws Exception {
        final List<String> l = new ArrayList<String>();
        for (PublicUser u : Api.getVideo(mine, video).video.actors) {
            l.add(u.urlkey);
        }
        return l;
    }

    private static VideoDetailActivity detail(Intent intent) {
        return Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Types into the dialog's entry and presses its positive button. */
    private static void answer(String text) {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A device's VideoView knows no duration until its player is prepared. */
    @Implements(VideoView.class)
    public static class DeviceVideoView extends ShadowVideoView {
        {
            // Runs for every shadow instance, so each VideoView starts with duration -1; the seek
            // test sets a real duration itself.
            setDuration(-1);
        }
    }

    @Test
    public void peopleTabUntagsAndTagSearchTagsThroughTheProvider() throws Exception {
        // Tags ann on the server before the screen opens, so the people tab has one row after its
        // headers.
        Api.tagActor(video, mine, new RecommendedActor.Description(annKey, null, null, null, null, null));
        final VideoDetailActivity detail = detail(IntentBuilder.buildVideoDetailPeople(app(), video, me));
        final ListView people = fragment(detail, R.id.tab_content_people).getListView();
        // Header rows come first, so the first person sits at position headers.
        final int headers = people.getHeaderViewsCount();
        await(() -> people.getAdapter().getCount() == headers + 1);
        assertEquals(annKey, row(people, headers).getTag(R.id.viewtag_user_urlkey));
        // In the owner's people tab the row's tag button untags, leaving no rows after the headers
        // and no actors on the server.
        row(people, headers).findViewById(R.id.tag).performClick();
        await(() -> people.getAdapter().getCount() == headers);
        assertEquals(Arrays.asList(), actors());

        detail.findViewById(R.id.tag_more_container).performClick();
        final TagSearchActivity search = Robolectric.buildActivity(TagSearchActivity.class,
                assertStarted(detail, TagSearchActivity.class, "video/" + video + "/actors")).setup().get();
        final ListView list = search.findViewById(R.id.list);
        await(() -> list.getAdapter().getCount() == 1);
        final String tag = search.getString(R.string.people_tag), untag = search.getString(R.string.people_untag);
        assertEquals(tag, text(row(list, 0).findViewById(R.id.tag)));
        row(list, 0).findViewById(R.id.tag).performClick();
        // The button label flips between tag and untag; waiting on both count and label ensures
        // the row was rebound after the server answered.
        await(() -> list.getAdapter().getCount() == 1 && untag.equals(text(row(list, 0).findViewById(R.id.tag))));
        assertEquals(Arrays.asList(annKey), actors());
        row(list, 0).findViewById(R.id.tag).performClick();
        await(() -> list.getAdapter().getCount() == 1 && tag.equals(text(row(list, 0).findViewById(R.id.tag))));
        assertEquals(Arrays.asList(), actors());
    }

    @Test
    public void ownerPeopleTabTakesTheTagMoreRowAndAnUntagEndingAfterTheScreen() throws Exception {
        Api.tagActor(video, mine, new RecommendedActor.Description(annKey, null, null, null, null, null));
        final ActivityController<VideoDetailActivity> controller = Robolectric.buildActivity(VideoDetailActivity.class,
                IntentBuilder.buildVideoDetailPeople(app(), video, me)).setup();
        final ListView people = fragment(controller.get(), R.id.tab_content_people).getListView();
        final int headers = people.getHeaderViewsCount();
        await(() -> people.getAdapter().getCount() == headers + 1);
        // The tag-more row, picked with the keys rather than touched.
        people.performItemClick(row(people, headers - 1), headers - 1, 0);

        // Holding the server's lock keeps the untag from finishing until the screen is destroyed,
        // so an untag outliving its screen is tested.
        synchronized (b.server) {
            row(people, headers).findViewById(R.id.tag).performClick();
            controller.pause().stop().destroy();
        }
        // AsyncQueryHandler keeps its worker looper in the private static field sLooper, read by
        // reflection so Backend.drain can run the held work.
        final Field worker = AsyncQueryHandler.class.getDeclaredField("sLooper");
        worker.setAccessible(true);
        Backend.drain((Looper) worker.get(null));
        // Idling the main looper delivers the finished query to the destroyed screen.
        shadowOf(Looper.getMainLooper()).idle();
        // The untag still reached the server.
        assertEquals(Arrays.asList(), actors());
    }

    @Test
    public void tagSearchWithoutAVideoKeepsAnUntagWhenTurned() throws Exception {
        // Without a video, the tagged actors travel as an intent extra and come back in the
        // result.
        final RecommendedActor.Description ann = new RecommendedActor.Description(annKey, null, null, null, null, null);
        final String key = "com.cytetia.android.intent.extra.TAGGED_ACTORS";
        final ActivityController<TagSearchActivity> controller = Robolectric.buildActivity(TagSearchActivity.class,
                new Intent(app(), TagSearchActivity.class).putParcelableArrayListExtra(key, new ArrayList<>(Arrays.asList(ann)))).setup();
        // A view with the tag id and ann's description stands in for a row's tag button, passed
        // straight to onClick.
        final View tag = new View(app());
        tag.setId(R.id.tag);
        tag.setTag(R.id.viewtag_actor_description, ann);
        controller.get().onClick(tag);
        // Recreating the screen, as on rotation, tests that the untag survives through saved
        // state.
        controller.recreate();
        controller.get().findViewById(R.id.done).performClick();
        // The result list is empty: ann stayed untagged after recreation.
        assertEquals(Arrays.asList(), shadowOf(controller.get()).getResultIntent().getParcelableArrayListExtra(key));
    }

    /**
     * Has no assertion: it passes when saving state does not throw while the list fragment sits on
     * the back stack with its view destroyed by the replace.
     */
    @Test
    public void aListOnTheBackStackLetsTheScreenSaveItsState() {
        final ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        final FragmentManager fm = controller.get().getSupportFragmentManager();
        final ScrollPreservingListFragment list = new ScrollPreservingListFragment();
        list.setListAdapter(new ArrayAdapter<String>(app(), android.R.layout.simple_list_item_1, new String[] { "a" }));
        fm.beginTransaction().add(android.R.id.content, list).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        fm.executePendingTransactions();
        controller.saveInstanceState(new Bundle());
    }

    @Test
    public void commentsTabListsALikeAndACommentOnceStored() throws Exception {
        final VideoDetailActivity detail = detail(IntentBuilder.buildVideoDetailComments(app(), video, me));
        final ListView list = fragment(detail, R.id.tab_content_comment).getListView();
        final int headers = list.getHeaderViewsCount();
        // Row 1 holds the like and comment buttons and is read once, staying the same view while
        // the list changes.
        final View header = row(list, 1);
        // An empty video first shows the no-comments row.
        await(() -> row(list, headers).findViewById(R.id.no_comments).getVisibility() == View.VISIBLE);

        header.findViewById(R.id.like).performClick();
        await(() -> header.findViewById(R.id.liked).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, header.findViewById(R.id.like).getVisibility());
        header.findViewById(R.id.comment).performClick();
        answer("Nice one");
        // After one like and one comment the list has headers + 3 rows, and the server holds 2
        // feedback items.
        await(() -> list.getAdapter().getCount() == headers + 3);
        assertEquals(2, Api.getVideoResponses(video, mine).feedback.size());
        // The first row after the headers is the comment, its text ending ": Nice one".
        assertTrue(text(row(list, headers).findViewById(R.id.comment).findViewById(R.id.content)).endsWith(": Nice one"));
        assertEquals(View.VISIBLE, row(list, headers + 1).findViewById(R.id.like).getVisibility());
    }

    @Test
    public void aCommentTheServerRefusesIsKeptForAnotherTry() throws Exception {
        final VideoDetailActivity detail = detail(IntentBuilder.buildVideoDetailComments(app(), video, me));
        // Destroying the token first makes the server refuse the comment.
        Api.destroyAuthToken(mine);
        detail.findViewById(R.id.comment).performClick();
        answer("Nice one");
        await(() -> detail.getString(R.string.video_detail_dialog_post_comment_toast_failure).equals(ShadowToast.getTextOfLatestToast()));
        detail.findViewById(R.id.comment).performClick();
        // Reopening the comment dialog shows the text that was refused, kept for another try.
        assertEquals("Nice one", text(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()));
        // A new token for the owner reads responses, since mine no longer works; none were stored.
        assertEquals(0, Api.getVideoResponses(video, b.newUser("me")).feedback.size());
    }

    @Test
    public void shareTabCountsForTwitterAndSharesToTheCheckedServices() throws Exception {
        // Links service 101 on the server before the screen opens.
        Api.serviceDoLogin(mine, 101, "me", "secret");
        final ActivityController<VideoDetailActivity> controller = Robolectric.buildActivity(VideoDetailActivity.class,
                IntentBuilder.buildVideoDetailSharing(app(), video, me)).setup();
        // Turned while open: the fragments come back from the fragment manager.
        controller.recreate();
        final VideoDetailActivity detail = controller.get();
        final EditText status = detail.findViewById(R.id.status);
        final TextView chars = detail.findViewById(R.id.status_chars);
        // The status text starts as the video title.
        await(() -> "Beach".equals(status.getText().toString()));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.facebook_checkbox).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tumblr_credential).getVisibility());
        // The character count stays hidden until twitter_checkbox is checked.
        assertEquals(View.INVISIBLE, chars.getVisibility());
        detail.findViewById(R.id.twitter_checkbox).performClick();
        assertEquals(View.VISIBLE, chars.getVisibility());
        status.setText("Beach day");
        // Worked: 140, less 9 for "Beach day", less 1 more, less the video URL's length.
        assertEquals(Integer.toString(140 - 9 - 1 - UIUtils.makeVideoUrl(video).length()), text(chars));

        // Email then SMS are clicked; the started intents are read SMS first, then the email
        // intent inside its wrapper.
        detail.findViewById(R.id.email).performClick();
        detail.findViewById(R.id.sms).performClick();
        final Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertTrue(sms.getStringExtra("sms_body").contains(UIUtils.makeVideoUrl(video)));
        final Intent email = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());

        // Checking facebook_checkbox as well, saving shares to both checked services, recorded by
        // the server in this order.
        detail.findViewById(R.id.facebook_checkbox).performClick();
        detail.findViewById(R.id.save).performClick();
        await(detail::isFinishing);
        assertEquals(Arrays.asList("facebook", "twitter"), b.server.shares(video));
    }

    @Test
    public void ownerMenuChangesTheTitleAndDeletesTheVideo() throws Exception {
        final VideoDetailActivity detail = detail(IntentBuilder.buildVideoDetailComments(app(), video, me));
        // The title view in row 0 of the comments list must update after the change.
        final View title = row(fragment(detail, R.id.tab_content_comment).getListView(), 0).findViewById(R.id.title);
        await(() -> "Beach".equals(text(title)));
        // clickMenuItem returns true only when the menu handles the item.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_change_title));
        answer("Sunset");
        await(() -> detail.getString(R.string.video_detail_dialog_change_title_toast_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Sunset", Api.getVideo(mine, video).video.title);
        await(() -> "Sunset".equals(text(title)));

        // Deleting after confirmation closes the screen and leaves the owner with no videos.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_delete_video));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(detail::isFinishing);
        assertEquals(0, Api.getUserVideos(me, mine, 10, null).videos.size());
    }

    /** Starts the proxy service and binds it, as the system does for the player. */
    private static ServiceController<VideoDownloadService> proxy() {
        // Creates the service without starting it and makes bindService return its binder, as the
        // player's binding expects.
        final ServiceController<VideoDownloadService> proxy = Robolectric.buildService(VideoDownloadService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), VideoDownloadService.class), proxy.get().onBind(new Intent()));
        return proxy;
    }

    /** Reads the connection's body on another thread, running the download the proxy asks for. */
    private static byte[] fetch(ServiceController<VideoDownloadService> proxy, HttpURLConnection c) throws Exception {
        shadowOf(app()).clearStartedServices();
        final FutureTask<byte[]> body = new FutureTask<byte[]>(() -> c.getInputStream().readAllBytes());
        new Thread(body).start();
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        proxy.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1);
        return body.get(10, TimeUnit.SECONDS);
    }

    private static HttpURLConnection get(String uri) throws Exception {
        return (HttpURLConnection) new URL(uri).openConnection();
    }

    private static byte[] bytes(int size) {
        final byte[] bytes = new byte[size];
        // Seeding Random with the size makes the bytes repeatable for a given size.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void playerGetsTheFileThroughTheProxyAndReportsThePlay() throws Exception {
        final byte[] bytes = bytes(10000);
        // Uploads a clip whose file content is known, for comparing the proxied bytes.
        final String clip = b.upload(mine, "Clip", 2000000001000L, bytes);
        final ServiceController<VideoDownloadService> proxy = proxy();
        final ActivityController<VideoPlayActivity> controller = Robolectric.buildActivity(VideoPlayActivity.class,
                IntentBuilder.buildVideoPlay(app(), clip, me)).setup();
        final VideoPlayActivity play = controller.get();
        await(() -> "Clip".equals(text(play.findViewById(R.id.title))));
        final String uri = shadowOf((VideoView) play.findViewById(R.id.play_videoview)).getVideoURIString();
        // The player's URI points at the proxy on loopback, at its port, with the clip and a
        // target quality.
        assertTrue(uri.startsWith("http://127.0.0.1:" + proxy.get().getLocalPort() + "/video/" + clip + "?target_quality="));
        // The server lists a second, better encoding of the clip.
        addBetterFile(clip, 10000);
        assertArrayEquals(bytes, fetch(proxy, get(uri)));

        // Preparing the player reports one play to the server.
        shadowOf((VideoView) play.findViewById(R.id.play_videoview)).getOnPreparedListener().onPrepared(null);
        await(() -> views(clip) == 1);
        // The quality button switches to the better encoding: target_quality=700000 and the on
        // drawable.
        play.findViewById(R.id.quality).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final String better = shadowOf((VideoView) play.findViewById(R.id.play_videoview)).getVideoURIString();
        assertTrue(better.endsWith("?target_quality=700000"));
        assertEquals(R.drawable.btn_player_hq_on,
                shadowOf(((ImageButton) play.findViewById(R.id.quality)).getDrawable()).getCreatedFromResId());
        // The better file shares the clip's media URL, so the same bytes come back.
        assertArrayEquals(bytes, fetch(proxy, get(better)));

        // Closing the player cancels its download, and the play is still counted once.
        controller.pause().stop().destroy();
        assertEquals("com.cytetia.android.intent.action.CANCEL_DOWNLOAD", shadowOf(app()).getNextStartedService().getAction());
        assertEquals(1, views(clip));
    }

    @Test
    public void seekBarFollowsAndSeeksPastThreeAndAHalfMinutes() throws Exception {
        proxy();
        final VideoPlayActivity play = Robolectric.buildActivity(VideoPlayActivity.class,
                IntentBuilder.buildVideoPlay(app(), video, me)).setup().get();
        final VideoView view = play.findViewById(R.id.play_videoview);
        final SeekBar seek = play.findViewById(R.id.play_slider);
        // Both positions lie past 214748 ms, where a position times 10000 overflows an int; the
        // results fit a bar scaled to 10000.
        shadowOf(view).setDuration(300000);
        view.seekTo(250000);
        // Advances 200 ms so the updater sets the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Worked: 250000 * 10000 / 300000 = 8333.
        assertEquals(8333, seek.getProgress());
        play.onProgressChanged(seek, 9000, true);
        // Worked: 9000 / 10000 of 300000 ms is 270000.
        assertEquals(270000, view.getCurrentPosition());
    }

    /** Stores a second encoding of the clip, "hq" at 600 kbit/s, of the given length in bytes. */
    private void addBetterFile(String clip, int length) throws Exception {
        // Writes straight into the app's database, bypassing the provider; the new row reuses the
        // first file's media URL, so the length may differ from the bytes served.
        final ContentValues hq = new ContentValues();
        hq.put("file_urlkey", "hq");
        hq.put("file_video_urlkey", clip);
        hq.put("file_media_url", Api.getVideo(mine, clip).video.files.get(0).media_url);
        hq.put("file_bytes", length);
        hq.put("file_container_format", "mp4");
        hq.put("file_video_bits_per_second", 600000);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("cytetia_api.db").getPath(), null, 0)) {
            db.insert("files", null, hq);
        }
    }

    private int views(String clip) {
        try {
            // Wraps every failure in AssertionError so await lambdas can call this without checked
            // exceptions.
            return new JSONObject(Api.getVideo(mine, clip).video.json).getInt("views_count");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void proxyAnswersARangeFromItsStart() throws Exception {
        final byte[] bytes = bytes(10000);
        final String clip = b.upload(mine, "Clip", 2000000001000L, bytes);
        final ServiceController<VideoDownloadService> proxy = proxy();
        final HttpURLConnection c = get(proxy.get().getDownloadUri(clip, 0).toString());
        // Asks for everything from byte 4000 of 10000, so 6000 bytes are expected.
        c.setRequestProperty("Range", "bytes=4000-");
        assertArrayEquals(Arrays.copyOfRange(bytes, 4000, 10000), fetch(proxy, c));
        assertEquals(206, c.getResponseCode());
        assertEquals("6000", c.getHeaderField("Content-Length"));
        // The reply is partial, 206, with Content-Range bytes 4000-9999/10000.
        assertEquals("bytes 4000-9999/10000", c.getHeaderField("Content-Range"));
        // A suffix range, served from the cache, is answered from the start.
        final HttpURLConnection suffix = get(proxy.get().getDownloadUri(clip, 0).toString());
        suffix.setRequestProperty("Range", "bytes=-500");
        // Read on this thread with no fetch, since the cached file needs no download run.
        assertArrayEquals(bytes, suffix.getInputStream().readAllBytes());
    }

    @Test
    public void proxyDownloadsOnlyTheLastRequestAndCachesNoShortFile() throws Exception {
        final String clip = b.upload(mine, "Clip", 2000000001000L, bytes(10000));
        final ServiceController<VideoDownloadService> proxy = proxy();
        // Querying the clip's file URI loads its file rows before the extra row is added.
        app().getContentResolver().query(ApiContract.VideoFiles.buildVideoFileUri(clip, 1), null, null, null, null).close();
        // A better encoding that the server lists as longer than the file it sends.
        addBetterFile(clip, 12000);
        // The player asks for one quality, then at once for the other.
        shadowOf(app()).clearStartedServices();
        final List<Intent> downloads = new ArrayList<Intent>();
        for (int quality : new int[] { 0, 700000 }) {
            final HttpURLConnection c = get(proxy.get().getDownloadUri(clip, quality).toString());
            // A 10 s read timeout keeps a reader thread from blocking forever.
            c.setReadTimeout(10000);
            new Thread(() -> {
                try {
                    c.getInputStream().readAllBytes();
                } catch (Exception e) {
                    // the body of a replaced request ends early
                }
            }).start();
            // Each request starts its own download intent before the next request is made.
            await(() -> shadowOf(app()).peekNextStartedService() != null);
            downloads.add(shadowOf(app()).getNextStartedService());
        }
        // Runs both downloads with start ids 1 and 2, then waits until the service stops itself
        // with id 2, the latest.
        proxy.withIntent(downloads.get(0)).startCommand(0, 1);
        proxy.withIntent(downloads.get(1)).startCommand(0, 2);
        await(() -> shadowOf(proxy.get()).getStopSelfId() == 2);
        proxy.withIntent(new Intent("com.cytetia.android.intent.action.CANCEL_DOWNLOAD")).startCommand(0, 3);
        // The replaced request's file stays empty, while the last one holds the 10000 bytes the
        // server sent though its row lists 12000.
        assertEquals(0, new File(downloads.get(0).getStringExtra("com.cytetia.android.intent.extra.PATH")).length());
        assertEquals(10000, new File(downloads.get(1).getStringExtra("com.cytetia.android.intent.extra.PATH")).length());
    }
}
