/*
 * Parses a feed video together with its nested thumbnails, files, actors and owner. Each array
 * element is read as text and handed to that type's makeOrNull, so broken elements are dropped
 * silently. A missing array, a bad owner, a missing required scalar or an unparsable start time
 * makes the constructor throw; makeOrNull then returns null.
 */
package com.cytetia.android.api.response.object;

import com.cytetia.android.api.DateFormatHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicVideo {

    public final String json;

    public final List<Thumbnail> thumbnails;
    public final List<VideoFile> files;
    public final List<PublicUser> actors;
    public final PublicUser user;

    public final String title;
    public final String urlkey;
    public final long started_at;
    public final int length;
    public final int likes_count;
    public final int comments_count;
    public final boolean liked_by_you;
    public final String sortkey;

    public static PublicVideo makeOrNull(String json) {
        PublicVideo video = null;
        try {
            video = new PublicVideo(json);
        } catch (JSONException e) {
        }
        return video;
    }

    /*package-local*/ PublicVideo(String json) throws JSONException {
        if (json == null) {
            throw new JSONException(json);
        }

        this.json = json;

        JSONObject jObj = new JSONObject(json);

        // getString(i) returns an object element as its JSON text, which Thumbnail then parses
        // again. Elements that give null are left out, so the list can be shorter than the array.
        List<Thumbnail> tThumbnails = new ArrayList<Thumbnail>();
        JSONArray jArr = jObj.getJSONArray("thumbnails");
        for (int i = 0, len = jArr.length(); i < len; i++) {
            Thumbnail t = Thumbnail.makeOrNull(jArr.getString(i));
            if (t != null) {
                tThumbnails.add(t);
            }
        }
        thumbnails = Collections.unmodifiableList(tThumbnails);

        List<VideoFile> tFiles = new ArrayList<VideoFile>();
        jArr = jObj.getJSONArray("files");
        for (int i = 0, len = jArr.length(); i < len; i++) {
            VideoFile f = VideoFile.makeOrNull(jArr.getString(i));
            if (f != null) {
                tFiles.add(f);
            }
        }
        files = Collections.unmodifiableList(tFiles);

        // Actors are real_actors followed by phantom_actors in one list. Both arrays must be
        // present even if they are empty.
        List<PublicUser> tActors = new ArrayList<PublicUser>();
        jArr = jObj.getJSONArray("real_actors");
        for (int i = 0, len = jArr.length(); i < len; i++) {
            PublicUser a = PublicUser.makeOrNull(jArr.getString(i));
            if (a != null) {
                tActors.add(a);
            }
        }
        jArr = jObj.getJSONArray("phantom_actors");
        for (int i = 0, len = jArr.length(); i < len; i++) {
            PublicUser a = PublicUser.makeOrNull(jArr.getString(i));
            if (a != null) {
                tActors.add(a);
            }
        }
        actors = Collections.unmodifiableList(tActors);

        // The owner goes through the throwing constructor, not makeOrNull, so a bad "user" object
        // fails the whole video.
        user = new PublicUser(jObj.getString("user"));

        title = jObj.getString("title");
        urlkey = jObj.getString("urlkey");

        // Unparsable text becomes -1, and the check at the end of the constructor turns that into
        // a JSONException.
        started_at = DateFormatHolder.optDate(jObj.getString("started_at"), -1L);
        // A missing length gives -1, whereas likes_count and comments_count are required.
        length = jObj.optInt("length", -1);
        likes_count = jObj.getInt("likes_count");
        comments_count = jObj.getInt("comments_count");
        liked_by_you = jObj.getBoolean("liked_by_you");
        sortkey = jObj.getString("sortkey");

        // Runs only after every other field is read. A video without a readable start time is
        // rejected even though its other fields parsed.
        if (started_at == -1L) {
            throw new JSONException(json);
        }
    }

}
