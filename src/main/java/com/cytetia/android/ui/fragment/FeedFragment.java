/*
 * Fetches one page of up to 20 videos on a background task and fills a plain-text adapter. The
 * server call is chosen by the kind argument that newInstance stores. The PublicVideo objects are
 * kept in a parallel list, so a tapped row's position maps back to its video. refresh() cancels
 * any earlier task before starting a new one, and only the task still held in the task field may
 * show its result. onDestroyView cancels and forgets the task.
 */
package com.cytetia.android.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cytetia.android.api.Api;
import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.response.PublicVideoResponse;
import com.cytetia.android.api.response.object.PublicVideo;
import com.cytetia.android.util.UIUtils;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of videos from the server, newest first: the signed-in user's own videos or the feed of
 * the people the user follows. A row shows the title and the maker; a tap opens the video page.
 */
public class FeedFragment extends ListFragment {
    /**
     * Values for the kind argument; any value other than OWN_VIDEOS loads the following feed.
     */
    public static final int OWN_VIDEOS = 0;
    public static final int FOLLOWING_VIDEOS = 1;

    private static final String EXTRA_KIND = "kind";
    /**
     * Each load asks the server for at most this many videos, and no further page is fetched.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Holds the same videos as the adapter's rows, at the same positions; show() clears and
     * refills both together.
     */
    private final List<PublicVideo> videos = new ArrayList<PublicVideo>();
    private ArrayAdapter<String> adapter;
    private LoadTask task;

    public static FeedFragment newInstance(int kind) {
        final FeedFragment f = new FeedFragment();
        final Bundle args = new Bundle();
        args.putInt(EXTRA_KIND, kind);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
        setEmptyText(LocalizedStrings.get("No videos yet", "Empty video list"));
        refresh();
    }

    /**
     * Loads the list again from the server.
     */
    public void refresh() {
        // A task cancelled this way never reaches onPostExecute, and a replaced task also fails
        // the task == this check.
        if (task != null) {
            task.cancel(false);
        }
        // The list stays in its loading state until show() runs.
        setListShown(false);
        // The token and urlkey are read here, on the main thread, and passed into the task.
        task = new LoadTask(getArguments().getInt(EXTRA_KIND), UserSession.getToken(),
                UserSession.getUserUrlkey());
        task.execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position indexes videos directly because rows are added in the same order; the maker's
        // urlkey is null when the video has no user.
        final PublicVideo video = videos.get(position);
        UIUtils.commentVideo(getActivity(), video.urlkey,
                video.user != null ? video.user.urlkey : null);
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a late result from touching the adapter after the view is gone.
        if (task != null) {
            task.cancel(false);
            task = null;
        }
        super.onDestroyView();
    }

    private void show(List<PublicVideo> loaded) {
        videos.clear();
        adapter.clear();
        for (PublicVideo video : loaded) {
            videos.add(video);
            String row = UIUtils.titleOrDefault(getActivity(), video.title);
            if (video.user != null) {
                row += " - " + video.user.first_name + " " + video.user.last_name;
            }
            adapter.add(row);
        }
        setListShown(true);
    }

    private class LoadTask extends AsyncTask<Void, Void, List<PublicVideo>> {
        private final int kind;
        private final String token;
        private final String urlkey;

        LoadTask(int kind, String token, String urlkey) {
            this.kind = kind;
            this.token = token;
            this.urlkey = urlkey;
        }

        @Override
        protected List<PublicVideo> doInBackground(Void... params) {
            try {
                // For example, kind 0 calls getUserVideos with the signed-in user's urlkey, while
                // kind 1 calls getFeedVideos.
                final PublicVideoResponse response = kind == OWN_VIDEOS
                        ? Api.getUserVideos(urlkey, token, PAGE_SIZE, null)
                        : Api.getFeedVideos(token, PAGE_SIZE, null);
                return response.videos;
            } catch (ApiException e) {
                Log.e("FeedFragment", "feed not loaded: " + e);
                return new ArrayList<PublicVideo>();
            }
        }

        @Override
        protected void onPostExecute(List<PublicVideo> loaded) {
            // Only the task most recently started by refresh() may show its result; a stale task
            // leaves the list as it is.
            if (task == this) {
                task = null;
                show(loaded);
            }
        }
    }
}
