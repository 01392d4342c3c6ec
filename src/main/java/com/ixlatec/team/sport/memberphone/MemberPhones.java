/*
 * Queries, inserts and deletes memberphone rows through the shared database helper.
 */
package com.ixlatec.team.sport.memberphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixlatec.team.sport.db.DatabaseEntities;

/**
 * Static access to the "memberphone" table. Every query here sorts by type ascending.
 */
public class MemberPhones extends DatabaseEntities {
	/**
	 * The general form: columns, selection and arguments are passed through unchanged, and only
	 * the sort order is fixed.
	 */
	public static Cursor getMemberPhoneCursor(Context context, String[] cols, String selection, String[] selectionArgs) {
		return getDatabaseHelper(context).query("memberphone", cols, selection, selectionArgs, null, null, "type ASC");
	}

	public static Cursor getMemberPhoneCursor(Context context, long memberPhoneId) {
		// Selects one phone by row id; the cursor is empty when no row has that id.
		return getMemberPhoneCursor(context, MemberPhoneColumns.QUERY_COLUMNS, "_id=?", new String[] { Long.toString(memberPhoneId) });
	}

	public static Cursor getMemberPhoneCursorByMember(Context context, long memberId) {
		return getMemberPhoneCursor(context, MemberPhoneColumns.QUERY_COLUMNS, "idmember=?", new String[] { Long.toString(memberId) });
	}

	public static long insertMemberPhone(Context context, ContentValues values) {
		return getDatabaseHelper(context).getWritableDatabase().insert("memberphone", null, values);
	}

	/**
	 * Removes every phone of the member and returns the number of rows deleted.
	 */
	public static int deleteMemberPhones(Context context, long memberId) {
		return getDatabaseHelper(context).delete("memberphone", "idmember=?", new String[] { Long.toString(memberId) });
	}
}
