/*
 * Builds an iCalendar file of events, either all events or only those of one team, and writes it
 * to a directory. export queries the events and starts a calendar with the default time zone. For
 * each row it creates a VEvent carrying the location, an optional alarm, the attendees, a category
 * and a long text description, with attendees added by addMembersToEvent. It then names the file
 * after the team or the app and writes it with CalendarOutputter. Every cursor it opens is closed
 * after use.
 */
package com.ixlatec.team.sport.ical;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.backup.DataExporter;
import com.ixlatec.team.sport.event.Event;
import com.ixlatec.team.sport.event.EventColumns;
import com.ixlatec.team.sport.event.Events;
import com.ixlatec.team.sport.location.LocationColumns;
import com.ixlatec.team.sport.location.Locations;
import com.ixlatec.team.sport.log.Log;
import com.ixlatec.team.sport.memberemail.MemberEmailColumns;
import com.ixlatec.team.sport.memberemail.MemberEmails;
import com.ixlatec.team.sport.memberpresence.MemberPresenceColumns;
import com.ixlatec.team.sport.memberpresence.MemberPresences;
import com.ixlatec.team.sport.settings.SettingsActivity;
import com.ixlatec.team.sport.team.Team;
import com.ixlatec.team.sport.team.Teams;
import com.ixlatec.team.sport.uniform.Uniform;
import com.ixlatec.team.sport.uniform.Uniforms;
import com.ixlatec.team.sport.util.DateTimeLib;
import com.ixlatec.team.sport.util.FileLib;
import com.ixlatec.widget.MultiSelectListPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Categories;
import net.fortuna.ical4j.model.property.Comment;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

/**
 * Utility class that exports all events to iCalendar data.
 */
public class ICalendarExporter implements DataExporter {
	
	protected SQLiteDatabase db;
	protected Context mContext;
	
	/**
	 * Public constructor, saves database object.
	 * @param db the database to use
	 */
	public ICalendarExporter(SQLiteDatabase db, Context context) {
		this.db = db;
		this.mContext = context;
	}
	
