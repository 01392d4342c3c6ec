package com.ixlatec.team.sport.memberlink;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixlatec.team.sport.db.DatabaseEntities;

/**
 * Static access to the "memberlink" table. Every query here sorts by
 * MemberLinkColumns.DEFAULT_SORT_ORDER.
 */
public class MemberLinks extends DatabaseEntities {
	/**
	 * All memberlinks query cursor
	 * @return All memberlinks query cursor
	 */
	public static Cursor getMemberLinksCursor(Context context) {
		return getDatabaseHelper(context).query("memberlink", MemberLinkColumns.QUERY_COLUMNS, null, 
				null, null, null, MemberLinkColumns.DEFAULT_SORT_ORDER);
	}
	/**
	 * Memberlink query cursor
	 * @param context
	 * @param cols
	 * @param selection
	 * @param selectionArgs
	 * @return Memberlink query cursor
	 */
	public static Cursor getMemberLinkCursor(Context context, String[] cols, String selection, String[] selectionArgs) {
		// The caller owns and must close the returned cursor.
		return getDatabaseHelper(context).query("memberlink", cols, selection, selectionArgs,
				null, null, MemberLinkColumns.DEFAULT_SORT_ORDER);
	}
	/**
	 * Memberlink query cursor
	 * @param context
	 * @param memberLinkId
	 * @return Memberlink query cursor
	 */
	public static Cursor getMemberLinkCursor(Context context, long memberLinkId) {
		return getMemberLinkCursor(context, MemberLinkColumns.QUERY_COLUMNS, MemberLinkColumns._ID + "=?", new String[] {Long.toString(memberLinkId)});
	}
	/**
	 * Links query cursor filtered by member, as source or destination
	 * @param context
	 * @param memberId
	 * @return Memberlink query cursor
	 */
	public static Cursor getMemberLinkCursorByMember(Context context, long memberId) {
		// Matches links in either direction. The id is passed twice because each ? takes one
		// argument. The parentheses keep the OR grouped if more conditions are appended.
		return getMemberLinkCursor(context, MemberLinkColumns.QUERY_COLUMNS, 
				"(" + MemberLinkColumns.ID_MEMBER_SOURCE + "=? OR " + MemberLinkColumns.ID_MEMBER_DEST + "=?)", 
				new String[] {Long.toString(memberId), Long.toString(memberId)});
	}
	/**
	 * Links query cursor filtered by source member
	 * @param context
	 * @param memberId
	 * @return Memberlink query cursor
	 */
	public static Cursor getMemberLinkCursorBySourceMember(Context context, long memberId) {
		return getMemberLinkCursor(context, MemberLinkColumns.QUERY_COLUMNS, MemberLinkColumns.ID_MEMBER_SOURCE + "=?", new String[] {Long.toString(memberId)});
	}
	/**
	 * Links query cursor filtered by destination member
	 * @param context
	 * @param memberId
	 * @return Memberlink query cursor
	 */
	public static Cursor getMemberLinkCursorByDestMember(Context context, long memberId) {
		// Only links where the member is the destination.
		return getMemberLinkCursor(context, MemberLinkColumns.QUERY_COLUMNS, MemberLinkColumns.ID_MEMBER_DEST + "=?", new String[] {Long.toString(memberId)});
	}
	/**
	 * Insert new memberlink
	 * @param context
	 * @param values
	 */
	public static long insertMemberLink(Context context, ContentValues values) {
		return getDatabaseHelper(context).insertMemberLink(values);		
	}
	/**
	 * Update existing memberlink
	 * @param context
	 * @param memberLinkId
	 * @param values
	 */
	public static int updateMemberLink(Context context, long memberLinkId, ContentValues values) {
		// Returns the number of rows updated, 0 when no link has this id.
		return getDatabaseHelper(context).updateMemberLink(values, memberLinkId);		
	}
	/**
	 * Delete existing memberlink
	 * @param context
	 * @param memberLinkId
	 */
	public static int deleteMemberLink(Context context, long memberLinkId) {
		return getDatabaseHelper(context).deleteMemberLink(memberLinkId);		
	}
	/**
	 * Delete all memberlinks of a member
	 * @param context
	 * @param memberId
	 */
	public static int deleteMemberLinks(Context context, long memberId) {
		// Clears links where the member is source or destination, so no link keeps pointing at a
		// removed member.
		return getDatabaseHelper(context).delete("memberlink", 
				"(" + MemberLinkColumns.ID_MEMBER_SOURCE + "=? OR " + MemberLinkColumns.ID_MEMBER_DEST + "=?)", 
				new String[] {Long.toString(memberId), Long.toString(memberId)});		
	}
	/**
	 * Delete existing memberlink
	 * @param context
	 * @param memberParentId
	 * @param memberChildId
	 */
	public static int deleteMemberLink(Context context, long memberParentId, long memberChildId) {
		// Parent binds to source and child to destination. Only this direction is deleted, and a
		// link stored the other way round remains.
		return getDatabaseHelper(context).delete("memberlink", 
				MemberLinkColumns.ID_MEMBER_SOURCE + "=? AND " + MemberLinkColumns.ID_MEMBER_DEST + "=?", 
				new String[] {String.valueOf(memberParentId), String.valueOf(memberChildId)});		
	}
}
