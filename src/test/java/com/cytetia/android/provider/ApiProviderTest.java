/*
 * Runs queries, an update and an insert through the ContentResolver against a BackendServer
 * started afresh for each test. setUp signs in through the Login URI and stores the token and
 * urlkey in Prefs. A second user then uploads one three-byte video, "Beach", directly through Api.
 * The tests check the refreshed feed and its next page, a follow written through an update, a
 * comment insert, and what a refresh that fails leaves in the cursor. tearDown stops the server
 * unless a test already stopped it and cleared mServer.
 */
package com.cytetia.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cytetia.android.api.Api;
import com.cytetia.android.api.response.VideoResponse;
import com.cytetia.android.api.response.object.PublicUser;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.VideoCursor;
import com.cytetia.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the provider through a ContentResolver, the way the screens do, against the backend
 * stand-in: the signed-in user follows (or not) a second user who has uploaded one video.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiProviderTest {

    /**
     * Projection shared by the feed queries; the tests read the urlkey, title, owner name and
     * sortkey at indexes 1 to 4.
     */
    private static final String[] VIDEO_LIST = { "_id", "video_urlkey", "video_title", "video_owner_name",
            "video_sortkey" };

    private BackendServer mServer;
    private ContentResolver mResolver;
    private String mMe;
    private String mOther;
    private String mOtherToken;
    private String mVideo;

    @Before
    public void setUp() throws Exception {
        // Api reads the property once, so every test serves on the port the first one got.
        final String server = System.getProperty("cytetia.server");
        mServer = new BackendServer();
        mServer.start(server == null ? 0 : Integer.parseInt(server.substring(server.indexOf(':') + 1)));
        // Set after start so the property names the port the server actually bound.
        System.setProperty("cytetia.server", "127.0.0.1:" + mServer.port());

        // Signing in as CreateFacebookConnectActivity does.
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor c = mResolver.query(ApiContract.Login.buildFacebookUri("me", "3600"),
                new String[] { "_id", "login_auth_token" }, null, null, null);
        assertTrue(c.moveToFirst());
        // Column 1 is login_auth_token; it is kept in Prefs before the user query below.
        Prefs.setAuthToken(RuntimeEnvironment.getApplication(), c.getString(1));
        c.close();
        c = mResolver.query(ApiContract.PrivateUsers.buildUri(), new String[] { "_id", "user_urlkey" },
                null, null, null);
        assertTrue(c.moveToFirst());
        mMe = c.getString(1);
        Prefs.setUserUrlkey(RuntimeEnvironment.getApplication(), mMe);
        c.close();

        // Someone else uploads a video, as VideoUploadService does.
        mOtherToken = Api.callUserFacebook("other", "3600").auth_token;
        mOther = Api.getPrivateUser(mOtherToken).user.urlkey;
        final VideoResponse v = Api.getVideoByPhoneTag(mOtherToken, "tag");
        // A single chunk, block 0, holds the whole three-byte file.
        Api.callBackendUploadChunk(v.upload_token, new byte[] { 1, 2, 3 }, 0, v.urlkey);
        Api.callBackendVideoUploaded(v.upload_token, v.urlkey, "video/mp4", 1335879900000L, 2500f, "Beach");
        mVideo = v.urlkey;
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    private Cursor feed(boolean refresh) {
        // The refresh URI is the variant the tests use to make the provider fetch from the server.
        final Uri uri = refresh ? ApiContract.PublicVideos.buildAllVideoUriRefresh(mMe)
                : ApiContract.PublicVideos.buildAllVideoUri(mMe);
        return mResolver.query(ApiContract.PublicVideos.setLimit(uri, 10), VIDEO_LIST, null, null, null);
    }

    @Test
    public void refreshedFeedHoldsTheServersVideos() throws Exception {
        // Following through Api directly puts the second user's video in my feed.
        Api.followUser(Prefs.getAuthToken(RuntimeEnvironment.getApplication()), mOther);

        final Cursor c = feed(true);
        assertTrue(VideoCursor.loadedSuccessfully(c));
        assertEquals(1, c.getExtras().getInt(VideoCursor.EXTRA_RESPONSE_COUNT));
        assertTrue(c.moveToFirst());
        assertEquals(mVideo, c.getString(1));
        assertEquals("Beach", c.getString(2));
        // On a fresh server the names are "User 1" for the first sign-in (me) and "User 2" for the
        // second.
        assertEquals("User 2", c.getString(3));
        final String sortkey = c.getString(4);
        c.close();

        // The next page, as VideoListFragment asks for it, is the end of the list.
        final Cursor more = mResolver.query(ApiContract.PublicVideos.setSortkeyAfter(
                ApiContract.PublicVideos.setLimit(ApiContract.PublicVideos.buildAllVideoUri(mMe), 10), sortkey),
                VIDEO_LIST, null, null, null);
        // The page after the only video's sortkey is flagged as the end of the list, while the
        // cursor still reports one row.
        assertTrue(VideoCursor.atEndOfList(more));
        assertEquals(1, more.getCount());
        more.close();
    }

    @Test
    public void followUpdateReachesTheServerAndTheUserRow() throws Exception {
        final Uri user = ApiContract.PublicUsers.buildUserUri(mOther);
        final ContentValues values = new ContentValues();
        values.put("user_followed_by_you", "1");
        // update returns the number of rows changed, so 0 would mean the follow was not applied.
        assertTrue(mResolver.update(user, values, null, null) > 0);

        boolean following = false;
        for (PublicUser u : Api.getUsersFollowing(Prefs.getAuthToken(RuntimeEnvironment.getApplication())).users) {
            following |= u.urlkey.equals(mOther);
        }
        assertTrue(following);
        final Cursor c = mResolver.query(user, new String[] { "_id", "user_name", "user_followed_by_you" },
                null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("User 2", c.getString(1));
        // The value was written as the string "1" and reads back as the int 1.
        assertEquals(1, c.getInt(2));
        c.close();
    }

    @Test
    public void commentInsertAppearsInTheResponses() throws Exception {
        // VideoDetailActivity refreshes the video before anything is posted on it.
        mResolver.query(ApiContract.PublicVideos.buildVideoUriRefresh(mVideo), null, null, null, null).close();

        final ContentValues values = new ContentValues();
        values.put("response_time", System.currentTimeMillis());
        values.put("response_message", "Nice one");
        // insert returns a non-null Uri when the comment was stored.
        assertNotNull(mResolver.insert(ApiContract.Responses.buildVideoUri(mVideo), values));

        final Cursor c = mResolver.query(ApiContract.Responses.buildVideoUriRefresh(mVideo), new String[] {
                "_id", "response_urlkey", "response_message", "response_time", "response_user_urlkey",
                "response_user_name", "response_user_picture_url" }, null, null, null);
        // Exactly one response: the comment just posted.
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals("Nice one", c.getString(2));
        // The comment is attributed to the signed-in user.
        assertEquals(mMe, c.getString(4));
        assertEquals("User 1", c.getString(5));
        c.close();
    }

    @Test
    public void failedRefreshKeepsTheCachedRows() throws Exception {
        Api.followUser(Prefs.getAuthToken(RuntimeEnvironment.getApplication()), mOther);
        feed(true).close();
        // Cleared so tearDown does not stop the server a second time.
        mServer.stop();
        mServer = null;

        final Cursor c = feed(true);
        // With the server down, the refresh reports failure but still returns the one row cached
        // by the first refresh.
        assertFalse(VideoCursor.loadedSuccessfully(c));
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals(mVideo, c.getString(1));
        c.close();
    }
}
