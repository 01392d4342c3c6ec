/*
 * Runs the Excel importer through the shared import task with a horizontal, non-cancelable
 * progress dialog. Both constructors build that dialog once after the parent is set up, and
 * recreateDialog swaps in a fresh one.
 */
package com.ixlatec.team.sport.excel;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.TaskListener;
import com.ixlatec.team.sport.restore.DataImportTask;
import com.ixlatec.team.sport.restore.DataImporter;
import com.ixlatec.widget.ExtendedProgressDialog;

/**
 * Task that imports an excel file into the database.
 */
public class ExcelImporterTask extends DataImportTask {
	
	/**
	 * Guards prepareProgressDialog so the dialog is built only once per task.
	 */
	private boolean dialogPrepared = false;

	public ExcelImporterTask(SQLiteDatabase db, Context context, TaskListener listener) {
		super(db, context, listener);
		prepareProgressDialog();
	}

	public ExcelImporterTask(SQLiteDatabase db, Context context, TaskListener listener, int mode) {
		super(db, context, listener, mode);
		prepareProgressDialog();
	}

	private void prepareProgressDialog() {
		if (!dialogPrepared) {
			dialog = new ExtendedProgressDialog(mContext);
			dialog.setCancelable(false);
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialogPrepared = true;
		}
	}

	/**
	 * Dismisses the current dialog before replacing it, so the old window is not left showing; the
	 * new dialog is only made non-cancelable here.
	 */
	@Override
	protected void recreateDialog() {
		dialog.dismiss();
		dialog = new ExtendedProgressDialog(mContext);
		dialog.setCancelable(false);
	}

	@Override
	protected int getProgressMessage() {
		return R.string.import_excel_progress_message;
	}

	@Override
	protected DataImporter getDataImporter(String ...args) {
		// The args are ignored; the importer works on the database and context given to the
		// constructor.
		return new ExcelImporter(this.db, this.mContext);
	}

}
