/*
 * Runs a data restore off the UI thread as an AsyncTask, with a non-cancelable progress dialog
 * shown from onPreExecute until onPostExecute. doInBackground opens a transaction and gets an
 * importer from the getDataImporter hook. It links that importer back to this task, then calls
 * beforeRestore, restore and afterRestore in that order. The importer reports progress through
 * setProgress. The result is null on success or an error message, and it goes to the listener
 * together with this task.
 */
package com.ixlatec.team.sport.restore;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.TaskListener;
import com.ixlatec.team.sport.log.Log;
import com.ixlatec.team.sport.util.ProgressUpdate;
import com.ixlatec.widget.DoubleProgressDialog;
import com.ixlatec.widget.ExtendedProgressDialog;

public class DataImportTask extends AsyncTask<String, ProgressUpdate, String> {
	/**
	 * MODE_PROCESS commits the restored data; MODE_VERIFY runs the same import but never marks the
	 * transaction successful, so every change is rolled back.
	 */
	public static final int MODE_PROCESS = 0;
	public static final int MODE_VERIFY = 1;

	protected SQLiteDatabase db;
	protected ProgressDialog dialog;
	protected String[] mArgs = null;
	protected int mMode;
	protected TaskListener mListener = null;
	protected Context mContext;

	public DataImportTask(SQLiteDatabase db, Context context, TaskListener listener, int mode){
		this.mContext = context;
		this.dialog = new ProgressDialog(mContext);
		this.db = db;
		this.mMode = mode;
		this.mListener = listener;
	}

	public DataImportTask(SQLiteDatabase db, Context context, TaskListener listener){
		this(db, context, listener, MODE_PROCESS);
	}
	
	protected int getProgressMessage(){
		return (mMode == MODE_VERIFY ? R.string.import_xml_progress_message_verify : R.string.import_xml_progress_message);
	}

	@Override
	protected void onPreExecute() {
		dialog.setMessage(mContext.getResources().getString(getProgressMessage()));
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(String... args) {
		mArgs = args;
		// The hooks and the importer all write inside this one transaction, so a failure at any
		// step rolls back the whole restore.
		db.beginTransaction();
		try {
			DataImporter importer = getDataImporter(args);
			importer.setTask(this);
			//hook to perform additional setup
			beforeRestore();
			importer.restore(args, mMode);
			//hook to perform additional cleanup
			afterRestore();

			//in verify mode the transaction is rolled back
			if(mMode == MODE_PROCESS){
				db.setTransactionSuccessful();
			}
		}

		catch(Exception e){
			Log.e(e.getMessage(), e);
			// The message becomes the task result, so an exception with no text is replaced by one
			// naming its class, and a failure never yields a null result.
			return (e.getMessage() == null || e.getMessage().length() == 0 ? "An unknown error has occurred : " + e.getClass().getName() : e.getMessage());
		}
		finally{
			db.endTransaction();
		}
		return null;
	}

	protected void beforeRestore(){};

	protected void afterRestore(){};

	protected DataImporter getDataImporter(String... args){
		return null;
	}

	@Override
	protected void onPostExecute(String errMsg){
		if(dialog.isShowing()){
			dialog.dismiss();
		}
		if(mListener != null){
			mListener.onTaskExecuted(this, errMsg);
		}
	}

	/**
	 * Public bridge to the protected publishProgress, so the importer can push updates that arrive
	 * in onProgressUpdate on the UI thread.
	 */
	public void setProgress(ProgressUpdate... values){
		super.publishProgress(values);
	}

	@Override
	protected void onProgressUpdate(ProgressUpdate... values) {
		if(values != null && values.length > 0){
			ProgressUpdate progress = values[0];
			// Only the first update is used, and a negative field leaves that setting as it is.
			// For example, max 50 and progress 10 with all else -1 give a horizontal bar at 10 of
			// 50 and an unchanged message; max 0 switches to a spinner.
			if(progress.getMaxProgress() == 0){
				if(!dialog.isIndeterminate()){
					recreateDialog();
				}
				dialog.setIndeterminate(true);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			else if(progress.getMaxProgress() > 0){
				if(dialog.isIndeterminate()){
					recreateDialog();
				}
				dialog.setIndeterminate(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setMax(progress.getMaxProgress());
			}
			if(progress.getProgress() >= 0){
				dialog.setProgress(progress.getProgress());
			}
			if(progress.getProgressMessage() >= 0){
				dialog.setMessage(mContext.getString(progress.getProgressMessage()));
			}
			if(progress.getMaxSecondaryProgress() >= 0 && dialog instanceof DoubleProgressDialog){
				((DoubleProgressDialog)dialog).setMaxSecondary(progress.getMaxSecondaryProgress());
			}
			if(progress.getSecondaryProgressMessage() >= 0 && dialog instanceof ExtendedProgressDialog){
				((ExtendedProgressDialog)dialog).setSecondaryProgressMessage(progress.getSecondaryProgressMessage());
			}
			if(progress.getSecondaryProgress() >= 0){
				dialog.setSecondaryProgress(progress.getSecondaryProgress());
			}
			if(!dialog.isShowing()){
				dialog.show();
			}
		}
		super.onProgressUpdate(values);
	}

	/**
	 * Replaces the dialog with a fresh one that is not yet shown when the style flips between
	 * spinner and bar. onProgressUpdate shows it after its settings are applied, and it has no
	 * message until an update sets one.
	 */
	protected void recreateDialog(){
		dialog.dismiss();
		dialog = new ProgressDialog(mContext);
		dialog.setCancelable(false);
	}
	
	public SQLiteDatabase getDatabase(){
		return db;
	}

	public int getMode(){
		return mMode;
	}

	public String[] getArguments(){
		return mArgs;
	}
}
