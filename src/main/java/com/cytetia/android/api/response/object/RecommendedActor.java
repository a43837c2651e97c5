/*
 * Parses an actor suggestion that must have a name and picture plus at least one identifier,
 * urlkey or facebook_id. The nested Description carries the same data between Android components
 * as a Parcelable and enforces the same identifier rule in its constructor.
 */
package com.cytetia.android.api.response.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendedActor {

    public final String json;
    public final String first_name;
    public final String last_name;
    public final String picture_url;
    public final String facebook_id;
    public final String urlkey;

    public static RecommendedActor makeOrNull(String json) {
        RecommendedActor ra = null;
        try {
            ra = new RecommendedActor(json);
        } catch (JSONException e) {
        }
        return ra;
    }

    /*package-local*/ RecommendedActor(String json) throws JSONException {
        if (json == null) {
            throw new JSONException(json);
        }

        this.json = json;

        JSONObject jObj = new JSONObject(json);

        first_name = jObj.getString("first_name");
        last_name = jObj.getString("last_name");
        picture_url = jObj.getString("picture");
        // Both identifiers are optional here: an absent key gives null, which the next check
        // relies on.
        facebook_id = jObj.optString("facebook_id", null);
        urlkey = jObj.optString("urlkey", null);

        // An actor with neither identifier is rejected, so any constructed instance has at least
        // one non-null id.
        if (facebook_id == null && urlkey == null) {
            throw new JSONException(json);
        }
    }

    // accompaniment for parcelable transfer across components
    public static class Description implements Parcelable {
        /**
         * name and picture are stored but play no part in equals or hashCode.
         */
        public final String urlkey;
        public final String facebook_id;
        public final String first_name;
        public final String last_name;
        public final String name;
        public final String picture;

        /**
         * The same at-least-one-id rule, enforced with IllegalArgumentException instead of
         * JSONException.
         */
        public Description(String uk, String fb, String fn, String ln, String n, String pic) {
            if (uk == null && fb == null) {
                throw new IllegalArgumentException("Either urlkey or facebook_id must be non-null");
            }

            this.urlkey = uk;
            this.facebook_id = fb;
            this.first_name = fn;
            this.last_name = ln;
            this.name = n;
            this.picture = pic;
        }

        @Override
        public boolean equals(Object o) {
            final boolean RET;
            if (this == o) {
                RET = true;
            } else if (!(o instanceof Description)) {
                RET = false;
            } else {
                Description that = (Description) o;
                // Two descriptions are equal when first name, last name, facebook_id and urlkey
                // all match; TextUtils.equals treats two nulls as equal.
                RET = TextUtils.equals(this.first_name, that.first_name) &&
                    TextUtils.equals(this.last_name, that.last_name) &&
                    TextUtils.equals(this.facebook_id, that.facebook_id) &&
                    TextUtils.equals(this.urlkey, that.urlkey);
            }
            return RET;
        }

        @Override
        public int hashCode() {
            // Only the two ids are hashed, and their hashes are summed. Equal descriptions have
            // equal ids, so they hash alike. For example, urlkey null plus facebook_id "a" gives
            // the hash of "a".
            int result = this.facebook_id == null ? 0 : this.facebook_id.hashCode();
            result += this.urlkey == null ? 0 : this.urlkey.hashCode();
            return result;
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so the flag mask is 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The write order of the six strings must match the read order in createFromParcel;
            // changing one without the other shifts every field.
            out.writeString(this.urlkey);
            out.writeString(this.facebook_id);
            out.writeString(this.first_name);
            out.writeString(this.last_name);
            out.writeString(this.name);
            out.writeString(this.picture);
        }

        public static final Creator<Description> CREATOR = new Creator<Description>() {

            @Override
            public Description[] newArray(int size) {
                return new Description[size];
            }

            @Override
            public Description createFromParcel(Parcel source) {
                // Reads the strings back in the order writeToParcel wrote them.
                final String urlkey = source.readString();
                final String facebook_id = source.readString();
                final String first_name = source.readString();
                final String last_name = source.readString();
                final String name = source.readString();
                final String picture = source.readString();
                // Goes back through the checking constructor, so a parcel with both ids null
                // throws IllegalArgumentException.
                return new Description(urlkey, facebook_id, first_name, last_name, name, picture);
            }

        };

    }

}
