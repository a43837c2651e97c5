/*
 * Stand-in for the old Facebook Android SDK's FacebookError (not served by any registry): the error
 * a DialogListener receives when Facebook answers with an error.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
