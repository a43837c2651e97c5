/*
 * Keeps the raw body of a reply whose status is 200 or 404; any other status gives null from
 * makeOrNull and an ApiException from makeOrThrow.
 */
package com.cytetia.android.api.response;

import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;

public class RemoveTagResponse {

	public final String body;
	
	public static RemoveTagResponse makeOrThrow(StringResponse r) throws ApiException {
		
		RemoveTagResponse response = makeOrNull(r);
		if (response == null) {
			throw new ApiException(r);
		}
		return response;
	}
	
	public static RemoveTagResponse makeOrNull(StringResponse r) {
		if (r == null) {
			return null;
		} else {
			switch(r.status) {
				// 404 falls into the 200 case, so it counts as success and the body is stored
				// without parsing.
				case 404:
				case 200:
					return new RemoveTagResponse(r.body);
				default:
					return null;
			}
		}
	}
	
	private RemoveTagResponse(String body) {
		this.body = body;
	}
}
