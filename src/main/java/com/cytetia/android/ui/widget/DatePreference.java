package com.cytetia.android.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date picked in a dialog. Its value is the date as getDateFormat writes it, or "" when the
 * dialog's negative button cleared it; the change listener gets that value first.
 */
public class DatePreference extends DialogPreference {
	private String date;
	private DatePicker picker;
	private int whichButton;

	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The form of the value: 2012-05-31.
	 */
	public static DateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	}

	/**
	 * The date the dialog opens on; today when it is empty or not a date.
	 */
	public void setDate(String date) {
		this.date = date;
	}

	@Override
	protected View onCreateDialogView() {
		picker = new DatePicker(getContext());
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		final Calendar c = Calendar.getInstance();
		try {
			if (date != null && date.length() > 0) {
				c.setTime(getDateFormat().parse(date));
			}
		} catch (ParseException e) {
			// opens on today
		}
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		whichButton = which;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		String value;
		if (positiveResult) {
			picker.clearFocus();
			final Calendar c = Calendar.getInstance();
			c.clear();
			c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
			value = getDateFormat().format(c.getTime());
		} else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
			value = "";
		} else {
			return;
		}
		whichButton = 0;
		if (callChangeListener(value)) {
			setDate(value);
			persistString(value);
		}
	}
}
