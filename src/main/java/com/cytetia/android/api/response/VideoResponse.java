/*
 * Builds an immutable video record from an API reply, in two steps: makeOrNull checks the reply
 * and parses its JSON body, and makeOrThrow turns a null result into an ApiException. The
 * constructor reads each field, and timestamp strings go through optDate, which uses one shared
 * date format that a nested holder class creates.
 */
package com.cytetia.android.api.response;

import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoResponse {

	/**
	 * Runs makeOrNull first, so a null reply, a non-200 status and an unparsable body all end in
	 * the same ApiException built from r.
	 */
	public static VideoResponse makeOrThrow(StringResponse r) throws ApiException {
		VideoResponse response = makeOrNull(r);
		if (response == null) {
			throw new ApiException(r);
		}
		return response;
	}

	/**
	 * Returns null when r is null, when the status is not exactly 200, or when the constructor
	 * throws JSONException, for example because a required key is missing.
	 */
	public static VideoResponse makeOrNull(StringResponse r) {
		VideoResponse response = null;
		if (r == null) {
			// NPE
		} else if (r.status != 200) {
			// not 200
		} else {
			try {
				response = new VideoResponse(r.body);
			} catch (JSONException e) {
			}
		}
		return response;
	}

    public final String title;
    public final long started_at;
    public final long deleted_at;
    public final double length;
    public final String phone_tag;
    public final String urlkey;
    public final String upload_token;

	private VideoResponse(String json) throws JSONException {
		JSONObject jObj = new JSONObject(json);

		this.title = jObj.getString("title");
		// started_at and deleted_at fall back to -1 when the key is absent or its text does not
		// parse.
		this.started_at = optDate(jObj.optString("started_at", null), -1L);
		this.deleted_at = optDate(jObj.optString("deleted_at", null), -1L);
		// A missing length gives -1 rather than 0.
		this.length = jObj.optDouble("length", -1d);
		this.phone_tag = jObj.getString("phone_tag");
		this.urlkey = jObj.getString("urlkey");
        this.upload_token = jObj.getString("upload_token");

        if (this.upload_token == null) {
            throw new JSONException("upload_token must be non-null");
        }

        if (this.urlkey == null) {
            throw new JSONException("urlkey must be non-null");
        }
	}

    /**
     * Gives the parsed time in milliseconds since the epoch, or the fallback when the text is null
     * or the parser throws ParseException.
     */
    private long optDate(String date, long fallback) {
        long time = fallback;

        if (date != null) {
            try {
                Date d = getDateFormatInstance().parse(date);
                time = d.getTime();
            } catch (ParseException e) {
            }
        }

        return time;
    }

    private static DateFormat getDateFormatInstance() {
        return DateFormatInstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is created only when getDateFormatInstance first touches this class,
     * and later calls share that one object.
     */
    private static class DateFormatInstanceHolder {

        private static final DateFormat INSTANCE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");

    }

}
