/*
 * Drives an event's outgoing messages, its alarm and the settings screen end to end under
 * Robolectric, on one team built again before each test. makeTeam gives the team two players and a
 * coach, each with an e-mail row and a phone row, and an event with an opponent. The tests add
 * message templates through model, start a sender from a bare activity, and follow the started
 * intents into the real screens. nextStarted runs the main looper before it reads the next intent,
 * so work the senders post is done first. The alarm tests replay the scheduled broadcast by hand
 * and read the started activities and services from the application's shadow.
 */
package com.ixlatec.team.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixlatec.team.sport.alarm.AlarmAlert;
import com.ixlatec.team.sport.alarm.AlarmPlayer;
import com.ixlatec.team.sport.alarm.Alarms;
import com.ixlatec.team.sport.db.QueryManagerActivity;
import com.ixlatec.team.sport.email.EmailSender;
import com.ixlatec.team.sport.email.SendEmailActivity;
import com.ixlatec.team.sport.event.Events;
import com.ixlatec.team.sport.memberemail.MemberEmailPicker;
import com.ixlatec.team.sport.model.ModelColumns;
import com.ixlatec.team.sport.settings.SettingsActivity;
import com.ixlatec.team.sport.sms.SendSmsActivity;
import com.ixlatec.team.sport.sms.SmsSender;
import com.ixlatec.team.sport.util.DateTimeLib;
import com.ixlatec.widget.ActivityPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * E-mail and SMS about an event, event alarms, the settings and the query manager.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingAlarmsSettingsTest extends TeamCoachTestCase {
	/**
	 * A plain activity the senders are started from; its shadow collects the intents they start.
	 */
	private Activity activity;
	private long teamId;
	private long eventId;
	/**
	 * Row id of the first player's e-mail; the e-mail test hands it back as the member picker's
	 * result.
	 */
	private long annaEmail;

	@Before
	public void makeTeam() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		teamId = team("Eagles");
		// Event type 0 on a fixed future day; the opponent is set afterwards through
		// Events.updateEvent, so the templates' [event.opponent] has a value.
		eventId = event(teamId, 0, "2030-05-04", "10:30:00");
		ContentValues values = new ContentValues();
		values.put("opponent", "Hawks");
		Events.updateEvent(context(), eventId, values);
		// Both players are member type 0 and the coach is type 1; with a template, the e-mail and
		// SMS tests expect only type-0 members among the recipients.
		long anna = member(teamId, 0, "Anna", 7);
		long bert = member(teamId, 0, "Bert", 9);
		long coach = member(teamId, 1, "Carla", 1);
		// The first player's e-mail has type 1 and the second's type 2, and the e-mail test
		// expects only the type-1 address, so the address type also filters; all three phones
		// share type 2.
		annaEmail = detail("memberemail", "email", anna, "anna@example.org", 1);
		detail("memberemail", "email", bert, "bert@work.example", 2);
		detail("memberemail", "email", coach, "carla@example.org", 1);
		detail("memberphone", "phone", anna, "555-1", 2);
		detail("memberphone", "phone", bert, "555-2", 2);
		detail("memberphone", "phone", coach, "555-3", 2);
	}

	/**
	 * Inserts a message template through the provider. kind names the column, "email" or "sms",
	 * that is set to 1 to mark which sender offers the template, and sendtoplayers makes the
	 * players its recipients. Placeholders in content arrive filled on the send screen, e.g. "Meet
	 * for [event.opponent]" becomes "Meet for Hawks".
	 */
	private static void model(String name, String kind, String content) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put(kind, 1);
		values.put("content", content);
		values.put("sendtoplayers", 1);
		context().getContentResolver().insert(ModelColumns.CONTENT_URI, values);
	}

	private Intent nextStarted() {
		// Idles first, so anything the sender posted to the main looper has run before the started
		// intent is read.
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void emailGoesThroughTheTrialNoticeAndTheTemplateToTheSendScreen() {
		model("Game call", "email", "Game against [event.opponent], [team.name]!");
		EmailSender.sendMail(activity, teamId, eventId);
		// The first call is expected to show the trial notice; its neutral button opens a view
		// intent, and the send flow is then begun again.
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.trial_feature_send_email), shadowOf(notice).getMessage());
		notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

		EmailSender.sendMail(activity, teamId, eventId);
		// OK on the trial notice leads to a list dialog; the test picks its second entry and
		// expects the send screen.
		confirm();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent send = nextStarted();
		assertEquals(SendEmailActivity.class.getName(), send.getComponent().getClassName());

		SendEmailActivity screen = Robolectric.buildActivity(SendEmailActivity.class, send).setup().get();
		String to = ((EditText) screen.findViewById(R.id.email_to)).getText().toString();
		assertTrue(to, to.contains("anna@example.org"));
		// The second player's address has type 2 and the coach is member type 1, so neither
		// belongs in the field.
		assertFalse("only the players' e-mails of the default type", to.contains("bert") || to.contains("carla"));
		assertEquals("Game against Hawks, Eagles!", ((EditText) screen.findViewById(R.id.email_content)).getText().toString());
		// okayButton stays disabled in the trial, so the screen fills its fields but cannot send.
		assertFalse("the trial sends no e-mail", screen.findViewById(R.id.okayButton).isEnabled());

		// A longer address that ends the same does not hide the one picked.
		EditText field = (EditText) screen.findViewById(R.id.email_to);
		field.setText("Joanna <joanna@example.org>");
		screen.findViewById(R.id.pickMemberButton).performClick();
		// The picker answers with e-mail row ids as strings; the screen looks the row up and
		// appends it as "Name <address>" after "; ", as the expected text shows.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(MemberEmailPicker.EXTRA_SELECTED_IDS,
						new ArrayList<String>(Collections.singletonList(Long.toString(annaEmail)))));
		assertEquals("Joanna <joanna@example.org>; Anna <anna@example.org>", field.getText().toString());
	}

	@Test
	public void smsOpensTheSendScreenWithThePlayersPhonesAndTheFilledText() {
		model("Reminder", "sms", "Meet for [event.opponent]");
		SmsSender.sendSms(activity, teamId, eventId);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent send = nextStarted();
		SendSmsActivity screen = Robolectric.buildActivity(SendSmsActivity.class, send).setup().get();
		// Only the two players appear, each as "Name <phone>" joined by "; "; the coach's phone is
		// left out.
		assertEquals("Anna <555-1>; Bert <555-2>", ((EditText) screen.findViewById(R.id.sms_to)).getText().toString());
		assertEquals("Meet for Hawks", ((EditText) screen.findViewById(R.id.sms_content)).getText().toString());
		assertFalse("the trial sends no SMS", screen.findViewById(R.id.okayButton).isEnabled());
	}

	@Test
	public void settingsStoreTheSeparatorThatTheSmsScreenUses() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListPreference separator = (ListPreference) settings.findPreference(SettingsActivity.SMS_RECIPIENTS_SEPARATOR);
		// Persists "," as the SMS recipient separator, so the send screen below joins recipients
		// with ", " instead of "; ".
		separator.setValue(",");
		// No template exists in this test, and the send screen is expected to start at once, with
		// every member's phone, the coach's included.
		SmsSender.sendSms(activity, teamId, eventId);
		SendSmsActivity screen = Robolectric.buildActivity(SendSmsActivity.class, nextStarted()).setup().get();
		assertEquals("Anna <555-1>, Bert <555-2>, Carla <555-3>", ((EditText) screen.findViewById(R.id.sms_to)).getText().toString());

		// The query manager entry is a custom preference that starts QueryManagerActivity for a
		// result when clicked.
		ActivityPreference queries = (ActivityPreference) settings.findPreference("query_manager");
		queries.performClick(settings.getPreferenceScreen());
		assertEquals(QueryManagerActivity.class.getName(),
				shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void queryManagerShowsTheRowsOfASelect() {
		// A second team beside the one from makeTeam, so the select returns two rows.
		team("Hawks");
		QueryManagerActivity manager = Robolectric.buildActivity(QueryManagerActivity.class).setup().get();
		((EditText) manager.findViewById(R.id.sql)).setText("SELECT name FROM team ORDER BY name");
		manager.findViewById(R.id.executeButton).performClick();
		TableLayout result = (TableLayout) manager.findViewById(R.id.result);
		// Four children for two teams: sorted by name, Hawks is at index 2 and the record count in
		// the last child, index 3, so one row comes before the data.
		assertEquals(4, result.getChildCount());
		assertEquals("Hawks", ((TextView) ((TableRow) result.getChildAt(2)).getChildAt(0)).getText().toString());
		assertEquals("2 records.", ((TextView) ((TableRow) result.getChildAt(3)).getChildAt(0)).getText().toString());

		((EditText) manager.findViewById(R.id.sql)).setText("SELECT nothing FROM nowhere");
		manager.findViewById(R.id.executeButton).performClick();
		// A failing query empties the result table and shows an alert whose message names the
		// missing table.
		assertEquals(0, result.getChildCount());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("nowhere"));
	}

	@Test
	public void alarmOfASavedEventRingsAndIsDismissed() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The event is moved to 30 minutes from now, so it lies in the future; saving it with
		// alarmactive 1 through updateEvent is what schedules the alarm read below.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MINUTE, 30);
		ContentValues values = new ContentValues();
		values.put("date", DateTimeLib.formatSQLiteDate(start.getTime()));
		values.put("hour", DateTimeLib.formatSQLiteTime(start.getTime()));
		values.put("alarmactive", 1);
		values.put("alarmnumber", 10);
		values.put("alarmunit", 2);
		values.put("alarmwhen", 0);
		Events.updateEvent(context(), eventId, values);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The saved broadcast is what the alarm manager would deliver; since no time passes, the
		// test sends it itself.
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(Alarms.getConstant(app, Alarms.ALARM_ALERT_ACTION), broadcast.getAction());

		app.sendBroadcast(broadcast);
		idle();
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmAlert.class.getName(), alert.getComponent().getClassName());
		// Ringing is split in two: the alert screen starts as an activity, and the AlarmPlayer
		// service starts with the same action.
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(broadcast.getAction(), play.getAction());

		// The service is created and given its start command by hand, because the shadow only
		// records the start.
		AlarmPlayer player = Robolectric.buildService(AlarmPlayer.class, play).create().startCommand(0, 1).get();
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		AlarmAlert screen = Robolectric.buildActivity(AlarmAlert.class, alert).setup().get();
		assertEquals("Hawks", ((TextView) screen.findViewById(R.id.event_opponent)).getText().toString());
		// Dismiss finishes the screen and stops the player service; the stop is only recorded, so
		// onDestroy is called directly to check that the vibration ends.
		screen.findViewById(R.id.dismiss).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(play.getAction(), shadowOf(app).getNextStoppedService().getAction());
		player.onDestroy();
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void anAlarmWhoseTimeHasPassedIsIgnored() {
		Application app = RuntimeEnvironment.getApplication();
		Calendar start = Calendar.getInstance();
		start.add(Calendar.HOUR_OF_DAY, -3);
		// An event three hours in the past with its alarm on, sent as marshalled parcel bytes
		// under ALARM_RAW_DATA.
		com.ixlatec.team.sport.event.Event event = new com.ixlatec.team.sport.event.Event();
		event.id = eventId;
		event.date = DateTimeLib.formatSQLiteDate(start.getTime());
		event.hour = DateTimeLib.formatSQLiteTime(start.getTime());
		event.alarmActive = true;
		android.os.Parcel parcel = android.os.Parcel.obtain();
		event.writeToParcel(parcel, 0);
		app.sendBroadcast(new Intent(Alarms.getConstant(app, Alarms.ALARM_ALERT_ACTION)).putExtra(Alarms.ALARM_RAW_DATA,
				parcel.marshall()));
		idle();
		// Neither the alert screen nor the player is started for it.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
