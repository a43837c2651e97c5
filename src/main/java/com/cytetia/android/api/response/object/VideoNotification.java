/*
 * Parses an activity notice for a video, with its reason, activity time and video urlkey, and
 * keeps the source text. All three values are required strings.
 */
package com.cytetia.android.api.response.object;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoNotification {

    /**
     * Values that reason is expected to compare against; the constructor does not check them, so
     * any string is accepted.
     */
    public static final String REASON_COMMENT = "comment";
    public static final String REASON_LIKE = "like";

    public final String json;

    public final String reason; // "like", "comment"
    public final String activity_at;
    public final String video_urlkey;

    public static VideoNotification makeOrNull(String json) {
        VideoNotification notification = null;
        try {
            notification = new VideoNotification(json);
        } catch (JSONException e) {
        }
        return notification;
    }

    /*package-local*/ VideoNotification(String json) throws JSONException {
        if (json == null) {
            throw new JSONException(json);
        }

        this.json = json;

        JSONObject jObj = new JSONObject(json);

        this.reason = jObj.getString("reason");
        // activity_at is kept as raw text and is not parsed into a time.
        this.activity_at = jObj.getString("activity_at");
        this.video_urlkey = jObj.getString("video_urlkey");
    }

}
