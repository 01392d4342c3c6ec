/*
 * Static queries and inserts on the team table, each going through the shared database helper for
 * the given context; both queries return the full QUERY_COLUMNS projection.
 */
package com.ixlatec.team.sport.team;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixlatec.team.sport.db.DatabaseEntities;

/**
 * Static access to the "team" table.
 */
public class Teams extends DatabaseEntities {
	public static Cursor getTeamCursor(Context context, long teamId) {
		// Selects by _id with a bound argument; a team id with no row gives an empty cursor.
		return getDatabaseHelper(context).query("team", TeamColumns.QUERY_COLUMNS, "_id=?",
				new String[] { Long.toString(teamId) }, null, null, null);
	}

	public static Cursor getTeamsCursor(Context context) {
		return getDatabaseHelper(context).query("team", TeamColumns.QUERY_COLUMNS, null, null, null, null, TeamColumns.DEFAULT_SORT_ORDER);
	}

	public static long insertTeam(Context context, ContentValues values) {
		return getDatabaseHelper(context).insertTeam(values);
	}
}
