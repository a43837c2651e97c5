package com.cytetia.android.ui.activity;

import com.cytetia.android.model.TaggableUser;
import com.cytetia.android.ui.fragment.UserListFragment;

import java.util.ArrayList;

/**
 * The users one may tag came: they are marked with the video's tags.
 */
class TaggingFragmentListener implements UserListFragment.Listener {
    private final VideoTaggingActivity activity;

    TaggingFragmentListener(VideoTaggingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUsersLoaded(ArrayList<TaggableUser> users) {
        activity.updateTaggedStatus(users);
    }
}
