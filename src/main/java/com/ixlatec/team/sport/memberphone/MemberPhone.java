package com.ixlatec.team.sport.memberphone;

import android.database.Cursor;

/**
 * One phone number of a member; type is a ContactsContract Phone.TYPE_* value.
 */
public class MemberPhone {
	public long id;
	public long idMember;
	public int type;
	public String phone;

	public MemberPhone() {
		id = -1;
		idMember = -1;
		phone = "";
	}

	public MemberPhone(Cursor c) {
		id = c.getLong(MemberPhoneColumns.MEMBERPHONE_ID_INDEX);
		idMember = c.getLong(MemberPhoneColumns.MEMBERPHONE_ID_MEMBER_INDEX);
		phone = c.getString(MemberPhoneColumns.MEMBERPHONE_PHONE_INDEX);
		type = c.getInt(MemberPhoneColumns.MEMBERPHONE_TYPE_INDEX);
	}
}
