package com.cytetia.android.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cytetia.android.ui.activity.VideoListActivity;
import com.cytetia.android.api.ListApi;
import com.cytetia.android.utils.LocalizedStrings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Hashtags from an API path, each with its number of videos. A tap on one opens its videos.
 */
public class HashtagListFragment extends ListFragment {

	private boolean refreshFilters;
	private ArrayAdapter<String> adapter;
	/** The hashtag of each row, "#cats". */
	private final ArrayList<String> hashtags = new ArrayList<String>();

	/**
	 * Whether the list follows a search as it is typed: it then keeps showing the hashtags it has
	 * until the new ones come, rather than going blank at each letter.
	 */
	public void setRefreshFilters(boolean refreshFilters) {
		this.refreshFilters = refreshFilters;
	}

	public void loadHashtags() {
		load();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		setListAdapter(adapter);
	}

	@Override
	protected void fetch() {
		final String path = url;
		if (!refreshFilters || path == null) {
			show(null);
		}
		if (path == null) {
			return;
		}
		ListApi.hashtags(path, new ListApi.Callback<JSONObject>() {
			@Override
			public void done(List<JSONObject> found) {
				if (path.equals(url) && getView() != null) {
					show(found);
					setEmptyText(found != null ? LocalizedStrings.localize("No hashtags", "Empty hashtag list")
							: LocalizedStrings.localize("The hashtags could not be loaded", "Empty hashtag list"));
				}
			}
		});
	}

	private void show(List<JSONObject> found) {
		adapter.clear();
		hashtags.clear();
		if (found != null) {
			for (JSONObject hashtag : found) {
				hashtags.add("#" + hashtag.optString("name"));
				adapter.add("#" + hashtag.optString("name") + " (" + hashtag.optInt("videos_count") + ")");
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final String hashtag = hashtags.get(position - l.getHeaderViewsCount());
		final Intent videos = new Intent(getActivity(), VideoListActivity.class);
		videos.putExtra("title", hashtag);
		videos.putExtra("api_path", "search/videos.json?keyword=" + Uri.encode(hashtag));
		startActivity(videos);
	}
}
