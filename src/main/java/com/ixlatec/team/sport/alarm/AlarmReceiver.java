/*
 * Turns an alarm broadcast into a visible alert. The scheduled event arrives as marshalled parcel
 * bytes, is rebuilt, and is checked against a 30-minute staleness window. It then starts an alert
 * activity, the alarm service and an ongoing status-bar notification. Before returning, it calls
 * Alarms.setNextAlert, so each firing re-arms the single pending alarm. A separate "killed"
 * broadcast carries the event as a parcelable plus a timeout, and only rewrites that event's
 * notification into a dismissible "silenced" message with the same id.
 */
package com.ixlatec.team.sport.alarm;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.event.Event;
import com.ixlatec.team.sport.event.EventEditActivity;
import com.ixlatec.team.sport.event.Events;
import com.ixlatec.team.sport.log.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class provides the "glue" between the Alarms scheduling
 * and the AlarmAlert activity. An Intent is broadcast when an alarm
 * occurs. This {@link BroadcastReceiver}
 * receives that Intent and starts the Alert activity. 
 */
@SuppressWarnings("deprecation")
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Measured in seconds, so the comparison below multiplies by 1000L to get milliseconds.
     */
    private static final int STALE_WINDOW = 30 * 60; // 30 min.

    /**
     * Handles two kinds of broadcast. The killed path returns early. The normal path stops with no
     * side effects if the event cannot be rebuilt or its alarm time lies more than STALE_WINDOW in
     * the past.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onReceive(Context context, Intent intent) {
    	// handle the case when alarm get killed by the OS
        if (Alarms.ALARM_KILLED.equals(intent.getAction())) {
        	// A missing timeout extra arrives as -1 and is passed unchanged into the silenced
        	// message text.
        	updateNotification(context,
                    (Event) intent.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA),
                    intent.getIntExtra(Alarms.ALARM_KILLED_TIMEOUT, -1));
        	return;
        }

        // recreate Event parcelable
        Event event = null;
        // Alarms.enableAlert stores the event under this key as the bytes of a marshalled Parcel,
        // so it is unpacked here with Event.CREATOR rather than read as a parcelable extra.
        byte[] raw = intent.getByteArrayExtra(Alarms.ALARM_RAW_DATA);
        if (raw != null) {
            Parcel p = Parcel.obtain();
            p.unmarshall(raw, 0, raw.length);
            // Rewinds after unmarshalling; without this, createFromParcel would start reading at
            // the end of the data.
            p.setDataPosition(0);
            event = Event.CREATOR.createFromParcel(p);
        }

        if (event == null) {
        	Log.v("AlarmReceiver failed to parse the alarm from the intent");
            return;
        }
        
        // The alarm time is recomputed from the event rather than taken from the broadcast, and it
        // is reused below as the notification timestamp.
        long date = Events.calculateAlarm(event);

        long now = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS aaa");
        Log.v("AlarmReceiver.onReceive() id " + event.id + " setFor " + sdf.format(new Date(date)));

        // Example: an alarm due at 10:00 and received at 10:29 still fires, while one received at
        // 10:31 is past the 1,800,000 ms window and is dropped.
        if (now > date + STALE_WINDOW * 1000L) {
        	if (Log.isEnabled()) Log.v("AlarmReceiver ignoring stale alarm");
            return;
        }

        // Keeps the CPU awake while the alert activity and service below are started.
        AlarmAlertWakeLock.acquireCpuWakeLock(context);
                
        // close dialogs (if we are already running an alarm)
        Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeDialogs);

        // start the alert activity, full screen while the keyguard is on
        Class<?> clazz = AlarmAlert.class;
        // A locked device gets AlarmAlertFullScreen; an unlocked one gets the plain AlarmAlert.
        if (((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
            clazz = AlarmAlertFullScreen.class;
        }
        Intent alarmAlert = new Intent(context, clazz);
        alarmAlert.putExtra(Alarms.ALARM_INTENT_EXTRA, event);
        // NEW_TASK is needed because a receiver's context is not an activity; NO_USER_ACTION marks
        // the launch as not started by the user.
        alarmAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(alarmAlert);

        // set next one
        Alarms.setNextAlert(context);

        // start the alarm service
        Intent playAlarm = new Intent(Alarms.getConstant(context, Alarms.ALARM_ALERT_ACTION));
        playAlarm.putExtra(Alarms.ALARM_INTENT_EXTRA, event);
        // Service intents must name their package since Android 5.
        playAlarm.setPackage(context.getPackageName());
        // The service action is built with getConstant, the same package-prefixed form used for
        // the alarm broadcast, and it carries the event as a normal parcelable extra.
        context.startService(playAlarm);
	    
        // generate a notification for the alarm
        int notificationId = (int) (event.id <= Integer.MAX_VALUE ? event.id : -event.id);
        
        // The notification id doubles as the PendingIntent request code, so each event gets its
        // own tap intent. For ids in int range it equals (int) event.id, which is what
        // updateNotification uses to replace this notification.
        Intent i = new Intent(context, AlarmAlert.class);
        i.putExtra(Alarms.ALARM_INTENT_EXTRA, event);
        PendingIntent sender = PendingIntent.getActivity(context, notificationId, i, 0);
        
        String alarmLabel = event.getLabelOrDefault(context);
        Notification n;
        // Before Honeycomb there is no Notification.Builder, so the legacy constructor is used and
        // setLatestEventInfo is called through reflection. If that lookup or call fails, the error
        // is logged and the notification is posted with only its icon, ticker and time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	n = new Notification(R.drawable.stat_notify_alarm, alarmLabel, date);
			try {
				Method method = n.getClass().getMethod("setLatestEventInfo",
						Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
				method.invoke(n, context, alarmLabel, context.getString(R.string.alarm_notify_text), sender);
			} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				Log.e("Method not found", e);
			}
        } else {
        	n = new Notification.Builder(context)
            	.setContentIntent(sender)
	        	.setSmallIcon(R.drawable.stat_notify_alarm)
	        	.setContentTitle(alarmLabel)
	        	.setContentText(context.getString(R.string.alarm_notify_text))
	        	.setTicker(context.getString(R.string.alarm_notify_text))
	        	.setWhen(date)
	       	.build();
        }
           
        // An ongoing notification stays until code cancels or replaces it; lights are enabled with
        // the default light settings.
        n.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT;
     	n.defaults |= Notification.DEFAULT_LIGHTS;
                      
     	NotificationManager nm = getNotificationManager(context);
        nm.notify(notificationId, n);
    }
    
    private NotificationManager getNotificationManager(Context c) {
    	return (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    /**
     * Replaces the event's notification with a tappable "silenced" message that opens
     * EventEditActivity for that event; a null event is only logged.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateNotification(Context context, Event event, int timeout) {
		NotificationManager nm = getNotificationManager(context);
		if (event == null) {
			if (Log.isEnabled())
				Log.v("Cannot update notification for killer callback");
			return;
		}
		String alarmNotificationTitle = event.getLabelOrDefault(context);
		// Intent to view the running alarm 
		Intent viewAlarm = new Intent(context, EventEditActivity.class);
		viewAlarm.putExtra(EventEditActivity.EXTRA_ID_EVENT, event.id);
		// Request code (int) event.id keeps this intent separate from those of other events.
		PendingIntent pendingView = PendingIntent.getActivity(context,
				(int)event.id, viewAlarm, 0);
		
		long date = Events.calculateAlarm(event);
		Notification n;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			n = new Notification(R.drawable.stat_notify_alarm, alarmNotificationTitle, date);
			try {
				Method method = n.getClass().getMethod("setLatestEventInfo",
						Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
				method.invoke(n, context, alarmNotificationTitle,
						context.getString(R.string.alarm_alert_alert_silenced, timeout), pendingView);
			} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				Log.e("Method not found", e);
			}
		}
		else {
			Notification.Builder b = new Notification.Builder(context)
				.setContentIntent(pendingView)
				.setSmallIcon(R.drawable.stat_notify_alarm)
				.setContentTitle(alarmNotificationTitle)
				.setContentText(context.getString(R.string.alarm_alert_alert_silenced, timeout))
				.setTicker(context.getString(R.string.alarm_alert_alert_silenced, timeout))
				.setWhen(date);
			n = b.build();
		}

		// Unlike the alert notification, this one is not ongoing and is removed once tapped.
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Cancelling first ensures the ongoing notification that onReceive posted under the same
		// id is replaced by this auto-cancel one.
		nm.cancel((int)event.id);
		nm.notify((int)event.id, n);		
	}
}
