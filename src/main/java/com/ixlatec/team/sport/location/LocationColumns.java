/*
 * Names the columns of the location table and fixes their order in a query projection, so code
 * that reads a cursor can use fixed indexes instead of looking columns up by name.
 */
package com.ixlatec.team.sport.location;

import android.net.Uri;
import android.provider.BaseColumns;

import com.ixlatec.team.sport.provider.TeamCoachContentProvider;

/**
 * Column names and content URI of the locations served by the team content provider. Locations
 * are shared by all teams.
 */
public class LocationColumns implements BaseColumns {
	/**
	 * Locations sit directly under the provider's authority at /location, while members sit under
	 * /team.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + TeamCoachContentProvider.getAuthority() + "/location");
	public static final String NAME = "name";
	public static final String STREET1 = "street1";
	public static final String STREET2 = "street2";
	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String ZIP = "zip";
	public static final String COUNTRY = "country";
	public static final String PHONE = "phone";
	public static final String FAX = "fax";
	public static final String EMAIL = "email";
	public static final String WEBSITE = "website";
	/**
	 * Alphabetical by name, and used for the full location list.
	 */
	public static final String DEFAULT_SORT_ORDER = "name ASC";

	/**
	 * Order must match the *_INDEX constants below.
	 */
	public static final String[] QUERY_COLUMNS = { _ID, NAME, STREET1, STREET2, CITY, STATE, ZIP, COUNTRY, PHONE, FAX, EMAIL, WEBSITE };

	/**
	 * Index 0 is _ID from BaseColumns, and LocationListActivity.edit skips it and reads column i
	 * at index i. A new column must be appended to both QUERY_COLUMNS and these indexes, so one
	 * added after WEBSITE would take index 12.
	 */
	public static final int LOCATION_ID_INDEX = 0;
	public static final int LOCATION_NAME_INDEX = 1;
	public static final int LOCATION_STREET1_INDEX = 2;
	public static final int LOCATION_STREET2_INDEX = 3;
	public static final int LOCATION_CITY_INDEX = 4;
	public static final int LOCATION_STATE_INDEX = 5;
	public static final int LOCATION_ZIP_INDEX = 6;
	public static final int LOCATION_COUNTRY_INDEX = 7;
	public static final int LOCATION_PHONE_INDEX = 8;
	public static final int LOCATION_FAX_INDEX = 9;
	public static final int LOCATION_EMAIL_INDEX = 10;
	public static final int LOCATION_WEBSITE_INDEX = 11;
}
