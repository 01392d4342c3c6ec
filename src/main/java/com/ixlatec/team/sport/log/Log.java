package com.ixlatec.team.sport.log;

/**
 * The application's log, under one tag. Messages may be null (an exception's message often is).
 */
public class Log {
	private static final String TAG = "TeamCoach";

	public static boolean isEnabled() {
		return android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE);
	}

	public static void v(String msg) {
		if (isEnabled()) {
			android.util.Log.v(TAG, String.valueOf(msg));
		}
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String msg, Throwable t) {
		android.util.Log.e(TAG, String.valueOf(msg), t);
	}

	public static void e(String tag, String msg, Throwable t) {
		android.util.Log.e(tag, String.valueOf(msg), t);
	}
}
