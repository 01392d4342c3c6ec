/*
 * Shows one alarm event's details in a full-screen window above the lock screen, and closes it
 * when the Dismiss button is pressed, a volume, camera or focus key is released, a dismiss
 * broadcast arrives, or an alarm-killed broadcast names the shown event. onCreate reads the event
 * from the launch intent, sets the window flags, then calls updateLayout, which inflates the view,
 * wires the button and calls setData to fill the rows. onNewIntent swaps in a new event and
 * refills the same views. The receiver registered in onCreate is unregistered in onDestroy, so the
 * two calls must stay paired.
 */
package com.ixlatec.team.sport.alarm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.event.Event;
import com.ixlatec.team.sport.event.Events;
import com.ixlatec.team.sport.location.LocationColumns;
import com.ixlatec.team.sport.location.Locations;
import com.ixlatec.team.sport.log.Log;
import com.ixlatec.team.sport.uniform.UniformColumns;
import com.ixlatec.team.sport.uniform.Uniforms;
import com.ixlatec.team.sport.util.DateTimeLib;

import java.lang.reflect.Field;

/**
 * Full screen alarm alert that shows the event details over the lock screen.
 */
public class AlarmAlertFullScreen extends Activity {

    /**
     * Event on screen: read by setData and dismiss, matched by id in the receiver, and replaced in
     * onNewIntent.
     */
    protected Event mEvent;

    /**
     * Parsed into mVolumeBehavior in onCreate; the value 2 is the only one dispatchKeyEvent acts
     * on.
     */
    private static final String DEFAULT_VOLUME_BEHAVIOR = "2";
    /**
     * Boolean intent extra; when it is true, the screen-on flags from getScreenOffWindowFlags are
     * not added.
     */
    protected static final String SCREEN_OFF = "screen_off";

    /**
     * Chooses what a released hardware key does in dispatchKeyEvent; every value other than 2 does
     * nothing.
     */
    private int mVolumeBehavior;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Get the event from the Intent
        mEvent = getIntent().getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
        mVolumeBehavior = Integer.parseInt(DEFAULT_VOLUME_BEHAVIOR);

        // Must run before setContentView, which updateLayout calls, or the platform throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // With no screen_off extra the default is false, so the screen is turned on and kept on.
        if (!getIntent().getBooleanExtra(SCREEN_OFF, false)) {
            win.addFlags(getScreenOffWindowFlags());
        }

        updateLayout();

