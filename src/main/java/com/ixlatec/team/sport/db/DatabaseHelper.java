/*
 * Creates the version-1 schema in onCreate and offers per-table insert, update and delete methods.
 * These route through the private insert, updateById and deleteById, which address rows by _id.
 * deleteMember and deleteUniform first delete or null the rows that refer to the row being
 * deleted. beginTransaction and endTransaction wrap a caller's run of writes and must be called in
 * pairs.
 */
package com.ixlatec.team.sport.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the application's database and holds its schema. Every method asks the helper for the
 * database again, so all writers of the process share one connection and its transaction.
 * Foreign keys are table-level clauses: the XML restore reads them from sqlite_master to remap ids.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "teamcoach.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs onCreate only when the database file is new. setup gets one row
		// holding the schema version, and getSetup reads it.
		db.execSQL("CREATE TABLE setup (featuresversion INTEGER)");
		db.execSQL("INSERT INTO setup (featuresversion) VALUES (" + DATABASE_VERSION + ")");
		db.execSQL("CREATE TABLE team (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, icon INTEGER, "
				+ "calendarColor INTEGER, levelAlarm INTEGER, levelCritical INTEGER)");
		db.execSQL("CREATE TABLE location (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, street1 TEXT, street2 TEXT, "
				+ "city TEXT, state TEXT, zip TEXT, country TEXT, phone TEXT, fax TEXT, email TEXT, website TEXT)");
		// A uniform belongs to a team through idteam. deleteUniform clears event.uniform before
		// deleting a uniform row.
		db.execSQL("CREATE TABLE uniform (_id INTEGER PRIMARY KEY AUTOINCREMENT, idteam INTEGER, name TEXT, color INTEGER, "
				+ "FOREIGN KEY (idteam) REFERENCES team(_id))");
		// The event column that refers to a uniform is named uniform, not iduniform, and
		// deleteUniform matches on that name.
		db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT, idteam INTEGER, type INTEGER DEFAULT 0, "
				+ "date TEXT, hour TEXT, meethour TEXT, opponent TEXT, reference TEXT, win INTEGER DEFAULT -1, "
				+ "lose INTEGER DEFAULT -1, notes TEXT, idlocation INTEGER, uniform INTEGER, alarmactive INTEGER DEFAULT 0, "
				+ "alarmnumber INTEGER DEFAULT 0, alarmunit INTEGER DEFAULT 1, alarmwhen INTEGER DEFAULT 0, uid TEXT, "
				+ "FOREIGN KEY (idteam) REFERENCES team(_id), FOREIGN KEY (idlocation) REFERENCES location(_id), "
				+ "FOREIGN KEY (uniform) REFERENCES uniform(_id))");
		db.execSQL("CREATE TABLE member (_id INTEGER PRIMARY KEY AUTOINCREMENT, idteam INTEGER, idcontact INTEGER, "
				+ "type INTEGER DEFAULT 0, name TEXT, shirt INTEGER, notes TEXT, lookupkey TEXT, activefrom TEXT, activeto TEXT, "
				+ "position1 TEXT, position2 TEXT, position3 TEXT, FOREIGN KEY (idteam) REFERENCES team(_id))");
		db.execSQL("CREATE TABLE memberpresence (_id INTEGER PRIMARY KEY AUTOINCREMENT, idmember INTEGER, idevent INTEGER, "
				+ "present INTEGER, FOREIGN KEY (idmember) REFERENCES member(_id), FOREIGN KEY (idevent) REFERENCES event(_id))");
		db.execSQL("CREATE TABLE memberemail (_id INTEGER PRIMARY KEY AUTOINCREMENT, idmember INTEGER, email TEXT, "
				+ "type INTEGER, FOREIGN KEY (idmember) REFERENCES member(_id))");
		db.execSQL("CREATE TABLE memberphone (_id INTEGER PRIMARY KEY AUTOINCREMENT, idmember INTEGER, phone TEXT, "
				+ "type INTEGER, FOREIGN KEY (idmember) REFERENCES member(_id))");
		db.execSQL("CREATE TABLE memberaddress (_id INTEGER PRIMARY KEY AUTOINCREMENT, idmember INTEGER, type INTEGER, "
				+ "street1 TEXT, street2 TEXT, zip TEXT, city TEXT, state TEXT, country TEXT, "
				+ "FOREIGN KEY (idmember) REFERENCES member(_id))");
		db.execSQL("CREATE TABLE memberlink (_id INTEGER PRIMARY KEY AUTOINCREMENT, idmembersource INTEGER, "
				+ "idmemberdest INTEGER, type INTEGER, FOREIGN KEY (idmembersource) REFERENCES member(_id), "
				+ "FOREIGN KEY (idmemberdest) REFERENCES member(_id))");
		db.execSQL("CREATE TABLE model (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, content TEXT, "
				+ "email INTEGER DEFAULT 0, sms INTEGER DEFAULT 0, sendtoplayers INTEGER DEFAULT 0, "
				+ "sendtocoaches INTEGER DEFAULT 0, sendtoofficials INTEGER DEFAULT 0, sendtoparents INTEGER DEFAULT 0, "
				+ "sendtocontacts TEXT)");
	}

	/**
	 * SQLiteOpenHelper calls this only when DATABASE_VERSION is above the stored version. Raising
	 * the constant without code here would leave old tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only one version of the schema exists.
	}

	/**
	 * A globally unique iCalendar UID for a row.
	 */
	public static String generateUid(String table, String id) {
		// Built from the table, the id and the current milliseconds. For example, ("event", "42")
		// gives "event-42-" plus the milliseconds plus "@com.ixlatec.team.sport".
		return table + "-" + id + "-" + System.currentTimeMillis() + "@com.ixlatec.team.sport";
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return getReadableDatabase().rawQuery(sql, selectionArgs);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return getWritableDatabase().update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return getWritableDatabase().delete(table, whereClause, whereArgs);
	}

	/**
	 * SQLiteDatabase.insert returns the new row id, or -1 on failure.
	 */
	private long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	private int updateById(String table, ContentValues values, long id) {
		// For example, id 7 becomes the argument "7" of "_id=?". The result is the number of rows
		// changed, 0 when no row has that id.
		return update(table, values, "_id=?", new String[] { Long.toString(id) });
	}

	private int deleteById(String table, long id) {
		return delete(table, "_id=?", new String[] { Long.toString(id) });
	}

	public long insertTeam(ContentValues values) {
		return insert("team", values);
	}

	public long insertMember(ContentValues values) {
		return insert("member", values);
	}

	public long insertMemberPresence(ContentValues values) {
		return insert("memberpresence", values);
	}

	public long insertUniform(ContentValues values) {
		return insert("uniform", values);
	}

	public long insertLocation(ContentValues values) {
		return insert("location", values);
	}

	/**
	 * An event inserted without a uid gets one made from its new row id.
	 */
	public long insertEvent(ContentValues values) {
		// Two statements run here, the insert and then the uid update. They are atomic only if the
		// caller opened a transaction.
		long id = insert("event", values);
		String uid = values.getAsString("uid");
		// The uid is added only after a successful insert that had no uid or an empty one. A
		// supplied uid, such as one from an import, is kept.
		if (id > 0 && (uid == null || uid.length() == 0)) {
			ContentValues uidValues = new ContentValues();
			uidValues.put("uid", generateUid("event", Long.toString(id)));
			updateById("event", uidValues, id);
		}
		return id;
	}

	public long insertModel(ContentValues values) {
		return insert("model", values);
	}

	public long insertMemberLink(ContentValues values) {
		return insert("memberlink", values);
	}

	public long insertMemberEmail(ContentValues values) {
		return insert("memberemail", values);
	}

	public int updateMember(ContentValues values, long id) {
		return updateById("member", values, id);
	}

	public int updateMemberEmail(ContentValues values, long id) {
		return updateById("memberemail", values, id);
	}

	public int updateMemberLink(ContentValues values, long id) {
		return updateById("memberlink", values, id);
	}

	public int updateUniform(ContentValues values, long id) {
		return updateById("uniform", values, id);
	}

	public int updateEvent(ContentValues values, long id) {
		return updateById("event", values, id);
	}

	/**
	 * Deletes the member with its e-mails, phones, addresses, presences and links.
	 */
	public int deleteMember(long id) {
		// Rows that point at the member are deleted before the member. The returned count covers
		// only the member row, so it is 0 or 1.
		String[] args = { Long.toString(id) };
		delete("memberemail", "idmember=?", args);
		delete("memberphone", "idmember=?", args);
		delete("memberaddress", "idmember=?", args);
		delete("memberpresence", "idmember=?", args);
		// The id is passed twice because the clause has two placeholders, one for links in each
		// direction.
		delete("memberlink", "idmembersource=? OR idmemberdest=?", new String[] { args[0], args[0] });
		return deleteById("member", id);
	}

	public int deleteMemberEmail(long id) {
		return deleteById("memberemail", id);
	}

	public int deleteMemberLink(long id) {
		return deleteById("memberlink", id);
	}

	/**
	 * Deletes the uniform; the events that wore it are left with none.
	 */
	public int deleteUniform(long id) {
		ContentValues values = new ContentValues();
		// Events that used the uniform get NULL before the uniform is deleted, so none refers to a
		// missing row.
		values.putNull("uniform");
		update("event", values, "uniform=?", new String[] { Long.toString(id) });
		return deleteById("uniform", id);
	}

	/**
	 * The setup row, or a Setup with featuresVersion -1 when there is none.
	 */
	public Setup getSetup() {
		// Setup is built while the cursor is open, and the finally block closes the cursor on
		// every path.
		Cursor cursor = query("setup", SetupColumns.QUERY_COLUMNS, null, null, null, null, null);
		try {
			return cursor.moveToFirst() ? new Setup(cursor) : new Setup();
		} finally {
			cursor.close();
		}
	}

	public void beginTransaction() {
		getWritableDatabase().beginTransaction();
	}

	/**
	 * Without success the transaction is rolled back. With SQLiteDatabase's nested transactions,
	 * an inner one that ends unsuccessful also rolls back the outer one.
	 */
	public void endTransaction(boolean success) {
		SQLiteDatabase db = getWritableDatabase();
		if (success) {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
	}
}
