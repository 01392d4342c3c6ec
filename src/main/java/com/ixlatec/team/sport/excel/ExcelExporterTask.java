/*
 * Shows export progress in a dialog with two progress bars and supplies the Excel exporter plus
 * its message resources to the shared export task. getDataXmlExporter passes this task to the
 * exporter, which reports progress through setProgress; each update reaches onProgressUpdate and
 * is copied onto the dialog.
 */
package com.ixlatec.team.sport.excel;

import android.app.ProgressDialog;
import android.content.Context;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.backup.DataExporter;
import com.ixlatec.team.sport.backup.ExportDataTask;
import com.ixlatec.team.sport.db.DatabaseEntities;
import com.ixlatec.team.sport.util.ProgressUpdate;
import com.ixlatec.widget.DoubleProgressDialog;

/**
 * Task that exports the database into an excel file.
 */
public class ExcelExporterTask extends ExportDataTask {
	
	/**
	 * Replaces the parent's dialog with a two-bar dialog that is horizontal, determinate and
	 * cannot be dismissed while the export runs.
	 */
	public ExcelExporterTask(Context context) {
		super(context);
		dialog = new DoubleProgressDialog(context);
		dialog.setCancelable(false);
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}	
	
	@Override
	protected DataExporter getDataXmlExporter(String... args) {
		return new ExcelExporter(DatabaseEntities.getDatabaseHelper(mContext).getReadableDatabase(), mContext, this);
	}

	@Override
	protected int getProgressMessage() {
		return R.string.export_excel_progress_message;
	}

	@Override
	protected int getSuccessMessage() {
		return R.string.export_excel_success;
	}

	@Override
	protected int getFailureMessage() {
		return R.string.export_excel_failure;
	}

	/**
	 * Exposes publishProgress to the ExcelExporter, which receives this task in
	 * getDataXmlExporter.
	 */
	public void setProgress(ProgressUpdate... values) {
		super.publishProgress(values);
	}
	
	@Override
	protected void onProgressUpdate(ProgressUpdate... values) {
		// Only the first update is read. A negative field means "leave unchanged", so one update
		// can move a single bar without resetting the others.
		if (values != null && values.length > 0) {
			ProgressUpdate progress = values[0];
			if (progress.getProgress() >= 0)
				dialog.setProgress(progress.getProgress());
			if (progress.getMaxProgress() >= 0)
				dialog.setMax(progress.getMaxProgress());
			if (progress.getProgressMessage() >= 0)
				dialog.setMessage(mContext.getString(progress.getProgressMessage()));
			if (progress.getSecondaryProgress() >= 0)
				dialog.setSecondaryProgress(progress.getSecondaryProgress());
			// The cast relies on the dialog created in the constructor.
			if (progress.getMaxSecondaryProgress() >= 0)
				((DoubleProgressDialog) dialog).setMaxSecondary(progress.getMaxSecondaryProgress());
		}
		super.onProgressUpdate(values);
	}
	
}
