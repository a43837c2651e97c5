/*
 * Parses a status-200 body whose top level is a JSON array into a read-only list of PublicUser,
 * keeping only the elements that PublicUser.makeOrNull accepts.
 */
package com.cytetia.android.api.response;

import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;
import com.cytetia.android.api.response.object.PublicUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PublicUserResponse {

	public final List<PublicUser> users;
	
	public static PublicUserResponse makeOrThrow(StringResponse r) throws ApiException {
		PublicUserResponse response = makeOrNull(r);
		if (response == null) {
			throw new ApiException(r);
		}
		return response;
	}
	
	public static PublicUserResponse makeOrNull(StringResponse r) {
		if (r == null) {
			return null;
		} else {
			switch(r.status) {
				case 200:
					try {
						return new PublicUserResponse(r.body);
					} catch (JSONException e) {}
				default:
					return null;
			}
		}
	}
	
	private PublicUserResponse(String json) throws org.json.JSONException {
		
		if (json == null) {
			throw new org.json.JSONException(json);
		}
		
		// The body must be a bare array, not an object; anything else throws and the response
		// becomes null.
		JSONArray jArr = new JSONArray(json);
		int len = jArr.length();
		
		List<PublicUser> tUsers = new ArrayList<PublicUser>();
		PublicUser u;
		for (int i=0; i<len; i+=1) {
			u = PublicUser.makeOrNull(jArr.getString(i));
			// Rejected elements are skipped, so a 3-element array with one rejected user gives a
			// 2-user list.
			if (u != null) {
				tUsers.add(u);
			}
		}
		users = Collections.unmodifiableList(tUsers);
	}
}
