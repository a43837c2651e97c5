/*
 * Parses one encoded rendition of a video: size, container, codecs, bit rates and media URL.
 * PublicVideo builds these through makeOrNull, so a file entry missing a required key is left out
 * of the video's list.
 */
package com.cytetia.android.api.response.object;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoFile {

    public final String json;

    public final int bytes;
    public final String container_format;
    public final String media_url;
    public final String urlkey;
    public final String audio_codec;
    public final String video_codec;
    public final double audio_bits_per_second;
    public final double video_bits_per_second;

    public static VideoFile makeOrNull(String json) {
        VideoFile video = null;
        try {
            video = new VideoFile(json);
        } catch (JSONException e) {
        }
        return video;
    }

    /*package-local*/ VideoFile(String json) throws JSONException {
        if (json == null) {
            throw new JSONException(json);
        }

        this.json = json;

        JSONObject jObj = new JSONObject(json);

        // bytes is read as an int and is required, like the container, URL, urlkey and both codec
        // names.
        bytes = jObj.getInt("bytes");
        container_format = jObj.getString("container_format");
        media_url = jObj.getString("media_url");
        urlkey = jObj.getString("urlkey");
        audio_codec = jObj.getString("audio_codec");
        video_codec = jObj.getString("video_codec");
        // Bit rates are optional and default to 0.
        audio_bits_per_second = jObj.optDouble("audio_bits_per_second", 0D);
        video_bits_per_second = jObj.optDouble("video_bits_per_second", 0D);
    }

}
