package com.ixlatec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * A tab host whose tabs carry a text label only, laid out side by side.
 */
public class HorizontalTabHost extends TabHost {
	public HorizontalTabHost(Context context) {
		super(context);
	}

	public HorizontalTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
