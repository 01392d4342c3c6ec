package com.ixlatec.team.sport.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.ixlatec.team.sport.db.DatabaseHelper;
import com.ixlatec.team.sport.event.EventColumns;
import com.ixlatec.team.sport.event.Events;
import com.ixlatec.team.sport.location.LocationColumns;
import com.ixlatec.team.sport.member.MemberColumns;
import com.ixlatec.team.sport.memberpresence.MemberPresenceColumns;
import com.ixlatec.team.sport.memberpresence.MemberPresences;
import com.ixlatec.team.sport.model.ModelColumns;
import com.ixlatec.team.sport.team.TeamColumns;
import com.ixlatec.team.sport.uniform.UniformColumns;

/**
 * Maps each URI path to one table held by a single shared DatabaseHelper. Member presence and
 * calendar queries are served by helper classes instead of a direct table query.
 */
public class TeamCoachContentProvider extends ContentProvider {
	private static String sProviderPackage = null;
	private static Uri sContentUri = null;
	private static String sAuthority = null;
	private static UriMatcher sUriMatcher = null;

	private static final int TEAMS = 1;
	private static final int MEMBERS = 2;
	private static final int MEMBERPRESENCES = 6;
	private static final int UNIFORMS = 3;
	private static final int EVENTS = 4;
	private static final int EVENTS_CALENDAR = 5;
	private static final int MODELS = 20;
	private static final int LOCATIONS = 90;

	private static DatabaseHelper databaseHelper;

	/**
	 * Computed once and cached. If the demo provider class can be loaded, this gives
	 * "com.ixlatec.team.sport.demo.provider"; otherwise "com.ixlatec.team.sport.provider". ".demo" must
	 * be added before ".provider" for that order.
	 */
	public static String getProviderPackage() {
		if (sProviderPackage == null) {
			sProviderPackage = "com.ixlatec.team.sport";
			// Check if the demo provider class exists
			try {
				Class.forName(sProviderPackage + ".demo.provider.TeamCoachContentProvider");
				sProviderPackage += ".demo";
			} catch (ClassNotFoundException exception) {
			}
			sProviderPackage += ".provider";
		}
		return sProviderPackage;
	}

	public static String getAuthority() {
		if (sAuthority == null) {
			// For example "com.ixlatec.team.sport.provider.TeamCoachContentProvider".
			sAuthority = getProviderPackage() + ".TeamCoachContentProvider";
		}
		return sAuthority;
	}

	public static Uri getContentUri() {
		if (sContentUri == null) {
			sContentUri = Uri.parse("content://" + getProviderPackage());
		}
		return sContentUri;
	}

	/**
	 * Built lazily because the authority depends on the demo class check. Paths must match exactly
	 * and contain no "#" segments, so a URI with an extra trailing segment, such as a row id, gets
	 * NO_MATCH, and every method here then throws IllegalArgumentException. The codes only need to
	 * be distinct. Synchronized, so a second thread's first call waits for the paths.
	 */
	private static synchronized UriMatcher getUriMatcher() {
		if (sUriMatcher == null) {
			sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			sUriMatcher.addURI(getAuthority(), "team", TEAMS);
			sUriMatcher.addURI(getAuthority(), "team/member", MEMBERS);
			sUriMatcher.addURI(getAuthority(), "team/member/memberpresence", MEMBERPRESENCES);
			sUriMatcher.addURI(getAuthority(), "team/uniform", UNIFORMS);
			sUriMatcher.addURI(getAuthority(), "team/event", EVENTS);
			sUriMatcher.addURI(getAuthority(), "team/event/calendar", EVENTS_CALENDAR);
			sUriMatcher.addURI(getAuthority(), "model", MODELS);
			sUriMatcher.addURI(getAuthority(), "location", LOCATIONS);
		}
		return sUriMatcher;
	}

