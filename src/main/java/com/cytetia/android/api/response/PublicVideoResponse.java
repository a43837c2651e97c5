/*
 * Parses a status-200 body whose top level is a JSON array into a read-only list of PublicVideo,
 * keeping only the elements that PublicVideo.makeOrNull accepts.
 */
package com.cytetia.android.api.response;

import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;
import com.cytetia.android.api.response.object.PublicVideo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PublicVideoResponse {

	public final List<PublicVideo> videos;
	
	public static PublicVideoResponse makeOrThrow(StringResponse r) throws ApiException {
		
		PublicVideoResponse response = makeOrNull(r);
		if (response == null) {
			throw new ApiException(r);
		}
		return response;
	}
	
	public static PublicVideoResponse makeOrNull(StringResponse r) {
		if (r == null) {
			return null;
		} else {
			switch(r.status) {
				case 200:
					try {
						return new PublicVideoResponse(r.body);
					} catch (JSONException e) {}
				default:
					return null;
			}
		}
	}
	
	private PublicVideoResponse(String json) throws org.json.JSONException {
		
		if (json == null) {
			throw new org.json.JSONException(json);
		}
		
		// The body must be a bare array, not an object; anything else throws and the response
		// becomes null.
		JSONArray jArr = new JSONArray(json);
		int len = jArr.length();
		
		List<PublicVideo> tVideos = new ArrayList<PublicVideo>();
		PublicVideo v;
		for (int i=0; i<len; i+=1) {
			v = PublicVideo.makeOrNull(jArr.getString(i));
			// Rejected elements are skipped, so a 3-element array with one rejected video gives a
			// 2-video list.
			if (v != null) {
				tVideos.add(v);
			}
		}
		videos = Collections.unmodifiableList(tVideos);
	}
}
