/*
 * Restores the team coach data set from XML, replacing the stored data rather than merging with
 * it. It empties the team tables before parsing and uses TeamCoachXmlImporter, which opens its
 * database through the application's helper.
 */
package com.ixlatec.team.sport.restore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixlatec.team.sport.TaskListener;
import com.ixlatec.team.sport.db.DatabaseEntities;

public class TeamCoachXmlImportTask extends ImportDataXmlTask {

	public TeamCoachXmlImportTask(SQLiteDatabase db, Context context, TaskListener listener) {
		super(db, context, listener);
	}

	public TeamCoachXmlImportTask(SQLiteDatabase db, Context context, TaskListener listener, int mode) {
		super(db, context, listener, mode);
	}

	@Override
	protected DataImporter getDataImporter(String... args) {
		return new TeamCoachXmlImporter(DatabaseEntities.getDatabaseHelper(mContext).getWritableDatabase(), mContext);
	}

	@Override
	protected void beforeRestore(){
		db.execSQL("DELETE FROM location");
		db.execSQL("DELETE FROM team");
		db.execSQL("DELETE FROM uniform");
		db.execSQL("DELETE FROM event");
		db.execSQL("DELETE FROM member");
		db.execSQL("DELETE FROM memberemail");
		db.execSQL("DELETE FROM memberphone");
		db.execSQL("DELETE FROM memberpresence");
		db.execSQL("DELETE FROM memberaddress");
		db.execSQL("DELETE FROM memberlink");
		super.beforeRestore();
	}

}
