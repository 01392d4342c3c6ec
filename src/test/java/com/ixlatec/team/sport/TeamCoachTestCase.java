/*
 * Base for the Robolectric tests: it gives them the application as context, runs background tasks
 * inline and the main looper on demand, and makes teams, events, members and their contact
 * details. Teams, events and members go in through the content provider, and their row ids are
 * parsed from the returned URIs; details go straight into the database helper. After each test
 * both database holders are closed, so the next test's application opens its own.
 */
package com.ixlatec.team.sport;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.ixlatec.team.sport.db.DatabaseEntities;
import com.ixlatec.team.sport.event.EventColumns;
import com.ixlatec.team.sport.member.MemberColumns;
import com.ixlatec.team.sport.provider.TeamCoachContentProvider;
import com.ixlatec.team.sport.team.TeamColumns;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Rows made through the content provider, as the app's screens make them, and a database
 * helper that starts anew with each test's application.
 */
public abstract class TeamCoachTestCase {

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Background tasks run at once, and what they post to the UI thread runs at idle().
	 */
	@Before
	public void runTasksInline() {
		// With this executor, a task's background work runs on the calling thread inside execute,
		// so a click has finished it when the click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Presses OK on the dialog shown last.
	 */
	protected static void confirm() {
		// Only the dialog shown last is pressed; idling afterwards lets the work its button starts
		// run through.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@After
	public void closeDatabases() {
		// The entity layer and the content provider each keep a database; both are closed, or the
		// next test would see this one's.
		DatabaseEntities.closeDatabase();
		TeamCoachContentProvider.closeDatabase();
	}

	protected static long team(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		// parseId reads the trailing number of the inserted URI as the new row id.
		return ContentUris.parseId(context().getContentResolver().insert(TeamColumns.CONTENT_URI, values));
	}

	protected static long event(long teamId, int type, String date, String hour) {
		ContentValues values = new ContentValues();
		values.put("idteam", teamId);
		values.put("type", type);
		values.put("date", date);
		values.put("hour", hour);
		return ContentUris.parseId(context().getContentResolver().insert(EventColumns.CONTENT_URI, values));
	}

	protected static long member(long teamId, int type, String name, int shirt) {
		ContentValues values = new ContentValues();
		values.put("idteam", teamId);
		values.put("type", type);
		values.put("name", name);
		values.put("shirt", shirt);
		return ContentUris.parseId(context().getContentResolver().insert(MemberColumns.CONTENT_URI, values));
	}

	/**
	 * A member's e-mail address or phone number, straight into its table.
	 */
	protected static long detail(String table, String column, long memberId, String value, int type) {
		ContentValues values = new ContentValues();
		values.put("idmember", memberId);
		values.put(column, value);
		values.put("type", type);
		// Skips the provider; SQLiteDatabase.insert returns the new row id, or -1 if the row was
		// refused.
		return DatabaseEntities.getDatabaseHelper(context()).getWritableDatabase().insert(table, null, values);
	}

	protected static int count(Cursor c) {
		int count = c.getCount();
		// The cursor is closed here, so callers pass a fresh query and must not use it again.
		c.close();
		return count;
	}

	protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
		// setClass changes the given intent in place; idling lets work the screen posted while
		// starting run before the test reads it.
		T started = Robolectric.buildActivity(activity, intent.setClass(context(), activity)).setup().get();
		idle();
		return started;
	}
}
