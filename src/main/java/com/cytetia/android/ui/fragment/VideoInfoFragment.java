/*
 * Binds a MediaItem into an inflated layout whose thumbnail view, when tapped, starts playback
 * through UIUtils. The key, banner and video are set from outside. setVideo binds at once when the
 * view exists; otherwise onActivityCreated binds whatever video was stored. Either order of
 * setVideo and view creation therefore ends with the page filled.
 */
package com.cytetia.android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytetia.android.R;
import com.cytetia.android.model.MediaItem;
import com.cytetia.android.model.TaggableUser;
import com.cytetia.android.util.ImageDownloader;
import com.cytetia.android.util.UIUtils;
import com.cytetia.android.utils.LocalizedStrings;

import java.util.ArrayList;

/**
 * A video's page: its thumbnail (a tap plays it), title, uploader, counts of plays, likes and
 * comments, and the people tagged in it, under an optional ad banner.
 */
public class VideoInfoFragment extends Fragment implements View.OnClickListener {

	private String urlKey;
	private MediaItem video;
	/**
	 * Taken into the layout only by onCreateView, so it must be set before the view is made.
	 */
	private View adView;

	public void setUrlKey(String urlKey) {
		this.urlKey = urlKey;
	}

	public void setAdView(View adView) {
		this.adView = adView;
	}

	/**
	 * Shows the video, now or once the page is on the screen.
	 */
	public void setVideo(MediaItem video) {
		this.video = video;
		// Before onCreateView there is no view to fill, and onActivityCreated does the binding
		// then.
		if (getView() != null) {
			bindVideo();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_video_info, container, false);
		// Index 0 puts the banner above everything else in the content layout.
		if (adView != null) {
			((LinearLayout) view.findViewById(R.id.content)).addView(adView, 0);
		}
		view.findViewById(R.id.thumb).setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (video != null) {
			bindVideo();
		}
	}

	/**
	 * Needs both a view and a video, which each caller checks first. An empty title reads
	 * "Untitled", and two tagged users Ann and Bo read "With Ann, Bo".
	 */
	private void bindVideo() {
		final View view = getView();
		ImageDownloader.getInstance().download(video.getThumbUrl(), (ImageView) view.findViewById(R.id.thumb),
				0, R.drawable.img_thumb_missing);
		((TextView) view.findViewById(R.id.title)).setText(video.getTitle().length() > 0 ? video.getTitle()
				: LocalizedStrings.localize("Untitled", "Video info title"));
		// With no owner the uploader line is left blank.
		final TaggableUser owner = video.getOwner();
		((TextView) view.findViewById(R.id.author)).setText(owner != null
				? String.format(LocalizedStrings.localize("by %s", "Video info uploader"), owner.getName()) : "");
		((TextView) view.findViewById(R.id.status)).setText(String.format(
				LocalizedStrings.localize("%1$d plays, %2$d likes, %3$d comments", "Video info counts"),
				video.getPlayCount(), video.getLikesCount(), video.getCommentsCount()));
		final ArrayList<String> names = new ArrayList<String>();
		for (TaggableUser user : video.getTaggedUsers()) {
			names.add(user.getName());
		}
		((TextView) view.findViewById(R.id.actors)).setText(names.isEmpty()
				? LocalizedStrings.localize("Nobody is tagged", "Video info tags")
				: String.format(LocalizedStrings.localize("With %s", "Video info tags"), TextUtils.join(", ", names)));
	}

	/**
	 * The thumbnail: plays the video.
	 */
	@Override
	public void onClick(View v) {
		// A tap before setVideo still plays urlKey, with a null owner id.
		final TaggableUser owner = video != null ? video.getOwner() : null;
		UIUtils.playVideo(getActivity(), urlKey, owner != null ? owner.getId() : null);
	}
}
