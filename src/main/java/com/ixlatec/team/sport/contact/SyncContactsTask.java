/*
 * Synchronizes a batch of members with their linked contacts on a background thread while a
 * non-cancelable horizontal progress dialog counts through them. Each member with a positive
 * contact id goes through Contacts.syncMemberWithContact. The first exception stops the loop and
 * becomes the result message, while null means success. When the work ends, the progress dialog is
 * replaced by a success or error alert. Registered listeners hear about each progress step and,
 * once the user presses OK, about the finished task.
 */
package com.ixlatec.team.sport.contact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.TaskListener;
import com.ixlatec.team.sport.log.Log;
import com.ixlatec.team.sport.member.Member;

import java.util.ArrayList;

/**
* Background task to synchronize the local members with the contacts table.
*/
public class SyncContactsTask extends AsyncTask<Member,Integer,String> {
	/**
	 * Listeners are called from onProgressUpdate and the OK button handlers, which run on the main
	 * thread.
	 */
	ArrayList<TaskListener> mListeners = new ArrayList<TaskListener>();
	protected Context mContext;
	protected ProgressDialog dialog;

	public SyncContactsTask(Context context) {
		mContext = context;
		dialog = new ProgressDialog(mContext);
	}

	@Override
		protected void onPreExecute() {
			dialog.setTitle(mContext.getResources().getString(R.string.sync_contacts_progress_message));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(false);
			dialog.setIndeterminate(false);
			dialog.show();
		}

	@Override
		protected String doInBackground(Member... params) {

			// initialize progress
			dialog.setMax(params.length);

			// synchronize each member
			for (int m = 0; m < params.length; m++) {
				// Progress is reported before member m is synced, so for three members the values
				// sent are 0, 1 and 2.
				publishProgress(m);
				// Members with no linked contact, meaning an id of zero or below, are skipped
				// without counting as an error.
				if (params[m].idContact > 0) {
					try {
						Contacts.syncMemberWithContact(mContext, params[m], params[m].idContact);

					// catch errors
					} catch (Exception e) {
						Log.e(e.getMessage(), e);
						// Returning here leaves the later members unsynced; the message joins the
						// member title, the member's name and the exception message.
						return (params[m] != null ? (mContext.getResources().getString(R.string.member_title) + " " + params[m].name + ": ") : "")  + e.getMessage();
					}
				}
			}

			// A null result is what onPostExecute treats as success.
			return null;
		}

	@Override
		protected void onProgressUpdate(Integer... progress) {
			dialog.setProgress(progress[0]);
			// notify listeners
			if (mListeners != null) {
				for (TaskListener listener : mListeners) {
					listener.onProgressUpdate(progress[0]);
				}
			}
			super.onProgressUpdate(progress);
		}

	@Override
	protected void onPostExecute(final String errMsg) {
		if (dialog.isShowing()) dialog.dismiss();

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// The alert can't be cancelled, so listeners get onTaskExecuted, with null on success or
		// the error text, only after OK is pressed.
		if (errMsg == null) {
			builder.setMessage(R.string.sync_contacts_success)
				.setTitle(R.string.info_title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						// notify listeners
						if (mListeners != null) {
							for (TaskListener listener : mListeners) {
								listener.onTaskExecuted(SyncContactsTask.this, errMsg);
							}
						}
					}
				});
		} else {
			builder.setMessage(mContext.getResources().getString(R.string.sync_contacts_failure) + " - " + errMsg)
				.setTitle(R.string.error_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						// notify listeners
						if (mListeners != null) {
							for (TaskListener listener : mListeners) {
								listener.onTaskExecuted(SyncContactsTask.this, errMsg);
							}
						}
					}
				});
		}
		AlertDialog msg = builder.create();
		msg.show();
	}

	// TaskListener
	public void addTaskListener(TaskListener listener) {
		mListeners.add(listener);
	}

	public void removeTaskListener(TaskListener listener) {
		mListeners.remove(listener);
	}
}
