package com.ixlatec.team.sport.team;

import android.database.Cursor;

/**
 * A screen that lists rows of one team, queried in the background.
 */
public interface TeamQueryTaskListener {
	/**
	 * The team whose rows are listed; -1 for all teams.
	 */
	long getTeamId();

	/**
	 * A further SQL filter, or null.
	 */
	String getWhereClause();

	/**
	 * Called on the UI thread with the query's cursor, which the listener then owns.
	 */
	void onPostQuery(Cursor cursor);
}
