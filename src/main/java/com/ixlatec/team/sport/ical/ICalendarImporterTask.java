/*
 * Supplies the generic import task with its progress message and with a fresh ICalendarImporter
 * built on the task's database and context.
 */
package com.ixlatec.team.sport.ical;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.TaskListener;
import com.ixlatec.team.sport.restore.DataImportTask;
import com.ixlatec.team.sport.restore.DataImporter;

/**
 * Task that imports the events of an iCalendar file into a team.
 */
public class ICalendarImporterTask extends DataImportTask {

	public ICalendarImporterTask(SQLiteDatabase db, Context context, TaskListener listener, int mode) {
		super(db, context, listener, mode);
	}

	@Override
	protected int getProgressMessage() {
		return R.string.import_ical_progress_message;
	}

	@Override
	protected DataImporter getDataImporter(String... args) {
		// The args are ignored here, because ICalendarImporter.restore takes the team id and the
		// file path from its own arguments.
		return new ICalendarImporter(db, mContext);
	}
}
