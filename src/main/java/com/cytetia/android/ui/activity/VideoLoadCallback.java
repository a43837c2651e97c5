/*
 * Receives the server's copy of a video and hands it to whichever screen built this callback. The
 * edit screen stores the video and rebinds its views. The tagging screen stores the tagged users
 * and re-marks every row its fragment's adapter holds.
 */
package com.cytetia.android.ui.activity;

import android.util.Log;
import android.widget.ArrayAdapter;

import com.cytetia.android.api.VideoApi;
import com.cytetia.android.model.MediaItem;
import com.cytetia.android.model.TaggableUser;

import java.util.ArrayList;

/**
 * The video as the server has it now, for the edit screen (which shows it) or for the tagging
 * screen (which marks the listed users tagged in it).
 */
class VideoLoadCallback implements VideoApi.VideoCallback {
    /**
     * Exactly one of these is non-null, set by the constructor used; done() tests editActivity and
     * otherwise uses taggingActivity.
     */
    private final VideoEditActivity editActivity;
    private final VideoTaggingActivity taggingActivity;

    VideoLoadCallback(VideoEditActivity activity) {
        editActivity = activity;
        taggingActivity = null;
    }

    VideoLoadCallback(VideoTaggingActivity activity) {
        editActivity = null;
        taggingActivity = activity;
    }

    @Override
    public void done(MediaItem video) {
        // A failed load only logs; neither screen changes.
        if (video == null) {
            Log.e("VideoLoadCallback", "could not load the video");
        } else if (editActivity != null) {
            editActivity.video = video;
            editActivity.bindVideo();
        } else {
            taggingActivity.taggedUsers = video.getTaggedUsers();
            final ArrayAdapter<TaggableUser> adapter = taggingActivity.taggingFragment.getAdapter();
            // With no adapter yet, only taggedUsers is stored and no row is re-marked.
            if (adapter != null) {
                // Copies every adapter row, in order, so updateTaggedStatus gets all listed users.
                final ArrayList<TaggableUser> users = new ArrayList<TaggableUser>();
                for (int i = 0; i < adapter.getCount(); i++) {
                    users.add(adapter.getItem(i));
                }
                taggingActivity.updateTaggedStatus(users);
            }
        }
    }
}
