/*
 * Wraps one UserFeedback parsed from a status-200 body; makeOrThrow raises an ApiException holding
 * the raw response wherever makeOrNull would give null.
 */
package com.cytetia.android.api.response;

import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;
import com.cytetia.android.api.response.object.UserFeedback;

import org.json.JSONException;

public class FeedbackSingleResponse {

	public final UserFeedback feedback;
	
	public static FeedbackSingleResponse makeOrThrow(StringResponse r) throws ApiException {
		
		FeedbackSingleResponse response = makeOrNull(r);
		if (response == null) {
			throw new ApiException(r);
		}
		return response;
	}
	
	public static FeedbackSingleResponse makeOrNull(StringResponse r) {
		if (r == null) {
			return null;
		} else {
			switch(r.status) {
				case 200:
					try {
						return new FeedbackSingleResponse(r.body);
					} catch (JSONException e) {}
				default:
					return null;
			}
		}
	}

	private FeedbackSingleResponse(String json) throws org.json.JSONException {
		if (json == null) {
			throw new org.json.JSONException(json);
		}
		feedback = UserFeedback.makeOrNull(json);
		// A rejected body is turned into a JSONException so that it takes the same null path as
		// malformed JSON.
		if (feedback == null) {
			throw new org.json.JSONException(json);
		}
	}
}
