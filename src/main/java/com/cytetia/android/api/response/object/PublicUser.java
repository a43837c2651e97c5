/*
 * Parses another user's public profile plus the follow relation to the viewer. PublicVideo uses it
 * in two ways: makeOrNull for actors, where a bad entry is skipped, and the throwing constructor
 * for the owner, where a bad entry rejects the whole video. UserFeedback uses the throwing
 * constructor too.
 */
package com.cytetia.android.api.response.object;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicUser {

    public final String json;

    public final boolean following_you;
    public final boolean followed_by_you;
    public final boolean following_request_pending;
    public final boolean private_profile;
    public final String urlkey;
    public final String first_name;
    public final String last_name;
    public final String picture_url;
    public final String source;

    public static PublicUser makeOrNull(String json) {
        PublicUser user = null;
        try {
            user = new PublicUser(json);
        } catch (JSONException e) {
        }
        return user;
    }

    /*package-local*/ PublicUser(String json) throws JSONException {
        if (json == null) {
            throw new JSONException(json);
        }

        this.json = json;

        JSONObject jObj = new JSONObject(json);

        // The relation flags are optional and default to false, so a reply without them reads as
        // "no relation".
        following_you = jObj.optBoolean("following_you", false);
        followed_by_you = jObj.optBoolean("followed_by_you", false);
        following_request_pending = jObj.optBoolean("following_request_pending", false);
        private_profile = jObj.optBoolean("private_profile", false);

        // The name, picture and source keys are required; a missing one throws and the whole
        // profile is rejected.
        urlkey = jObj.getString("urlkey");
        first_name = jObj.getString("first_name");
        last_name = jObj.getString("last_name");
        picture_url = jObj.getString("picture");
        source = jObj.getString("source");
    }

}
