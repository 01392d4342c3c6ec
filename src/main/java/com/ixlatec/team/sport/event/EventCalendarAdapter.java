/*
 * Holds the month cursor for EventCalendarActivity without binding it to any row views.
 * changeCursor only stores the cursor and asks the activity to show its list, and getCursor
 * returns it. Background filter queries run the activity's doQuery synchronously.
 */
package com.ixlatec.team.sport.event;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import com.ixlatec.team.sport.ASyncCursorListener;
import com.ixlatec.team.sport.ASyncQueryActivity;

public class EventCalendarAdapter extends SimpleCursorAdapter
		implements ASyncCursorListener {

	private static final String TAG = "EventCalendarAdapter";
	public static final int EVENT_CALENDAR_DATA_TYPE = 1556;
	
	private ASyncQueryActivity mActivity;
	private Context mContext;

	/**
	 * True from the start of a query until its result arrives; meanwhile isEmpty reports not
	 * empty.
	 */
	private boolean mLoading = false;
	private Cursor eventCursor = null;

	public EventCalendarAdapter(
			Context context, ASyncQueryActivity activity, int layout,
			String[] from, int[] to) {

		super(context, layout, null, from, to);

		mContext = context;
		mActivity = activity;
	}

	public void setLoading(boolean loading) {
		mLoading = loading;
	}
	
	@Override
    public boolean isEmpty() {
        if (mLoading) {
            return false;
        } else {
            return super.isEmpty();
        }
    }
	
	@Override
	public void changeCursor(Cursor c) {
		// the cursor is kept here only; the adapter itself does not bind it
		eventCursor = c;
		if (mActivity != null)
			mActivity.makeListShown();
	}

	@Override
	public Cursor getCursor() {
		return eventCursor;
	}

	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// This is null when the activity gives no cursor for the month type.
		Cursor cursor = mActivity.doQuery(true, EVENT_CALENDAR_DATA_TYPE, constraint.toString());
		
		return cursor;
	}
	
}
