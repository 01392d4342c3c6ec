package com.ixlatec.team.sport.memberphone;

import android.provider.BaseColumns;

/**
 * Column names of the "memberphone" table.
 */
public class MemberPhoneColumns implements BaseColumns {
	public static final String ID_MEMBER = "idmember";
	public static final String PHONE = "phone";
	public static final String TYPE = "type";

	/**
	 * Order must match the *_INDEX constants below.
	 */
	public static final String[] QUERY_COLUMNS = { _ID, ID_MEMBER, PHONE, TYPE };

	public static final int MEMBERPHONE_ID_INDEX = 0;
	public static final int MEMBERPHONE_ID_MEMBER_INDEX = 1;
	public static final int MEMBERPHONE_PHONE_INDEX = 2;
	public static final int MEMBERPHONE_TYPE_INDEX = 3;
}
