package com.ixlatec.team.sport.event;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.ixlatec.team.sport.team.TeamQueryTaskListener;

/**
 * Queries the events of the listener's team that match its where clause, in date and hour order,
 * and hands the cursor to the listener.
 */
public class QueryEventsTask extends AsyncTask<TeamQueryTaskListener, Void, Cursor> {
	private TeamQueryTaskListener mListener;

	@Override
	protected Cursor doInBackground(TeamQueryTaskListener... listeners) {
		mListener = listeners[0];
		Context context = ((Context) mListener).getApplicationContext();
		Cursor cursor = Events.getEventListCursor(context, mListener.getTeamId(), mListener.getWhereClause());
		cursor.getCount();
		return cursor;
	}

	@Override
	protected void onPostExecute(Cursor cursor) {
		mListener.onPostQuery(cursor);
	}
}
