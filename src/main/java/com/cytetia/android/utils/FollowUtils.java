package com.cytetia.android.utils;

import android.view.View;
import android.widget.Button;

import com.cytetia.android.model.TaggableUser;

/**
 * The follow button of a user.
 */
public class FollowUtils {

    /**
     * The button offers what can be done next: "Unfollow" for a user one follows, else "Follow".
     */
    public static void applyFollowState(TaggableUser user, Button button, boolean visible, boolean enabled) {
        button.setText(user.isFollowing() ? LocalizedStrings.localize("Unfollow", "Follow button")
                : LocalizedStrings.localize("Follow", "Follow button"));
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setEnabled(enabled);
    }
}
