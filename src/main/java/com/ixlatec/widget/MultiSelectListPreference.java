/*
 * Turns a single-choice list preference into a checklist. When the dialog is built, the stored
 * string is split on SEPARATOR to tick the matching entry values, and taps update a checked array
 * that both callbacks share. On a positive close the ticked values are joined back in entry order
 * and saved if the change listener accepts them.
 */
package com.ixlatec.widget;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;

/**
 * A list preference that lets several entries be checked. The values are stored as one string,
 * joined by SEPARATOR, which is what the readers of the preference split on.
 */
public class MultiSelectListPreference extends ListPreference {
	/**
	 * An entry value that contains this text would be split apart when it is read back.
	 */
	public static final String SEPARATOR = "OV=I=XseparatorX=I=VO";

	private boolean[] mChecked;

	public MultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(Builder builder) {
		CharSequence[] values = getEntryValues();
		// A null stored value ticks nothing; otherwise, for example, "a" + SEPARATOR + "c" splits
		// into [a, c], ticking those two entry values.
		List<String> selected = Arrays.asList((getValue() == null) ? new String[0] : getValue().split(SEPARATOR));
		mChecked = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			mChecked[i] = selected.contains(values[i].toString());
		}
		builder.setMultiChoiceItems(getEntries(), mChecked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				mChecked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// mChecked is null if the dialog was never prepared; a negative close keeps the stored
		// value.
		if (positiveResult && mChecked != null) {
			StringBuilder value = new StringBuilder();
			CharSequence[] values = getEntryValues();
			for (int i = 0; i < values.length; i++) {
				if (mChecked[i]) {
					// The separator goes only between values: ticking the first and third of a, b,
					// c gives a + SEPARATOR + c, and ticking nothing gives the empty string.
					value.append(value.length() > 0 ? SEPARATOR : "").append(values[i]);
				}
			}
			if (callChangeListener(value.toString())) {
				setValue(value.toString());
			}
		}
	}
}
