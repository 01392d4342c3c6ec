/*
 * Walks the launcher and the team screen the way a user would, and checks the files, rows and
 * dialogs each action leaves. Each test starts the launcher with a contacts stub and makes a team
 * through openNewTeam, which answers the name prompt and opens the last entry of the list. It then
 * presses drawer entries and answers the screens they start through result. Exports and backups
 * write into a temporary folder; imports read back from it or from a local HTTP server, and
 * outcomes are read through the app's cursors and the latest toast or alert.
 */
package com.ixlatec.team.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.CheckBox;
import android.widget.TabHost;

import com.ixlatec.dialog.file.FileDialog;
import com.ixlatec.dialog.folder.FolderDialog;
import com.ixlatec.stub.ContactsProviderStub;
import com.ixlatec.team.sport.db.DatabaseEntities;
import com.ixlatec.team.sport.dialog.InputTextPrompt;
import com.ixlatec.team.sport.event.EventCalendarActivity;
import com.ixlatec.team.sport.event.EventExpandableListActivity;
import com.ixlatec.team.sport.event.Events;
import com.ixlatec.team.sport.member.MemberExpandableListActivity;
import com.ixlatec.team.sport.member.Members;
import com.ixlatec.team.sport.memberphone.MemberPhones;
import com.ixlatec.team.sport.settings.SettingsActivity;
import com.ixlatec.team.sport.team.TeamListActivity;
import com.ixlatec.team.sport.uniform.UniformListActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * The start and the team screen: a team made from the launcher's menu, the team screen and each
 * action of its drawer, backup and restore from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamScreensTest extends TeamCoachTestCase {
	/**
	 * A new folder for each test's exports and backups, deleted by JUnit afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TeamListActivity launcher;

	@Before
	public void startLauncher() {
		// Contacts URIs resolve to a stub provider, so contact picks and syncs work on rows the
		// test inserts.
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		launcher = Robolectric.buildActivity(TeamListActivity.class).setup().get();
	}

	/**
	 * The team made from the launcher's menu, opened from its list.
	 */
	private TeamActivity openNewTeam(String name) {
		// menu_new_team starts InputTextPrompt for a result; answering it with the name creates
		// the team.
		shadowOf(launcher).clickMenuItem(R.id.menu_new_team);
		Intent prompt = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(InputTextPrompt.class.getName(), prompt.getComponent().getClassName());
		shadowOf(launcher).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra(InputTextPrompt.EXTRA_RESULT_TEXT, name));
		// The launcher is built again so its list shows the team just made, which must be its last
		// entry.
		launcher = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		shadowOf(launcher.getListView()).performItemClick(launcher.getListAdapter().getCount() - 1);
		Intent team = shadowOf(launcher).getNextStartedActivity();
		TeamActivity screen = Robolectric.buildActivity(TeamActivity.class, team).setup().get();
		// Lets the team screen finish the work it posts while starting.
		idle();
		return screen;
	}

	/**
	 * Checks that the activity started last for a result has the expected class, answers it with
	 * RESULT_OK and one string extra, and idles, so the screen's handling, inline background tasks
	 * included, has run before the test reads its effects.
	 */
	private static Intent result(Activity activity, Class<?> expected, String extra, String value) {
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), started.getComponent().getClassName());
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(extra, value));
		idle();
		return started;
	}

	private static long teamId(TeamActivity screen) {
		// Gives -1 when the screen was started without a team id.
		return screen.getIntent().getLongExtra(TeamActivity.EXTRA_ID_TEAM, -1);
	}

	@Test
	public void aTeamMadeFromTheLauncherOpensItsScreenWithFourTabs() {
		TeamActivity screen = openNewTeam("Eagles");
		assertTrue(screen.getTitle().toString(), screen.getTitle().toString().endsWith(" - Eagles"));
		// Under Robolectric the tab host records its tabs instead of running them.
		TabHost tabs = screen.getTabHost();
		Class<?>[] screens = { EventCalendarActivity.class, EventExpandableListActivity.class, MemberExpandableListActivity.class,
				UniformListActivity.class };
		Set<String> tags = new HashSet<String>();
		for (int tab = 0; tab < screens.length; tab++) {
			// Switching tabs records each spec; every tag must be new, and each tab's intent must
			// name the expected screen and carry the team's id.
			tabs.setCurrentTab(tab);
			assertTrue("each tab has its own tag, the id of its activity", tags.add(tabs.getCurrentTabTag()));
			Intent content = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
			assertEquals(screens[tab].getName(), content.getComponent().getClassName());
			assertEquals(teamId(screen), content.getLongExtra(TeamActivity.EXTRA_ID_TEAM, 0));
		}

		shadowOf(launcher).clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void drawerExportsThenImportsICalendarAndExcel() throws Exception {
		TeamActivity screen = openNewTeam("Eagles");
		// One event, so the exports have a row to write.
		event(teamId(screen), 1, "2030-05-04", "10:00:00");
		String path = folder.getRoot().getPath();
		screen.findViewById(R.id.menu_export_ical).performClick();
		result(screen, FolderDialog.class, FileDialog.RESULT_PATH, path);
		screen.findViewById(R.id.menu_export_excel).performClick();
		result(screen, FolderDialog.class, FileDialog.RESULT_PATH, path);
		// The exported files are named after the team, with .ics and .xls endings.
		File calendar = new File(folder.getRoot(), "Eagles.ics");
		File workbook = new File(folder.getRoot(), "Eagles.xls");
		assertTrue(calendar.exists() && workbook.exists());

		TeamActivity copy = openNewTeam("Hawks");
		copy.findViewById(R.id.menu_import_ical).performClick();
		// Item 0 of the import choice reads a file; the address test picks item 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		result(copy, FileDialog.class, FileDialog.RESULT_PATH, calendar.getPath());
		assertEquals(copy.getString(R.string.import_ical_success), ShadowToast.getTextOfLatestToast());
		// The calendar file brings the one exported event into the second team.
		assertEquals(1, count(Events.getEventCursor(context(), new String[] { "_id" }, "idteam=?",
				new String[] { Long.toString(teamId(copy)) })));

		copy.findViewById(R.id.menu_import_excel).performClick();
		result(copy, FileDialog.class, FileDialog.RESULT_PATH, workbook.getPath());
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) options.findViewById(R.id.import_excel_delete_events)).setChecked(true);
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(copy.getString(R.string.import_excel_success), ShadowToast.getTextOfLatestToast());
		assertEquals("the events were replaced by the workbook's", 1, count(Events.getEventCursor(context(), new String[] { "_id" },
				"idteam=?", new String[] { Long.toString(teamId(copy)) })));
	}

	@Test
	public void drawerImportsICalendarFromAnAddress() throws Exception {
		TeamActivity screen = openNewTeam("Eagles");
		// A one-event iCalendar body; SUMMARY is expected as the event's opponent and the day of
		// DTSTART as its date.
		final byte[] body = ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:game-1@test\r\n"
				+ "DTSTAMP:20300101T000000Z\r\nDTSTART:20300504T100000\r\nSUMMARY:Hawks\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes("UTF-8");
		// Port 0 lets the system pick a free port, read back through getAddress for the address
		// typed into the prompt.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/season.ics", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Because tasks run inline, the download has finished when result returns, so the server
		// can stop in finally before the rows are read.
		try {
			screen.findViewById(R.id.menu_import_ical).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			result(screen, InputTextPrompt.class, InputTextPrompt.EXTRA_RESULT_TEXT,
					"http://127.0.0.1:" + server.getAddress().getPort() + "/season.ics");
		} finally {
			server.stop(0);
		}
		Cursor c = Events.getEventCursor(context(), new String[] { "opponent", "date" }, "idteam=?",
				new String[] { Long.toString(teamId(screen)) });
		assertTrue(c.moveToFirst());
		assertEquals("Hawks 2030-05-04", c.getString(0) + " " + c.getString(1));
		c.close();
	}

	@Test
	public void drawerImportsAContactAndSyncsTheMembers() {
		TeamActivity screen = openNewTeam("Eagles");
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, "Anna Smith");
		// A contact in the stub provider; the pick result below carries its URI.
		long contact = ContentUris.parseId(context().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values));
		screen.findViewById(R.id.menu_import_contact).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
		// Confirms the import; the new member is named after the contact's display name.
		confirm();
		// The screen's managed cursors must still be open after the import refreshes the screen.
		for (Cursor managed : shadowOf(screen).getManagedCursors()) {
			assertFalse("a restart requeries no closed cursor", managed.isClosed());
		}
		Cursor c = Members.getMemberCursor(context(), new String[] { "_id", "name" }, "idteam=?",
				new String[] { Long.toString(teamId(screen)) });
		assertTrue(c.moveToFirst());
		long member = c.getLong(0);
		assertEquals("Anna Smith", c.getString(1));
		c.close();

		values = new ContentValues();
		// A mobile phone row added to the contact after the import; syncing all contacts should
		// copy it to the member, giving one phone.
		values.put(ContactsContract.Data.CONTACT_ID, contact);
		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, "555-1");
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		context().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		screen.findViewById(R.id.menu_sync_all_contacts).performClick();
		confirm();
		assertEquals(1, count(MemberPhones.getMemberPhoneCursorByMember(context(), member)));

		screen.findViewById(R.id.menu_sync_help).performClick();
		// The sync help entry opens a view intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void backupThenRestoreFromTheLauncherBringsTheTeamBack() {
		TeamActivity screen = openNewTeam("Eagles");
		long teamId = teamId(screen);
		event(teamId, 0, "2030-05-04", "10:00:00");
		member(teamId, 0, "Anna", 7);
		shadowOf(launcher).clickMenuItem(R.id.menu_backup);
		result(launcher, FolderDialog.class, FileDialog.RESULT_PATH, folder.getRoot().getPath());
		// The backup file has a fixed name, whatever the team is called.
		File backup = new File(folder.getRoot(), "teamcoach.xml");
		assertTrue(backup.exists());

		// Deletes every team row and then the team's events, so the restore has to bring both
		// back.
		DatabaseEntities.getDatabaseHelper(context()).delete("team", null, null);
		Events.deleteAllEventsFromTeam(context(), teamId);
		shadowOf(launcher).clickMenuItem(R.id.menu_restore);
		result(launcher, FileDialog.class, FileDialog.RESULT_PATH, backup.getPath());
		assertEquals(launcher.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
		// One team, one event and one member after the restore.
		assertEquals(1, launcher.getListAdapter().getCount());
		assertEquals(1, count(Events.getEventsCursor(context())));
		assertEquals(1, count(Members.getMembersCursor(context())));
	}

	@Test
	public void exportToAMissingFolderAndImportOfAMissingFileAreRefused() {
		TeamActivity screen = openNewTeam("Eagles");
		screen.findViewById(R.id.menu_export_ical).performClick();
		// A folder that does not exist is refused with the invalid-file alert for the iCalendar
		// export.
		result(screen, FolderDialog.class, FileDialog.RESULT_PATH, new File(folder.getRoot(), "missing").getPath());
		assertEquals(screen.getString(R.string.export_ical_invalid_file),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		screen.findViewById(R.id.menu_import_excel).performClick();
		// A missing workbook is refused the same way, and no event is created by either attempt.
		result(screen, FileDialog.class, FileDialog.RESULT_PATH, new File(folder.getRoot(), "missing.xls").getPath());
		assertEquals(screen.getString(R.string.import_excel_invalid_file),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, count(Events.getEventsCursor(context())));
	}
}
