package com.cytetia.android.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytetia.android.R;
import com.cytetia.android.api.ListApi;
import com.cytetia.android.api.UserApi;
import com.cytetia.android.api.VideoApi;
import com.cytetia.android.model.TaggableUser;
import com.cytetia.android.ui.activity.UserProfileActivity;
import com.cytetia.android.util.ImageDownloader;
import com.cytetia.android.utils.FollowUtils;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.UserSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

/**
 * A list of users (followers, following, a search) from an API path. A tap on a user opens the
 * user's profile; each row can carry a follow button.
 */
public class UserListFragment extends ListFragment implements View.OnClickListener {

	/**
	 * What a tap on a user does: 1 opens the user's profile. In mode 32 the row's button tags the
	 * user in the video of TaggableUser.getUrlKey, or removes the tag.
	 */
	private int mode = 1;
	/** Bit 1: a follow button on the rows of the other users. */
	private int buttonsFlag = 1;
	private boolean searchEnabled;
	private ArrayAdapter<TaggableUser> adapter;
	/** The users whose follow or unfollow has not been answered yet, by urlkey. */
	private final HashSet<String> pending = new HashSet<String>();
	private Listener listener;

	public interface Listener {
		/** The users came, in the list's order. */
		void onUsersLoaded(ArrayList<TaggableUser> users);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public ArrayAdapter<TaggableUser> getAdapter() {
		return adapter;
	}

	private final BroadcastReceiver followReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String urlkey = intent.getStringExtra("urlkey");
			pending.remove(urlkey);
			if (intent.getAction().endsWith("_success")) {
				for (int i = 0; i < adapter.getCount(); i++) {
					if (urlkey.equals(adapter.getItem(i).getId())) {
						try {
							adapter.getItem(i).toJson().put("followed_by_you", intent.getAction().equals("cytetia.follow_success"));
						} catch (JSONException e) {
							// put only fails for a null name
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	};

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setButtonsFlag(int buttonsFlag) {
		this.buttonsFlag = buttonsFlag;
	}

	/**
	 * A search list tells that nothing matched when it is empty.
	 */
	public void setSearchEnabled(boolean searchEnabled) {
		this.searchEnabled = searchEnabled;
	}

	public void loadUsers() {
		load();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new UserAdapter(getActivity());
		setListAdapter(adapter);
		final IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "cytetia.follow_success", "cytetia.follow_failed",
				"cytetia.unfollow_success", "cytetia.unfollow_failed" }) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(followReceiver, filter);
	}

	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(followReceiver);
		super.onDestroyView();
	}

	@Override
	protected void fetch() {
		final String path = url;
		if (path == null) {
			show(null);
			return;
		}
		ListApi.users(path, new ListApi.Callback<TaggableUser>() {
			@Override
			public void done(List<TaggableUser> users) {
				if (path.equals(url) && getView() != null) {
					show(users);
				}
			}
		});
	}

	private void show(List<TaggableUser> users) {
		adapter.clear();
		if (users != null) {
			for (TaggableUser user : users) {
				adapter.add(user);
			}
			if (listener != null) {
				listener.onUsersLoaded(new ArrayList<TaggableUser>(users));
			}
		}
		if (getListView().getHeaderViewsCount() > 0) {
			// An empty text would take the place of the list, header and all.
			return;
		}
		if (searchEnabled && key != null && key.length() > 0) {
			setEmptyText(String.format(LocalizedStrings.localize("No one matches \"%s\"", "Empty user search"), key));
		} else {
			setEmptyText(users == null && url != null ? LocalizedStrings.localize("The list could not be loaded", "Empty user list")
					: LocalizedStrings.localize("No one yet", "Empty user list"));
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final TaggableUser user = (TaggableUser) l.getItemAtPosition(position);
		if (mode == 1 && user != null) {
			final Intent profile = new Intent(getActivity(), UserProfileActivity.class);
			profile.putExtra("urlkey", user.getId());
			profile.putExtra("user_json", user.toJson().toString());
			startActivity(profile);
		}
	}

	/**
	 * A follow button: follows or unfollows its row's user (tags or untags in mode 32).
	 */
	@Override
	public void onClick(View v) {
		final TaggableUser user = (TaggableUser) v.getTag();
		if (mode == 32) {
			user.setTagged(!user.isTagged());
			VideoApi.setTagged(user.getUrlKey(), user, user.isTagged());
			adapter.notifyDataSetChanged();
			return;
		}
		pending.add(user.getId());
		if (user.isFollowing()) {
			UserApi.unfollow(user.getId());
		} else {
			UserApi.follow(user.getId());
		}
		adapter.notifyDataSetChanged();
	}

	private class UserAdapter extends ArrayAdapter<TaggableUser> {
		UserAdapter(Context context) {
			super(context, R.layout.list_item_user);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View row = convertView != null ? convertView
					: getActivity().getLayoutInflater().inflate(R.layout.list_item_user, parent, false);
			final TaggableUser user = getItem(position);
			((TextView) row.findViewById(R.id.name)).setText(user.getName());
			ImageDownloader.getInstance().download(user.getImageUrl(48, 48, true), (ImageView) row.findViewById(R.id.image),
					0, R.drawable.img_person_thumb_missing);
			final boolean waiting = pending.contains(user.getId());
			final Button follow = (Button) row.findViewById(R.id.follow);
			FollowUtils.applyFollowState(user, follow, (buttonsFlag & 1) != 0 && !user.getId().equals(UserSession.getCurrentUserId()), !waiting);
			if (mode == 32) {
				follow.setText(user.isTagged() ? R.string.people_untag : R.string.people_tag);
				follow.setVisibility(View.VISIBLE);
			}
			// Not focusable, so that a tap beside it still picks the row.
			follow.setFocusable(false);
			follow.setTag(user);
			follow.setOnClickListener(UserListFragment.this);
			row.findViewById(R.id.progress).setVisibility(waiting ? View.VISIBLE : View.GONE);
			return row;
		}
	}
}
