package com.ixlatec.team.sport.ical;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.event.EventColumns;
import com.ixlatec.team.sport.event.Events;
import com.ixlatec.team.sport.location.Locations;
import com.ixlatec.team.sport.log.Log;
import com.ixlatec.team.sport.restore.DataImportTask;
import com.ixlatec.team.sport.restore.DataImporter;
import com.ixlatec.team.sport.restore.RestoreException;
import com.ixlatec.team.sport.util.DateTimeLib;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;

import java.io.FileInputStream;
import java.util.Date;

/**
 * Imports the events of an iCalendar file, the reverse of ICalendarExporter: one event per VEVENT
 * of the team in args[0], matched on its UID so that a file imported twice updates its events.
 */
public class ICalendarImporter implements DataImporter {
	protected SQLiteDatabase db;
	protected Context mContext;
	protected DataImportTask mTask = null;

	public ICalendarImporter(SQLiteDatabase db, Context context) {
		this.db = db;
		this.mContext = context;
	}

	/**
	 * args[0] is the team id, args[1] the file path. Any failure is logged and rethrown as a
	 * RestoreException.
	 */
	@Override
	public void restore(String[] args, int mode) throws RestoreException {
		if (args[0] == null) {
			throw new RestoreException("No team to import the events into.");
		}
		long teamId = Long.parseLong(args[0]);
		int count = 0;
		try {
			FileInputStream in = new FileInputStream(args[1]);
			Calendar calendar;
			try {
				calendar = new CalendarBuilder().build(in);
			} finally {
				in.close();
			}
			for (Object component : calendar.getComponents(Component.VEVENT)) {
				count++;
				importEvent(teamId, (VEvent) component);
			}
		} catch (Exception e) {
			Log.e(e.getMessage(), e);
			throw new RestoreException("Error while importing event " + count + ":\n"
					+ ((e.getMessage() == null) ? e.getClass().getName() : e.getMessage()));
		}
	}

	private void importEvent(long teamId, VEvent iEvent) throws RestoreException {
		ContentValues values = new ContentValues();
		values.put(EventColumns.ID_TEAM, teamId);
		Date start = iEvent.getStartDate().getDate();
		values.put(EventColumns.DATE, DateTimeLib.formatSQLiteDate(start));
		values.put(EventColumns.HOUR, DateTimeLib.formatSQLiteTime(start));
		values.put(EventColumns.OPPONENT, (iEvent.getSummary() == null) ? "" : iEvent.getSummary().getValue());
		PropertyList comments = iEvent.getProperties(Property.COMMENT);
		values.put(EventColumns.REFERENCE, (comments.size() > 0) ? ((Property) comments.get(0)).getValue() : "");
		values.put(EventColumns.NOTES, (comments.size() > 1) ? ((Property) comments.get(1)).getValue() : "");
		values.put(EventColumns.TYPE, getType(iEvent.getProperty(Property.CATEGORIES)));
		values.put(EventColumns.ID_LOCATION, getLocationId(iEvent.getLocation()));
		putAlarm(values, iEvent);

		String uid = (iEvent.getUid() == null) ? "" : iEvent.getUid().getValue();
		values.put(EventColumns.UID, uid);
		long id = -1;
		if (uid.length() > 0) {
			Cursor c = Events.getEventCursor(mContext, new String[] { EventColumns._ID }, "idteam=? AND uid=?",
					new String[] { Long.toString(teamId), uid });
			if (c.moveToFirst()) {
				id = c.getLong(0);
			}
			c.close();
		}
		if (id > 0) {
			Events.updateEvent(mContext, id, values);
		} else if (Events.insertEvent(mContext, values) < 0) {
			throw new RestoreException("Insert failed.");
		}
	}

	/**
	 * The index of the category in event_type_entries, ignoring case; 0 when it is not found.
	 */
	private int getType(Property categories) {
		if (categories != null) {
			String[] types = mContext.getResources().getStringArray(R.array.event_type_entries);
			for (int t = 0; t < types.length; t++) {
				if (types[t].equalsIgnoreCase(categories.getValue())) {
					return t;
				}
			}
		}
		return 0;
	}

	/**
	 * The location named before the first ", " of the LOCATION text, made when none has that
	 * name; -1 without LOCATION.
	 */
	private long getLocationId(Property location) {
		if (location == null || location.getValue().length() == 0) {
			return -1;
		}
		String text = location.getValue();
		String name = (text.indexOf(", ") > 0) ? text.substring(0, text.indexOf(", ")) : text;
		Cursor c = Locations.getLocationCursor(mContext, name);
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		if (id <= 0) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			id = Locations.insertLocation(mContext, values);
		}
		return id;
	}

	/**
	 * The first VALARM's trigger in the largest unit that holds it exactly: days (0), hours (1)
	 * or minutes (2); a negative trigger is before the event (0), else after it (1).
	 */
	private static void putAlarm(ContentValues values, VEvent iEvent) {
		if (iEvent.getAlarms().isEmpty()) {
			// No alarm: the settings the event editor starts with, switched off.
			values.put(EventColumns.ALARM_ACTIVE, 0);
			values.put(EventColumns.ALARM_NUMBER, 1);
			values.put(EventColumns.ALARM_UNIT, 1);
			values.put(EventColumns.ALARM_WHEN, 0);
			return;
		}
		Dur trigger = ((VAlarm) iEvent.getAlarms().get(0)).getTrigger().getDuration();
		int days = trigger.getWeeks() * 7 + trigger.getDays();
		int minutes = (days * 24 + trigger.getHours()) * 60 + trigger.getMinutes();
		int unit = (minutes % (24 * 60) == 0) ? 0 : ((minutes % 60 == 0) ? 1 : 2);
		values.put(EventColumns.ALARM_ACTIVE, 1);
		values.put(EventColumns.ALARM_UNIT, unit);
		values.put(EventColumns.ALARM_NUMBER, (unit == 0) ? days : ((unit == 1) ? minutes / 60 : minutes));
		values.put(EventColumns.ALARM_WHEN, trigger.isNegative() ? 0 : 1);
	}

	@Override
	public DataImportTask getTask() {
		return mTask;
	}

	@Override
	public void setTask(DataImportTask task) {
		mTask = task;
	}

	@Override
	public boolean hasTask() {
		return mTask != null;
	}
}
