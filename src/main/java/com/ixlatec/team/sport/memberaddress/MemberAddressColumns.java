/*
 * Names the memberaddress columns and fixes their query order, so that rows queried with
 * QUERY_COLUMNS can be read by the numeric indexes below.
 */
package com.ixlatec.team.sport.memberaddress;

import android.provider.BaseColumns;

/**
 * Column names of the "memberaddress" table.
 */
public class MemberAddressColumns implements BaseColumns {
	/**
	 * Holds the _id of the member the address belongs to; MemberAddresses selects and deletes by
	 * it.
	 */
	public static final String ID_MEMBER = "idmember";
	public static final String TYPE = "type";
	public static final String STREET1 = "street1";
	public static final String STREET2 = "street2";
	public static final String ZIP = "zip";
	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String COUNTRY = "country";

	/**
	 * Order must match the *_INDEX constants below.
	 */
	public static final String[] QUERY_COLUMNS = { _ID, ID_MEMBER, TYPE, STREET1, STREET2, ZIP, CITY, STATE, COUNTRY };

	/**
	 * Each index is a position in QUERY_COLUMNS, for example CITY is the seventh name and so index
	 * 6; adding or moving a column means changing both lists together.
	 */
	public static final int MEMBERADDRESS_ID_INDEX = 0;
	public static final int MEMBERADDRESS_ID_MEMBER_INDEX = 1;
	public static final int MEMBERADDRESS_TYPE_INDEX = 2;
	public static final int MEMBERADDRESS_STREET1_INDEX = 3;
	public static final int MEMBERADDRESS_STREET2_INDEX = 4;
	public static final int MEMBERADDRESS_ZIP_INDEX = 5;
	public static final int MEMBERADDRESS_CITY_INDEX = 6;
	public static final int MEMBERADDRESS_STATE_INDEX = 7;
	public static final int MEMBERADDRESS_COUNTRY_INDEX = 8;
}
