package com.ixlatec.team.sport;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ixlatec.team.sport.db.DatabaseEntities;
import com.ixlatec.team.sport.event.EventColumns;
import com.ixlatec.team.sport.member.MemberColumns;
import com.ixlatec.team.sport.provider.TeamCoachContentProvider;
import com.ixlatec.team.sport.team.TeamColumns;

import org.junit.After;
import org.junit.Before;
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
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	@After
	public void closeDatabases() {
		DatabaseEntities.closeDatabase();
		TeamCoachContentProvider.closeDatabase();
	}

	protected static long team(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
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
}
