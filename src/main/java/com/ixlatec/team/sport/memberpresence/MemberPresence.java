package com.ixlatec.team.sport.memberpresence;

import android.database.Cursor;

/**
 * The presence of one member at one event: 1 present, -1 absent, 0 unknown.
 */
public class MemberPresence {
	public long idEvent;
	public long idMember;
	public int present;

	public MemberPresence(Cursor c) {
		idMember = c.getLong(MemberPresenceColumns.MEMBERPRESENCE_ID_MEMBER_INDEX);
		idEvent = c.getLong(MemberPresenceColumns.MEMBERPRESENCE_ID_EVENT_INDEX);
		present = c.getInt(MemberPresenceColumns.MEMBERPRESENCE_PRESENT_INDEX);
	}
}
