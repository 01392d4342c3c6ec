/*
 * Copies one team row into public fields by reading the cursor's current row at the fixed
 * TeamColumns indexes, so the cursor must come from a query that uses TeamColumns.QUERY_COLUMNS
 * and must already be positioned on a row.
 */
package com.ixlatec.team.sport.team;

import android.database.Cursor;

/**
 * Team data for one row read with TeamColumns.QUERY_COLUMNS.
 */
public class Team {
	public long id;
	public String name;
	public int icon;
	public int calendarColor;
	public int levelAlarm;
	public int levelCritical;

	public Team(Cursor c) {
		id = c.getLong(TeamColumns.TEAM_ID_INDEX);
		name = c.getString(TeamColumns.TEAM_NAME_INDEX);
		icon = c.getInt(TeamColumns.TEAM_ICON_INDEX);
		calendarColor = c.getInt(TeamColumns.TEAM_CALENDAR_COLOR_INDEX);
		levelAlarm = c.getInt(TeamColumns.TEAM_LEVEL_ALARM_INDEX);
		levelCritical = c.getInt(TeamColumns.TEAM_LEVEL_CRITICAL_INDEX);
	}
}
