/*
 * Stand-in for Facebook Android SDK 3's com.facebook.AccessToken (not served by any registry): a
 * token the app kept, to open a Session with.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccessToken {
    final String token;
    final Date expires;
    final List<String> permissions;

    private AccessToken(String token, Date expires, List<String> permissions) {
        this.token = token;
        this.expires = expires;
        this.permissions = permissions;
    }

    /**
     * A null expiration time stands for a token that does not expire.
     */
    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
            Date lastRefreshTime, AccessTokenSource source, List<String> permissions) {
        return new AccessToken(accessToken, expirationTime != null ? expirationTime : new Date(Long.MAX_VALUE),
                permissions != null ? new ArrayList<String>(permissions) : new ArrayList<String>());
    }
}
