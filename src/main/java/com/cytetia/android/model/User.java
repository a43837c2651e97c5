/*
 * Wraps a user's JSON as is and adds nothing to TaggableUser's accessors.
 */
package com.cytetia.android.model;

import org.json.JSONObject;

/**
 * The signed-in user.
 */
public class User extends TaggableUser {

	public User(JSONObject json) {
		super(json);
	}
}
