/*
 * Wraps a caller-supplied view in a progress dialog and adds a second progress bar with its own
 * count and percent labels below it. setView builds the combined layout and keeps references to
 * the extra bar and labels. setSecondaryProgress, setMaxSecondary and getMaxSecondary then work on
 * that bar. Until setView has run, the setters do nothing and getMaxSecondary returns 0.
 */
package com.ixlatec.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlatec.team.sport.R;

public class DoubleProgressDialog extends ProgressDialog {

	protected ProgressBar secondaryProgressBar = null;
	protected TextView secondaryProgressPercent = null;
	protected TextView secondaryProgressNumber = null;

	public DoubleProgressDialog(Context context) {
		super(context);
	}

	public DoubleProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void setView(View view) {
		// first create new view combining @layout/alert_dialog_progress with input view,
		View progress = getLayoutInflater().inflate(R.layout.alert_dialog_progress, null);
		secondaryProgressBar = (ProgressBar) progress.findViewById(R.id.progress);
		secondaryProgressBar.setIndeterminate(false);
		secondaryProgressPercent = (TextView) progress.findViewById(R.id.progress_percent);
		secondaryProgressNumber = (TextView) progress.findViewById(R.id.progress_number);

		final ViewGroup.LayoutParams FF = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(view, FF);
		ll.addView(progress, FF);

		// then define new view as ProgressDialog's view
		super.setView(ll);
	}

	@Override
	public void setSecondaryProgress(int value) {
		// The fields stay null until setView runs, so earlier calls are ignored. A max set later
		// through setMaxSecondary shows up in the labels only on the next call here.
		if (secondaryProgressBar != null) {
			secondaryProgressBar.setProgress(value);
			int max = secondaryProgressBar.getMax();
			secondaryProgressNumber.setText(value + "/" + max);
			// A max of 0 shows "0%" instead of dividing by zero. For example, value 3 with max 8
			// gives 100*3/8 = 37.5, which rounds to 38. The labels then read "3/8" and "38%".
			secondaryProgressPercent.setText(((max == 0 ? "0" : Math.round(100.0f * value / max)) + "%"));
		}
	}

	public void setMaxSecondary(int max) {
		if (secondaryProgressBar != null) {
			secondaryProgressBar.setMax(max);
		}
	}

	public int getMaxSecondary() {
		return (secondaryProgressBar != null) ? secondaryProgressBar.getMax() : 0;
	}
}
