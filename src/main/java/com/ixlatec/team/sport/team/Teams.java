package com.ixlatec.team.sport.team;

import android.content.Context;
import android.database.Cursor;

import com.ixlatec.team.sport.db.DatabaseEntities;

/**
 * Static access to the "team" table.
 */
public class Teams extends DatabaseEntities {
	public static Cursor getTeamCursor(Context context, long teamId) {
		return getDatabaseHelper(context).query("team", TeamColumns.QUERY_COLUMNS, "_id=?",
				new String[] { Long.toString(teamId) }, null, null, null);
	}
}
