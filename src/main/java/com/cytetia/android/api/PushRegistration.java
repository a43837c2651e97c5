package com.cytetia.android.api;

import android.util.Log;

import com.cytetia.android.utils.UserSession;

/**
 * Tells the server where to push the signed-in user's messages: the push service's id of this
 * device, as Api.registerC2DM sends it.
 */
public class PushRegistration {

    /**
     * Adds the id to the user's push ids (enabled) or takes it out, on the calling thread. Signed
     * out, there is nobody to register the device for.
     */
    public static void register(String registrationId, boolean enabled) {
        final String token = UserSession.getToken();
        if (token == null) {
            Log.i("PushRegistration", "signed out: " + registrationId + " not registered");
            return;
        }
        try {
            if (enabled) {
                Api.registerC2DM(token, registrationId);
            } else {
                Api.unregisterC2DM(token, registrationId);
            }
        } catch (ApiException e) {
            Log.e("PushRegistration", "register " + enabled + ": " + AccountApi.errorOf(e.response));
        }
    }
}
