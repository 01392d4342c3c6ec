package com.ixlatec.team.sport.location;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.ixlatec.team.sport.db.DatabaseEntities;

/**
 * Static access to the "location" table.
 */
public class Locations extends DatabaseEntities {
	public static Cursor getLocationsCursor(Context context) {
		return getDatabaseHelper(context).query("location", LocationColumns.QUERY_COLUMNS, null, null, null, null,
				LocationColumns.DEFAULT_SORT_ORDER);
	}

	public static Cursor getLocationCursor(Context context, long locationId) {
		return getDatabaseHelper(context).query("location", LocationColumns.QUERY_COLUMNS, "_id=?",
				new String[] { Long.toString(locationId) }, null, null, null);
	}

	public static Cursor getLocationCursor(Context context, String name) {
		return getDatabaseHelper(context).query("location", LocationColumns.QUERY_COLUMNS, "name=?",
				new String[] { name }, null, null, null);
	}

	public static long insertLocation(Context context, ContentValues values) {
		return getDatabaseHelper(context).insertLocation(values);
	}

	public static int updateLocation(Context context, long locationId, ContentValues values) {
		return getDatabaseHelper(context).update("location", values, "_id=?", new String[] { Long.toString(locationId) });
	}

	public static int deleteLocation(Context context, long locationId) {
		String[] args = { Long.toString(locationId) };
		ContentValues values = new ContentValues();
		values.putNull("idlocation");
		getDatabaseHelper(context).update("event", values, "idlocation=?", args);
		return getDatabaseHelper(context).delete("location", "_id=?", args);
	}

	/**
	 * Locations belong to no team: this deletes the ones that no event of another team uses, and
	 * the team's events are left with no location.
	 */
	public static int deleteAllLocations(Context context, long teamId) {
		String[] args = { Long.toString(teamId) };
		int count = getDatabaseHelper(context).delete("location",
				"_id NOT IN (SELECT idlocation FROM event WHERE idteam<>? AND idlocation IS NOT NULL)", args);
		ContentValues values = new ContentValues();
		values.putNull("idlocation");
		getDatabaseHelper(context).update("event", values, "idteam=?", args);
		return count;
	}

	/**
	 * The address of the cursor's current row on one line, without the name: streets, then zip,
	 * city and state, then country, joined by ", ".
	 */
	public static String getAddressLine(Cursor c) {
		return join(", ", c.getString(LocationColumns.LOCATION_STREET1_INDEX), c.getString(LocationColumns.LOCATION_STREET2_INDEX),
				getCityZipStateLine(c), c.getString(LocationColumns.LOCATION_COUNTRY_INDEX));
	}

	/**
	 * Zip, city and state of the cursor's current row, for example "10115 Berlin", or "".
	 */
	public static String getCityZipStateLine(Cursor c) {
		return join(" ", c.getString(LocationColumns.LOCATION_ZIP_INDEX), c.getString(LocationColumns.LOCATION_CITY_INDEX),
				c.getString(LocationColumns.LOCATION_STATE_INDEX));
	}

	/**
	 * Shows the location's address, or its name when it has none, in a maps application.
	 */
	public static void openInMaps(Activity activity, long locationId) {
		Cursor c = getLocationCursor(activity, locationId);
		String query = "";
		if (c.moveToFirst()) {
			query = getAddressLine(c);
			if (query.length() == 0 && c.getString(LocationColumns.LOCATION_NAME_INDEX) != null) {
				query = c.getString(LocationColumns.LOCATION_NAME_INDEX);
			}
		}
		c.close();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query))));
	}

	private static String join(String separator, String... parts) {
		StringBuilder line = new StringBuilder();
		for (String part : parts) {
			if (part != null && part.trim().length() > 0) {
				if (line.length() > 0) {
					line.append(separator);
				}
				line.append(part.trim());
			}
		}
		return line.toString();
	}
}
