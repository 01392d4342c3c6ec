/*
 * Shows members as shirt and name over a cursor the activity queries. Filtering calls the
 * activity's query synchronously, and each new cursor makes the activity show its list. While the
 * loading flag is set, the adapter does not count as empty.
 */
package com.ixlatec.team.sport.member;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ixlatec.team.sport.ASyncCursorListener;
import com.ixlatec.team.sport.ASyncQueryActivity;
import com.ixlatec.team.sport.R;

/**
 * Rows of the flat member list over a MemberColumns.QUERY_COLUMNS cursor: shirt and name.
 */
public class MemberAdapter extends SimpleCursorAdapter implements ASyncCursorListener {
	private ASyncQueryActivity mActivity;
	private boolean mLoading = false;

	public MemberAdapter(Context context, ASyncQueryActivity activity, int layout, String[] from, int[] to) {
		// Starts with no cursor; one arrives later through changeCursor.
		super(context, layout, null, from, to);
		mActivity = activity;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		((TextView) v.findViewById(R.id.shirt)).setText(cursor.getString(MemberColumns.MEMBER_SHIRT_INDEX));
		((TextView) v.findViewById(R.id.name)).setText(cursor.getString(MemberColumns.MEMBER_NAME_INDEX));
	}

	@Override
	public void setLoading(boolean loading) {
		mLoading = loading;
	}

	@Override
	public boolean isEmpty() {
		// Reports not empty while loading, even with no rows, so a pending query does not look
		// like an empty result.
		return !mLoading && super.isEmpty();
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// Called after the swap, so the activity sees the new cursor's rows.
		mActivity.makeListShown();
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// Passes sync true because this method already runs off the UI thread and must return the
		// cursor itself; a null constraint becomes "".
		return mActivity.doQuery(true, MemberListActivity.MEMBER_DATA_TYPE, (constraint == null) ? "" : constraint.toString());
	}
}
