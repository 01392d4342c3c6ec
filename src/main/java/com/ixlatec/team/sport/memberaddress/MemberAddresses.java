/*
 * Reads, inserts and deletes memberaddress rows through the shared database helper, always
 * selecting by the owning member's id.
 */
package com.ixlatec.team.sport.memberaddress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixlatec.team.sport.db.DatabaseEntities;

/**
 * Static access to the "memberaddress" table.
 */
public class MemberAddresses extends DatabaseEntities {
	/**
	 * The member id is bound as a parameter, and rows come back sorted by type ascending.
	 */
	public static Cursor getMemberAddressCursorByMember(Context context, long memberId) {
		return getDatabaseHelper(context).query("memberaddress", MemberAddressColumns.QUERY_COLUMNS, "idmember=?",
				new String[] { Long.toString(memberId) }, null, null, "type ASC");
	}

	public static long insertMemberAddress(Context context, ContentValues values) {
		return getDatabaseHelper(context).getWritableDatabase().insert("memberaddress", null, values);
	}

	/**
	 * Removes every address of the member at once and returns how many rows were deleted.
	 */
	public static int deleteMemberAddresses(Context context, long memberId) {
		return getDatabaseHelper(context).delete("memberaddress", "idmember=?", new String[] { Long.toString(memberId) });
	}
}