	@Override
	public String getType(Uri uri) {
		/**
		 * Chooses the MIME type based on the incoming URI pattern
		 */
		String mimeType = null;
		// Every known URI reports a directory type; there are no single-row types here.
		switch (getUriMatcher().match(uri)) {
		case TEAMS:
			mimeType = "vnd.android.cursor.dir/vnd.example.teams";
			break;
		case MEMBERS:
			mimeType = "vnd.android.cursor.dir/vnd.example.teammembers";
			break;
		case MEMBERPRESENCES:
			mimeType = "vnd.android.cursor.dir/vnd.example.teammemberpresence";
			break;
		case UNIFORMS:
			mimeType = "vnd.android.cursor.dir/vnd.example.teamuniforms";
			break;
		case EVENTS:
			mimeType = "vnd.android.cursor.dir/vnd.example.teamevents";
			break;
		case EVENTS_CALENDAR:
			mimeType = "vnd.android.cursor.dir/vnd.example.teameventscalendar";
			break;
		case MODELS:
			mimeType = "vnd.android.cursor.dir/vnd.example.models";
			break;
		case LOCATIONS:
			mimeType = "vnd.android.cursor.dir/vnd.example.locations";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return mimeType;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;
		// The calendar URI has no case here, so deleting through it throws.
		switch (getUriMatcher().match(uri)) {
		case TEAMS:
			count = getDatabaseHelper(getContext()).delete("team", where, whereArgs);
			break;
		case MEMBERS:
			count = getDatabaseHelper(getContext()).delete("member", where, whereArgs);
			break;
		case MEMBERPRESENCES:
			count = getDatabaseHelper(getContext()).delete("memberpresence", where, whereArgs);
			break;
		case UNIFORMS:
			count = getDatabaseHelper(getContext()).delete("uniform", where, whereArgs);
			break;
		case EVENTS:
			count = getDatabaseHelper(getContext()).delete("event", where, whereArgs);
			break;
		case MODELS:
			count = getDatabaseHelper(getContext()).delete("model", where, whereArgs);
			break;
		case LOCATIONS:
			count = getDatabaseHelper(getContext()).delete("location", where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers of the incoming URI are notified after every delete, even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		long rowID = 0;
		ContentValues values;
		Uri rowUri = null;
		int uriType = getUriMatcher().match(uri);

		// Each branch copies the caller's values before passing them on and uses an empty set for
		// null. A row id of zero or less throws SQLException. Observers are notified on the new
		// row's URI, built from that table's CONTENT_URI, not on the incoming URI. The calendar
		// URI falls to the final else and throws.
		if (uriType == TEAMS) {
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
			rowID = getDatabaseHelper(getContext()).insertTeam(values);
			if (rowID > 0) {
				// Insert succeeded. Get the row's base URI
				rowUri = ContentUris.withAppendedId(TeamColumns.CONTENT_URI, rowID);
				// Notifies observers registered against this provider that the data associated with 'uri' has changed.
				getContext().getContentResolver().notifyChange(rowUri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
		} else if (uriType == MEMBERS) {
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
			rowID = getDatabaseHelper(getContext()).insertMember(values);
			if (rowID > 0) {
				// Insert succeeded. Get the row's base URI
				rowUri = ContentUris.withAppendedId(MemberColumns.CONTENT_URI, rowID);
				// Notifies observers registered against this provider that the data associated with 'uri' has changed.
				getContext().getContentResolver().notifyChange(rowUri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
		} else if (uriType == MEMBERPRESENCES) {
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
			rowID = getDatabaseHelper(getContext()).insertMemberPresence(values);
			if (rowID > 0) {
				// Insert succeeded. Get the row's base URI
				rowUri = ContentUris.withAppendedId(MemberPresenceColumns.CONTENT_URI, rowID);
				// Notifies observers registered against this provider that the data associated with 'uri' has changed.
				getContext().getContentResolver().notifyChange(rowUri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
		} else if (uriType == UNIFORMS) {
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
			rowID = getDatabaseHelper(getContext()).insertUniform(values);
			if (rowID > 0) {
				// Insert succeeded. Get the row's base URI
				rowUri = ContentUris.withAppendedId(UniformColumns.CONTENT_URI, rowID);
				// Notifies observers registered against this provider that the data associated with 'uri' has changed.
				getContext().getContentResolver().notifyChange(rowUri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
		} else if (uriType == LOCATIONS) {

			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
			rowID = getDatabaseHelper(getContext()).insertLocation(values);
			if (rowID > 0) {
				// Insert succeeded. Get the row's base URI
				rowUri = ContentUris.withAppendedId(LocationColumns.CONTENT_URI, rowID);
				// Notifies observers registered against this provider that the data associated with 'uri' has changed.
				getContext().getContentResolver().notifyChange(rowUri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
		} else if (uriType == EVENTS) {
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
			rowID = getDatabaseHelper(getContext()).insertEvent(values);
			if (rowID > 0) {
				// Insert succeeded. Get the row's base URI
				rowUri = ContentUris.withAppendedId(EventColumns.CONTENT_URI, rowID);
				// Notifies observers registered against this provider that the data associated with 'uri' has changed.
				getContext().getContentResolver().notifyChange(rowUri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
		} else if (uriType == MODELS) {
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
			rowID = getDatabaseHelper(getContext()).insertModel(values);
			if (rowID > 0) {
				// Insert succeeded. Get the row's base URI
				rowUri = ContentUris.withAppendedId(ModelColumns.CONTENT_URI, rowID);
				// Notifies observers registered against this provider that the data associated with 'uri' has changed.
				getContext().getContentResolver().notifyChange(rowUri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return rowUri;
	}

	@Override
	public boolean onCreate() {
		// Nothing to open here; the database helper is created on first use by getDatabaseHelper.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		String table = "";
		int uriMatcher = getUriMatcher().match(uri);

		switch (uriMatcher) {
		case TEAMS:
			table = "team";
			break;
		case MEMBERS:
			table = "member";
			break;
		case MEMBERPRESENCES:
			// Returned directly, so no notification URI is set on this cursor here.
			return MemberPresences.getMemberPresenceCursor(getContext(), projection, selection, selectionArgs);
		case UNIFORMS:
			table = "uniform";
			break;
		case EVENTS:
			table = "event";
			break;
		case EVENTS_CALENDAR:
			return Events.getEventCalendarCursor(getContext(), selection, selectionArgs, sortOrder);
		case LOCATIONS:
			table = "location";
			break;
		case MODELS:
			table = "model";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Does a normal query
		cursor = getDatabaseHelper(getContext()).query(table, projection, selection, selectionArgs, null, null, sortOrder);
		// Lets this cursor be refreshed when notifyChange is called for the same URI, as delete
		// and update do.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count = 0;
		// As with delete, the calendar URI has no case and throws.
		switch (getUriMatcher().match(uri)) {
		case TEAMS:
			count = getDatabaseHelper(getContext()).update("team", values, where, whereArgs);
			break;
		case MEMBERS:
			count = getDatabaseHelper(getContext()).update("member", values, where, whereArgs);
			break;
		case MEMBERPRESENCES:
			count = getDatabaseHelper(getContext()).update("memberpresence", values, where, whereArgs);
			break;
		case UNIFORMS:
			count = getDatabaseHelper(getContext()).update("uniform", values, where, whereArgs);
			break;
		case EVENTS:
			count = getDatabaseHelper(getContext()).update("event", values, where, whereArgs);
			break;
		case LOCATIONS:
			count = getDatabaseHelper(getContext()).update("location", values, where, whereArgs);
			break;
		case MODELS:
			count = getDatabaseHelper(getContext()).update("model", values, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * One static helper is shared by all provider instances. It is built from the application
	 * context, so it does not keep the calling context alive.
	 */
	private static DatabaseHelper getDatabaseHelper(Context context) {
		if (databaseHelper == null) {
			System.out.println("Create database helper");
			databaseHelper = new DatabaseHelper(context.getApplicationContext());
		}
		return databaseHelper;
	}

	public static void closeDatabase() {
		if (databaseHelper != null) {
			System.out.println("Close database helper");
			databaseHelper.close();
			// Cleared so that the next call to getDatabaseHelper creates and opens a new helper.
			databaseHelper = null;
		}
	}

}
