/*
 * Keeps one shared DatabaseHelper for the process. It is created lazily on first request and
 * released on demand. Both methods synchronize on the class, so creation and closing never
 * interleave.
 */
package com.ixlatec.team.sport.db;

import android.content.Context;
import android.util.Log;

public class DatabaseEntities {
    protected static DatabaseHelper databaseHelper = null;

    /**
     * Built from the application context, so the cached helper does not hold on to whichever
     * Activity asked first.
     */
    public static synchronized DatabaseHelper getDatabaseHelper(Context context) {
        if (databaseHelper == null) {
            Log.d("DatabaseEntities", "Create database helper");
            databaseHelper = new DatabaseHelper(context.getApplicationContext());
        }
        return databaseHelper;
    }

    public static synchronized void closeDatabase() {
        if (databaseHelper != null) {
            Log.d("DatabaseEntities", "Close database helper");
            databaseHelper.close();
            // Clearing the field makes the next getDatabaseHelper call build a fresh helper
            // instead of returning a closed one.
            databaseHelper = null;
        }
    }
}
