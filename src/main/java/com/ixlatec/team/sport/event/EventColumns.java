/*
 * Defines the contract for event rows served by the team content provider: two content URIs built
 * from the provider authority, their MIME types, the column names, a default sort and a standard
 * projection. The integer index constants give each column's position in QUERY_COLUMNS, so they
 * are valid only for cursors queried with that projection.
 */
package com.ixlatec.team.sport.event;

import android.net.Uri;
import android.provider.BaseColumns;

import com.ixlatec.team.sport.provider.TeamCoachContentProvider;

public class EventColumns implements BaseColumns {

    /**
     * URI for the event list; the calendar URI below extends this path with "/calendar".
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + TeamCoachContentProvider.getAuthority() + "/team/event");
    
    public static final Uri CONTENT_URI_CALENDAR = Uri.parse("content://" + TeamCoachContentProvider.getAuthority() + "/team/event/calendar");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dsol512.teamevents";
    
    public static final String CONTENT_TYPE_CALENDAR = "vnd.android.cursor.dir/vnd.dsol512.teameventscalendar";

    public static final String DATE = "date";

    public static final String HOUR = "hour";

    public static final String OPPONENT = "opponent";

    public static final String REFERENCE = "reference";

    public static final String WIN = "win";

    public static final String LOSE = "lose";

    public static final String NOTES = "notes";

    public static final String ID_LOCATION = "idlocation";

    /**
     * The key name differs from the stored column name, which is "uniform".
     */
    public static final String ID_UNIFORM = "uniform";

    public static final String ID_TEAM = "idteam";
    
    public static final String TYPE = "type";
    
    public static final String MEETHOUR = "meethour";
    
    public static final String UID = "uid";

    /**
     * Sorts events chronologically, by date and then by hour within the same date.
     */
    public static final String DEFAULT_SORT_ORDER = "date ASC, hour ASC";

    public static final String ALARM_ACTIVE = "alarmactive";

    public static final String ALARM_NUMBER = "alarmnumber";

    public static final String ALARM_UNIT = "alarmunit";

    public static final String ALARM_WHEN = "alarmwhen";

    /**
     * Changing the order or membership of this array requires updating the index constants below
     * to match.
     */
    public static final String[] QUERY_COLUMNS = { _ID, ID_TEAM, TYPE, DATE, HOUR, MEETHOUR, OPPONENT, REFERENCE, WIN, LOSE, NOTES, ID_LOCATION, ID_UNIFORM, ALARM_ACTIVE, ALARM_NUMBER, ALARM_UNIT, ALARM_WHEN, UID };

    /**
     * Selection clause that keeps only rows whose alarm flag is stored as 1.
     */
    public static final String WHERE_ALARM_ENABLED = ALARM_ACTIVE + " = 1";

    /**
     * Each index matches the position of its column in QUERY_COLUMNS, for example DATE is the
     * fourth entry, at index 3.
     */
    public static final int EVENT_ID_INDEX = 0;

    public static final int EVENT_ID_TEAM_INDEX = 1;

    public static final int EVENT_TYPE_INDEX = 2;

    public static final int EVENT_DATE_INDEX = 3;

    public static final int EVENT_HOUR_INDEX = 4;

    public static final int EVENT_MEETHOUR_INDEX = 5;

    public static final int EVENT_OPPONENT_INDEX = 6;

    public static final int EVENT_REFERENCE_INDEX = 7;

    public static final int EVENT_WIN_INDEX = 8;

    public static final int EVENT_LOSE_INDEX = 9;

    public static final int EVENT_NOTES_INDEX = 10;

    public static final int EVENT_ID_LOCATION_INDEX = 11;

    public static final int EVENT_ID_UNIFORM_INDEX = 12;

    public static final int EVENT_ALARM_ACTIVE_INDEX = 13;

    public static final int EVENT_ALARM_NUMBER_INDEX = 14;

    public static final int EVENT_ALARM_UNIT_INDEX = 15;

    public static final int EVENT_ALARM_WHEN_INDEX = 16;

    public static final int EVENT_UID_INDEX = 17;
}
