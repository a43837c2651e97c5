/*
 * Builds a read-only list of VideoNotification entries from the "video_highlights" array of a
 * status-200 JSON object. Each element goes to VideoNotification.makeOrNull and is kept only when
 * that returns non-null, so order is preserved but rejected entries vanish. makeOrThrow throws an
 * ApiException holding the raw response whenever makeOrNull returns null.
 */
package com.cytetia.android.api.response;

import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;
import com.cytetia.android.api.response.object.VideoNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationResponse {

	public final List<VideoNotification> video_highlights;
	
	public static NotificationResponse makeOrThrow(StringResponse r) throws ApiException {
		
		NotificationResponse response = makeOrNull(r);
		if (response == null) {
			throw new ApiException(r);
		}
		return response;
	}
	
	public static NotificationResponse makeOrNull(StringResponse r) {
		if (r == null) {
			return null;
		} else {
			switch(r.status) {
				case 200:
					try {
						return new NotificationResponse(r.body);
					} catch (JSONException e) {}
				default:
					return null;
			}
		}
	}
	
	private NotificationResponse(String json) throws org.json.JSONException {
		if (json == null) {
			throw new org.json.JSONException(json);
		}
		
		List<VideoNotification> tVideoHighlights = new ArrayList<VideoNotification>();
		JSONObject jObj  = new JSONObject(json);
		// Throws if the key is missing or not an array, making the whole response null; an empty
		// array gives an empty list.
		JSONArray jArr = jObj.getJSONArray("video_highlights");
		int len = jArr.length();
		VideoNotification n;
		for (int i=0; i<len; i+=1) {
			n = VideoNotification.makeOrNull(jArr.getString(i));
			if (n != null) {
				tVideoHighlights.add(n);
			}
		}
		video_highlights = Collections.unmodifiableList(tVideoHighlights);
	}
}
