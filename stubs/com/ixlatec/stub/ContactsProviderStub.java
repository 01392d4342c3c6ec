/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps contacts and their data rows (e-mail addresses, phone numbers, postal
 * addresses) in a small in-memory table and answers the URIs, columns and selections the app uses:
 * contacts, contacts/#, contacts/lookup/<key>[/#], data, data/emails, data/phones. The tests and
 * the start register it with Robolectric and insert into it.
 */
package com.ixlatec.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.Arrays;

public class ContactsProviderStub extends ContentProvider {
	private static final int CONTACTS = 1;
	private static final int CONTACT = 2;
	private static final int LOOKUP = 3;
	private static final int LOOKUP_ID = 4;
	private static final int DATA = 5;
	private static final int EMAILS = 6;
	private static final int PHONES = 7;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", LOOKUP);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#", LOOKUP_ID);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, lookup TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, "
				+ "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, "
				+ "data9 TEXT, data10 TEXT)");
		db.execSQL("CREATE VIEW view_data AS SELECT data.*, contacts.display_name AS display_name, contacts.lookup AS lookup "
				+ "FROM data JOIN contacts ON contacts._id = data.contact_id");
		return true;
	}

	/**
	 * Inserts a contact (its lookup key defaults to "key" + id) or a data row of a contact.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) == CONTACTS) {
			long id = db.insert("contacts", null, values);
			if (!values.containsKey("lookup")) {
				ContentValues lookup = new ContentValues();
				// Unless a lookup key is given, the key is "key" followed by the row id, whereas
				// the real contacts provider derives its own key. The sync test expects exactly
				// this value.
				lookup.put("lookup", "key" + id);
				db.update("contacts", lookup, "_id=?", new String[] { Long.toString(id) });
			}
			return ContentUris.withAppendedId(uri, id);
		}
		if (MATCHER.match(uri) == DATA) {
			return ContentUris.withAppendedId(uri, db.insert("data", null, values));
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case CONTACT:
			return db.query("contacts", projection, and(selection, "_id=?"), append(selectionArgs, uri.getLastPathSegment()), null,
					null, sortOrder);
		case LOOKUP:
		case LOOKUP_ID:
			return db.query("contacts", projection, and(selection, "lookup=?"), append(selectionArgs, uri.getPathSegments().get(2)),
					null, null, sortOrder);
		case DATA:
			return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
		case EMAILS:
			return db.query("view_data", projection, and(selection, "mimetype=?"), append(selectionArgs, Email.CONTENT_ITEM_TYPE),
					null, null, sortOrder);
		case PHONES:
			return db.query("view_data", projection, and(selection, "mimetype=?"), append(selectionArgs, Phone.CONTENT_ITEM_TYPE),
					null, null, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String and(String selection, String condition) {
		return (selection == null || selection.length() == 0) ? condition : "(" + selection + ") AND " + condition;
	}

	private static String[] append(String[] args, String arg) {
		String[] all = (args == null) ? new String[1] : Arrays.copyOf(args, args.length + 1);
		all[all.length - 1] = arg;
		return all;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates, and deletes below, throw here, while the real contacts provider carries them
		// out.
		throw new UnsupportedOperationException("The contacts stand-in is not updated");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The contacts stand-in is not deleted from");
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI, while the real provider returns the directory or
		// item type.
		return null;
	}
}
