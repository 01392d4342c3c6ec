package com.ixlatec.team.sport.memberemail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixlatec.team.sport.db.DatabaseEntities;

/**
 * Static access to the "memberemail" table. Every query here sorts by type ascending.
 */
public class MemberEmails extends DatabaseEntities {
	/**
	 * All memberemails query cursor
	 * @return All memberemails query cursor
	 */
	public static Cursor getMemberEmailsCursor(Context context) {
		return getDatabaseHelper(context).query("memberemail", MemberEmailColumns.QUERY_COLUMNS, null, 
				null, null, null, "type ASC");
	}
	/**
	 * Memberemail query cursor
	 * @param context
	 * @param cols
	 * @param selection
	 * @param selectionArgs
	 * @return Memberemail query cursor
	 */
	public static Cursor getMemberEmailCursor(Context context, String[] cols, String selection, String[] selectionArgs) {
		// selectionArgs fill the ? placeholders in selection in order. The caller owns and must
		// close the returned cursor.
		return getDatabaseHelper(context).query("memberemail", cols, selection, selectionArgs,
				null, null, "type ASC");
	}
	/**
	 * Memberemail query cursor
	 * @param context
	 * @param memberEmailId
	 * @return Memberemail query cursor
	 */
	public static Cursor getMemberEmailCursor(Context context, long memberEmailId) {
		// At most the row with this _id. The cursor is empty when none exists.
		return getMemberEmailCursor(context, MemberEmailColumns.QUERY_COLUMNS, "_id=?", new String[] {Long.toString(memberEmailId)});
	}
	/**
	 * Emails query cursor filtered by member
	 * @param context
	 * @param memberId
	 * @return Memberemail query cursor
	 */
	public static Cursor getMemberEmailCursorByMember(Context context, long memberId) {
		return getMemberEmailCursor(context, MemberEmailColumns.QUERY_COLUMNS, "idmember=?", new String[] {Long.toString(memberId)});
	}
	/**
	 * Insert new memberemail
	 * @param context
	 * @param values
	 */
	public static long insertMemberEmail(Context context, ContentValues values) {
		return getDatabaseHelper(context).insertMemberEmail(values);		
	}
	/**
	 * Update existing memberemail
	 * @param context
	 * @param memberEmailId
	 * @param values
	 */
	public static int updateMemberEmail(Context context, long memberEmailId, ContentValues values) {
		return getDatabaseHelper(context).updateMemberEmail(values, memberEmailId);		
	}
	/**
	 * Delete existing memberemail
	 * @param context
	 * @param memberEmailId
	 */
	public static int deleteMemberEmail(Context context, long memberEmailId) {
		return getDatabaseHelper(context).deleteMemberEmail(memberEmailId);		
	}
	/**
	 * Delete all memberemails of a member
	 * @param context
	 * @param memberId
	 */
	public static int deleteMemberEmails(Context context, long memberId) {
		// Removes every email of the member and returns how many rows went.
		return getDatabaseHelper(context).delete("memberemail", 
				"idmember=?", new String[] {String.valueOf(memberId)});		
	}
	/**
	 * Delete existing memberemail
	 * @param context
	 * @param memberId
	 * @param type
	 */
	public static int deleteMemberEmail(Context context, long memberId, int type) {
		// Removes only rows matching both member and type. Several rows with the same pair all go.
		return getDatabaseHelper(context).delete("memberemail", 
				"idmember=? AND type=?", new String[] {String.valueOf(memberId), String.valueOf(type)});		
	}
}
