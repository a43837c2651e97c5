/*
 * Holds one tab's radio button, label and background with its color set, and repaints the label
 * text and background for the selected or deselected state. The button id is read once at
 * construction and exposed with the tag so callers can match a checked button to its tab.
 */
package com.cytetia.android.util;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

public class TabState {
	public final RadioButton button;
	public final int buttonId;
	private final TextView label;
	private final View background;
	public final String tag;
	private final Colors colors;

	/**
	 * Label values are text colors; background values are resource ids passed to
	 * setBackgroundResource.
	 */
	public static class Colors {
		public final int labelActive;
		public final int labelInactive;
		public final int backgroundActive;
		public final int backgroundInactive;

		public Colors(int labelActive, int labelInactive, int backgroundActive, int backgroundInactive) {
			this.labelActive = labelActive;
			this.labelInactive = labelInactive;
			this.backgroundActive = backgroundActive;
			this.backgroundInactive = backgroundInactive;
		}
	}

	public TabState(Colors colors, String tag, RadioButton button, TextView label, View background) {
		this.button = button;
		// The button must be non-null here, since its id is read right away.
		this.buttonId = button.getId();
		this.label = label;
		this.background = background;
		this.tag = tag;
		this.colors = colors;
	}

	public void onSelect() {
		label.setTextColor(colors.labelActive);
		// The active background value is used as a resource id, not as a color.
		background.setBackgroundResource(colors.backgroundActive);
	}

	public void onDeselect() {
		label.setTextColor(colors.labelInactive);
		background.setBackgroundResource(colors.backgroundInactive);
	}
}