        // Register to get the alarm killed/dismiss intent.
        IntentFilter filter = new IntentFilter(Alarms.ALARM_KILLED);
        // The dismiss action is resolved with Alarms.getConstant, and the receiver resolves it the
        // same way so that the comparison matches.
        filter.addAction(Alarms.getConstant(this, Alarms.ALARM_DISMISS_ACTION));
        registerReceiver(mReceiver, filter);
    }

    /**
     * Always returns turn-screen-on plus keep-screen-on; above API 8 it also tries to add the
     * allow-lock flag, and if the lookup fails it prints the exception and returns the two base
     * flags.
     */
    private static int getScreenOffWindowFlags() {
        int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        if (Build.VERSION.SDK_INT > 8) {
            // Looked up by reflection as it is not available on every platform version
            try {
                Class<?> layoutClass = WindowManager.LayoutParams.class;
                Field allowLockField = layoutClass.getField("FLAG_ALLOW_LOCK_WHILE_SCREEN_ON");
                // The field is a public static int, so get takes a null instance.
                flags |= ((Integer) allowLockField.get(null)).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return flags;
    }

    /**
     * Called from updateLayout and again from onNewIntent on the same views, so each optional row
     * sets its visibility both ways: a row hidden for one event has to reappear for the next.
     */
    private void setData() {
        TextView alertTitle = (TextView) findViewById(R.id.alertTitle);
        TextView type = (TextView) findViewById(R.id.event_type);
        TextView date = (TextView) findViewById(R.id.event_date);
        TextView hour = (TextView) findViewById(R.id.event_hour);

        TableRow meetRow = (TableRow) findViewById(R.id.event_meethour_row);
        TextView meethour = (TextView) findViewById(R.id.event_meethour);
        TableRow opponentRow = (TableRow) findViewById(R.id.event_opponent_row);
        TextView opponent = (TextView) findViewById(R.id.event_opponent);
        TableRow referenceRow = (TableRow) findViewById(R.id.event_reference_row);
        TextView referencetext = (TextView) findViewById(R.id.event_reference);
        TableRow locationRow = (TableRow) findViewById(R.id.event_location_row);
        TextView locationtext = (TextView) findViewById(R.id.event_location);
        TableRow uniformRow = (TableRow) findViewById(R.id.event_uniform_row);
        ImageView uniformimage = (ImageView) findViewById(R.id.event_uniform);

        alertTitle.setText(mEvent.getLabelOrDefault(this));
        // mEvent.type is used as an array index, so it must lie inside event_type_entries or the
        // lookup throws.
        type.setText(getResources().getStringArray(R.array.event_type_entries)[mEvent.type]);
        // date and hour are stored as SQLite text; they are parsed first, then formatted for
        // display.
        date.setText(DateTimeLib.formatListDate(this, DateTimeLib.parseSQLiteDate(mEvent.date)));
        hour.setText(DateTimeLib.formatListTime(this, DateTimeLib.parseSQLiteTime(mEvent.hour)));

        if (mEvent.meetHour == null || mEvent.meetHour.length() <= 0) {
            meetRow.setVisibility(View.GONE);
        } else {
            meetRow.setVisibility(View.VISIBLE);
            meethour.setText(DateTimeLib.formatListTime(this, DateTimeLib.parseSQLiteTime(mEvent.meetHour)));
        }

        if (mEvent.opponent == null || mEvent.opponent.length() <= 0) {
            opponentRow.setVisibility(View.GONE);
        } else {
            opponentRow.setVisibility(View.VISIBLE);
            opponent.setText(mEvent.opponent);
        }

        if (mEvent.reference == null || mEvent.reference.length() <= 0) {
            referenceRow.setVisibility(View.GONE);
        } else {
            referenceRow.setVisibility(View.VISIBLE);
            referencetext.setText(mEvent.reference);
        }

        // An id of zero or less means the event has no location.
        if (mEvent.idLocation <= 0) {
            locationRow.setVisibility(View.GONE);
        } else {
            locationRow.setVisibility(View.VISIBLE);

            Cursor locationCursor = Locations.getLocationCursor(getApplicationContext(), mEvent.idLocation);
            if (locationCursor != null) {
                // A fresh cursor sits before the first row, so it is moved onto the row before any
                // column is read.
                if (locationCursor.isBeforeFirst() || locationCursor.isAfterLast()) {
                    locationCursor.moveToFirst();
                }
                String street1 = locationCursor.getString(LocationColumns.LOCATION_STREET1_INDEX);
                String street2 = locationCursor.getString(LocationColumns.LOCATION_STREET2_INDEX);
                String cityzipstate = Locations.getCityZipStateLine(locationCursor);

                // Parts are joined with a newline only between non-empty parts, e.g. street1 "1
                // Main", empty street2 and city line "Springfield" give "1 Main\nSpringfield".
                String fulltext = "";
                if (street1 != null) {
                    fulltext += street1;
                }
                if (street2 != null && street2.length() != 0) {
                    if (fulltext.length() > 0) {
                        fulltext += "\n";
                    }
                    fulltext += street2;
                }
                if (cityzipstate != null && cityzipstate.length() != 0) {
                    if (fulltext.length() > 0) {
                        fulltext += "\n";
                    }
                    fulltext += cityzipstate;
                }

                locationtext.setText(fulltext);
                // The cursor is closed only on the branch that read from it; the else branch has
                // no cursor.
                locationCursor.close();
            } else {
                // With no cursor there is nothing to show, so the row is hidden even though the id
                // was positive.
                locationRow.setVisibility(View.GONE);
            }
        }

        if (mEvent.idUniform <= 0) {
            uniformRow.setVisibility(View.GONE);
        } else {
            uniformRow.setVisibility(View.VISIBLE);

            Cursor uniformCursor = Uniforms.getUniformCursor(getApplicationContext(), mEvent.idUniform);
            if (uniformCursor != null) {
                if (uniformCursor.isBeforeFirst() || uniformCursor.isAfterLast()) {
                    uniformCursor.moveToFirst();
                }
                // The stored colour int is turned into a bitmap for the uniform image.
                int color = uniformCursor.getInt(UniformColumns.UNIFORM_COLOR_INDEX);
                uniformimage.setImageBitmap(Uniforms.getColorBitmap(getApplicationContext(), color));
                uniformCursor.close();
            } else {
                uniformRow.setVisibility(View.GONE);
            }
        }
    }

    private void updateLayout() {
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated with no parent and set as the whole content view, replacing anything shown
        // before.
        setContentView(inflater.inflate(R.layout.alarm_alert, null));

        /* set the Dismiss button for this alarm */
        final View dismissButton = findViewById(R.id.dismiss);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false marks a user dismissal, so the notification is cancelled and the alarm
                // service is stopped.
                dismiss(false);
            }
        });

        // Runs after setContentView because setData finds its views by id in that layout.
        setData();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Closes the alert. Unless the alarm was killed, also cancels the notification and stops
     * the alarm service.
     * 
     * @param killed whether the alarm has been killed by the service.
     */
    protected void dismiss(boolean killed) {
        Log.i(killed ? "Alarm killed" : "Alarm dismissed by user");

        // The service told us that the alarm has been killed, do not modify
        // the notification or stop the service.
        if (!killed) {
            // Cancel the notification and stop playing the alarm
            NotificationManager nm = getNotificationManager();

            long id = mEvent.id;
            /* notification id is just an integer */
            if (id > Integer.MAX_VALUE) {
                id = -id;
            }
            // Cancels the notification posted for this event, keyed by the event id narrowed to
            // int.
            nm.cancel((int) id);
            // The service is stopped by action name; setPackage keeps the intent inside this app.
            stopService(new Intent(Alarms.getConstant(this, Alarms.ALARM_ALERT_ACTION)).setPackage(getPackageName()));
        }

        // Reached on both paths; a killed alarm only closes the screen and leaves the notification
        // alone.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Log.isEnabled()) {
            Log.v("AlarmAlert.OnNewIntent()");
        }

        // Later kill broadcasts are matched against this new event's id.
        mEvent = intent.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
        setData();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Close the database.
        Events.getDatabaseHelper(this).close();
    }

    /**
     * Back is swallowed, so only the Dismiss button, the listed keys or a broadcast close the
     * alert.
     */
    @Override
    public void onBackPressed() {
        /* Don't allow back to dismiss. */
        return;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Log.isEnabled()) {
            Log.v("AlarmAlert.onDestroy()");
        }
        // No longer care if the alarm is playing or not
        unregisterReceiver(mReceiver);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        boolean playing = true;
        /* Do this in dispatch key vs onKeyDown in case AlarmAlert has focus
         * instead of one of the controls
         */
        boolean up = event.getAction() == KeyEvent.ACTION_UP;

        // Only volume, camera and focus keys are handled here; all other keys go to default
        // dispatch.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                // Do this in keyup to avoid handling repeats
                if (up) {
                    // With the default behaviour of 2, releasing any of these keys counts as a
                    // user dismissal.
                    switch (mVolumeBehavior) {
                        case 2:
                            dismiss(false);
                            break;

                        default:
                            break;
                    }
                }
                // playing is always true, so both down and up events for these keys are consumed
                // and never reach the default handler.
                handled = playing;
                break;

            default:
                break;
        }

        // Unhandled keys fall through to the normal activity dispatch.
        return handled || super.dispatchKeyEvent(event);
    }

    /**
     * Receives the two actions in the filter built in onCreate: the dismiss action and
     * ALARM_KILLED.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any action other than dismiss can only be ALARM_KILLED, because the filter admits
            // nothing else.
            if (action.equals(Alarms.getConstant(context, Alarms.ALARM_DISMISS_ACTION))) {
                // Dismiss the alarm.
                dismiss(false);
            } else {
                // The alarm was killed; close the alert if it is for the shown event.
                Event event = intent.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
                // A kill for a different event is ignored: with event 7 on screen, a kill for
                // event 9 leaves the alert open, and a missing event extra is ignored too.
                if (event != null && mEvent.id == event.id) {
                    dismiss(true);
                }
            }
        }
    };

}
