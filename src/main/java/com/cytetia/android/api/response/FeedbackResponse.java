/*
 * Turns a raw response into one read-only list of UserFeedback entries gathered from the
 * "comments" and "likes" arrays. makeOrNull accepts only status 200 and parses the body, and
 * makeOrThrow turns any null result into an ApiException that carries the raw response. Entries
 * that UserFeedback.makeOrNull rejects are dropped instead of failing the whole parse.
 */
package com.cytetia.android.api.response;

import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;
import com.cytetia.android.api.response.object.UserFeedback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackResponse {

	public final List<UserFeedback> feedback;
	
	public static FeedbackResponse makeOrThrow(StringResponse r) throws ApiException {
		
		FeedbackResponse response = makeOrNull(r);
		if (response == null) {
			throw new ApiException(r);
		}
		return response;
	}
	
	public static FeedbackResponse makeOrNull(StringResponse r) {
		if (r == null) {
			return null;
		} else {
			switch(r.status) {
				case 200:
					try {
						return new FeedbackResponse(r.body);
					} catch (JSONException e) {}
				default:
					return null;
			}
		}
	}

	private FeedbackResponse(String json) throws org.json.JSONException {
		if (json == null) {
			throw new org.json.JSONException(json);
		}
		
		List<UserFeedback> tFeedback = new ArrayList<UserFeedback>();
		JSONObject jObj  = new JSONObject(json);
		JSONArray jArr = jObj.getJSONArray("comments");
		int len = jArr.length();
		int i;
		UserFeedback f;
		for (i = 0; i < len; i+=1) {
			f = UserFeedback.makeOrNull(jArr.getString(i));
			if (f != null) {
				tFeedback.add(f);
			}
		}
		
		// Likes are appended after the comments, so all comments come first; a missing or
		// non-array key makes getJSONArray throw and the whole response becomes null.
		jArr = jObj.getJSONArray("likes");
		len = jArr.length();
		for (i = 0; i < len; i+=1) {
			f = UserFeedback.makeOrNull(jArr.getString(i));
			if (f != null) {
				tFeedback.add(f);
			}
		}
		
		feedback = Collections.unmodifiableList(tFeedback);
	}
}
