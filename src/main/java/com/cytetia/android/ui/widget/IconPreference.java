/*
 * A Preference row with an icon slot, filled from either a Drawable or an image URL through a
 * FadeInSmartImageView. Setters store their values in fields because the row's view may not exist
 * yet. onBindView reapplies the URL, the drawable and any pending large-icon height each time the
 * row is bound.
 */
package com.cytetia.android.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.cytetia.android.R;

public class IconPreference extends Preference {
	private String iconUrl = null;
	private Drawable icon;
	private FadeInSmartImageView iconView;
	private boolean pendingLargeIcon = false;

	public IconPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.preference_icon);
	}

	public IconPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public void onBindView(View view) {
		Log.d("IconPreference", "onBindView ");
		super.onBindView(view);

		((LinearLayout) view.findViewById(android.R.id.widget_frame)).setVisibility(View.VISIBLE);

		iconView = (FadeInSmartImageView) view.findViewById(R.id.icon);

		if(iconUrl != null){
			setIconUrl(iconUrl);
		}
		if(icon != null){
			iconView.setImageDrawable(icon);
		}
		// The large height is applied on every bind once requested, because each bind can hand
		// over a fresh view.
		if (pendingLargeIcon) resizeIconHeight();
	}

	@Override
	public void setIcon(Drawable icon) {
		// Only a real change stores the drawable and calls notifyChanged, which triggers a rebind
		// that shows it.
		if ((icon == null && this.icon != null) || (icon != null && !icon.equals(this.icon))) {
			this.icon = icon;

			notifyChanged();
		}
	}

	public void setIconUrl(String url){
		this.iconUrl = url;
		if(this.iconView != null){
			Log.d("IconPreference", "Setting image url: "+url);
			this.iconView.setImageUrl(url);
		}
	}

	/**
	 * If the view is not bound yet, the resize waits for onBindView.
	 */
	public void enableLargeLayout(){
		pendingLargeIcon = true;
		if (iconView != null) resizeIconHeight();
	}
	
	private void resizeIconHeight(){
		iconView.getLayoutParams().height = (int) iconView.getResources().getDimension(R.dimen.profile_cover_preview_height);
	}

	@Override
	public Drawable getIcon() {
		return this.icon;
	}
}
