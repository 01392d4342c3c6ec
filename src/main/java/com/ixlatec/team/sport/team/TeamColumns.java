/*
 * Defines the team table's column names, its content URI under the provider's authority, and the
 * projection whose column positions the *_INDEX constants name. Readers such as Team and Teams
 * query with QUERY_COLUMNS and then read each column by its index.
 */
package com.ixlatec.team.sport.team;

import android.net.Uri;
import android.provider.BaseColumns;

import com.ixlatec.team.sport.provider.TeamCoachContentProvider;

/**
 * Column names and content URI of the teams served by the team content provider.
 */
public class TeamColumns implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://" + TeamCoachContentProvider.getAuthority() + "/team");
	public static final String NAME = "name";
	public static final String ICON = "icon";
	public static final String CALENDAR_COLOR = "calendarColor";
	public static final String LEVEL_ALARM = "levelAlarm";
	public static final String LEVEL_CRITICAL = "levelCritical";
	/**
	 * Plain SQL ORDER BY text on the name column; Teams uses it to list teams alphabetically.
	 */
	public static final String DEFAULT_SORT_ORDER = "name ASC";

	/**
	 * Order must match the *_INDEX constants below.
	 */
	public static final String[] QUERY_COLUMNS = { _ID, NAME, ICON, CALENDAR_COLOR, LEVEL_ALARM, LEVEL_CRITICAL };

	/**
	 * _ID comes first in QUERY_COLUMNS, so index 0 holds the row id; the remaining indexes follow
	 * the array one by one.
	 */
	public static final int TEAM_ID_INDEX = 0;
	public static final int TEAM_NAME_INDEX = 1;
	public static final int TEAM_ICON_INDEX = 2;
	public static final int TEAM_CALENDAR_COLOR_INDEX = 3;
	public static final int TEAM_LEVEL_ALARM_INDEX = 4;
	public static final int TEAM_LEVEL_CRITICAL_INDEX = 5;
}
