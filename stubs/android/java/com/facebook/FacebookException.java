/*
 * Stand-in for Facebook Android SDK 3's com.facebook.FacebookException (not served by any
 * registry): an error of a Facebook session or dialog.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException() {
    }

    public FacebookException(String message) {
        super(message);
    }
}
