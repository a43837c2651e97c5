/*
 * Exercises Api calls against one BackendServer, started by startForApi before the first test and
 * stopped after the last. Users and videos from one test therefore stay on the server for the
 * others, so each test signs in with its own Facebook tokens. The tests cover sign-in identity,
 * chunked upload and download, suggestions leading to a follow and a feed, and a 401 for an
 * unknown token. upload() performs the chunk and finish calls a video needs before it is served.
 */
package com.cytetia.android.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cytetia.android.api.response.VideoResponse;
import com.cytetia.android.api.response.object.PublicUser;
import com.cytetia.android.api.response.object.PublicVideo;
import com.cytetia.android.api.response.object.VideoFile;
import com.cytetia.server.BackendServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls the app's Api against the backend stand-in, started in this process.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServerTest {

    /**
     * Shared by every test in the class; set in startServer and stopped in stopServer.
     */
    private static BackendServer sServer;

    @BeforeClass
    public static void startServer() throws IOException {
        sServer = BackendServer.startForApi();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void facebookTokenSignsInTheSameUserAgain() throws ApiException {
        // The same Facebook token maps to the same urlkey, and a different token to another user;
        // every call here passes "3600" as the second argument.
        final String urlkey = Api.getPrivateUser(Api.callUserFacebook("fb-1", "3600").auth_token).user.urlkey;
        assertEquals(urlkey, Api.getPrivateUser(Api.callUserFacebook("fb-1", "3600").auth_token).user.urlkey);
        assertNotEquals(urlkey, Api.getPrivateUser(Api.callUserFacebook("fb-2", "3600").auth_token).user.urlkey);
    }

    @Test
    public void uploadedChunksAreJoinedAndServed() throws Exception {
        final String maker = Api.callUserFacebook("fb-uploader", "3600").auth_token;
        final String urlkey = upload(maker, "tag-1", "hello ", "world");
        final VideoFile file = Api.getVideo(maker, urlkey).video.files.get(0);
        // 11 is the 6 bytes of "hello " plus the 5 of "world", so the duplicate block 0 was stored
        // once.
        assertEquals(11, file.bytes);
        // The served bytes must be the chunks joined in block order, not send order.
        try (InputStream in = new URL(file.media_url).openStream()) {
            assertArrayEquals("hello world".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
    }

    @Test
    public void followingASuggestedUserBringsTheirVideosIntoTheFeed() throws ApiException {
        final String viewer = Api.callUserFacebook("fb-viewer", "3600").auth_token;
        final String maker = Api.callUserFacebook("fb-maker", "3600").auth_token;
        final String makerKey = Api.getPrivateUser(maker).user.urlkey;
        final String videoKey = upload(maker, "tag-2", "movie");
        // A viewer who follows nobody starts with an empty feed.
        assertTrue(Api.getFeedVideos(viewer, 10, null).videos.isEmpty());

        boolean suggested = false;
        for (PublicUser u : Api.getUsersSuggested(viewer).users) {
            // Any matching urlkey sets the flag; the order of suggestions does not matter.
            suggested |= u.urlkey.equals(makerKey);
        }
        assertTrue(suggested);
        // The follow response itself already reports followed_by_you.
        assertTrue(Api.followUser(viewer, makerKey).user.followed_by_you);

        final List<PublicVideo> feed = Api.getFeedVideos(viewer, 10, null).videos;
        assertEquals(1, feed.size());
        assertEquals(videoKey, feed.get(0).urlkey);
        assertEquals(makerKey, feed.get(0).user.urlkey);
    }

    @Test
    public void badAuthTokenFails() {
        try {
            Api.getPrivateUser("not-a-token");
            fail();
        } catch (ApiException e) {
            // The ApiException carries the server's response, whose status must be 401.
            assertEquals(401, e.response.status);
        }
    }

    /** Sends the chunks as blocks 1, 2, ... then 0, block 0 twice, as retries do. */
    private static String upload(String authToken, String phoneTag, String block0, String... more)
            throws ApiException {
        final VideoResponse video = Api.getVideoByPhoneTag(authToken, phoneTag);
        for (int i = 0; i < more.length; i++) {
            // The extra chunks go first, numbered 1 to n in order.
            Api.callBackendUploadChunk(video.upload_token, more[i].getBytes(StandardCharsets.UTF_8), i + 1, video.urlkey);
        }
        Api.callBackendUploadChunk(video.upload_token, block0.getBytes(StandardCharsets.UTF_8), 0, video.urlkey);
        Api.callBackendUploadChunk(video.upload_token, block0.getBytes(StandardCharsets.UTF_8), 0, video.urlkey);
        // Finishing the upload with a fixed time and title; the video is served only after this
        // call.
        Api.callBackendVideoUploaded(video.upload_token, video.urlkey, "video/mp4", 1335879900000L, 2500f, "A title");
        return video.urlkey;
    }
}
