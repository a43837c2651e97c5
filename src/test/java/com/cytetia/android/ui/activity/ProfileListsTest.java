/*
 * Drives the profile, user-search, video-search, trending-hashtag and video-list activities
 * against a Backend that each test creates and stops. setUp builds two accounts with uploads, a
 * like, a tag and a follow, so the profile counters and lists have known contents. Loading is
 * asynchronous, so the tests poll with Backend.await. The list helpers idle the main looper and
 * read rows from whatever ListFragment sits in a container: titles from cursor rows and urlkeys
 * from user rows. A click that opens another screen is followed by building an activity from the
 * intent it started.
 */
package com.cytetia.android.ui.activity;

import static com.cytetia.android.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cytetia.android.Backend;
import com.cytetia.android.R;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.response.object.RecommendedActor;
import com.cytetia.android.model.TaggableUser;
import com.cytetia.android.ui.fragment.HashtagListFragment;
import com.cytetia.android.util.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The newer profile, user and video lists, searches and hashtags against the stand-in server.
 * Ann has two videos, likes the signed-in user's one, is tagged in it and follows that user.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileListsTest {

    private Backend b;
    /**
     * me and ann are urlkeys, used for screens and follows; myToken and annToken are the auth
     * tokens that each API call acts as.
     */
    private String me, myToken, ann, annToken;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        me = b.signIn("fb-me");
        // signIn returns the urlkey, so the signed-in user's token is read back from Prefs.
        myToken = Prefs.getAuthToken(RuntimeEnvironment.getApplication());
        annToken = b.newUser("fb-ann");
        ann = Api.getPrivateUser(annToken).user.urlkey;
        // The first name lets profile titles and names be matched by the "Ann " prefix later.
        Api.putAccountSettings(annToken, new HashMap<String, String>(Collections.singletonMap("user[first_name]", "Ann")));
        // Upload times 1000 and 2000 order ann's videos; every list of them below expects the 2000
        // one, "More #cats and #dogs", before the 1000 one.
        b.upload(annToken, "Cats at home #cats", 1000);
        b.upload(annToken, "More #cats and #dogs", 2000);
        final String mine = b.upload(myToken, "Beach day", 3000);
        // ann likes the signed-in user's video, the signed-in user tags ann in it, and ann follows
        // the signed-in user, giving ann's following, likes and tagged counters 1 each.
        Api.createLike(mine, 3500, annToken);
        Api.tagActor(mine, myToken, new RecommendedActor.Description(ann, null, null, null, null, null));
        Api.followUser(annToken, me);
    }

    @After
    public void tearDown() {
        b.stop();
    }

    @Test
    public void profileShowsTheUserWithCountsAndVideos() throws Exception {
        UserProfileActivity profile = profile(ann);
        await(() -> String.valueOf(profile.getSupportActionBar().getTitle()).startsWith("Profile of Ann "));
        assertTrue(text(profile, R.id.user_name).startsWith("Ann "));
        // Two uploads and no followers yet; the single follow, like and tag all come from setUp.
        assertEquals("2", counter(profile, R.id.videos_block));
        assertEquals("0", counter(profile, R.id.followers_block));
        assertEquals("1", counter(profile, R.id.following_block));
        assertEquals("1", counter(profile, R.id.likes_block));
        assertEquals("1", counter(profile, R.id.tagged_block));
        assertRows(list("More #cats and #dogs", "Cats at home #cats"), profile, R.id.profile_list_container);
    }

    @Test
    public void followAndUnfollowFromTheProfile() throws Exception {
        UserProfileActivity profile = profile(ann);
        Button follow = (Button) profile.findViewById(R.id.follow_btn);
        // The button is shown with its first label only once the follow state has loaded.
        await(() -> follow.isShown() && follow.getText().toString().equals("Follow"));

        follow.performClick();
        // The server's following list and the follower counter are checked only after the button
        // is enabled again with the new label.
        await(() -> follow.isEnabled() && follow.getText().toString().equals("Unfollow"));
        assertEquals(ann, Api.getUsersFollowing(myToken).users.get(0).urlkey);
        assertEquals("1", counter(profile, R.id.followers_block));

        follow.performClick();
        await(() -> follow.isEnabled() && follow.getText().toString().equals("Follow"));
        assertEquals(0, Api.getUsersFollowing(myToken).users.size());
        assertEquals("0", counter(profile, R.id.followers_block));
    }

    @Test
    public void profileOfAFollowedUserOffersUnfollow() throws Exception {
        // This follow is made through the API before the profile opens, so the label must come
        // from the loaded state.
        Api.followUser(myToken, ann);
        UserProfileActivity profile = profile(ann);
        Button follow = (Button) profile.findViewById(R.id.follow_btn);
        await(() -> follow.isShown() && follow.getText().toString().equals("Unfollow"));
    }

    @Test
    public void profileBlocksShowFollowersFollowingLikedAndTagged() throws Exception {
        UserProfileActivity mine = profile(me);
        await(() -> "Your profile".equals(String.valueOf(mine.getSupportActionBar().getTitle())));
        // Each counter block click swaps the list in profile_list_container, and assertRows waits
        // for the new rows, so the blocks are checked one after another on the same screen.
        mine.findViewById(R.id.followers_block).performClick();
        // ann is my only follower, because of the follow in setUp.
        assertRows(list(ann), mine, R.id.profile_list_container);

        UserProfileActivity annProfile = profile(ann);
        await(() -> String.valueOf(annProfile.getSupportActionBar().getTitle()).startsWith("Profile of Ann "));
        annProfile.findViewById(R.id.following_block).performClick();
        assertRows(list(me), annProfile, R.id.profile_list_container);
        annProfile.findViewById(R.id.likes_block).performClick();
        assertRows(list("Beach day"), annProfile, R.id.profile_list_container);
        annProfile.findViewById(R.id.tagged_block).performClick();
        assertRows(list("Beach day"), annProfile, R.id.profile_list_container);
    }

    @Test
    public void searchFindsAFollowedUserWhoseProfileOpensOnHerVideos() throws Exception {
        Api.followUser(myToken, ann);
        UserSearchActivity search = Robolectric.buildActivity(UserSearchActivity.class).setup().get();
        type(search, "ann");
        // Setting the text alone starts the search; nothing is submitted.
        assertRows(list(ann), search, R.id.user_search_list_container);

        // Position 0 is the only row, ann; the view and id arguments are not needed for this
        // check.
        list(search, R.id.user_search_list_container).getListView().performItemClick(null, 0, 0);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), opened.getComponent().getClassName());
        // The profile screen takes its user from the "urlkey" extra, the same extra that profile()
        // sets.
        assertEquals(ann, opened.getStringExtra("urlkey"));
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, opened).setup().get();
        assertRows(list("More #cats and #dogs", "Cats at home #cats"), profile, R.id.profile_list_container);
    }

    @Test
    public void userSearchWithNoResultsSaysSo() throws Exception {
        UserSearchActivity search = Robolectric.buildActivity(UserSearchActivity.class).setup().get();
        type(search, "zoe");
        ListFragment users = list(search, R.id.user_search_list_container);
        // With no match the list's empty view is a TextView that quotes the query back.
        await(() -> ((TextView) users.getListView().getEmptyView()).getText().toString().equals("No one matches \"zoe\""));
        assertEquals(0, users.getListAdapter().getCount());
    }

    @Test
    public void searchVideos() throws Exception {
        VideoSearchActivity search = Robolectric.buildActivity(VideoSearchActivity.class).setup().get();
        type(search, "CATS");
        // The upper-case query "CATS" still matches both lower-case #cats titles, and they come
        // newest first, as on the profile.
        assertRows(list("More #cats and #dogs", "Cats at home #cats"), search, R.id.user_search_list_container);
    }

    @Test
    public void trendingHashtagsOpenTheVideosOfOne() throws Exception {
        TrendingHashtagsActivity hashtags = Robolectric.buildActivity(TrendingHashtagsActivity.class).setup().get();
        HashtagListFragment list = (HashtagListFragment) list(hashtags, R.id.user_search_list_container);
        // The uploads give two hashtags: #cats in both videos and #dogs in one, each shown with
        // its count.
        await(() -> list.getListAdapter().getCount() == 2);
        assertEquals("#cats (2)", list.getListAdapter().getItem(0));
        assertEquals("#dogs (1)", list.getListAdapter().getItem(1));

        type(hashtags, "#do");
        // Typing "#do" narrows the trending list to #dogs alone before its row is clicked.
        await(() -> list.getListAdapter().getCount() == 1 && list.getListAdapter().getItem(0).equals("#dogs (1)"));
        list.getListView().performItemClick(null, 0, 0);
        Intent opened = shadowOf(hashtags).getNextStartedActivity();
        VideoListActivity videos = Robolectric.buildActivity(VideoListActivity.class, opened).setup().get();
        // The chosen hashtag becomes the video list's title and picks its videos.
        assertEquals("#dogs", videos.getSupportActionBar().getTitle());
        assertRows(list("More #cats and #dogs"), videos, R.id.video_list_container);
    }

    @Test
    public void titledVideoListFromItsApiPath() throws Exception {
        // A video list can also be opened straight from a title and a server api_path; here ann's
        // likes path, which holds the one liked video.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class)
                .putExtra("title", "Liked by Ann").putExtra("api_path", "users/" + ann + "/videos/likes.json");
        VideoListActivity videos = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        assertEquals("Liked by Ann", videos.getSupportActionBar().getTitle());
        assertRows(list("Beach day"), videos, R.id.video_list_container);
    }

    private UserProfileActivity profile(String urlkey) {
        // UserProfileActivity takes the user to show from the "urlkey" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("urlkey", urlkey);
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    private static void type(Activity search, String text) {
        ((EditText) search.findViewById(R.id.search_box)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String counter(Activity profile, int block) {
        return ((TextView) profile.findViewById(block).findViewById(R.id.counter)).getText().toString();
    }

    private static ListFragment list(FragmentActivity activity, int container) {
        // Idling first lets pending fragment transactions run before the container is searched; an
        // absent fragment comes back as null, which rows() reads as no rows.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(container);
    }

    /** Waits for the list in the container to show these rows. */
    private static void assertRows(List<String> expected, FragmentActivity activity, int container) throws Exception {
        // await polls until the rows match; the assertEquals in finally runs even when await
        // fails, so a timeout reports the expected and actual rows.
        try {
            await(() -> expected.equals(rows(list(activity, container))));
        } finally {
            assertEquals(expected, rows(list(activity, container)));
        }
    }

    /** The titles of a video list, the urlkeys of a user list. */
    private static List<String> rows(ListFragment list) {
        final List<String> rows = new ArrayList<String>();
        // A null fragment or adapter gives an empty list, so assertRows keeps polling instead of
        // throwing.
        final ListAdapter adapter = list != null ? list.getListAdapter() : null;
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final Object row = adapter.getItem(i);
            // A cursor row gives column 2, which the expected lists compare with video titles; any
            // other row is taken as a TaggableUser, whose getId is compared with urlkeys.
            rows.add(row instanceof Cursor ? ((Cursor) row).getString(2) : ((TaggableUser) row).getId());
        }
        return rows;
    }

    private static List<String> list(String... items) {
        List<String> l = new ArrayList<String>();
        Collections.addAll(l, items);
        return l;
    }
}
