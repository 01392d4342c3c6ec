package com.ixlatec.team.sport;

import android.database.Cursor;

/**
 * A screen whose list is filled by a query that may run in the background.
 */
public interface ASyncQueryActivity {
	/**
	 * With sync true, runs the query and returns its cursor; otherwise starts it in the background
	 * and returns null.
	 */
	Cursor doQuery(boolean sync, int dataType, String filterstring);

	/**
	 * Called by the list's adapter each time it gets a new cursor.
	 */
	void makeListShown();
}
