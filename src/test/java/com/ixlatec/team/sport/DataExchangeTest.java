/*
 * Runs backup, restore, Excel and iCalendar exchange and the file download end to end under
 * Robolectric. Each test fills the database through the content provider and helper classes, runs
 * a task with a plain activity, calls idle, and then compares the database with what it held
 * before. The Recorder keeps the last task and result handed to the listener. The SQL constants
 * turn a team into sorted text, so rows can be compared across teams without their ids.
 */
package com.ixlatec.team.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixlatec.team.sport.backup.TeamCoachXmlExportTask;
import com.ixlatec.team.sport.db.DatabaseEntities;
import com.ixlatec.team.sport.event.Events;
import com.ixlatec.team.sport.excel.ExcelExporterTask;
import com.ixlatec.team.sport.excel.ExcelImportOptions;
import com.ixlatec.team.sport.excel.ExcelImporterTask;
import com.ixlatec.team.sport.ical.ICalendarExporterTask;
import com.ixlatec.team.sport.ical.ICalendarImporterTask;
import com.ixlatec.team.sport.location.LocationColumns;
import com.ixlatec.team.sport.member.MemberColumns;
import com.ixlatec.team.sport.memberaddress.MemberAddresses;
import com.ixlatec.team.sport.memberlink.MemberLinks;
import com.ixlatec.team.sport.memberpresence.MemberPresences;
import com.ixlatec.team.sport.restore.DataImportTask;
import com.ixlatec.team.sport.restore.ImportDataXmlTask;
import com.ixlatec.team.sport.restore.TeamCoachXmlImportTask;
import com.ixlatec.team.sport.uniform.UniformColumns;
import com.ixlatec.team.sport.util.DownloadTask;
import com.sun.net.httpserver.HttpServer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Backup and restore, Excel and iCalendar export and import and the iCalendar download, run as
 * the team screen runs them, on files in a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DataExchangeTest extends TeamCoachTestCase {
	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so file names may
	 * repeat between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	/**
	 * One recorder is shared by every task in a test, so each check sees only the latest call.
	 */
	private final Recorder listener = new Recorder();

	/**
	 * What a task hands to its listener.
	 */
	static class Recorder implements TaskListener {
		/**
		 * Overwritten on each callback; once called is set it stays true, so later runs in a test
		 * are checked through result and task.
		 */
		AsyncTask<?, ?, ?> task;
		Object result;
		boolean called;

		@Override
		@SuppressWarnings("rawtypes")
		public void onTaskExecuted(AsyncTask task, Object result) {
			this.task = task;
			this.result = result;
			called = true;
		}

		@Override
		public void onProgressUpdate(int value) {
		}

		@Override
		public void onMaximumUpdate(int max) {
		}
	}

	@Before
	public void startActivity() {
		// A bare platform activity serves as the tasks' context; setup takes it through create,
		// start and resume.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private long teamId;
	private long homeUniform;

	/**
	 * A team with a location, two uniforms, three members with phones, e-mails, an address and
	 * a link, two events (one with an alarm) and presences.
	 */
	private void makeTeam() {
		// The name holds & and <, which the XML export must escape; the Excel and iCalendar tests
		// expect the file name "Eagles & Co _1_", with < and > turned into underscores.
		teamId = team("Eagles & Co <1>");
		ContentValues values = new ContentValues();
		values.put("name", "Stadium");
		values.put("street1", "1 Main Street");
		values.put("city", "Springfield");
		// Inserted through the provider, so the returned URI ends with the new row id.
		long location = ContentUris.parseId(context().getContentResolver().insert(LocationColumns.CONTENT_URI, values));
		homeUniform = uniform("Home", Color.RED);
		uniform("Away", Color.BLUE);
		long anna = member(teamId, 0, "Anna", 7);
		long bert = member(teamId, 0, "Bert", 9);
		long coach = member(teamId, 1, "Carla", 5);
		detail("memberphone", "phone", anna, "555-1", 2);
		detail("memberphone", "phone", coach, "555-3", 1);
		detail("memberemail", "email", anna, "anna@example.org", 1);
		detail("memberemail", "email", bert, "bert@example.org", 2);
		values = new ContentValues();
		values.put("idmember", anna);
		values.put("type", 1);
		values.put("street1", "2 Side Road");
		values.put("city", "Shelbyville");
		MemberAddresses.insertMemberAddress(context(), values);
		values = new ContentValues();
		values.put("idmembersource", coach);
		values.put("idmemberdest", anna);
		values.put("type", 0);
		MemberLinks.insertMemberLink(context(), values);

		long game = event(teamId, 0, "2030-05-04", "10:30:00");
		values = new ContentValues();
		values.put("opponent", "Hawks");
		values.put("reference", "League");
		// The notes hold an escaped entity and angle brackets, so a round trip must neither
		// unescape them nor escape them twice.
		values.put("notes", "Bring water &amp; <snacks>");
		values.put("idlocation", location);
		values.put("uniform", homeUniform);
		// The iCalendar test expects this alarm to be exported as TRIGGER:-PT2H.
		values.put("alarmactive", 1);
		values.put("alarmnumber", 2);
		values.put("alarmunit", 1);
		values.put("alarmwhen", 0);
		Events.updateEvent(context(), game, values);
		long training = event(teamId, 1, "2030-05-06", "18:00:00");
		values = new ContentValues();
		values.put("opponent", "Sharks");
		values.put("reference", "Gym");
		values.put("notes", "Drills");
		// The training sets an alarm number without setting alarmactive.
		values.put("alarmnumber", 1);
		Events.updateEvent(context(), training, values);
		// Three different presence values are stored, so every comparison sees each of them.
		MemberPresences.setMemberPresence(context(), game, anna, 1);
		MemberPresences.setMemberPresence(context(), game, bert, -1);
		MemberPresences.setMemberPresence(context(), training, coach, 0);
	}

	private long uniform(String name, int color) {
		ContentValues values = new ContentValues();
		values.put("idteam", teamId);
		values.put("name", name);
		values.put("color", color);
		return ContentUris.parseId(context().getContentResolver().insert(UniformColumns.CONTENT_URI, values));
	}

	/**
	 * Every row of a query, sorted, as text: ids left out, rows told apart by what they hold.
	 */
	private static List<String> rows(String sql, String... args) {
		// Each column is read as a string and followed by |, and a null column appends the text
		// null; for example the row Anna, 555-1, 2 becomes "Anna|555-1|2|".
		Cursor c = DatabaseEntities.getDatabaseHelper(context()).rawQuery(sql, args);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.append(c.getString(i)).append('|');
			}
			rows.add(row.toString());
		}
		c.close();
		// Sorting makes the comparison independent of row order, which can change when rows come
		// back under new ids.
		Collections.sort(rows);
		return rows;
	}

	/**
	 * The joins replace location and uniform ids with their names, so the events of a copied team
	 * compare equal even though they refer to rows with other ids.
	 */
	private static final String EVENTS = "SELECT e.type, e.date, e.hour, e.opponent, e.reference, e.notes, l.name, u.name, "
			+ "e.alarmactive, e.alarmnumber, e.alarmunit, e.alarmwhen FROM event e LEFT JOIN location l ON l._id = e.idlocation "
			+ "LEFT JOIN uniform u ON u._id = e.uniform WHERE e.idteam = ?";
	private static final String MEMBERS = "SELECT type, name, shirt FROM member WHERE idteam = ?";
	private static final String UNIFORMS = "SELECT name, color FROM uniform WHERE idteam = ?";
	/**
	 * Three per-team queries joined with UNION ALL, hence the team id passed three times; the
	 * address branch puts the street and the city where the other branches have the value and the
	 * type.
	 */
	private static final String DETAILS = "SELECT m.name, p.phone, p.type FROM memberphone p JOIN member m ON m._id = p.idmember "
			+ "WHERE m.idteam = ? UNION ALL SELECT m.name, e.email, e.type FROM memberemail e JOIN member m ON m._id = e.idmember "
			+ "WHERE m.idteam = ? UNION ALL SELECT m.name, a.street1, a.city FROM memberaddress a JOIN member m ON m._id = a.idmember "
			+ "WHERE m.idteam = ?";
	private static final String PRESENCES = "SELECT m.name, e.date, p.present FROM memberpresence p JOIN member m ON m._id = p.idmember "
			+ "JOIN event e ON e._id = p.idevent WHERE m.idteam = ?";
	/**
	 * Not filtered by team, so it covers the links of every team.
	 */
	private static final String LINKS = "SELECT s.name, d.name, l.type FROM memberlink l JOIN member s ON s._id = l.idmembersource "
			+ "JOIN member d ON d._id = l.idmemberdest";

	/**
	 * Snapshot in a fixed order: team name, events, members, uniforms, details, presences, links,
	 * locations; the Excel test compares only positions 1 to 4.
	 */
	private List<List<String>> everything(long team) {
		String id = Long.toString(team);
		List<List<String>> all = new ArrayList<List<String>>();
		all.add(rows("SELECT name FROM team WHERE _id = ?", id));
		all.add(rows(EVENTS, id));
		all.add(rows(MEMBERS, id));
		all.add(rows(UNIFORMS, id));
		all.add(rows(DETAILS, id, id, id));
		all.add(rows(PRESENCES, id));
		all.add(rows(LINKS));
		all.add(rows("SELECT name, street1, city FROM location"));
		return all;
	}

	/**
	 * Every member's presence at every event, a presence not stored counting as the default.
	 */
	private static List<String> presences(long team) {
		// Reads three columns by position from the MemberPresences cursor, so a change to its
		// projection changes what is compared.
		Cursor c = MemberPresences.getMemberPresenceCursor(context(), null, "event.idteam=?", new String[] { Long.toString(team) });
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getString(4) + "|" + c.getString(7) + "|" + c.getInt(3));
		}
		c.close();
		Collections.sort(rows);
		return rows;
	}

	private static long onlyTeam() {
		// Takes the first team id; rows ends each value with |, so "12|" becomes 12.
		return Long.parseLong(rows("SELECT _id FROM team").get(0).replace("|", ""));
	}

	@Test
	public void xmlBackupThenRestoreGivesBackEveryRow() throws Exception {
		makeTeam();
		List<List<String>> before = everything(teamId);
		// The export writes teamcoach.xml into the chosen folder, named after the database passed
		// first.
		new TeamCoachXmlExportTask(activity).execute("teamcoach.db", folder.getRoot().getPath());
		idle();
		File backup = new File(folder.getRoot(), "teamcoach.xml");
		assertTrue(backup.exists());
		// A null folder makes the export fail, and the alert it shows must have a message starting
		// with the export failure text.
		new TeamCoachXmlExportTask(activity).execute("teamcoach.db", null);
		idle();
		assertTrue("a fault without a message is a failure", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
				.toString().startsWith(context().getString(R.string.export_xml_failure)));

		// Events and members are removed before the restore, so the comparison only passes if the
		// restore brings them back.
		Events.deleteAllEventsFromTeam(context(), teamId);
		DatabaseEntities.getDatabaseHelper(context()).delete("member", null, null);
		new TeamCoachXmlImportTask(DatabaseEntities.getDatabaseHelper(context()).getReadableDatabase(), activity, listener)
				.execute(backup.getPath());
		idle();
		assertTrue(listener.called);
		assertNull(listener.result);
		// The team is looked up again, because the snapshot is compared by content and the
		// restored team's id need not be teamId.
		assertEquals(before, everything(onlyTeam()));

		// The parser hands the team id 56 over in two pieces, "5" and "6".
		File split = folder.newFile("split.xml");
		Files.write(split.toPath(), ("<database name=\"teamcoach.db\" device=\"\"><table name=\"team\"><row><col name=\"_id\">56</col>"
				+ "<col name=\"name\">Split</col></row></table><table name=\"event\"><row><col name=\"_id\">1</col>"
				+ "<col name=\"idteam\">5&#54;</col><col name=\"date\">2030-06-01</col></row></table></database>")
				.getBytes(StandardCharsets.UTF_8));
		new TeamCoachXmlImportTask(DatabaseEntities.getDatabaseHelper(context()).getReadableDatabase(), activity, listener)
				.execute(split.getPath());
		idle();
		assertNull(listener.result);
		// Exactly one event joined to the Split team shows that both pieces of the id were joined
		// before the id was used.
		assertEquals(Collections.singletonList("Split|2030-06-01|"),
				rows("SELECT t.name, e.date FROM event e JOIN team t ON t._id = e.idteam"));
	}

	@Test
	public void restoreInVerifyModeChangesNothing() throws Exception {
		makeTeam();
		new TeamCoachXmlExportTask(activity).execute("teamcoach.db", folder.getRoot().getPath());
		idle();
		// The events are deleted before the snapshot, so any row that a verify run writes would
		// show up as a difference.
		Events.deleteAllEventsFromTeam(context(), teamId);
		List<List<String>> before = everything(teamId);
		new TeamCoachXmlImportTask(DatabaseEntities.getDatabaseHelper(context()).getReadableDatabase(), activity, listener,
				DataImportTask.MODE_VERIFY).execute(new File(folder.getRoot(), "teamcoach.xml").getPath());
		idle();
		assertNull(listener.result);
		assertEquals(before, everything(teamId));

		// A missing file must give a non-null result and leave the database as it was.
		new TeamCoachXmlImportTask(DatabaseEntities.getDatabaseHelper(context()).getReadableDatabase(), activity, listener)
				.execute(new File(folder.getRoot(), "missing.xml").getPath());
		idle();
		assertNotNull("a missing file is reported", listener.result);
		assertEquals(before, everything(teamId));
	}

	@Test
	public void restoreOnTheSameDeviceUpdatesTheRowsItFinds() throws Exception {
		// The same device id is in place for the export and the import, which is the case this
		// test covers.
		android.provider.Settings.Secure.putString(context().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-1");
		makeTeam();
		List<List<String>> before = everything(teamId);
		new TeamCoachXmlExportTask(activity).execute("teamcoach.db", folder.getRoot().getPath());
		idle();
		ContentValues renamed = new ContentValues();
		renamed.put("name", "Renamed");
		// Every team is renamed; the restore must put the old name back on the row with teamId,
		// because the snapshot is taken by that id.
		context().getContentResolver().update(com.ixlatec.team.sport.team.TeamColumns.CONTENT_URI, renamed, null, null);
		new ImportDataXmlTask(DatabaseEntities.getDatabaseHelper(context()).getReadableDatabase(), activity, listener)
				.execute(new File(folder.getRoot(), "teamcoach.xml").getPath());
		idle();
		assertNull(listener.result);
		assertEquals(before, everything(teamId));
	}

	@Test
	public void excelExportThenImportGivesTheSameTeam() throws Exception {
		makeTeam();
		// Bert leaves before the training and Carla, a coach, comes after the game.
		ContentValues active = new ContentValues();
		active.put("activeto", "2030-05-05");
		context().getContentResolver().update(MemberColumns.CONTENT_URI, active, "name=?", new String[] { "Bert" });
		active = new ContentValues();
		active.put("activefrom", "2030-05-05");
		context().getContentResolver().update(MemberColumns.CONTENT_URI, active, "name=?", new String[] { "Carla" });
		// The export parameters are the database name, the folder and the team id as text.
		new ExcelExporterTask(activity).execute("teamcoach.db", folder.getRoot().getPath(), Long.toString(teamId));
		idle();
		// The file name is the team name with < and > replaced by _.
		File workbook = new File(folder.getRoot(), "Eagles & Co _1_.xls");
		assertTrue(workbook.exists());

		long copy = team("Copy");
		ExcelImportOptions options = new ExcelImportOptions();
		options.forcedCreationEvents = true;
		options.forcedCreationMembers = true;
		options.forcedCreationUniforms = true;
		// The options travel as their toString text, the third parameter of the task.
		new ExcelImporterTask(DatabaseEntities.getDatabaseHelper(context()).getReadableDatabase(), activity, listener, 0)
				.execute(Long.toString(copy), workbook.getPath(), options.toString());
		idle();
		assertNull(listener.result);
		List<List<String>> original = everything(teamId);
		List<List<String>> imported = everything(copy);
		// Only events, members, uniforms and details are compared, because the copy's team name
		// differs; presences are compared through presences below.
		for (int i = 1; i < 5; i++) {
			assertEquals(original.get(i), imported.get(i));
		}
		assertEquals(presences(teamId), presences(copy));
		assertTrue("members away are not expected", rows(PRESENCES, Long.toString(copy))
				.containsAll(Arrays.asList("Bert|2030-05-06|0|", "Carla|2030-05-04|0|")));

		// A phone typed as a long number, imported without options.
		HSSFWorkbook typed = new HSSFWorkbook(new FileInputStream(workbook));
		// The sheet is named after the first member type entry; rows 0 and 1 are skipped, and the
		// row whose cell 4 reads Anna has cell 34 overwritten with a number.
		Sheet players = typed.getSheet(context().getResources().getStringArray(R.array.member_type_entries)[0]);
		for (Row row : players) {
			if (row.getRowNum() > 1 && "Anna".equals(row.getCell(4).getStringCellValue())) {
				row.getCell(34).setCellValue(5551234567.0);
			}
		}
		File typedFile = new File(folder.getRoot(), "typed.xls");
		try (FileOutputStream out = new FileOutputStream(typedFile)) {
			typed.write(out);
		}
		long other = team("Other");
		new ExcelImporterTask(DatabaseEntities.getDatabaseHelper(context()).getReadableDatabase(), activity, listener, 0)
				.execute(Long.toString(other), typedFile.getPath());
		idle();
		assertNull(listener.result);
		// The numeric cell must come back as the digits 5551234567 with no decimal part, still
		// with Anna's phone type of 2.
		assertTrue(rows(DETAILS, Long.toString(other), Long.toString(other), Long.toString(other)).contains("Anna|5551234567|2|"));
	}

	@Test
	public void excelImportOfAFileThatIsNoWorkbookFails() throws Exception {
		long team = team("Eagles");
		File notes = folder.newFile("notes.xls");
		// A text file with an .xls name: the task must call the listener with a non-null result.
		Files.write(notes.toPath(), "not a workbook".getBytes(StandardCharsets.UTF_8));
		new ExcelImporterTask(DatabaseEntities.getDatabaseHelper(context()).getReadableDatabase(), activity, listener, 0)
				.execute(Long.toString(team), notes.getPath(), new ExcelImportOptions().toString());
		idle();
		assertTrue(listener.called);
		assertNotNull(listener.result);
	}

	@Test
	public void iCalendarExportThenImportIntoAnotherTeam() throws Exception {
		makeTeam();
		new ICalendarExporterTask(activity).execute("teamcoach.db", folder.getRoot().getPath(), Long.toString(teamId));
		idle();
		File calendar = new File(folder.getRoot(), "Eagles & Co _1_.ics");
		String text = new String(Files.readAllBytes(calendar.toPath()), StandardCharsets.UTF_8);
		// The game's alarm must appear in the calendar as a two-hour trigger before the event.
		assertTrue(text, text.contains("BEGIN:VALARM") && text.contains("TRIGGER:-PT2H"));

		long copy = team("Copy");
		// Running the import twice into the same team checks that the second run does not add
		// events beyond those of the original team.
		for (int run = 0; run < 2; run++) {
			new ICalendarImporterTask(DatabaseEntities.getDatabaseHelper(context()).getReadableDatabase(), activity, listener, 0)
					.execute(Long.toString(copy), calendar.getPath(), "0");
			idle();
			assertTrue(listener.task instanceof ICalendarImporterTask);
			assertNull(listener.result);
		}
		assertEquals("imported twice, the events are updated", rows(EVENTS, Long.toString(teamId)).size(),
				rows(EVENTS, Long.toString(copy)).size());
		// The calendar carries no uniform, so the expected rows read null where the uniform name
		// would be.
		List<String> expected = rows(EVENTS.replace("u.name", "NULL"), Long.toString(teamId));
		assertEquals(expected, rows(EVENTS, Long.toString(copy)));

		new ICalendarImporterTask(DatabaseEntities.getDatabaseHelper(context()).getReadableDatabase(), activity, listener, 0)
				.execute(Long.toString(copy), new File(folder.getRoot(), "missing.ics").getPath(), "0");
		idle();
		assertNotNull(listener.result);
	}

	@Test
	public void downloadTaskFetchesTheCalendarFromAServer() throws Exception {
		final byte[] body = "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n".getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port, which is read back from getAddress for the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/season.ics", exchange -> {
			// The body length is sent as the content length before the body is written.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			DownloadTask download = new DownloadTask(activity, listener);
			download.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/season.ics");
			idle();
			assertFalse(download.hasErrorMessage());
			// On success the result is the Uri of the downloaded file, whose bytes must equal the
			// served body.
			Uri file = (Uri) listener.result;
			assertEquals(new String(body, StandardCharsets.UTF_8),
					new String(Files.readAllBytes(new File(file.getPath()).toPath()), StandardCharsets.UTF_8));

			DownloadTask malformed = new DownloadTask(activity, listener);
			// A text that is no URL must set the error message and hand null to the listener.
			malformed.execute("no address");
			idle();
			assertTrue(malformed.hasErrorMessage());
			assertNull(listener.result);
		} finally {
			// stop(0) shuts the server down without waiting, and the finally block makes it run
			// even when an assertion fails.
			server.stop(0);
		}
	}
}
