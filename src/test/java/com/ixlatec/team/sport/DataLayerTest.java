/*
 * Exercises the data layer under Robolectric through the app's content provider and its static
 * helper classes. Each test builds rows with the inherited team, event and member helpers and
 * reads them back through cursors, closing each cursor after use. The tests cover the insert,
 * update, query and delete round trip on each table URI, the calendar and presence views, text
 * variable substitution, the setup row, the alarm that event writes schedule, deleting a member's
 * details along with it, and the URIs the provider refuses.
 */
package com.ixlatec.team.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;


import com.ixlatec.team.sport.db.Setup;
import com.ixlatec.team.sport.event.Event;
import com.ixlatec.team.sport.event.EventColumns;
import com.ixlatec.team.sport.event.Events;
import com.ixlatec.team.sport.location.LocationColumns;
import com.ixlatec.team.sport.member.MemberColumns;
import com.ixlatec.team.sport.member.Members;
import com.ixlatec.team.sport.memberpresence.MemberPresenceColumns;
import com.ixlatec.team.sport.model.ModelColumns;
import com.ixlatec.team.sport.model.Variables;
import com.ixlatec.team.sport.team.TeamColumns;
import com.ixlatec.team.sport.uniform.UniformColumns;
import com.ixlatec.team.sport.util.DateTimeLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/**
 * The data layer as the app joins it: the content provider, the static helpers and the alarms
 * their writes schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest extends TeamCoachTestCase {

	@Test
	public void providerInsertsQueriesUpdatesAndDeletesOnEveryTableUri() {
		ContentResolver resolver = context().getContentResolver();
		long teamId = team("Eagles");
		// The loop compares these URIs by identity with == and !=, so the entries must be the same
		// constant objects that nameColumn and the idteam check compare against.
		Uri[] uris = { TeamColumns.CONTENT_URI, MemberColumns.CONTENT_URI, UniformColumns.CONTENT_URI, EventColumns.CONTENT_URI,
				ModelColumns.CONTENT_URI, LocationColumns.CONTENT_URI };
		for (Uri uri : uris) {
			ContentValues values = new ContentValues();
			// nameColumn returns "opponent" only for the event URI, so events get their text in
			// "opponent" and every other table in "name"; the value "first" is replaced by the
			// update below.
			values.put("name".equals(nameColumn(uri)) ? "name" : "opponent", "first");
			// Team, model and location rows are inserted without idteam; member, uniform and event
			// rows are tied to the team made above.
			if (uri != TeamColumns.CONTENT_URI && uri != ModelColumns.CONTENT_URI && uri != LocationColumns.CONTENT_URI) {
				values.put("idteam", teamId);
			}
			Uri row = resolver.insert(uri, values);
			// parseId reads the new id from the returned row URI; the provider refuses row URIs on
			// query (see the last test), so every later call selects by "_id=?" on the table URI
			// instead.
			long id = ContentUris.parseId(row);
			String[] args = { Long.toString(id) };
			ContentValues change = new ContentValues();
			change.put(nameColumn(uri), "second");
			// The update must report exactly one changed row; the URI string is the assertion
			// message, so a failure names the table.
			assertEquals(uri.toString(), 1, resolver.update(uri, change, "_id=?", args));
			Cursor c = resolver.query(uri, new String[] { nameColumn(uri) }, "_id=?", args, null);
			assertTrue(c.moveToFirst());
			assertEquals("second", c.getString(0));
			c.close();
			// Deleting by the same id must remove one row, and a later query with a null
			// projection must return an empty cursor, not null.
			assertEquals(1, resolver.delete(uri, "_id=?", args));
			c = resolver.query(uri, null, "_id=?", args, null);
			assertEquals(0, c.getCount());
			c.close();
		}
	}

	/**
	 * Only the event URI maps to "opponent"; every other URI, including ones not in the list
	 * above, maps to "name".
	 */
	private static String nameColumn(Uri uri) {
		return uri == EventColumns.CONTENT_URI ? "opponent" : "name";
	}

	@Test
	public void eventInsertedWithoutUidGetsOne() {
		// The event helper supplies no uid, yet the stored row must carry one that begins
		// "event-", then the row id, then a dash; for example, id 12 gives a uid starting
		// "event-12-".
		long eventId = event(team("Eagles"), 0, "2026-05-04", "10:00:00");
		Cursor c = Events.getEventCursor(context(), eventId);
		String uid = new Event(c).uid;
		c.close();
		assertTrue(uid, uid.startsWith("event-" + eventId + "-"));
	}

	@Test
	public void calendarCursorCountsEachKindOfEventPerDay() {
		long teamId = team("Eagles");
		long otherTeam = team("Hawks");
		event(teamId, 0, "2026-05-04", "10:00:00");
		event(teamId, 1, "2026-05-04", "18:00:00");
		event(teamId, 4, "2026-05-04", "20:00:00");
		event(teamId, 3, "2026-05-20", "09:00:00");
		event(teamId, 2, "2026-06-01", "09:00:00");
		event(otherTeam, 2, "2026-05-20", "09:00:00");
		// The selection is raw SQL on the alias e: from 2026-05-01 inclusive to 2026-06-01
		// exclusive, which drops the June event, and the idteam clause drops the Hawks event on
		// the 20th, leaving two day rows.
		Cursor c = context().getContentResolver().query(EventColumns.CONTENT_URI_CALENDAR, EventColumns.QUERY_COLUMNS,
				"e.date >= DATE('2026-05-01') AND e.date < DATE('2026-06-01') AND e.idteam = " + teamId, null, "e.date, e.hour");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("2026-05-04", c.getString(0));
		// Columns 1 to 5 count that day's events of types 0 to 4 in order; May 4 holds types 0, 1
		// and 4, so it reads 1 1 0 0 1, and May 20 holds one type 3, so it reads 0 0 0 1 0.
		assertEquals("1 1 0 0 1", c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3) + " " + c.getInt(4) + " " + c.getInt(5));
		c.moveToNext();
		assertEquals("2026-05-20", c.getString(0));
		assertEquals("0 0 0 1 0", c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3) + " " + c.getInt(4) + " " + c.getInt(5));
		c.close();
	}

	@Test
	public void presenceCursorListsTheActiveMembersOfTheEventWithTheDefaultForUnset() {
		long teamId = team("Eagles");
		long eventId = event(teamId, 0, "2026-05-04", "10:00:00");
		long anna = member(teamId, 0, "Anna", 7);
		long bert = member(teamId, 0, "Bert", 9);
		ContentValues left = new ContentValues();
		left.put("activeto", "2026-04-30");
		// Carl's activeto falls before the event date, so he drops out; Dora belongs to another
		// team, so only Anna and Bert remain.
		Members.updateMember(context(), member(teamId, 0, "Carl", 11), left);
		member(team("Hawks"), 0, "Dora", 3);
		ContentValues absent = new ContentValues();
		absent.put("idevent", eventId);
		absent.put("idmember", bert);
		absent.put("present", -1);
		context().getContentResolver().insert(MemberPresenceColumns.CONTENT_URI, absent);

		// The presence URI is queried with the event's id, and each active member of the event's
		// team comes back even without a presence row.
		Cursor c = context().getContentResolver().query(MemberPresenceColumns.CONTENT_URI, null, "event._id=?",
				new String[] { Long.toString(eventId) }, null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(anna, c.getLong(MemberPresenceColumns.MEMBERPRESENCE_ID_MEMBER_INDEX));
		// Anna has no presence row, so she reads the default, 1; Bert reads the -1 stored for him
		// above.
		assertEquals(1, c.getInt(MemberPresenceColumns.MEMBERPRESENCE_PRESENT_INDEX));
		c.moveToNext();
		assertEquals("Bert", c.getString(MemberPresenceColumns.MEMBERPRESENCE_NAME_INDEX));
		assertEquals(-1, c.getInt(MemberPresenceColumns.MEMBERPRESENCE_PRESENT_INDEX));
		c.close();

		// commit writes the preference before returning, so the count that follows already sees
		// the default changed to "0".
		android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("presence_default", "0").commit();
		assertEquals(1, com.ixlatec.team.sport.memberpresence.MemberPresences.getMemberPresenceCountByEvent(context(), eventId, 0, 0));
	}

	@Test
	public void variablesAreReplacedFromTeamEventLocationAndUniform() {
		long teamId = team("Eagles");
		ContentValues location = new ContentValues();
		location.put("name", "Stadium");
		location.put("city", "Springfield");
		long locationId = ContentUris.parseId(context().getContentResolver().insert(LocationColumns.CONTENT_URI, location));
		ContentValues uniform = new ContentValues();
		uniform.put("idteam", teamId);
		uniform.put("name", "Home red");
		long uniformId = ContentUris.parseId(context().getContentResolver().insert(UniformColumns.CONTENT_URI, uniform));
		long eventId = event(teamId, 0, "2026-05-04", "10:30:00");
		ContentValues values = new ContentValues();
		values.put("opponent", "Hawks");
		values.put("idlocation", locationId);
		values.put("uniform", uniformId);
		Events.updateEvent(context(), eventId, values);

		// Placeholders take the form [table.column]; the event's uniform column holds the uniform
		// id, which is how [uniform.name] finds "Home red". A bare [team] stays as it is.
		String text = Variables.replaceAllVariables(context(),
				"[team.name] vs [event.opponent] on [event.date] at [event.hour], [location.name] in [location.city], wear [uniform.name] [team]",
				-1, eventId);
		// The expected date and hour are built with the same DateTimeLib list formatters rather
		// than the SQLite text, so the assertion holds whatever locale the runner uses.
		String date = DateTimeLib.formatListDate(context(), DateTimeLib.parseSQLiteDate("2026-05-04"));
		String hour = DateTimeLib.formatListTime(context(), DateTimeLib.parseSQLiteTime("10:30:00"));
		assertEquals("Eagles vs Hawks on " + date + " at " + hour + ", Stadium in Springfield, wear Home red [team]", text);

		// A value that looks like a variable is kept as it is, and a column the row lacks gives "".
		ContentValues renamed = new ContentValues();
		renamed.put("name", "[event.opponent]");
		// A null selection renames every team row, and here Eagles is the only team.
		context().getContentResolver().update(TeamColumns.CONTENT_URI, renamed, null, null);
		// The name substituted for [team.name] is not scanned again, and [team.nothing] becomes
		// "", which leaves the trailing ", ".
		assertEquals("[event.opponent] vs Hawks, ",
				Variables.replaceAllVariables(context(), "[team.name] vs [event.opponent], [team.nothing]", -1, eventId));
	}

	@Test
	public void setupIsReadAndUpdated() {
		// A new database already holds a setup row with featuresVersion 1; Setup.update returns
		// one changed row, and getInstance then reads 5.
		assertEquals(1, Setup.getInstance(context()).featuresVersion);
		ContentValues values = new ContentValues();
		values.put("featuresversion", 5);
		assertEquals(1, Setup.update(context(), values));
		assertEquals(5, Setup.getInstance(context()).featuresVersion);
	}

	@Test
	public void eventWritesScheduleTheEarliestComingAlarm() {
		// The shadow records each alarm set through the real AlarmManager, so
		// getNextScheduledAlarm shows what the event writes scheduled.
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
		long teamId = team("Eagles");
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, 3);
		// Milliseconds are zeroed because only date and hour strings are stored; without this step
		// the expected trigger time would drift from the stored start.
		start.set(Calendar.MILLISECOND, 0);
		long later = alarmEvent(teamId, start, 1);
		// An alarm number of 1 with unit 1 and when 0 triggers 3,600,000 ms before the start, one
		// hour, so unit 1 acts as hours and when 0 as before the event.
		assertEquals(start.getTimeInMillis() - 3600000L, alarms.getNextScheduledAlarm().triggerAtTime);

		Calendar sooner = (Calendar) start.clone();
		sooner.add(Calendar.DAY_OF_MONTH, -1);
		long soonerId = alarmEvent(teamId, sooner, 1);
		// A sooner event replaces the scheduled alarm, and deleting it next brings back the alarm
		// of the later event.
		assertEquals(sooner.getTimeInMillis() - 3600000L, alarms.getNextScheduledAlarm().triggerAtTime);

		Events.deleteEvent(context(), soonerId);
		assertEquals(start.getTimeInMillis() - 3600000L, alarms.getNextScheduledAlarm().triggerAtTime);

		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_MONTH, -2);
		long pastId = alarmEvent(teamId, past, 1);
		Cursor c = Events.getEventCursor(context(), pastId);
		// An event placed two days back is stored with its alarm switched off, because its alarm
		// time has already passed.
		assertFalse("a passed alarm is switched off", new Event(c).alarmActive);
		c.close();

		// Deleting all of the team's events cancels the pending alarm and removes the rows,
		// including the later event checked below.
		Events.deleteAllEventsFromTeam(context(), teamId);
		assertNull(alarms.getNextScheduledAlarm());
		c = Events.getEventCursor(context(), later);
		assertEquals(0, c.getCount());
		c.close();
	}

	/**
	 * Inserts an event starting at start with an active alarm hoursBefore units ahead (unit 1,
	 * when 0) and returns its id.
	 */
	private long alarmEvent(long teamId, Calendar start, int hoursBefore) {
		ContentValues values = new ContentValues();
		values.put("idteam", teamId);
		values.put("date", DateTimeLib.formatSQLiteDate(start.getTime()));
		values.put("hour", DateTimeLib.formatSQLiteTime(start.getTime()));
		values.put("alarmactive", 1);
		values.put("alarmnumber", hoursBefore);
		values.put("alarmunit", 1);
		values.put("alarmwhen", 0);
		return Events.insertEvent(context(), values);
	}

	@Test
	public void deletingAMemberTakesItsDetailsAlong() {
		long teamId = team("Eagles");
		long memberId = member(teamId, 0, "Anna", 7);
		ContentValues email = new ContentValues();
		email.put("idmember", memberId);
		email.put("email", "anna@example.org");
		com.ixlatec.team.sport.memberemail.MemberEmails.insertMemberEmail(context(), email);
		// deleteMember reports one row, and the email inserted for that member no longer shows up.
		assertEquals(1, Members.deleteMember(context(), memberId));
		Cursor c = com.ixlatec.team.sport.memberemail.MemberEmails.getMemberEmailCursorByMember(context(), memberId);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void providerRefusesUrisItDoesNotServe() {
		ContentResolver resolver = context().getContentResolver();
		Uri rowUri = ContentUris.withAppendedId(TeamColumns.CONTENT_URI, 1);
		try {
			resolver.query(rowUri, null, null, null, null);
			fail("a row URI is not matched");
		} catch (IllegalArgumentException expected) {
			assertNotNull(expected.getMessage());
		}
		try {
			resolver.insert(EventColumns.CONTENT_URI_CALENDAR, new ContentValues());
			fail("the calendar takes no insert");
		} catch (IllegalArgumentException expected) {
			assertNotNull(expected.getMessage());
		}
		try {
			resolver.delete(com.ixlatec.team.sport.memberlink.MemberLinkColumns.CONTENT_URI, null, null);
			fail("member links are not served");
		} catch (IllegalArgumentException expected) {
			assertNotNull(expected.getMessage());
		}
	}
}
