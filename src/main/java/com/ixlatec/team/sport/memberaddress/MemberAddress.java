/*
 * Holds one row of the memberaddress table as public fields. The Cursor constructor reads by
 * position through the *_INDEX constants, so the cursor must have been queried with
 * MemberAddressColumns.QUERY_COLUMNS.
 */
package com.ixlatec.team.sport.memberaddress;

import android.database.Cursor;

/**
 * One postal address of a member; type is a ContactsContract StructuredPostal.TYPE_* value.
 */
public class MemberAddress {
	public long id;
	public long idMember;
	public int type;
	public String street1, street2, zip, city, state, country;

	/**
	 * Both ids start at -1; type stays 0 and every text field stays null.
	 */
	public MemberAddress() {
		id = -1;
		idMember = -1;
	}

	public MemberAddress(Cursor c) {
		id = c.getLong(MemberAddressColumns.MEMBERADDRESS_ID_INDEX);
		idMember = c.getLong(MemberAddressColumns.MEMBERADDRESS_ID_MEMBER_INDEX);
		type = c.getInt(MemberAddressColumns.MEMBERADDRESS_TYPE_INDEX);
		street1 = c.getString(MemberAddressColumns.MEMBERADDRESS_STREET1_INDEX);
		street2 = c.getString(MemberAddressColumns.MEMBERADDRESS_STREET2_INDEX);
		zip = c.getString(MemberAddressColumns.MEMBERADDRESS_ZIP_INDEX);
		city = c.getString(MemberAddressColumns.MEMBERADDRESS_CITY_INDEX);
		state = c.getString(MemberAddressColumns.MEMBERADDRESS_STATE_INDEX);
		country = c.getString(MemberAddressColumns.MEMBERADDRESS_COUNTRY_INDEX);
	}
}
