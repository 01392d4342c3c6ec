/*
 * Keeps a single pending AlarmManager wake-up pointing at the soonest upcoming event alarm. It
 * reads events through the WHERE_ALARM_ENABLED query and computes each alarm time with
 * Events.calculateAlarm. Events whose time has passed get their alarmactive column cleared, and
 * the broadcast that AlarmReceiver handles is armed for the soonest one. That broadcast always
 * uses request code 0 and the same package-prefixed action, so arming replaces any earlier alarm
 * and disableAlert can cancel it. The string constants are intent actions and extra keys shared
 * with the receiver.
 */
package com.ixlatec.team.sport.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;

import com.ixlatec.team.sport.db.DatabaseEntities;
import com.ixlatec.team.sport.event.Event;
import com.ixlatec.team.sport.event.EventColumns;
import com.ixlatec.team.sport.event.Events;
import com.ixlatec.team.sport.log.Log;
import com.ixlatec.team.sport.util.DateTimeLib;
import com.ixlatec.team.sport.util.Lib;

import java.util.Calendar;

public class Alarms extends DatabaseEntities {
    public static final  String ALARM_ALERT_ACTION = "ALARM_ALERT";
    public static final String ALARM_KILLED = "alarm_killed";
    public static final String ALARM_KILLED_TIMEOUT = "alarm_killed_timeout";
    public static final  String ALARM_DISMISS_ACTION = "ALARM_DISMISS";
    public static final  String ALARM_DONE_ACTION = "ALARM_DONE";

    public static final String EVENT_ID = "event_id";

    public static final String ALARM_INTENT_EXTRA = "extra.event";
    // Intent extra to store the raw data
    public static final String ALARM_RAW_DATA = "extra.event_raw";

    /**
     * Prefixes the name with the result of Lib.getAppPackage and a dot, so "ALARM_ALERT" becomes
     * "<package>.ALARM_ALERT". Sender and receiver must both build actions this way for them to
     * match.
     */
    public static String getConstant(Context c, String name) {
    	return Lib.getAppPackage(c) + "." + name;
    }

    /**
     * Disables active alarms that have passed.
     */
    public static void disableExpiredAlarms(final Context context) {
    	// Events whose alarmActive field is false get atTime 0 and are skipped; only active alarms
    	// earlier than now are switched off in the database.
    	Cursor cur = getFilteredAlarmsCursor(context);
        long now = System.currentTimeMillis();

        if (cur.moveToFirst()) {
            do {
                Event event = new Event(cur);
                long atTime = event.alarmActive ? Events.calculateAlarm(event) : 0;

                // Disable this alarm if it has passed
                if (atTime != 0 && atTime < now) {
		    		Log.v("** DISABLE event " + event.id + " on " + event.date + ", " + event.hour);
                    enableAlarmInternal(context, event, false);
                }
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * Schedules the next pending alarm, or cancels the alert
     * when no alarm is left.
     */
    public static void setNextAlert(final Context context) {
        // Finding the next event also disables alarms that have already passed, so this call
        // updates the database as a side effect.
        Event event = calculateNextAlert(context);
        if (event != null) {
        	if (Log.isEnabled()) {
	        	Calendar c = Calendar.getInstance();
	    		c.setTimeInMillis(Events.calculateAlarm(event));
	    		Log.i("Next alarm will be on " + DateTimeLib.formatListDate(context, c.getTime()) + " at " + DateTimeLib.formatListTime(context, c.getTime()));
        	}
        	enableAlert(context, event, Events.calculateAlarm(event));
        } else {
            Log.i("No more alarms.");
            // With no future alarm left, the pending broadcast is cancelled and the status-bar
            // alarm flag is cleared.
            disableAlert(context);
        }
    }

    /**
     * Sets alert in AlarmManger and StatusBar.  This is what will
     * actually launch the alert when the alarm triggers.
     *
     * @param atTimeInMillis milliseconds since epoch
     */
    private static void enableAlert(Context context, final Event event, final long atTimeInMillis) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        Log.v("** set alert for event " + event.id + " on " + event.date + ", " + event.hour);
        
        Intent intent = new Intent(Alarms.getConstant(context, Alarms.ALARM_ALERT_ACTION));

        // pass the event as raw parcel bytes
        Parcel out = Parcel.obtain();
        // The event travels as raw bytes under ALARM_RAW_DATA and AlarmReceiver rebuilds it with
        // Event.CREATOR, so writeToParcel and the creator must stay in step.
        event.writeToParcel(out, 0);
        out.setDataPosition(0);
        intent.putExtra(ALARM_RAW_DATA, out.marshall());
        // The byte array from marshall is already in the extra, so the parcel can be recycled.
        out.recycle();

        // FLAG_CANCEL_CURRENT with request code 0 drops any earlier alarm intent, so at most one
        // alarm is pending. RTC_WAKEUP fires at wall-clock time and wakes the device.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, atTimeInMillis, sender);
        setStatusBarIcon(context, true);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(atTimeInMillis);        
    }

    /**
     * Disables alert in AlarmManager and StatusBar.
     */
    static void disableAlert(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A PendingIntent matches on action and request code, not on extras, so this bare intent
        // finds the one armed by enableAlert and cancel removes it.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(Alarms.getConstant(context, ALARM_ALERT_ACTION)),
        		PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(sender);
        setStatusBarIcon(context, false);
    }

    private static void setStatusBarIcon(Context context, boolean enabled) {
        // Broadcasts the alarmSet flag that drives the status-bar alarm indicator.
        Intent alarmChanged = new Intent("android.intent.action.ALARM_CHANGED");
        alarmChanged.putExtra("alarmSet", enabled);
        context.sendBroadcast(alarmChanged);
    }
 
    /**
     * Both scans use this query: the "event" table filtered by WHERE_ALARM_ENABLED, in
     * DEFAULT_SORT_ORDER.
     */
    private static Cursor getFilteredAlarmsCursor(final Context context) {
    	return getDatabaseHelper(context).query("event", EventColumns.QUERY_COLUMNS, 
    			EventColumns.WHERE_ALARM_ENABLED, null, null, null, EventColumns.DEFAULT_SORT_ORDER);
    }

    /**
     * Return the event whose alarm triggers next.  Returns null
     * if no alarm exists.
     */
    public static Event calculateNextAlert(final Context context) {
        // Example with now at 9:00: alarms at 8:50, 9:20 and 9:10 leave 8:50 disabled and return
        // the 9:10 event. With equal times, the row reached first in sort order wins because the
        // test is strict.
        Event event = null;
        long minTime = Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        
        Cursor cursor = getFilteredAlarmsCursor(context);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Event e = new Event(cursor);
                    long alarmTime = Events.calculateAlarm(e);
                    if (alarmTime < now) {
                        enableAlarmInternal(context, e, false);
                    } else if (alarmTime < minTime) {
                        minTime = alarmTime;
                        event = e;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return event;
    }
    
    /**
     * Writes only the alarmactive column (1 or 0) for the event's id; a null event is ignored.
     */
    private static void enableAlarmInternal(Context context, Event event, boolean enabled) {
        if (event == null) {
            return;
        }
        ContentValues values = new ContentValues(1);
        values.put("alarmactive", enabled ? 1 : 0);
        getDatabaseHelper(context).updateEvent(values, event.id);
    }
}
