/*
 * Parses the signed-in user's own profile from JSON text and keeps that text in json. makeOrNull
 * turns any JSONException into null, while the package-local constructor lets callers in this
 * package propagate the failure.
 */
package com.cytetia.android.api.response.object;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateUser {

    public final String json;
    public final String urlkey;
    public final String first_name;
    public final String last_name;
    public final String phone;
    public final String facebook_id;
    public final String login;
    public final String email;
    public final String picture_url;
    public final String source;
    public final Boolean private_profile;

    public static PrivateUser makeOrNull(String json) {
        PrivateUser user = null;
        try {
            user = new PrivateUser(json);
        } catch (JSONException e) {
        }
        return user;
    }

    /*package-local*/ PrivateUser(String json) throws JSONException {
        // A null input is rejected as a JSONException, so makeOrNull returns null instead of
        // failing inside the JSONObject parse.
        if (json == null) {
            throw new JSONException(json);
        }

        this.json = json;

        JSONObject jObj = new JSONObject(json);

        // getString throws when a key is absent, so every field except private_profile is
        // required. Note that picture_url is read from the "picture" key.
        urlkey = jObj.getString("urlkey");
        first_name = jObj.getString("first_name");
        last_name = jObj.getString("last_name");
        phone = jObj.getString("phone");
        facebook_id = jObj.getString("facebook_id");
        login = jObj.getString("login");
        email = jObj.getString("email");
        picture_url = jObj.getString("picture");
        source = jObj.getString("source");
        // An absent flag becomes false, and the result is boxed into the Boolean field.
        private_profile = jObj.optBoolean("private_profile", false);
    }

}
