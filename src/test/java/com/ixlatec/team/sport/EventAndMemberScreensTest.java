/*
 * Drives the event and member activities under Robolectric against a team made fresh before each
 * test, then checks the rows the provider holds. Tests click views, answer the date and time
 * dialogs, and feed results back to the activities started for a result. Calendar cells are found
 * by walking the calendar's table. Context menu actions are fired by calling onContextItemSelected
 * directly with a menu item that carries a built ContextMenuInfo. The calendar can be moved
 * forward at most one month from the current one, so the dates in these tests stay within that
 * range.
 */
package com.ixlatec.team.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixlatec.team.sport.event.Event;
import com.ixlatec.team.sport.event.EventCalendarActivity;
import com.ixlatec.team.sport.event.EventCalendarCell;
import com.ixlatec.team.sport.event.EventEditActivity;
import com.ixlatec.team.sport.event.EventExpandableListActivity;
import com.ixlatec.team.sport.event.Events;
import com.ixlatec.team.sport.location.Locations;
import com.ixlatec.team.sport.member.Member;
import com.ixlatec.team.sport.member.MemberEditActivity;
import com.ixlatec.team.sport.member.MemberExpandableListActivity;
import com.ixlatec.team.sport.member.MemberPicker;
import com.ixlatec.team.sport.member.Members;
import com.ixlatec.team.sport.memberaddress.MemberAddresses;
import com.ixlatec.team.sport.memberemail.MemberEmails;
import com.ixlatec.team.sport.memberlink.MemberLinks;
import com.ixlatec.team.sport.memberphone.MemberPhone;
import com.ixlatec.team.sport.memberphone.MemberPhones;
import com.ixlatec.team.sport.memberpresence.MemberPresenceListActivity;
import com.ixlatec.team.sport.memberpresence.MemberPresences;
import com.ixlatec.team.sport.uniform.Uniforms;
import com.ixlatec.team.sport.util.DateTimeLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The event screens (calendar, list, editor) and the member screens (list, editor), driven for a
 * team made through the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class EventAndMemberScreensTest extends TeamCoachTestCase {
	/**
	 * Set again before each test by makeTeam, so no test sees another test's team id.
	 */
	private long teamId;

	@Before
	public void makeTeam() {
		teamId = team("Eagles");
	}

	private static MenuItem contextItem(int itemId, final ContextMenu.ContextMenuInfo info) {
		// Lets a test call onContextItemSelected directly, without long-pressing a row; the
		// override returns the info given, which carries the row position and id the activity acts
		// on.
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	private static String date(Calendar day) {
		// Formats the day as the SQLite date string stored in event rows, so the dates match what
		// the calendar queries.
		return DateTimeLib.formatSQLiteDate(day.getTime());
	}

	/**
	 * The calendar's cell of that day of the month shown.
	 */
	private static EventCalendarCell cell(EventCalendarActivity calendar, int day) {
		// The loops start at index 1, so child 0 of the table and child 0 of each row are never
		// examined.
		TableLayout table = (TableLayout) calendar.findViewById(R.id.calendarTable);
		// inMonth turns true at the first cell reading "1" and stays true, so leading cells of the
		// previous month that carry the same number are passed over; the month's own day always
		// comes before any trailing cell with the same number, so the first match wins.
		boolean inMonth = false;
		for (int row = 1; row < table.getChildCount(); row++) {
			TableRow cells = (TableRow) table.getChildAt(row);
			for (int col = 1; col < cells.getChildCount(); col++) {
				EventCalendarCell cell = (EventCalendarCell) cells.getChildAt(col);
				inMonth = inMonth || "1".equals(cell.getText().toString());
				if (inMonth && Integer.toString(day).equals(cell.getText().toString())) {
					return cell;
				}
			}
		}
		// Reached when no cell after the first "1" shows the day, for instance when the calendar
		// is on the wrong month.
		throw new AssertionError("day " + day + " is not shown");
	}

	private static EventCalendarActivity calendarOf(long teamId, Calendar month) {
		EventCalendarActivity calendar = start(EventCalendarActivity.class, new Intent().putExtra("ID_TEAM", teamId));
		// Only one nextMonth press is ever made, so this reaches the current month or the one
		// right after it; tomorrow's date always falls in one of these.
		if (month.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
			calendar.findViewById(R.id.nextMonth).performClick();
			idle();
		}
		return calendar;
	}

	@Test
	public void calendarMarksTheDaysWithEventsAndListsAChosenDay() {
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 10);
		Calendar second = (Calendar) first.clone();
		second.set(Calendar.DAY_OF_MONTH, 20);
		event(teamId, 0, date(first), "10:00:00");
		event(teamId, 1, date(first), "18:00:00");
		long tournament = event(teamId, 3, date(second), "09:00:00");
		ContentValues values = new ContentValues();
		values.put("opponent", "Sharks");
		Events.updateEvent(context(), tournament, values);
		event(team("Hawks"), 2, date(second), "09:00:00");

		EventCalendarActivity calendar = calendarOf(teamId, first);
		EventCalendarCell tenth = cell(calendar, 10);
		assertTrue(tenth.isHasGame() && tenth.isHasTraining() && !tenth.isHasTournament());
		EventCalendarCell twentieth = cell(calendar, 20);
		assertTrue(twentieth.isHasTournament());
		assertFalse("another team's exhibition is not marked", twentieth.isHasExhibit());
		assertFalse(cell(calendar, 15).isHasGame());

		// Clicking a cell fills android.R.id.list with that day's events of the team: one row
		// here, titled with the opponent.
		twentieth.performClick();
		idle();
		ListView day = (ListView) calendar.findViewById(android.R.id.list);
		assertEquals(1, day.getAdapter().getCount());
		View row = day.getAdapter().getView(0, null, day);
		assertEquals("Sharks", ((TextView) row.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void eventIsAddedEditedAndDeletedThroughTheScreens() {
		long locationId = location("Stadium");
		ContentValues uniform = new ContentValues();
		uniform.put("idteam", teamId);
		uniform.put("name", "Home");
		long uniformId = Uniforms.insertUniform(context(), uniform);
		long anna = member(teamId, 0, "Anna", 7);
		member(teamId, 0, "Bert", 9);

		EventCalendarActivity calendar = start(EventCalendarActivity.class, new Intent().putExtra("ID_TEAM", teamId));
		// The calendar's empty view starts the editor; the captured intent is then built and set
		// up separately, because start is not used for it.
		calendar.findViewById(android.R.id.empty).performClick();
		Intent add = shadowOf(calendar).getNextStartedActivity();
		assertEquals(EventEditActivity.class.getName(), add.getComponent().getClassName());
		EventEditActivity edit = Robolectric.buildActivity(EventEditActivity.class, add).setup().get();

		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		edit.findViewById(R.id.event_date_button).performClick();
		// The date dialog is taken as the latest dialog shown; updating it and pressing the
		// positive button sets tomorrow.
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		edit.findViewById(R.id.event_hour_button).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(18, 30);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		((Spinner) edit.findViewById(R.id.event_type)).setSelection(3);
		((EditText) edit.findViewById(R.id.event_opponent)).setText("Hawks");
		// The location picker is started for a result with PICK set to true, and the reply hands
		// back ID_LOCATION.
		edit.findViewById(R.id.event_location_button).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertTrue(pick.getBooleanExtra("PICK", false));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("ID_LOCATION", locationId));
		// The uniform picker receives the team id; once its result arrives, the editor shows the
		// uniform's name right away.
		edit.findViewById(R.id.event_uniform_button).performClick();
		pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(teamId, pick.getLongExtra("ID_TEAM", 0));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("ID_UNIFORM", uniformId));
		assertEquals("Home", ((TextView) edit.findViewById(R.id.uniform_name)).getText().toString());
		((CheckBox) edit.findViewById(R.id.event_alarm_active)).setChecked(true);
		((EditText) edit.findViewById(R.id.event_alarm_number)).setText("99999999999");
		// 99999999999 is too large for an int, and the editor shows an empty alarm time rather
		// than failing.
		assertEquals("a number too large shows no time", "", ((TextView) edit.findViewById(R.id.event_alarm_time)).getText().toString());
		((EditText) edit.findViewById(R.id.event_alarm_number)).setText("2");
		((Spinner) edit.findViewById(R.id.event_alarm_unit)).setSelection(1);
		// Saving with okay stores the event and finishes the editor.
		edit.findViewById(R.id.okayButton).performClick();
		assertTrue(edit.isFinishing());

		// This is the only event in the database, so the first row must be the saved one.
		Cursor c = Events.getEventsCursor(context());
		assertTrue(c.moveToFirst());
		Event saved = new Event(c);
		c.close();
		// Type 3 comes from spinner position 3, the hour from the time dialog and the date from
		// the date dialog.
		assertEquals(date(day) + " 18:30:00 3 Hawks", saved.date + " " + saved.hour + " " + saved.type + " " + saved.opponent);
		assertEquals(locationId, saved.idLocation);
		assertEquals(uniformId, saved.idUniform);
		// Unit 1 comes from spinner position 1, and when stays at 0 because the test never sets
		// it.
		assertTrue(saved.alarmActive && saved.alarmNumber == 2 && saved.alarmUnit == 1 && saved.alarmWhen == 0);

		// The new event appears as a tournament on the calendar and as the only child of group 0
		// in the event list.
		assertTrue("shown on the calendar", cell(calendarOf(teamId, day), day.get(Calendar.DAY_OF_MONTH)).isHasTournament());
		EventExpandableListActivity list = start(EventExpandableListActivity.class, new Intent().putExtra("ID_TEAM", teamId));
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(saved.id, list.getExpandableListAdapter().getChildId(0, 0));

		edit = start(EventEditActivity.class, new Intent().putExtra("ID_EVENT", saved.id));
		// The presence button starts MemberPresenceListActivity for a result and passes the event
		// id.
		edit.findViewById(R.id.event_players_presence_button).performClick();
		Intent presences = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(MemberPresenceListActivity.class.getName(), presences.getComponent().getClassName());
		assertEquals(saved.id, presences.getLongExtra("ID_EVENT", 0));
		// Anna is marked absent directly before the result comes back, and the editor then
		// recounts the absent label as the plural string for one.
		MemberPresences.setMemberPresence(context(), saved.id, anna, -1);
		shadowOf(edit).receiveResult(presences, Activity.RESULT_OK, null);
		assertEquals(edit.getResources().getQuantityString(R.plurals.numberOfPlayersAbsent, 1, 1),
				((TextView) edit.findViewById(R.id.event_players_absent)).getText().toString());
		((EditText) edit.findViewById(R.id.event_opponent)).setText("Falcons");
		// Saving a reopened event updates the same row, so reading by saved.id gives the new
		// opponent.
		edit.findViewById(R.id.okayButton).performClick();
		c = Events.getEventCursor(context(), saved.id);
		assertEquals("Falcons", new Event(c).opponent);
		c.close();

		calendar = calendarOf(teamId, day);
		cell(calendar, day.get(Calendar.DAY_OF_MONTH)).performClick();
		idle();
		ListView dayList = (ListView) calendar.findViewById(android.R.id.list);
		// The menu info supplies list position 0 and the event's id, and the activity deletes that
		// event.
		calendar.onContextItemSelected(contextItem(R.id.delete_event, new AdapterView.AdapterContextMenuInfo(dayList, 0, saved.id)));
		c = Events.getEventCursor(context(), saved.id);
		assertEquals(0, c.getCount());
		c.close();
	}

	private static long location(String name) {
		// Inserts a location with only a name and returns its id.
		ContentValues values = new ContentValues();
		values.put("name", name);
		return Locations.insertLocation(context(), values);
	}

	@Test
	public void removeAllEmptiesTheTeamsEvents() {
		// The dates are years ahead, so no alarm time has passed; remove all must leave only the
		// Hawks event, whose id is column 0 of the cursor.
		event(teamId, 0, "2030-01-01", "10:00:00");
		event(teamId, 1, "2030-01-02", "10:00:00");
		long other = event(team("Hawks"), 1, "2030-01-02", "10:00:00");
		EventCalendarActivity calendar = start(EventCalendarActivity.class, new Intent().putExtra("ID_TEAM", teamId));
		shadowOf(calendar).clickMenuItem(R.id.menu_remove_all);
		idle();
		Cursor c = Events.getEventsCursor(context());
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(other, c.getLong(0));
		c.close();
	}

	private static View lastRow(MemberEditActivity edit, int table, int offset) {
		// offset counts back from the end of the table: phones and emails use 2, the child before
		// the last one, and addresses use 1, the last child.
		TableLayout rows = (TableLayout) edit.findViewById(table);
		return rows.getChildAt(rows.getChildCount() - offset);
	}

	@Test
	public void memberIsAddedEditedAndDeletedThroughTheScreens() {
		long bert = member(teamId, 1, "Bert", 4);
		MemberEditActivity edit = start(MemberEditActivity.class, new Intent().putExtra("ID_TEAM", teamId));
		((EditText) edit.findViewById(R.id.member_name)).setText("Anna");
		((EditText) edit.findViewById(R.id.member_shirt)).setText("4");
		// The info view shows while the typed shirt matches Bert's 4 and is gone again at 7.
		assertEquals("another member wears that shirt", View.VISIBLE, edit.findViewById(R.id.info).getVisibility());
		((EditText) edit.findViewById(R.id.member_shirt)).setText("7");
		assertEquals(View.GONE, edit.findViewById(R.id.info).getVisibility());
		// Each add press appends an editable row, and filling it before saving gives two phones,
		// one email and one address.
		edit.findViewById(R.id.add_phone).performClick();
		((EditText) lastRow(edit, R.id.member_phones, 2).findViewById(R.id.phone_number)).setText("555-1");
		edit.findViewById(R.id.add_phone).performClick();
		((EditText) lastRow(edit, R.id.member_phones, 2).findViewById(R.id.phone_number)).setText("555-2");
		edit.findViewById(R.id.add_email).performClick();
		((EditText) lastRow(edit, R.id.member_emails, 2).findViewById(R.id.email_address)).setText("anna@example.org");
		edit.findViewById(R.id.add_address).performClick();
		((EditText) lastRow(edit, R.id.member_addresses, 1).findViewById(R.id.address_city)).setText("Springfield");
		edit.findViewById(R.id.add_link).performClick();
		// The member picker is started for a result; its reply lists Bert's id as a string, which
		// is saved as a link with Anna as source and Bert as destination.
		Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(MemberPicker.class.getName(), picker.getComponent().getClassName());
		shadowOf(edit).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(MemberPicker.EXTRA_SELECTED_IDS, new ArrayList<String>(Arrays.asList(Long.toString(bert)))));
		edit.findViewById(R.id.okayButton).performClick();
		assertTrue(edit.isFinishing());

		// The new member is found by team, 0, name and shirt, because the editor returns no id.
		Cursor c = Members.getMemberCursor(context(), teamId, 0, "Anna", 7);
		assertTrue(c.moveToFirst());
		long anna = c.getLong(0);
		c.close();
		assertEquals(2, count(MemberPhones.getMemberPhoneCursorByMember(context(), anna)));
		assertEquals(1, count(MemberEmails.getMemberEmailCursorByMember(context(), anna)));
		assertEquals(1, count(MemberAddresses.getMemberAddressCursorByMember(context(), anna)));
		assertEquals(1, count(MemberLinks.getMemberLinkCursor(context(), new String[] { "_id" },
				"idmembersource=? AND idmemberdest=?", new String[] { Long.toString(anna), Long.toString(bert) })));

		MemberExpandableListActivity list = start(MemberExpandableListActivity.class, new Intent().putExtra("ID_TEAM", teamId));
		ExpandableListView groups = (ExpandableListView) list.findViewById(R.id.memberlist);
		// Anna and Bert end up in two groups, with Anna as child 0 of group 0; after the delete,
		// one group remains.
		assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
		assertEquals(anna, groups.getExpandableListAdapter().getChildId(0, 0));

		ActivityController<MemberEditActivity> editing = Robolectric.buildActivity(MemberEditActivity.class,
				new Intent(context(), MemberEditActivity.class).putExtra("ID_MEMBER", anna)).setup();
		((EditText) editing.get().findViewById(R.id.member_name)).setText("Anna Smith");
		// The name is typed and the activity recreated before saving, so the edited text must
		// survive recreation and still reach the row.
		edit = editing.recreate().get();
		edit.findViewById(R.id.okayButton).performClick();
		c = Members.getMemberCursor(context(), anna);
		c.moveToFirst();
		assertEquals("Anna Smith", new Member(c).name);
		c.close();
		c = MemberPhones.getMemberPhoneCursorByMember(context(), anna);
		List<String> phones = new ArrayList<String>();
		while (c.moveToNext()) {
			phones.add(new MemberPhone(c).phone);
		}
		c.close();
		// The phones are sorted before comparing because the cursor's order is not asserted; both
		// must still exist after the edit.
		Collections.sort(phones);
		assertEquals("the details are kept", Arrays.asList("555-1", "555-2"), phones);

		// The packed position addresses child 0 of group 0, and the info's id tells the activity
		// which member to delete.
		long packed = ExpandableListView.getPackedPositionForChild(0, 0);
		list.onContextItemSelected(contextItem(R.id.delete_member, new ExpandableListView.ExpandableListContextMenuInfo(groups, packed, anna)));
		idle();
		assertEquals(0, count(Members.getMemberCursor(context(), anna)));
		assertEquals(1, groups.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void aNewMemberWithoutATeamIsNotEdited() {
		// The intent carries neither ID_TEAM nor ID_MEMBER, and the editor finishes during setup.
		ActivityController<MemberEditActivity> edit = Robolectric.buildActivity(MemberEditActivity.class,
				new Intent(context(), MemberEditActivity.class)).setup();
		assertTrue(edit.get().isFinishing());
	}

}
