/*
 * Switches a tab label between an active and an inactive look by setting the text color and
 * background of its TextView on select and deselect; the four values come from a shared Colors
 * holder.
 */
package com.cytetia.android.util;

import android.widget.TextView;

/**
 * Represents a visual state of a tab title.
 */
public class AnimatedTabState {

	/**
	 * Label values go to setTextColor, so they are color ints, while background values go to
	 * setBackgroundResource, so they must be resource ids, not raw colors.
	 */
	public static class Colors {
		public final int labelActive;
		public final int labelInactive;
		public final int backgroundActive;
		public final int backgroundInactive;
		public Colors(int labelActive, int labelInactive,
		        int backgroundActive, int backgroundInactive) {
			this.labelActive = labelActive;
			this.labelInactive = labelInactive;
			this.backgroundActive = backgroundActive;
			this.backgroundInactive = backgroundInactive;
		}
	}
	
	private final Colors colors;
	
	public AnimatedTabState(Colors c,
							final int index,
	                        final TextView label) {
		// The index is stored only for callers to read.
		this.index = index;
		this.label = label;
		this.colors = c;
	}
	
	public final int index;
	private final TextView label;
	
	public void onSelect() {
		label.setTextColor(colors.labelActive);
		label.setBackgroundResource(colors.backgroundActive);
	}
	
	public void onDeselect() {
		label.setTextColor(colors.labelInactive);
		label.setBackgroundResource(colors.backgroundInactive);
	}
}
