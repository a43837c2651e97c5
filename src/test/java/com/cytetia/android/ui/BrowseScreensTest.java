/*
 * Opens the app's browsing screens under Robolectric after a Backend has set up users, uploads,
 * follows and tags. Each test checks what the screens show and which screen each click starts.
 * Screens are opened as the app opens them: open() runs a UIUtils navigation method from a blank
 * Activity, takes the intent it started and builds the target with that intent. Lists fill
 * asynchronously, so checks poll with Backend.await over what the adapters render, read by titles,
 * urlkeys and says. A new Backend is made before every test and stopped after it.
 */
package com.cytetia.android.ui;

import static com.cytetia.android.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.CursorLoader;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.cytetia.android.Backend;
import com.cytetia.android.R;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.response.object.PrivateUser;
import com.cytetia.android.api.response.object.RecommendedActor;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.adapter.VideoListAdapter;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLog;

/**
 * Home, the video lists, profiles and people screens against the backend stand-in, opened the
 * way the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseScreensTest {

    private Backend b;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
    }

    @After
    public void tearDown() {
        b.stop();
    }

    @Test
    public void homeOpensItsScreensAndCountsSuggestions() throws Exception {
        // signIn returns the urlkey, while newUser returns an auth token, hence getPrivateUser for
        // ann's urlkey.
        final String me = b.signIn("me");
        final String ann = Api.getPrivateUser(b.newUser("ann")).user.urlkey;
        b.newUser("bob");
        // Following ann leaves bob as the only suggestion, so the people badge should read 1.
        Api.followUser(Prefs.getAuthToken(app()), ann);
        // Signing in fetched the suggestions (the first-run screen lists them) before home opens.
        app().getContentResolver().query(ApiContract.PublicUsers.buildSuggestedUriBlock(), null, null, null, null).close();

        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final TextView badge = (TextView) home.findViewById(R.id.home_notification_people);
        // The badge fills in asynchronously after the activity is set up.
        await(() -> "1".equals(badge.getText().toString()));

        assertOpens(home, R.string.home_pack_movies_all, VideoListActivity.class, "user/" + me + "/video/all");
        assertOpens(home, R.string.home_pack_movies_your, VideoListActivity.class, "user/" + me + "/video");
        assertOpens(home, R.string.home_pack_movies_tagged, VideoListActivity.class, "user/" + me + "/video/tagged");
        assertOpens(home, R.string.home_pack_people, PeopleActivity.class, "user/following");
        // A null path means the started intent's data is not checked.
        assertOpens(home, R.string.home_pack_camera, CameraActivity.class, null);
        assertOpens(home, R.string.home_pack_settings, SettingsActivity.class, null);
        badge.performClick();
        // The badge itself opens the people screen on its suggested path.
        assertStarted(home, PeopleActivity.class, "user/suggested/following");
    }

    @Test
    public void videoListTabsRowsUploadsAndRefresh() throws Exception {
        final String me = b.signIn("me");
        final String mine = Prefs.getAuthToken(app());
        final String ann = b.newUser("ann");
        // Upload times 1 s apart fix the order, newest first: Beach, then Park.
        final String park = b.upload(ann, "Park", 2000000000000L);
        b.upload(ann, "Beach", 2000000001000L);
        b.upload(mine, "Mine", 2000000002000L);
        Api.followUser(mine, Api.getPrivateUser(ann).user.urlkey);
        // Tags me in ann's Park. That makes Park the only video on my tagged tab and gives its row
        // a tagged count of 1.
        Api.tagActor(park, ann, new RecommendedActor.Description(me, null, null, null, null, null));
        // An upload on its way, as the camera and the share screen leave it.
        final ContentValues upload = new ContentValues();
        upload.put("videoupload_user_urlkey", me);
        upload.put("videoupload_phone_tag", "tag1");
        upload.put("videoupload_path", "/sdcard/tag1.mp4");
        upload.put("videoupload_start_time", System.currentTimeMillis());
        upload.put("videoupload_title", "Going up");
        upload.put("videoupload_file_released", "1");
        // Written straight into the upload table; no file is uploaded.
        app().getContentResolver().insert(ApiContract.VideoUpload.buildUploadUri(), upload);

        final VideoListActivity list = open(VideoListActivity.class, UIUtils::goAllVideos);
        final ListFragment all = fragment(list, R.id.tab_content_all_videos);
        // The all-videos list shows ann's two videos, newest first, and not my own Mine.
        await(() -> titles(all).equals(Arrays.asList("Beach", "Park")));

        list.findViewById(R.id.your_videos_tab).performClick();
        // The your-videos tab is the second child of the tab content.
        assertEquals(1, ((ViewAnimator) list.findViewById(android.R.id.tabcontent)).getDisplayedChild());
        final ListFragment yours = fragment(list, R.id.tab_content_your_videos);
        await(() -> titles(yours).equals(Arrays.asList("Mine")));
        final ViewGroup uploads = (ViewGroup) yours.getView().findViewById(R.id.uploading_container);
        await(() -> uploads.getChildCount() == 1);
        assertEquals("Going up", ((TextView) uploads.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // A progress broadcast for phone tag tag1; after the main looper runs the receiver, that
        // upload row's bar reads 40.
        app().sendBroadcast(new Intent("com.cytetia.android.intent.action.UPLOAD_PROGRESS")
                .putExtra("com.cytetia.android.intent.extra.PHONE_TAG", "tag1")
                .putExtra("com.cytetia.android.intent.extra.PROGRESS", 40));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, ((ProgressBar) uploads.getChildAt(0).findViewById(android.R.id.progress)).getProgress());
        await(() -> titles(fragment(list, R.id.tab_content_tagged_in)).equals(Arrays.asList("Park")));

        // Row actions of the second row of all videos: Park, tagged with me.
        final View row = all.getListAdapter().getView(1, null, all.getListView());
        row.findViewById(R.id.play).performClick();
        // Each row control starts a screen on the same video path; only the intent action tells
        // them apart.
        assertEquals("com.cytetia.android.intent.action.PLAY",
                assertStarted(list, VideoPlayActivity.class, "video/" + park).getAction());
        row.findViewById(R.id.likecomment_count_container).performClick();
        assertEquals("com.cytetia.android.intent.action.COMMENT",
                assertStarted(list, VideoDetailActivity.class, "video/" + park).getAction());
        row.findViewById(R.id.share_container).performClick();
        assertEquals("com.cytetia.android.intent.action.SHARE",
                assertStarted(list, VideoDetailActivity.class, "video/" + park).getAction());
        assertEquals("1", ((TextView) row.findViewById(R.id.tagged_count)).getText().toString());
        row.findViewById(R.id.tagged_count_container).performClick();
        assertEquals("com.cytetia.android.intent.action.VIEW_TAGGED",
                assertStarted(list, VideoDetailActivity.class, "video/" + park).getAction());

        b.upload(ann, "Forest", 2000000003000L);
        assertTrue(shadowOf(list).clickMenuItem(R.id.menu_refresh));
        // The refresh fetches Forest, the newest video, which then heads the list.
        await(() -> titles(all).equals(Arrays.asList("Forest", "Beach", "Park")));
    }

    @Test
    public void turnedWhileItsListsLoadTheSpinnerShowsUntilTheyCome() throws Exception {
        final String me = b.signIn("me");
        b.upload(Prefs.getAuthToken(app()), "Mine", 2000000000000L);
        final ActivityController<VideoListActivity> c;
        // The activity is built and then recreated, as when the device turns, while this thread
        // holds b.server's lock.
        synchronized (b.server) {
            c = Robolectric.buildActivity(VideoListActivity.class, new Intent(Intent.ACTION_VIEW,
                    ApiContract.PublicVideos.buildUserVideoUri(me), app(), VideoListActivity.class)).setup();
            c.recreate();
        }
        final View spinner = c.get().findViewById(R.id.title_loading);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        final ListFragment yours = fragment(c.get(), R.id.tab_content_your_videos);
        // The spinner ends INVISIBLE, not GONE, once the list has its row.
        await(() -> spinner.getVisibility() == View.INVISIBLE && titles(yours).equals(Arrays.asList("Mine")));
    }

    @Test
    public void scrollingToTheEndAsksForTheNextPageAndAppendsIt() throws Exception {
        b.signIn("me");
        final String ann = b.newUser("ann");
        final List<String> newestFirst = new ArrayList<String>();
        // Uploads 25 videos 1 s apart. Inserting at index 0 makes newestFirst run V24 down to V0.
        for (int i = 0; i < 25; i++) {
            b.upload(ann, "V" + i, 2000000000000L + i * 1000);
            newestFirst.add(0, "V" + i);
        }
        Api.followUser(Prefs.getAuthToken(app()), Api.getPrivateUser(ann).user.urlkey);

        final VideoListActivity list = open(VideoListActivity.class, UIUtils::goAllVideos);
        final ListFragment all = fragment(list, R.id.tab_content_all_videos);
        // The first page holds 10 rows.
        await(() -> all.getListAdapter().getCount() == 10);
        // The tenth row's sortkey is where the next page must start after.
        final String tenth = ((Cursor) all.getListAdapter().getItem(9)).getString(VideoListAdapter.Query.VIDEO_SORTKEY);

        // Selecting the last loaded row is how the list is taken to its end.
        all.getListView().setSelection(9);
        // One more page of 10 makes 20 rows, V24 down to V5; V4 to V0 stay unloaded.
        await(() -> all.getListAdapter().getCount() == 20);
        // Loader 700 holds the URI of the last page request, whose sortkey_after must be that of
        // the tenth row.
        final Uri asked = ((CursorLoader) all.getLoaderManager().<Cursor>getLoader(700)).getUri();
        assertEquals(tenth, asked.getQueryParameter("sortkey_after"));
        assertEquals(newestFirst.subList(0, 20), titles(all));
    }

    @Test
    public void profileShowsNameCountsTabsAndFollowToggle() throws Exception {
        b.signIn("me");
        final String ann = b.newUser("ann");
        final PrivateUser annUser = Api.getPrivateUser(ann).user;
        final String bob = b.newUser("bob");
        b.upload(ann, "Park", 2000000000000L);
        b.upload(ann, "Beach", 2000000001000L);
        final String party = b.upload(bob, "Party", 2000000002000L);
        // bob tags ann in his Party video, so ann's profile counts one video she is tagged in.
        Api.tagActor(party, bob, new RecommendedActor.Description(annUser.urlkey, null, null, null, null, null));

        final ProfileActivity profile = open(ProfileActivity.class, a -> UIUtils.goProfile(a, annUser.urlkey));
        final TextView name = (TextView) profile.findViewById(R.id.name);
        final TextView theirs = (TextView) profile.findViewById(R.id.their_videos_tab);
        final TextView tagged = (TextView) profile.findViewById(R.id.tagged_in_tab);
        // Ann's two uploads give "2 movies"; bob's tag gives "Tagged in 1".
        await(() -> "2 movies".equals(theirs.getText().toString()) && "Tagged in 1".equals(tagged.getText().toString()));
        assertEquals(annUser.first_name + " " + annUser.last_name, name.getText().toString());
        assertEquals(Arrays.asList("Beach", "Park"), titles(fragment(profile, R.id.tab_content_their_videos)));
        tagged.performClick();
        assertEquals(1, ((ViewAnimator) profile.findViewById(android.R.id.tabcontent)).getDisplayedChild());
        assertEquals(Arrays.asList("Party"), titles(fragment(profile, R.id.tab_content_tagged_in)));

        final Button follow = (Button) profile.findViewById(R.id.follow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertEquals(profile.getString(R.string.profile_follow), follow.getText().toString());
        follow.performClick();
        await(() -> profile.getString(R.string.profile_unfollow).equals(follow.getText().toString()));
        // Each toggle is checked on the server: ann gains one follower, then loses it.
        assertEquals(1, Api.getUsersFollowers(ann).users.size());
        follow.performClick();
        await(() -> profile.getString(R.string.profile_follow).equals(follow.getText().toString()));
        assertEquals(0, Api.getUsersFollowers(ann).users.size());
    }

    @Test
    public void aFollowTheServerRefusesLeavesTheButtonAsItWas() throws Exception {
        b.signIn("me");
        final String ann = b.newUser("ann");
        final String annKey = Api.getPrivateUser(ann).user.urlkey;
        final ProfileActivity profile = open(ProfileActivity.class, a -> UIUtils.goProfile(a, annKey));
        final Button follow = (Button) profile.findViewById(R.id.follow);
        await(() -> follow.getVisibility() == View.VISIBLE);

        // Signed out elsewhere: the server refuses this session from now on.
        Api.destroyAuthToken(Prefs.getAuthToken(app()));
        follow.performClick();
        // The spinner shows as soon as the click is made; after the refused reply it is GONE and
        // nothing has changed.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.progress).getVisibility());
        await(() -> profile.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(profile.getString(R.string.profile_follow), follow.getText().toString());
        assertEquals(0, Api.getUsersFollowers(ann).users.size());
    }

    @Test
    public void peopleTabsListFollowingFollowersSuggestionsAndFollowFromARow() throws Exception {
        final String me = b.signIn("me");
        final String mine = Prefs.getAuthToken(app());
        final String ann = b.newUser("ann");
        final String annKey = Api.getPrivateUser(ann).user.urlkey;
        final String bobKey = Api.getPrivateUser(b.newUser("bob")).user.urlkey;
        final String carlKey = Api.getPrivateUser(b.newUser("carl")).user.urlkey;
        Api.followUser(ann, me);
        Api.followUser(mine, bobKey);

        final PeopleActivity people = open(PeopleActivity.class, UIUtils::goFollowing);
        final ListView following = fragment(people, R.id.tab_content_following).getListView();
        final ListView followers = fragment(people, R.id.tab_content_followers).getListView();
        await(() -> urlkeys(following).equals(Arrays.asList(bobKey)) && urlkeys(followers).equals(Arrays.asList(annKey)));
        assertEquals(View.GONE, row(following, 0).findViewById(R.id.follow).getVisibility());

        people.findViewById(R.id.people_suggested).performClick();
        // The suggested tab is the third child of the tab content.
        assertEquals(2, ((ViewAnimator) people.findViewById(android.R.id.tabcontent)).getDisplayedChild());
        final TextView badge = (TextView) fragment(people, R.id.tab_content_suggested).getView().findViewById(R.id.badge_count);
        await(() -> "2".equals(badge.getText().toString()));
        assertEquals(carlKey, urlkeys(fragment(people, R.id.tab_content_suggested).getListView()).get(1));

        // Follow back a follower from the row.
        people.findViewById(R.id.people_followers).performClick();
        final Button follow = (Button) row(followers, 0).findViewById(R.id.follow);
        assertEquals(people.getString(R.string.people_follow), follow.getText().toString());
        follow.performClick();
        // The row shows its own spinner while the follow is being sent.
        assertEquals(View.VISIBLE, row(followers, 0).findViewById(R.id.progress).getVisibility());
        // The lists requery before the update's reply clears the spinner: wait for all three.
        await(() -> urlkeys(following).contains(annKey) && !followers.getAdapter().isEmpty() && row(followers, 0).findViewById(R.id.progress).getVisibility() == View.GONE
                && row(followers, 0).findViewById(R.id.follow).getVisibility() == View.GONE);
        // ann now has me as her one follower.
        assertEquals(1, Api.getUsersFollowers(ann).users.size());

        // A name opens that person's profile.
        final View first = row(following, 0);
        following.performItemClick(first, 0, 0);
        // The started profile's path is user/<urlkey>/video for the urlkey tagged on the clicked
        // row.
        assertEquals("user/" + first.getTag(R.id.viewtag_user_urlkey) + "/video",
                assertStarted(people, ProfileActivity.class, null).getData().getPath().substring(1));
    }

    @Test
    public void findFriendsFromEachSourceFollowsOneOrAllAndInvitesWhenNobodyIsFound() throws Exception {
        b.signIn("me");
        final String mine = Prefs.getAuthToken(app());
        final String ann = b.newUser("ann");
        final String annKey = Api.getPrivateUser(ann).user.urlkey;
        final String bob = b.newUser("bob");
        final PrivateUser bobUser = Api.getPrivateUser(bob).user;
        Api.serviceDoLogin(ann, 101, "ann", "secret");
        final Map<String, String> email = new HashMap<String, String>();
        email.put("user[email]", "bob@mail.example");
        Api.putAccountSettings(bob, email);
        // The device's address book, empty at first.
        final RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(Data._ID, Data.MIMETYPE, Data.DATA1));
        // No contacts at first, so the address-book search finds nobody.
        contacts.setResults(new Object[0][]);
        shadowOf(app().getContentResolver()).setCursor(Data.CONTENT_URI, contacts);

        final PeopleActivity people = open(PeopleActivity.class, UIUtils::goFindFriends);
        final View header = fragment(people, R.id.tab_content_suggested).getView();

        FindFriendsActivity found = findFriends(people, header, R.id.address_book);
        final Intent chooser = shadowOf(found).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Finding nobody, the screen starts a chooser that wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        contacts.setResults(new Object[][] { { 1, Email.CONTENT_ITEM_TYPE, "Bob@Mail.example" },
                { 2, Phone.CONTENT_ITEM_TYPE, "555 0100" } });
        assertEquals(Arrays.asList(bobUser.urlkey), urlkeys(list(findFriends(people, header, R.id.address_book))));
        // The contact's phone number never appears in the log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("555 0100")));

        // Facebook friends: follow one from its row, then unfollow.
        found = findFriends(people, header, R.id.facebook);
        assertEquals(found.getString(R.string.find_friends_facebook),
                ((TextView) found.findViewById(R.id.titlebar_title)).getText().toString());
        // The Facebook list shows ann, then bob.
        assertEquals(Arrays.asList(annKey, bobUser.urlkey), urlkeys(list(found)));
        final ListView facebook = list(found);
        row(facebook, 0).findViewById(R.id.follow).performClick();
        await(() -> says(facebook, 0, people.getString(R.string.people_unfollow)));
        assertEquals(1, Api.getUsersFollowers(ann).users.size());
        row(facebook, 0).findViewById(R.id.follow).performClick();
        await(() -> says(facebook, 0, people.getString(R.string.people_follow)));
        assertEquals(0, Api.getUsersFollowers(ann).users.size());

        // Twitter asks for a login first.
        header.findViewById(R.id.twitter).performClick();
        assertStarted(people, ServiceLoginActivity.class, null);
        // The twitter click starts only the login screen; no find-friends screen follows it.
        assertEquals(null, shadowOf(people).getNextStartedActivity());
        Api.serviceDoLogin(mine, 101, "me", "secret");
        // After my service login, the twitter search finds only ann.
        assertEquals(Arrays.asList(annKey), urlkeys(list(findFriends(people, header, R.id.twitter))));

        found = findFriends(people, header, R.id.search_cytetia);
        final TextView input = (TextView) found.findViewById(R.id.input);
        input.setText(bobUser.first_name + " " + bobUser.last_name);
        // Pressing Enter in the input submits the search for bob's full name.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        final ListView searched = list(found);
        await(() -> Arrays.asList(bobUser.urlkey).equals(urlkeys(searched)));

        found = findFriends(people, header, R.id.suggested);
        assertEquals(Arrays.asList(annKey, bobUser.urlkey), urlkeys(list(found)));
        found.findViewById(R.id.follow_all).performClick();
        final ListView suggested = list(found);
        final String unfollow = people.getString(R.string.people_unfollow);
        // Reading the list, the click also refreshes the suggestions, which leave out the people
        // you follow: a follow stored before that refresh takes its row off the list.
        await(() -> IntStream.range(0, suggested.getAdapter().getCount()).allMatch(i -> says(suggested, i, unfollow)));
        // Follow-all leaves me following both suggested users, ann and bob.
        assertEquals(2, Api.getUsersFollowing(mine).users.size());
    }

    /**
     * Opens the find-friends screen of one source from the suggested tab's header, once the
     * refresh it also starts in the background has landed.
     */
    static FindFriendsActivity findFriends(PeopleActivity people, View header, int source) throws Exception {
        // Clicking a source starts FindFriendsActivity, which is then built from that intent.
        header.findViewById(source).performClick();
        final FindFriendsActivity found = Robolectric.buildActivity(FindFriendsActivity.class,
                assertStarted(people, FindFriendsActivity.class, null)).setup().get();
        // Its queries run on the query handler's worker thread; the title's spinner shows until they end.
        await(() -> found.findViewById(R.id.title_loading).getVisibility() != View.VISIBLE);
        // Waits for the suggestion refresh the click also started, so later list reads see its
        // result.
        Backend.awaitRefreshes();
        return found;
    }

    static ListView list(FindFriendsActivity a) {
        return (ListView) a.findViewById(R.id.list);
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Whether the list holds a row at this position whose follow button says this; a refresh may
     * leave the list shorter.
     */
    static boolean says(ListView list, int position, String text) {
        // The count check comes first, so a shortened list returns false instead of failing on
        // getView.
        return position < list.getAdapter().getCount()
                && text.equals(((Button) row(list, position).findViewById(R.id.follow)).getText().toString());
    }

    /** The users a people list shows, by urlkey. */
    static List<String> urlkeys(ListView list) {
        final List<String> l = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The urlkey is read from the view tag that the adapter sets on each row.
            l.add((String) row(list, i).getTag(R.id.viewtag_user_urlkey));
        }
        return l;
    }

    static <T extends Activity> T open(Class<T> screen, Consumer<Activity> go) {
        // A blank Activity to launch from; the navigation method only has to start an intent.
        final Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        go.accept(from);
        // assertStarted also checks that the navigation method started this screen.
        return Robolectric.buildActivity(screen, assertStarted(from, screen, null)).setup().get();
    }

    static ListFragment fragment(FragmentActivity a, int container) {
        return (ListFragment) a.getSupportFragmentManager().findFragmentById(container);
    }

    /** The titles a video list shows. */
    static List<String> titles(ListFragment f) {
        final List<String> l = new ArrayList<String>();
        final ListAdapter adapter = f.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A new view is inflated for each row, so no recycled view can show stale text.
            final View row = adapter.getView(i, null, f.getListView());
            l.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return l;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clicks the view showing text and checks the screen it starts. */
    static void assertOpens(Activity a, int text, Class<?> screen, String path) {
        // findText returns null when no view shows the text, and performClick then throws; true
        // means a click listener ran.
        assertTrue(findText(a.getWindow().getDecorView(), a.getString(text)).performClick());
        assertStarted(a, screen, path);
    }

    static Intent assertStarted(Activity a, Class<?> screen, String path) {
        final Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        if (path != null) {
            // substring(1) drops the path's leading slash.
            assertEquals(path, next.getData().getPath().substring(1));
        }
        return next;
    }

    static View findText(View v, String text) {
        // Depth-first in child order; the first matching TextView wins, and null comes back when
        // none matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
