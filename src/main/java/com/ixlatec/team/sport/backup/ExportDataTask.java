/*
 * Runs a data export off the UI thread behind a progress dialog, then reports the outcome in a
 * modal alert. doInBackground gets a DataExporter from getDataXmlExporter and passes the same
 * params to export. It returns null on success or an error text, which onPostExecute turns into
 * the success or failure dialog. Subclasses swap the exporter and the three message resource ids.
 */
package com.ixlatec.team.sport.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.db.DatabaseEntities;
import com.ixlatec.team.sport.log.Log;
import com.ixlatec.team.sport.util.ProgressUpdate;

import java.io.IOException;

public class ExportDataTask extends AsyncTask<String, ProgressUpdate, String> {

	/**
	 * Created in the constructor, shown in onPreExecute and dismissed in onPostExecute.
	 */
	protected ProgressDialog dialog;
	protected Context mContext;
	
	public ExportDataTask(Context context) {
		super();
		mContext = context;
		dialog = new ProgressDialog(mContext);
	}
	
	protected int getProgressMessage() {
		return R.string.export_xml_progress_message;
	}
	
	protected int getSuccessMessage() {
		return R.string.export_xml_success;
	}

	protected int getFailureMessage() {
		return R.string.export_xml_failure;
	}
	
	@Override
	protected void onPreExecute() {
		dialog.setMessage(mContext.getResources().getString(getProgressMessage()));
		dialog.show();
	}

	@Override
	protected String doInBackground(String... params) {
		// Any exception from export becomes the returned text. When the exception has no message,
		// its class name is used instead, e.g. "java.lang.NullPointerException".
		String errMsg = null;
		DataExporter dm = getDataXmlExporter(params);
        try {
			dm.export(params);
		} catch (IOException e) {
			Log.e(e.getMessage(), e);
			errMsg = (e.getMessage() == null) ? e.getClass().getName() : e.getMessage();
		} catch (Exception e) {
			Log.e(e.getMessage(), e);
			errMsg = (e.getMessage() == null) ? e.getClass().getName() : e.getMessage();
		}
        return errMsg;
	}

	protected DataExporter getDataXmlExporter(String... params) {
		return new DataXmlExporter(
				DatabaseEntities.getDatabaseHelper(mContext).getReadableDatabase(),
				mContext);
	}

	
	@Override
	protected void onPostExecute(String errMsg) {		
		if (dialog.isShowing()) {
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (errMsg == null) {
        	builder.setMessage(getSuccessMessage());
        	builder.setTitle(R.string.info_title);
        	builder.setIcon(android.R.drawable.ic_dialog_info);
        }
        else {
        	// The failure text reads as the resource string, then " - ", then the error, e.g.
        	// "<failure message> - disk full".
        	builder.setMessage(mContext.getResources().getString(getFailureMessage()) + " - " + errMsg);
        	builder.setTitle(R.string.error_title);
        	builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        // Not cancelable, so the dialog closes only through the OK button.
        builder.setCancelable(false)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                   }
               });
    	AlertDialog alert = builder.create();
    	alert.show();		
	}
}
