/*
 * Stand-in for Facebook Android SDK 3's com.facebook.FacebookOperationCanceledException (not
 * served by any registry): the error a Session reports when the user cancels Facebook's login,
 * and a WebDialog when the user cancels it. The stand-in Session shows no login screen, so
 * nothing cancels that.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    private static final long serialVersionUID = 1L;
}
