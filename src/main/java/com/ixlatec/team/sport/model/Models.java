/*
 * Reads model rows through the shared database helper, sorted by name.
 */
package com.ixlatec.team.sport.model;

import android.content.Context;
import android.database.Cursor;

import com.ixlatec.team.sport.db.DatabaseEntities;

/**
 * Static access to the "model" table.
 */
public class Models extends DatabaseEntities {
	/**
	 * Columns, selection and arguments pass through unchanged; only the sort order is fixed.
	 */
	public static Cursor getModelCursor(Context context, String[] cols, String selection, String[] selectionArgs) {
		return getDatabaseHelper(context).query("model", cols, selection, selectionArgs, null, null, ModelColumns.DEFAULT_SORT_ORDER);
	}

	public static Cursor getModelCursor(Context context, long modelId) {
		// The cursor is empty when no model has the id, so callers check moveToFirst before
		// reading.
		return getModelCursor(context, ModelColumns.QUERY_COLUMNS, "_id=?", new String[] { Long.toString(modelId) });
	}
}
