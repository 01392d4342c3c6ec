/*
 * Holds one location row as plain fields, copied out of a cursor by the index constants of
 * LocationColumns.
 */
package com.ixlatec.team.sport.location;

import android.database.Cursor;

/**
 * Location data for one row read with LocationColumns.QUERY_COLUMNS.
 */
public class Location {
	public long id;
	public String name, street1, street2, city, state, zip, country, phone, fax, email, website;

	/**
	 * Reads the cursor's current row, so the cursor must already sit on a row and must have been
	 * queried with LocationColumns.QUERY_COLUMNS in that order. Text columns that are NULL stay
	 * null.
	 */
	public Location(Cursor c) {
		id = c.getLong(LocationColumns.LOCATION_ID_INDEX);
		name = c.getString(LocationColumns.LOCATION_NAME_INDEX);
		street1 = c.getString(LocationColumns.LOCATION_STREET1_INDEX);
		street2 = c.getString(LocationColumns.LOCATION_STREET2_INDEX);
		city = c.getString(LocationColumns.LOCATION_CITY_INDEX);
		state = c.getString(LocationColumns.LOCATION_STATE_INDEX);
		zip = c.getString(LocationColumns.LOCATION_ZIP_INDEX);
		country = c.getString(LocationColumns.LOCATION_COUNTRY_INDEX);
		phone = c.getString(LocationColumns.LOCATION_PHONE_INDEX);
		fax = c.getString(LocationColumns.LOCATION_FAX_INDEX);
		email = c.getString(LocationColumns.LOCATION_EMAIL_INDEX);
		website = c.getString(LocationColumns.LOCATION_WEBSITE_INDEX);
	}
}
