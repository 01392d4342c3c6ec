package com.ixlatec.team.sport.memberemail;

import android.provider.BaseColumns;

/**
 * Column names of the "memberemail" table.
 */
public class MemberEmailColumns implements BaseColumns {
	public static final String ID_MEMBER = "idmember";
	public static final String EMAIL = "email";
	public static final String TYPE = "type";

	/**
	 * Order must match the *_INDEX constants below.
	 */
	public static final String[] QUERY_COLUMNS = { _ID, ID_MEMBER, EMAIL, TYPE };

	public static final int MEMBEREMAIL_ID_INDEX = 0;
	public static final int MEMBEREMAIL_ID_MEMBER_INDEX = 1;
	public static final int MEMBEREMAIL_EMAIL_INDEX = 2;
	public static final int MEMBEREMAIL_TYPE_INDEX = 3;
}
