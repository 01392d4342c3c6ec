/*
 * Static helpers that read and change rows of the "member" table through the database helper from
 * DatabaseEntities. Every query sorts by type, shirt, then name. Lookups by team with shirt, type
 * or name project only the "_id" column. Callers own each returned cursor and must close it.
 */
package com.ixlatec.team.sport.member;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixlatec.team.sport.db.DatabaseEntities;

public class Members extends DatabaseEntities
{
  public static Cursor getMembersCursor(Context context)
  {
    // Returns members of all teams with the standard columns.
    return getDatabaseHelper(context).query(
        "member",
        MemberColumns.QUERY_COLUMNS,
        null, null, null, null,
        "type ASC, shirt ASC, name ASC"
    );
  }

  public static Cursor getMemberCursor(Context context,
      String[] cols, String selection, String[] selectionArgs)
  {
    // Values in selectionArgs are bound to the "?" placeholders in selection, in order.
    return getDatabaseHelper(context).query(
        "member",
        cols,
        selection,
        selectionArgs,
        null,
        null,
        "type ASC, shirt ASC, name ASC"
    );
  }

  /**
   * Matches one member by row id; the cursor is empty when no such row exists.
   */
  public static Cursor getMemberCursor(Context context, long id)
  {
    return getMemberCursor(context,
        MemberColumns.QUERY_COLUMNS,
        "_id=?", 
        new String[]{Long.toString(id)}
    );
  }

  /**
   * Shirt is matched as given text, while the overload with type takes it as an int and converts
   * it to text.
   */
  public static Cursor getMemberCursor(Context context,
      long idteam, String shirtno)
  {
    return getMemberCursor(context,
        new String[]{"_id"},
        "idteam=? AND shirt=?",
        new String[]{Long.toString(idteam), shirtno}
    );
  }

  public static Cursor getMemberCursor(Context context,
      long idteam, int dataType, int shirtno)
  {
    return getMemberCursor(context,
        new String[]{"_id"},
        "idteam=? AND type=? AND shirt=?",
        new String[]{Long.toString(idteam), Integer.toString(dataType), Integer.toString(shirtno)}
    );
  }

  /**
   * Name must match exactly, within the given team and type.
   */
  public static Cursor getMemberCursor(Context context,
      long idteam, int dataType, String name)
  {
    return getMemberCursor(context,
        new String[]{"_id"},
        "idteam=? AND type=? AND name=?",
        new String[]{Long.toString(idteam), Integer.toString(dataType), name}
    );
  }

  public static Cursor getMemberCursor(Context context,
      long idteam, int dataType, String name, int shirtno)
  {
    return getMemberCursor(context,
        new String[]{"_id"},
        "idteam=? AND type=? AND name=? AND shirt=?",
        new String[]{Long.toString(idteam), Integer.toString(dataType), name, Integer.toString(shirtno)}
    );
  }

  public static long insertMember(Context context, ContentValues values)
  {
    return getDatabaseHelper(context).insertMember(values);
  }

  /**
   * Returns the helper's result for updating the row with this id.
   */
  public static int updateMember(Context context, long id, ContentValues values)
  {
    return getDatabaseHelper(context).updateMember(values, id);
  }

  public static int deleteMember(Context context, long id)
  {
    return getDatabaseHelper(context).deleteMember(id);
  }

  /**
   * Removes every member of one type in one team and returns how many rows were deleted.
   */
  public static int deleteAllMembers(Context context, long idteam, int type)
  {
    return getDatabaseHelper(context).delete("member",
        "idteam = ? AND type = ?",
        new String[]{Long.toString(idteam), Integer.toString(type)});
  }
}
