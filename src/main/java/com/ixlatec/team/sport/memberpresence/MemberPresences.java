package com.ixlatec.team.sport.memberpresence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixlatec.team.sport.db.DatabaseEntities;

/**
 * Presences of members at events. Each event is joined with the members of its team that are
 * active on its date; the stored presence, if any, is joined to that pair.
 */
public class MemberPresences extends DatabaseEntities {
	private static final String TABLES = "event JOIN member ON member.idteam = event.idteam"
			+ " AND event.date >= IFNULL(member.activefrom, event.date)"
			+ " AND event.date <= IFNULL(member.activeto, event.date)"
			+ " LEFT JOIN memberpresence ON memberpresence.idevent = event._id AND memberpresence.idmember = member._id";

	private static final String DEFAULT_SORT_ORDER = "member.type ASC, member.shirt ASC, member.name ASC";

	public static Cursor getMemberPresenceCursor(Context context, String[] projection, String selection, String[] selectionArgs) {
		return getMemberPresenceCursor(context, projection, selection, selectionArgs, DEFAULT_SORT_ORDER);
	}

	public static Cursor getMemberPresenceCursor(Context context, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return getDatabaseHelper(context).query(TABLES, (projection == null) ? MemberPresenceColumns.QUERY_COLUMNS(context) : projection,
				selection, selectionArgs, null, null, sortOrder);
	}

	public static Cursor getMemberPresenceCursorByEvent(Context context, long eventId, int memberType) {
		return getMemberPresenceCursor(context, null, "event._id=? AND member.type=?",
				new String[] { Long.toString(eventId), Integer.toString(memberType) });
	}

	/**
	 * How many members of the type have this presence at the event, counting the default for
	 * members with none stored.
	 */
	public static int getMemberPresenceCountByEvent(Context context, long eventId, int memberType, int presence) {
		Cursor c = getMemberPresenceCursor(context, new String[] { "COUNT(*)" },
				"event._id=? AND member.type=? AND " + MemberPresenceColumns.PRESENT(context) + "=CAST(? AS INTEGER)",
				new String[] { Long.toString(eventId), Integer.toString(memberType), Integer.toString(presence) }, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	public static int deleteMemberPresencesOfEvent(Context context, long eventId, int memberType) {
		return getDatabaseHelper(context).delete("memberpresence",
				"idevent=? AND idmember IN (SELECT _id FROM member WHERE type=?)",
				new String[] { Long.toString(eventId), Integer.toString(memberType) });
	}

	public static long insertMemberPresence(Context context, ContentValues values) {
		return getDatabaseHelper(context).insertMemberPresence(values);
	}

	/**
	 * Stores the member's presence at the event, replacing the one stored before.
	 */
	public static long setMemberPresence(Context context, long eventId, long memberId, int present) {
		getDatabaseHelper(context).delete("memberpresence", "idevent=? AND idmember=?",
				new String[] { Long.toString(eventId), Long.toString(memberId) });
		ContentValues values = new ContentValues();
		values.put("idevent", eventId);
		values.put("idmember", memberId);
		values.put("present", present);
		return insertMemberPresence(context, values);
	}
}
