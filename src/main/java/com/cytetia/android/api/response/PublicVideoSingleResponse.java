/*
 * Wraps one PublicVideo parsed from a status-200 body; makeOrThrow throws an ApiException holding
 * the raw response wherever makeOrNull would return null.
 */
package com.cytetia.android.api.response;

import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;
import com.cytetia.android.api.response.object.PublicVideo;

import org.json.JSONException;

public class PublicVideoSingleResponse {

	public final PublicVideo video;
	
	public static PublicVideoSingleResponse makeOrThrow(StringResponse r) throws ApiException {
		
		PublicVideoSingleResponse response = makeOrNull(r);
		if (response == null) {
			throw new ApiException(r);
		}
		return response;
	}
	
	public static PublicVideoSingleResponse makeOrNull(StringResponse r) {
		if (r == null) {
			return null;
		} else {
			switch(r.status) {
				case 200:
					try {
						return new PublicVideoSingleResponse(r.body);
					} catch (JSONException e) {}
				default:
					return null;
			}
		}
	}
	
	private PublicVideoSingleResponse(String json) throws org.json.JSONException {
		if (json == null) {
			throw new org.json.JSONException(json);
		}
		video = PublicVideo.makeOrNull(json);
		// Rejection by PublicVideo.makeOrNull is raised as a JSONException so that it ends in the
		// same null result.
		if (video == null) {
			throw new org.json.JSONException(json);
		}
	}
}
