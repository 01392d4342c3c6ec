package com.ixlatec.team.sport.memberemail;

import android.database.Cursor;

/**
 * One e-mail address of a member; type is a ContactsContract Email.TYPE_* value.
 */
public class MemberEmail {
	public long id;
	public long idMember;
	public int type;
	public String email;

	public MemberEmail() {
		id = -1;
		idMember = -1;
		email = "";
	}

	public MemberEmail(Cursor c) {
		id = c.getLong(MemberEmailColumns.MEMBEREMAIL_ID_INDEX);
		idMember = c.getLong(MemberEmailColumns.MEMBEREMAIL_ID_MEMBER_INDEX);
		email = c.getString(MemberEmailColumns.MEMBEREMAIL_EMAIL_INDEX);
		type = c.getInt(MemberEmailColumns.MEMBEREMAIL_TYPE_INDEX);
	}
}
