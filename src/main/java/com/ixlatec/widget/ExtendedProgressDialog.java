/*
 * Wraps a caller-supplied view in a progress dialog and adds a text line below it for secondary
 * progress. setView builds the combined layout and keeps a reference to that text view.
 * setSecondaryProgress then writes the value there, either as a plain number or through a string
 * resource chosen with setSecondaryProgressMessage.
 */
package com.ixlatec.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlatec.team.sport.R;

public class ExtendedProgressDialog extends ProgressDialog {

	protected TextView secondaryProgressText = null;
	protected int secondaryMessage = -1;

	public ExtendedProgressDialog(Context context) {
		super(context);
	}

	public ExtendedProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void setView(View view) {
		// first create new view combining @layout/alert_dialog_progress_extended with input view,
		View progress = getLayoutInflater().inflate(R.layout.alert_dialog_progress_extended, null);
		secondaryProgressText = (TextView) progress.findViewById(R.id.progress_text);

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
		if (secondaryProgressText != null) {
			// A stored id of -1 means no resource was chosen. In that case the value is shown as a
			// bare number. Calls made before setView are ignored.
			if (secondaryMessage >= 0) {
				secondaryProgressText.setText(String.format(getContext().getString(secondaryMessage), value));
			} else {
				secondaryProgressText.setText(Integer.toString(value));
			}
		}
	}

	/**
	 * The id is only read on the next setSecondaryProgress call. The resource must hold one format
	 * argument that fits an int.
	 */
	public void setSecondaryProgressMessage(int id) {
		this.secondaryMessage = id;
	}
}
