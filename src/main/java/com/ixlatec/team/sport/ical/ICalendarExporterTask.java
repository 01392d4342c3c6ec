/*
 * Runs the iCalendar exporter through the shared export task. It supplies the exporter, built on a
 * readable database, and the progress, success and failure message resources.
 */
package com.ixlatec.team.sport.ical;

import android.content.Context;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.backup.DataExporter;
import com.ixlatec.team.sport.backup.ExportDataTask;
import com.ixlatec.team.sport.db.DatabaseEntities;

/**
 * Task that exports the events into iCalendar format.
 */
public class ICalendarExporterTask extends ExportDataTask {
	
	public ICalendarExporterTask(Context context) {
		super(context);
	}
	
	/**
	 * The args are not used here; ICalendarExporter.export receives them separately.
	 */
	@Override
	protected DataExporter getDataXmlExporter(String... args) {
		return new ICalendarExporter(DatabaseEntities.getDatabaseHelper(this.mContext).getReadableDatabase(),
				this.mContext);
	}

	@Override
	protected int getProgressMessage() {
		return R.string.export_ical_progress_message;
	}
	
	@Override
	protected int getSuccessMessage() {
		return R.string.export_ical_success;
	}
	
	@Override
	protected int getFailureMessage() {
		return R.string.export_ical_failure;
	}

}
