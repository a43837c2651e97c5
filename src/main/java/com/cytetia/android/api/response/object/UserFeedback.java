/*
 * Parses a like or a comment on a video: who left it, when, the optional text and the video's
 * urlkey. Timestamps go through DateFormatHolder.optDate.
 */
package com.cytetia.android.api.response.object;

import com.cytetia.android.api.DateFormatHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFeedback {

    public final String json;

    public final String urlkey;
    public final long time;
    public final String message;

    public final String video_urlkey;
    public final PublicUser user;

    public static UserFeedback makeOrNull(String json) {
        UserFeedback feedback = null;
        try {
            feedback = new UserFeedback(json);
        } catch (JSONException e) {
        }
        return feedback;
    }

    /*package-local*/ UserFeedback(String json) throws JSONException {
        if (json == null) {
            throw new JSONException(json);
        }

        this.json = json;

        JSONObject jObj = new JSONObject(json);

        urlkey = jObj.getString("urlkey");
        // A "liked_at" value wins. Only when it is absent is "written_at" read, and then it is
        // required.
        String time = jObj.optString("liked_at", null);
        if (time == null) {
            time = jObj.getString("written_at");
        }
        // Unlike PublicVideo, an unparsable time is kept as -1 rather than rejecting the feedback.
        this.time = DateFormatHolder.optDate(time, -1L);
        message = jObj.optString("message", null);

        user = new PublicUser(jObj.getString("user"));
        // "video" must be a nested object; only its urlkey is kept.
        video_urlkey = jObj.getJSONObject("video").getString("urlkey");
    }

}