	/**
	 * Writes the events (of the team given in args[2], or all of them) as an
	 * .ics file into the directory given in args[1].
	 */
	@Override
	public void export(String[] args) throws IOException {
		// args[1] is the target directory and args[2] the team id. An empty or null team id
		// exports every event.
		Resources appResources = mContext.getResources();
		String filePath = args[1];
		String teamId = args[2];
		Cursor ec;
		if (teamId != null && teamId.length() > 0)
			ec = Events.getEventCursor(mContext, EventColumns.QUERY_COLUMNS, "idteam=?",
					new String[] {teamId});
		else
			ec = Events.getEventsCursor(mContext);
		// Calendar header: product id built from the app name, version 2.0 and Gregorian scale.
		Calendar iCal = new Calendar();
		iCal.getProperties().add(new ProdId("-//" + appResources.getString(R.string.app_name) + "//iCal4j 1.0//EN"));
		iCal.getProperties().add(Version.VERSION_2_0);
		iCal.getProperties().add(CalScale.GREGORIAN);
		// The device's default time zone is added as a VTIMEZONE component and applied to each
		// event start, so times are written in local time.
		TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();
		TimeZone tz = registry.getTimeZone(java.util.TimeZone.getDefault().getID());
		VTimeZone vtz = tz.getVTimeZone();
		iCal.getComponents().add(vtz);
		if (ec.moveToFirst()) {
			do {
				Event event = new Event(ec);
				// Date and hour are stored as separate SQLite strings and joined with a space
				// before parsing.
				DateTime iDateTime = new DateTime(DateTimeLib.parseSQLiteDateTime(event.date + " " + event.hour));
				iDateTime.setTimeZone(tz);
				// The opponent is used as the event summary, and the event is given a fixed
				// two-hour duration.
				VEvent iEvent = new VEvent(iDateTime, new Dur("P2H"), event.opponent);
				iEvent.getProperties().add(new Comment(event.reference));
				iEvent.getProperties().add(new Comment(event.notes));
				iEvent.getProperties().add(new Uid(event.uid));
				Cursor lc = Locations.getLocationCursor(mContext, event.idLocation);
				if (lc.moveToFirst()) {
					String location = lc.getString(LocationColumns.LOCATION_NAME_INDEX);
					if (location == null)
						location = "";
					// Name and address are joined with ", " only when both are non-empty. For
					// example, "Field" and "Main St 1" give "Field, Main St 1", while an empty
					// name gives just the address.
					String address = Locations.getAddressLine(lc).trim();
					if (location.length() > 0 && address != null && address.length() > 0)
						location += ", ";
					location += address;
					iEvent.getProperties().add(new Location(location));
				}
				lc.close();
				// The trigger is built from the number, an optional minus and a unit letter. For
				// example, alarmNumber 15, alarmWhen 0 and alarmUnit 2 give "-15M", and any unit
				// other than 1 or 2 gives "D".
				if (event.alarmActive) {
					String trigger = Integer.toString(event.alarmNumber);
					if (event.alarmWhen == 0)
						trigger = "-" + trigger;
					switch (event.alarmUnit) {
						case 1: // hours
							trigger = trigger + "H";
							break;
						case 2: // minutes
							trigger = trigger + "M";
							break;
						default:
							trigger = trigger + "D";
					}
					VAlarm iAlarm = new VAlarm(new Dur(trigger));
					iAlarm.getProperties().add(Action.DISPLAY);
					iEvent.getAlarms().add(iAlarm);
				}
				// member type 0: players, 1: coaches
				addMembersToEvent(iEvent, event, 0);
				addMembersToEvent(iEvent, event, 1);
				// event.type indexes the localized event type array, so it must be within that
				// array's range.
				iEvent.getProperties().add(
						new Categories(appResources.getStringArray(R.array.event_type_entries)[event.type]));
				// The description repeats the event details as labeled lines, and optional
				// sections are appended only when they have content.
				StringBuffer description = new StringBuffer();
				description.append(appResources.getString(R.string.event_type)).append(": ");
				description.append(appResources.getStringArray(R.array.event_type_entries)[event.type]).append(
						"\n");
				description.append(appResources.getString(R.string.event_date)).append(": ");
				description.append(DateTimeLib.formatListDate(mContext, DateTimeLib.parseSQLiteDate(event.date))).append("\n");
				description.append(appResources.getString(R.string.event_hour)).append(": ");
				description.append(DateTimeLib.formatListTime(mContext, DateTimeLib.parseSQLiteTime(event.hour)));
				if (event.meetHour != null && event.meetHour.length() > 0)
					description.append("\n").append(appResources.getString(R.string.event_meethour)).append(
							": ").append(DateTimeLib.formatListTime(mContext, DateTimeLib.parseSQLiteTime(event.meetHour)));
				if ((event.opponent != null && event.opponent.length() > 0)
						|| (event.reference != null && event.reference.length() > 0)) {
					description.append("\n");
					if (event.opponent != null && event.opponent.length() > 0)
						description.append("\n").append(appResources.getString(R.string.event_opponent)).append(
								": ").append(event.opponent);
					if (event.reference != null && event.reference.length() > 0)
						description.append("\n").append(appResources.getString(R.string.event_reference)).append(
								": ").append(event.reference);
				}
				// The block appears when either score is set. A negative score prints as an empty
				// value after its label.
				if (event.win >= 0 || event.lose >= 0)
					description.append("\n").append("\n").append(appResources.getString(R.string.event_win)).append(":").append(" ").append(
							(event.win >= 0) ? event.win : "").append("\n").append(
							appResources.getString(R.string.event_lose)).append(":").append(" ").append((event.lose >= 0) ? event.lose : "");
				if (event.notes != null && event.notes.length() > 0)
					description.append("\n").append("\n").append(appResources.getString(R.string.event_notes)).append(":").append(" ").append(
							event.notes);
				// Reuses the combined location text stored on the VEvent above.
				if (iEvent.getLocation() != null)
					description.append("\n").append("\n").append(appResources.getString(R.string.event_location)).append(
							"\n").append((iEvent.getLocation() != null) ? iEvent.getLocation().getValue() : "");
				// A uniform id of zero or less means none. If the id is not found, the label is
				// written with nothing after it.
				if (event.idUniform > 0) {
					description.append("\n").append("\n").append(appResources.getString(R.string.event_uniform)).append(
							": ");
					Cursor uc = Uniforms.getUniformCursor(mContext, event.idUniform);
					if (uc.moveToFirst()) {
						Uniform uniform = new Uniform(uc);
						description.append(uniform.name);
					}
					uc.close();
				}
				// presence 1: present, -1: absent
				int numberOfPresentPlayers = MemberPresences.getMemberPresenceCountByEvent(mContext, event.id,
						0, 1);
				int numberOfAbsentPlayers = MemberPresences.getMemberPresenceCountByEvent(mContext, event.id,
						0, -1);
				if (numberOfPresentPlayers > 0 || numberOfAbsentPlayers > 0)
					description.append("\n").append("\n").append(
							appResources.getQuantityString(
									R.plurals.numberOfPlayersPresent,
									numberOfPresentPlayers, numberOfPresentPlayers))
							.append("\n").append(
									appResources.getQuantityString(
											R.plurals.numberOfPlayersAbsent,
											numberOfAbsentPlayers, numberOfAbsentPlayers));
				int numberOfPresentCoaches = MemberPresences.getMemberPresenceCountByEvent(mContext, event.id,
						1, 1);
				int numberOfAbsentCoaches = MemberPresences.getMemberPresenceCountByEvent(mContext, event.id,
						1, -1);
				if (numberOfPresentCoaches > 0 || numberOfAbsentCoaches > 0) {
					description.append("\n").append("\n").append(
							appResources.getQuantityString(R.plurals.numberOfCoachesPresent,
									numberOfPresentCoaches, numberOfPresentCoaches))
							.append("\n").append(
									appResources.getQuantityString(R.plurals.numberOfCoachesAbsent,
											numberOfAbsentCoaches, numberOfAbsentCoaches));
				}
				iEvent.getProperties().add(new Description(description.toString()));
				// The alarm shows the event's description, which exists only from here on.
				for (Object iAlarm : iEvent.getAlarms())
					((VAlarm) iAlarm).getProperties().add(iEvent.getDescription());
				iCal.getComponents().add(iEvent);
			} while (ec.moveToNext());
		}
		ec.close();
		// The file is named after the team when the team id resolves to a team with a non-empty
		// name, and otherwise after the app. The name is passed through getSafeFileName and given
		// the ".ics" extension.
		try {
			String fileName = "";
			if (teamId != null && teamId.length() > 0) {
				Cursor tc = Teams.getTeamCursor(mContext, Long.parseLong(teamId));
				if (tc.moveToFirst()) {
					Team team = new Team(tc);
					fileName = team.name;
				}
				tc.close();
			}
			if (fileName.length() == 0)
				fileName = appResources.getString(R.string.app_name);
			fileName = FileLib.getSafeFileName(fileName) + ".ics";
			FileOutputStream fout = new FileOutputStream(new File(filePath, fileName));
			CalendarOutputter outputter = new CalendarOutputter();
			// The stream is closed even if output fails.
			try {
				outputter.output(iCal, fout);
			} finally {
				fout.close();
			}
		} catch (ValidationException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Adds one ATTENDEE per presence row of the given member type. Members marked present get
	 * ACCEPTED and all others DECLINED. Each gets an optional-participant role and a CN made of
	 * the name plus the shirt number in parentheses, for example "Ann (7)".
	 */
	protected void addMembersToEvent(VEvent iEvent, Event event, int memberType) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The preference holds the default email types as one string joined by the preference
		// separator, with "1" as the default.
		List<String> defaultEmailTypes = Arrays.asList(prefs.getString(
				SettingsActivity.EMAIL_DEFAULT_TYPES, "1").split(
				MultiSelectListPreference.SEPARATOR));
		Cursor mc = MemberPresences.getMemberPresenceCursorByEvent(mContext, event.id, memberType);
		if (mc.moveToFirst()) {
			do {
				boolean present = (1 == mc.getInt(MemberPresenceColumns.MEMBERPRESENCE_PRESENT_INDEX));
				String fullname = mc.getString(MemberPresenceColumns.MEMBERPRESENCE_NAME_INDEX);
				String playerNumber = mc.getString(MemberPresenceColumns.MEMBERPRESENCE_SHIRT_INDEX);
				if (playerNumber != null && playerNumber.length() > 0)
					fullname += " (" + playerNumber + ")";
				Attendee iAttendee = new Attendee();
				iAttendee.getParameters().add((present) ? PartStat.ACCEPTED : PartStat.DECLINED);
				iAttendee.getParameters().add(Role.OPT_PARTICIPANT);
				iAttendee.getParameters().add(new Cn(fullname));
				Cursor mec = MemberEmails.getMemberEmailCursorByMember(mContext,
						mc.getLong(MemberPresenceColumns.MEMBERPRESENCE_ID_MEMBER_INDEX));
				if (mec.moveToFirst()) {
					do {
						try {
							// Each valid address overwrites the previous one. The loop stops at
							// the first address whose type is a default type, or else the last
							// valid address remains.
							iAttendee.setCalAddress(new URI("mailto:" + mec.getString(MemberEmailColumns.MEMBEREMAIL_EMAIL_INDEX)));
							// stop at the first address of a default type
							if (defaultEmailTypes.contains(mec.getString(MemberEmailColumns.MEMBEREMAIL_TYPE_INDEX)))
								break;
						} catch (URISyntaxException e) {
							Log.e(this.getClass().getName(), e);
						}
					} while (mec.moveToNext());
				}
				mec.close();
				// Members with no usable email get a placeholder mailto address built from the
				// member type label and the name, with non-word characters replaced by
				// underscores. For example, "Ann Lee" becomes "Ann_Lee".
				if (iAttendee.getCalAddress() == null) {
					try {
						iAttendee.setCalAddress(new URI("mailto:"
								+ mContext.getResources().getStringArray(R.array.member_type_entries)[memberType] + "."
								+ mc.getString(MemberPresenceColumns.MEMBERPRESENCE_NAME_INDEX).replaceAll("\\W", "_")
								+ "@team-app.example"));
					} catch (URISyntaxException e) {
						Log.e(this.getClass().getName(), e);
					}
				}
				iEvent.getProperties().add(iAttendee);
			} while (mc.moveToNext());
		}
		mc.close();
	}
	
}
