/*
 * Wraps the reply to a video upload without parsing it; the body text is kept as it arrived.
 */
package com.cytetia.android.api.response;

import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;

public class VideoUploadedResponse {

	public static VideoUploadedResponse makeOrThrow(StringResponse r) throws ApiException {
		VideoUploadedResponse response = makeOrNull(r);
		if (response == null) {
			throw new ApiException(r);
		}
		return response;
	}

	public static VideoUploadedResponse makeOrNull(StringResponse r) {
		VideoUploadedResponse response = null;
		if (r == null) {
			// NPE
		} else {
			// Only status 200 yields an object; any other status falls through the switch and
			// leaves null, which makeOrThrow turns into an ApiException.
			switch (r.status) {
				case 200:
					response = new VideoUploadedResponse(r.body);
					break;
			}
		}
		return response;
	}

    public final String body;

	private VideoUploadedResponse(final String body) {
        this.body = body;
    }

}
