package com.cytetia.android.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list of the newer screens: the rows of an API path (api.ListApi), under an optional header
 * view.
 */
public abstract class ListFragment extends ScrollPreservingListFragment {

	private View headerView;
	private boolean loadWanted;
	/** What the list is of: a user's urlkey, a search query. */
	protected String key;
	/** The API path of the rows, such as "users/<urlkey>/videos.json"; null for none yet. */
	protected String url;

	public void setHeaderView(View headerView) {
		this.headerView = headerView;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * A search list's key is its query.
	 */
	public void setSearchQuery(String query) {
		setKey(query);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setApiPath(String path) {
		setUrl(path);
	}

	/**
	 * Shows the rows at url, asked of the server. Before the list is on the screen, that happens
	 * once it is, so a screen may set the url right after.
	 */
	public void load() {
		if (getView() == null) {
			loadWanted = true;
		} else {
			fetch();
		}
	}

	public void loadVideos() {
		load();
	}

	/**
	 * Asks for the rows at url and shows them when they come, unless the list has another url by
	 * then. No url gives no rows.
	 */
	protected abstract void fetch();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (headerView != null) {
			// A screen hands the same header to each list it shows in turn.
			if (headerView.getParent() instanceof ViewGroup) {
				((ViewGroup) headerView.getParent()).removeViewInLayout(headerView);
			}
			getListView().addHeaderView(headerView, null, false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (loadWanted) {
			loadWanted = false;
			fetch();
		}
	}
}
