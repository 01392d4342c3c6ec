/*
 * Names the columns of the member table and fixes their order in a projection, so cursors can be
 * read by index, as Member and MemberAdapter do.
 */
package com.ixlatec.team.sport.member;

import android.net.Uri;
import android.provider.BaseColumns;

import com.ixlatec.team.sport.provider.TeamCoachContentProvider;

/**
 * Column names and content URI of the team members served by the team content provider.
 */
public class MemberColumns implements BaseColumns {
	/**
	 * Members are addressed under the team path, /team/member, on the provider's authority.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + TeamCoachContentProvider.getAuthority() + "/team/member");
	/**
	 * This is the owning team, which the presence count in Events.getEventListCursor uses to match
	 * members to an event.
	 */
	public static final String ID_TEAM = "idteam";
	public static final String ID_CONTACT = "idcontact";
	/**
	 * Events.getEventListCursor counts only members of type 0 as players present.
	 */
	public static final String TYPE = "type";
	public static final String NAME = "name";
	public static final String SHIRT = "shirt";
	public static final String NOTES = "notes";
	public static final String LOOKUP_KEY = "lookupkey";
	public static final String ACTIVE_FROM = "activefrom";
	public static final String ACTIVE_TO = "activeto";
	public static final String POSITION1 = "position1";
	public static final String POSITION2 = "position2";
	public static final String POSITION3 = "position3";

	/**
	 * Order must match the *_INDEX constants below.
	 */
	public static final String[] QUERY_COLUMNS = { _ID, ID_TEAM, ID_CONTACT, TYPE, NAME, SHIRT, NOTES, LOOKUP_KEY,
			ACTIVE_FROM, ACTIVE_TO, POSITION1, POSITION2, POSITION3 };

	/**
	 * Each index is its name's position in QUERY_COLUMNS. For example, SHIRT is the sixth name and
	 * so has index 5, which MemberAdapter reads as text.
	 */
	public static final int MEMBER_ID_INDEX = 0;
	public static final int MEMBER_ID_TEAM_INDEX = 1;
	public static final int MEMBER_ID_CONTACT_INDEX = 2;
	public static final int MEMBER_TYPE_INDEX = 3;
	public static final int MEMBER_NAME_INDEX = 4;
	public static final int MEMBER_SHIRT_INDEX = 5;
	public static final int MEMBER_NOTES_INDEX = 6;
	public static final int MEMBER_LOOKUP_KEY_INDEX = 7;
	public static final int MEMBER_ACTIVE_FROM_INDEX = 8;
	public static final int MEMBER_ACTIVE_TO_INDEX = 9;
	public static final int MEMBER_POSITION1_INDEX = 10;
	public static final int MEMBER_POSITION2_INDEX = 11;
	public static final int MEMBER_POSITION3_INDEX = 12;
}
