/*
 * Holds one member row as plain fields, filled either with unsaved defaults or from a cursor
 * through the index constants of MemberColumns.
 */
package com.ixlatec.team.sport.member;

import android.database.Cursor;

/**
 * Member data for one row read with MemberColumns.QUERY_COLUMNS.
 */
public class Member {
	public long id;
	public long idTeam;
	public long idContact;
	public int type;
	public String name;
	public int shirt;
	public String notes;
	public String lookupKey;
	/**
	 * These are dates stored as text. Events.getEventListCursor compares them with an event's date
	 * and treats null as having no bound.
	 */
	public String activeFrom, activeTo;
	public String position1, position2, position3;

	/**
	 * An id of -1 marks an unsaved member, an unset team or no linked contact.
	 */
	public Member() {
		id = -1;
		idTeam = -1;
		idContact = -1;
	}

	/**
	 * Copies the cursor's current row, which must come from MemberColumns.QUERY_COLUMNS. A NULL
	 * idcontact reads as 0 through getLong rather than -1, and NULL strings stay null.
	 */
	public Member(Cursor c) {
		id = c.getLong(MemberColumns.MEMBER_ID_INDEX);
		idTeam = c.getLong(MemberColumns.MEMBER_ID_TEAM_INDEX);
		idContact = c.getLong(MemberColumns.MEMBER_ID_CONTACT_INDEX);
		type = c.getInt(MemberColumns.MEMBER_TYPE_INDEX);
		name = c.getString(MemberColumns.MEMBER_NAME_INDEX);
		shirt = c.getInt(MemberColumns.MEMBER_SHIRT_INDEX);
		notes = c.getString(MemberColumns.MEMBER_NOTES_INDEX);
		lookupKey = c.getString(MemberColumns.MEMBER_LOOKUP_KEY_INDEX);
		activeFrom = c.getString(MemberColumns.MEMBER_ACTIVE_FROM_INDEX);
		activeTo = c.getString(MemberColumns.MEMBER_ACTIVE_TO_INDEX);
		position1 = c.getString(MemberColumns.MEMBER_POSITION1_INDEX);
		position2 = c.getString(MemberColumns.MEMBER_POSITION2_INDEX);
		position3 = c.getString(MemberColumns.MEMBER_POSITION3_INDEX);
	}
}
