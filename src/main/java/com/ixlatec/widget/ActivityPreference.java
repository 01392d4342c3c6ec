package com.ixlatec.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.ixlatec.team.sport.log.Log;

public class ActivityPreference extends DialogPreference {

	public static final String EXTRA_PREF_DATA = "PREF_DATA";
	public static final String EXTRA_PREF_KEY = "PREF_KEY";

	public ActivityPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onClick() {

		// The dialog title holds the fully qualified activity class name, and the dialog message
		// is passed as a string extra. If either is empty, that step is skipped.
		final String className = (getDialogTitle() == null) ? "" : getDialogTitle().toString();
		final String extra = (getDialogMessage() == null) ? "" : getDialogMessage().toString();

		Intent intent = new Intent();
		if (className.length() > 0) {
			try {
				intent.setClass(getContext(), Class.forName(className));
			} catch (ClassNotFoundException e) {
				// If the class is not found, nothing is started.
				Log.e(getClass().getSimpleName(), e.getMessage(), e);
				return;
			}
		}
		if (extra.length() > 0) {
			intent.putExtra(ActivityPreference.EXTRA_PREF_DATA, extra);
		}
		intent.putExtra(ActivityPreference.EXTRA_PREF_KEY, getKey());

		// This preference must live in an Activity context, or the cast fails.
		Activity a = (Activity) getContext();
		// The key's hashCode, without its sign bit, is the request code, so result handling can
		// match it back to this preference. A negative code would deliver no result.
		a.startActivityForResult(intent, getKey().hashCode() & Integer.MAX_VALUE);
	}

}
