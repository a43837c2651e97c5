/*
 * Parses one preview image of a video, with its URL, format, size and position in the clip.
 * PublicVideo builds these through makeOrNull, so a thumbnail that fails here is simply dropped
 * from the video.
 */
package com.cytetia.android.api.response.object;

import org.json.JSONException;
import org.json.JSONObject;

public class Thumbnail {

    public final String json;

    public final String media_url;
    public final String urlkey;
    public final String format;
    public final double time_offset;
    public final int width;
    public final int height;

    public static Thumbnail makeOrNull(String json) {
        Thumbnail thumbnail = null;
        try {
            thumbnail = new Thumbnail(json);
        } catch (JSONException e) {
        }
        return thumbnail;
    }

    /*package-local*/ Thumbnail(String json) throws JSONException {
        if (json == null) {
            throw new JSONException(json);
        }

        this.json = json;

        JSONObject jObj = new JSONObject(json);

        media_url = jObj.getString("media_url");
        urlkey = jObj.getString("urlkey");
        format = jObj.getString("format");
        // time_offset is the only optional value and defaults to 0. width and height must be
        // present and readable as int.
        time_offset = jObj.optDouble("time_offset", 0D);
        width = jObj.getInt("width");
        height = jObj.getInt("height");
    }

}
