package com.ixlatec.team.sport;

import android.os.AsyncTask;

/**
 * Told on the UI thread when a background task reports progress or ends.
 */
public interface TaskListener {
	@SuppressWarnings("rawtypes")
	void onTaskExecuted(AsyncTask task, Object result);

	void onProgressUpdate(int value);

	void onMaximumUpdate(int max);
}
