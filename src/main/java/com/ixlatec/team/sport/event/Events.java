package com.ixlatec.team.sport.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixlatec.team.sport.alarm.Alarms;
import com.ixlatec.team.sport.db.DatabaseEntities;
import com.ixlatec.team.sport.memberpresence.MemberPresenceColumns;
import com.ixlatec.team.sport.util.DateTimeLib;

import java.util.Calendar;

/**
 * Static access to the "event" table. Every write reschedules the next event alarm.
 */
public class Events extends DatabaseEntities {
	/**
	 * The event with this id, already moved to its row.
	 */
	public static Cursor getEventCursor(Context context, long eventId) {
		Cursor cursor = getEventCursor(context, EventColumns.QUERY_COLUMNS, "_id=?", new String[] { Long.toString(eventId) });
		cursor.moveToFirst();
		return cursor;
	}

	public static Cursor getEventCursor(Context context, String[] cols, String selection, String[] selectionArgs) {
		return getDatabaseHelper(context).query("event", cols, selection, selectionArgs, null, null, EventColumns.DEFAULT_SORT_ORDER);
	}

	public static Cursor getEventsCursor(Context context) {
		return getEventCursor(context, EventColumns.QUERY_COLUMNS, null, null);
	}

	/**
	 * One row for each date with events: the date, then the number of games, trainings,
	 * exhibitions, tournaments and other events on it. The selection names the event table "e".
	 */
	public static Cursor getEventCalendarCursor(Context context, String selection, String[] selectionArgs, String sortOrder) {
		return getDatabaseHelper(context).rawQuery("SELECT e.date AS date, SUM(e.type=0) AS games, SUM(e.type=1) AS trainings, "
				+ "SUM(e.type=2) AS exhibits, SUM(e.type=3) AS tournaments, SUM(e.type NOT IN (0,1,2,3)) AS others FROM event e"
				+ ((selection != null && selection.length() > 0) ? " WHERE " + selection : "") + " GROUP BY e.date ORDER BY "
				+ ((sortOrder != null && sortOrder.length() > 0) ? sortOrder : "e.date"), selectionArgs);
	}

	/**
	 * The events of the team (all teams for -1) that match the where clause, in date and hour
	 * order: the event columns, then the uniform's "color", the number of players present
	 * ("membersPresent") and the team's "levelAlarm", "levelCritical" and "calendarColor".
	 */
	public static Cursor getEventListCursor(Context context, long teamId, String where) {
		StringBuilder sql = new StringBuilder("SELECT ");
		for (String column : EventColumns.QUERY_COLUMNS) {
			sql.append("e.").append(column).append(" AS ").append(column).append(", ");
		}
		sql.append("u.color AS color, (SELECT COUNT(*) FROM member LEFT JOIN memberpresence"
				+ " ON memberpresence.idevent = e._id AND memberpresence.idmember = member._id"
				+ " WHERE member.idteam = e.idteam AND member.type = 0"
				+ " AND e.date >= IFNULL(member.activefrom, e.date) AND e.date <= IFNULL(member.activeto, e.date) AND "
				+ MemberPresenceColumns.PRESENT(context) + " = 1) AS membersPresent, "
				+ "t.levelAlarm AS levelAlarm, t.levelCritical AS levelCritical, t.calendarColor AS calendarColor"
				+ " FROM event e LEFT JOIN uniform u ON u._id = e.uniform LEFT JOIN team t ON t._id = e.idteam WHERE 1");
		String[] args = null;
		if (teamId >= 0) {
			sql.append(" AND e.idteam = ?");
			args = new String[] { Long.toString(teamId) };
		}
		if (where != null) {
			sql.append(" AND (").append(where).append(")");
		}
		sql.append(" ORDER BY e.date ASC, e.hour ASC");
		return getDatabaseHelper(context).rawQuery(sql.toString(), args);
	}

	public static long insertEvent(Context context, ContentValues values) {
		long id = getDatabaseHelper(context).insertEvent(values);
		Alarms.setNextAlert(context);
		return id;
	}

	public static int updateEvent(Context context, long eventId, ContentValues values) {
		int count = getDatabaseHelper(context).updateEvent(values, eventId);
		Alarms.setNextAlert(context);
		return count;
	}

	/**
	 * Deletes the event with its presences.
	 */
	public static int deleteEvent(Context context, long eventId) {
		String[] args = { Long.toString(eventId) };
		getDatabaseHelper(context).delete("memberpresence", "idevent=?", args);
		int count = getDatabaseHelper(context).delete("event", "_id=?", args);
		Alarms.setNextAlert(context);
		return count;
	}

	/**
	 * Deletes every event of the team with their presences.
	 */
	public static int deleteAllEventsFromTeam(Context context, long teamId) {
		String[] args = { Long.toString(teamId) };
		getDatabaseHelper(context).delete("memberpresence", "idevent IN (SELECT _id FROM event WHERE idteam=?)", args);
		int count = getDatabaseHelper(context).delete("event", "idteam=?", args);
		Alarms.setNextAlert(context);
		return count;
	}

	/**
	 * The time of an alarm set number units (0 days, 1 hours, 2 minutes, others days) before or
	 * after the event's start.
	 */
	public static Calendar calculateAlarm(String date, String hour, int number, int unit, boolean before) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(DateTimeLib.parseSQLiteDateTime(date + " " + hour));
		int field = (unit == 1) ? Calendar.HOUR_OF_DAY : ((unit == 2) ? Calendar.MINUTE : Calendar.DAY_OF_MONTH);
		cal.add(field, before ? -number : number);
		return cal;
	}

	/**
	 * The alarm time of the event in milliseconds since the epoch.
	 */
	public static long calculateAlarm(Event event) {
		return calculateAlarm(event.date, event.hour, event.alarmNumber, event.alarmUnit, event.alarmWhen == 0).getTimeInMillis();
	}
}
