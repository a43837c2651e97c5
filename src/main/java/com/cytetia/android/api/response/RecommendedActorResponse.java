/*
 * Parses a status-200 body whose top level is a JSON array into a read-only list of
 * RecommendedActor, keeping only the elements that RecommendedActor.makeOrNull accepts;
 * makeOrThrow turns a null result into an ApiException.
 */
package com.cytetia.android.api.response;

import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;
import com.cytetia.android.api.response.object.RecommendedActor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RecommendedActorResponse {

	public final List<RecommendedActor> actors;
	
	public static RecommendedActorResponse makeOrThrow(StringResponse r) throws ApiException {
		
		RecommendedActorResponse response = makeOrNull(r);
		if (response == null) {
			throw new ApiException(r);
		}
		return response;
	}
	
	public static RecommendedActorResponse makeOrNull(StringResponse r) {
		if (r == null) {
			return null;
		} else {
			switch(r.status) {
				case 200:
					try {
						return new RecommendedActorResponse(r.body);
					} catch (JSONException e) {}
				default:
					return null;
			}
		}
	}

	private RecommendedActorResponse(String json) throws org.json.JSONException {
		
		if (json == null) {
			throw new org.json.JSONException(json);
		}
		
		// The body must be a bare array, not an object; anything else throws and the response
		// becomes null.
		JSONArray jArr = new JSONArray(json);
		int len = jArr.length();
		
		List<RecommendedActor> tActors = new ArrayList<RecommendedActor>();
		RecommendedActor a;
		for (int i=0; i<len; i+=1) {
			a = RecommendedActor.makeOrNull(jArr.getString(i));
			// Rejected elements are skipped, so a 3-element array with one rejected actor gives a
			// 2-actor list.
			if (a != null) {
				tActors.add(a);
			}
		}
		actors = Collections.unmodifiableList(tActors);
	}
}
