package com.ixlatec.team.sport.member;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.ixlatec.team.sport.team.TeamQueryTaskListener;

/**
 * Queries the members of the listener's team that match its where clause, ordered by type, and
 * hands the cursor to the listener.
 */
public class QueryMembersTask extends AsyncTask<TeamQueryTaskListener, Void, Cursor> {
	private TeamQueryTaskListener mListener;

	@Override
	protected Cursor doInBackground(TeamQueryTaskListener... listeners) {
		mListener = listeners[0];
		Context context = ((Context) mListener).getApplicationContext();
		String where = mListener.getWhereClause();
		String[] args = null;
		if (mListener.getTeamId() >= 0) {
			where = "idteam=?" + ((where != null) ? " AND (" + where + ")" : "");
			args = new String[] { Long.toString(mListener.getTeamId()) };
		}
		Cursor cursor = Members.getMemberCursor(context, MemberColumns.QUERY_COLUMNS, where, args);
		cursor.getCount();
		return cursor;
	}

	@Override
	protected void onPostExecute(Cursor cursor) {
		mListener.onPostQuery(cursor);
	}
}
