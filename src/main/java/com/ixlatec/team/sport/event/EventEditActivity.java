/*
 * Lets the user create a new team event or edit a stored one: its type, date, start and meeting
 * times, opponent, scores, notes, location, uniform, member presence counts and an alarm. onCreate
 * binds every view and registers listeners, then either loads the event row named by the id extra
 * or starts empty with an optional preset date. Date and times are held as raw strings in mDate,
 * mHour and mMeetHour, in the format DateTimeLib parses, and the update methods only format copies
 * for display; the date and start-time updates also refresh the computed alarm preview. Location,
 * uniform and presence are chosen in other activities started for result, and onActivityResult
 * stores what comes back and redraws that section. save validates, builds ContentValues and
 * inserts or updates through Events, after which the OK button returns the event id to the caller.
 */
package com.ixlatec.team.sport.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.location.LocationColumns;
import com.ixlatec.team.sport.location.LocationListActivity;
import com.ixlatec.team.sport.location.Locations;
import com.ixlatec.team.sport.log.Log;
import com.ixlatec.team.sport.memberpresence.MemberPresenceListActivity;
import com.ixlatec.team.sport.memberpresence.MemberPresences;
import com.ixlatec.team.sport.uniform.UniformColumns;
import com.ixlatec.team.sport.uniform.UniformListActivity;
import com.ixlatec.team.sport.uniform.Uniforms;
import com.ixlatec.team.sport.util.DateTimeLib;

import java.util.Calendar;
import java.util.Date;

/**
 * Activity to create a new event or edit an existing one.
 */
public class EventEditActivity extends Activity implements View.OnClickListener {

    /**
     * Log tag passed to Log.e when a click handler throws.
     */
    public static final String TAG = "EventEditActivity";

    /**
     * Intent extra keys read in onCreate; EXTRA_ID_EVENT is also the key under which onClick
     * returns the saved event id to the caller.
     */
    public static final String EXTRA_ID_TEAM = "ID_TEAM";
    public static final String EXTRA_ID_EVENT = "ID_EVENT";
    public static final String EXTRA_DATE = "DATE";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult to decide which
     * section to refresh.
     */
    private static final int ACTIVITY_RESULT_LOCATION = 1;
    private static final int ACTIVITY_RESULT_UNIFORM = 2;
    private static final int ACTIVITY_RESULT_PRESENCE = 3;

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_DATE = 0;
    private static final int DIALOG_HOUR = 1;
    private static final int DIALOG_MEETHOUR = 2;

    /**
     * -1 means no stored event yet and no team. save inserts while mEventId is negative and then
     * keeps the id the insert returns, so a second save updates the same row.
     */
    private long mEventId = -1, mTeamId = -1;
    /**
     * Start at -1, but ids returned from the picker activities default to 0; updateLocation,
     * updateUniform and the map button treat any value of 0 or less as nothing chosen. Both values
     * are saved as held.
     */
    private long mLocationId = -1, mUniformId = -1;
    private String mDate = null;
    private String mHour = null;
    /**
     * Null or empty means not set; save requires mDate and mHour, while mMeetHour is optional and
     * stored even when null.
     */
    private String mMeetHour = null;

    Spinner mEventType;
    EditText mEventDate;
    ImageView mDateButton;
    EditText mEventHour;
    ImageView mHourButton;
    EditText mEventMeetHour;
    ImageView mMeetHourButton;

    EditText mEventOpponent;
    EditText mEventReference;
    EditText mEventWin, mEventLose;
    EditText mEventNotes;

    ImageView mEventLocationButton;
    TextView mLocationLine1, mLocationLine2, mLocationLine3;
    View mLocationData, mLocationMapButton;

    ImageView mUniformButton;
    View mUniformData;
    ImageView mUniformColor;
    TextView mUniformName;

    /**
     * Each presence button opens the presence list for players or coaches, and these TextViews
     * hold the counts written by updatePresence.
     */
    ImageView mEventPlayersPresenceButton;
    View mEventPlayersPresenceData;
    TextView mEventPlayersPresent, mEventPlayersAbsent, mEventPlayersUnknown;
    ImageView mEventCoachesPresenceButton;
    View mEventCoachesPresenceData;
    TextView mEventCoachesPresent, mEventCoachesAbsent, mEventCoachesUnknown;

    /**
     * The checkbox shows or hides mEventAlarmData, and the number, unit and when inputs feed the
     * preview text in mEventAlarmTime.
     */
    CheckBox mEventAlarmActive;
    View mEventAlarmData;
    EditText mEventAlarmNumber;
    Spinner mEventAlarmUnit, mEventAlarmWhen;
    TextView mEventAlarmTime;

    TextView mInfo;
    Button mOkButton, mCancelButton;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must run before the findViewById calls below, or none of the lookups
        // would find the layout's views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_edit);

        mEventType = (Spinner) findViewById(R.id.event_type);
        mEventDate = (EditText) findViewById(R.id.event_date);
        mDateButton = (ImageView) findViewById(R.id.event_date_button);
        mEventHour = (EditText) findViewById(R.id.event_hour);
        mHourButton = (ImageView) findViewById(R.id.event_hour_button);
        mEventMeetHour = (EditText) findViewById(R.id.event_meethour);
        mMeetHourButton = (ImageView) findViewById(R.id.event_meethour_button);

        mEventOpponent = (EditText) findViewById(R.id.event_opponent);
        mEventReference = (EditText) findViewById(R.id.event_reference);
        mEventWin = (EditText) findViewById(R.id.event_win);
        mEventLose = (EditText) findViewById(R.id.event_lose);
        mEventNotes = (EditText) findViewById(R.id.event_notes);

        mEventLocationButton = (ImageView) findViewById(R.id.event_location_button);
        mLocationLine1 = (TextView)findViewById(R.id.location_line1);
        mLocationLine2 = (TextView)findViewById(R.id.location_line2);
        mLocationLine3 = (TextView)findViewById(R.id.location_line3);
        mLocationData = findViewById(R.id.event_location_data);
        mLocationMapButton = findViewById(R.id.event_location_maps);

        mUniformButton = (ImageView) findViewById(R.id.event_uniform_button);
        mUniformData  = findViewById(R.id.event_uniform_data);
        mUniformName = (TextView) findViewById(R.id.uniform_name);
        mUniformColor = (ImageView) findViewById(R.id.uniform_color);

        mEventPlayersPresenceButton = (ImageView) findViewById(R.id.event_players_presence_button);
        mEventPlayersPresenceData = findViewById(R.id.event_players_presence_data);
        mEventPlayersPresent = (TextView) findViewById(R.id.event_players_present);
        mEventPlayersAbsent = (TextView) findViewById(R.id.event_players_absent);
        mEventPlayersUnknown = (TextView) findViewById(R.id.event_players_unknown);
        mEventCoachesPresenceButton = (ImageView) findViewById(R.id.event_coach_presence_button);
        mEventCoachesPresenceData = findViewById(R.id.event_coach_presence_data);
        mEventCoachesPresent = (TextView) findViewById(R.id.event_coach_present);
        mEventCoachesAbsent = (TextView) findViewById(R.id.event_coach_absent);
        mEventCoachesUnknown = (TextView) findViewById(R.id.event_coach_unknown);

        mEventAlarmActive = (CheckBox) findViewById(R.id.event_alarm_active);
        mEventAlarmData = findViewById(R.id.event_alarm_data);
        mEventAlarmNumber = (EditText) findViewById(R.id.event_alarm_number);
        mEventAlarmUnit = (Spinner) findViewById(R.id.event_alarm_unit);
        mEventAlarmWhen = (Spinner) findViewById(R.id.event_alarm_when);
        mEventAlarmTime = (TextView) findViewById(R.id.event_alarm_time);

        // Both the date and time text fields and their icons open the same picker dialogs; onClick
        // matches either id.
        mEventDate.setOnClickListener(this);
        mEventHour.setOnClickListener(this);
        mEventMeetHour.setOnClickListener(this);
        mDateButton.setOnClickListener(this);
        mHourButton.setOnClickListener(this);
        mMeetHourButton.setOnClickListener(this);

        mEventLocationButton.setOnClickListener(this);
        mLocationMapButton.setOnClickListener(this);
        mUniformButton.setOnClickListener(this);
        mEventPlayersPresenceButton.setOnClickListener(this);
        mEventCoachesPresenceButton.setOnClickListener(this);

        // These listeners are registered before the fields are filled from the database, so
        // setChecked, setText and setSelection during loading already trigger updateAlarmData or
        // updateAlarmTime.
        mEventAlarmActive.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateAlarmData(isChecked);
            }
        });

        // Every edit of the alarm number recomputes the preview; only afterTextChanged does any
        // work.
        mEventAlarmNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                updateAlarmTime();
            }
        });

        // One listener is shared by the unit and when spinners, since either choice changes the
        // computed alarm time.
        AdapterView.OnItemSelectedListener alarmSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateAlarmTime();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateAlarmTime();
            }
        };

        mEventAlarmUnit.setOnItemSelectedListener(alarmSelectedListener);
        mEventAlarmWhen.setOnItemSelectedListener(alarmSelectedListener);

        // Event buttons
        mInfo = (TextView)findViewById(R.id.info);
        mOkButton = (Button)findViewById(R.id.okayButton);
        mOkButton.setOnClickListener(this);
        mCancelButton = (Button)findViewById(R.id.cancelButton);
        mCancelButton.setOnClickListener(this);

        // Fill from cursor (if called for new event, there is no ID_EVENT)
        mEventId = getIntent().getLongExtra(EXTRA_ID_EVENT, -1);
        // When editing, this team id from the intent is replaced by the team stored in the event
        // row.
        mTeamId = getIntent().getLongExtra(EXTRA_ID_TEAM, -1);
        // Any id of 0 or more is treated as an existing event; -1, the default when the extra is
        // absent, means a new one.
        if (mEventId >= 0) {
            Cursor c = Events.getEventCursor(getApplicationContext(), mEventId);
            if (c != null) {
                // Moves a cursor that is not on a row to its first row, so the column reads below
                // come from the first result.
                if (c.isBeforeFirst() || c.isAfterLast())
                    c.moveToFirst();
                mTeamId = c.getLong(EventColumns.EVENT_ID_TEAM_INDEX);
                mEventType.setSelection(c.getInt(EventColumns.EVENT_TYPE_INDEX));
                mDate = c.getString(EventColumns.EVENT_DATE_INDEX);
                mHour = c.getString(EventColumns.EVENT_HOUR_INDEX);
                mMeetHour = c.getString(EventColumns.EVENT_MEETHOUR_INDEX);
                mEventOpponent.setText(c.getString(EventColumns.EVENT_OPPONENT_INDEX));
                mEventReference.setText(c.getString(EventColumns.EVENT_REFERENCE_INDEX));
                mEventNotes.setText(c.getString(EventColumns.EVENT_NOTES_INDEX));
                // A stored score of "-1" means no score and shows as an empty field; save writes
                // "-1" back for an empty field. Example: stored win "-1" shows blank, and typing 3
                // later saves "3".
                String score = c.getString(EventColumns.EVENT_WIN_INDEX);
                if ("-1".equals(score))
                    score = "";
                mEventWin.setText(score);
                score = c.getString(EventColumns.EVENT_LOSE_INDEX);
                if ("-1".equals(score))
                    score = "";
                mEventLose.setText(score);
                // Formats the raw strings just read; updateEventDate and updateEventHour also
                // recompute the alarm preview, which is recomputed again once the alarm fields
                // below are set.
                updateEventDate();
                updateEventHour();
                updateEventMeetHour();
                mLocationId = c.getLong(EventColumns.EVENT_ID_LOCATION_INDEX);
                updateLocation();
                mUniformId = c.getLong(EventColumns.EVENT_ID_UNIFORM_INDEX);
                updateUniform();
                // Counts are read for the loaded event id, and both presence sections are made
                // visible only for existing events.
                updatePresence();
                mEventPlayersPresenceData.setVisibility(View.VISIBLE);
                mEventCoachesPresenceData.setVisibility(View.VISIBLE);
                // The alarm flag counts as active only when stored as 1; any other value leaves
                // the box unchecked.
                mEventAlarmActive.setChecked(c.getInt(EventColumns.EVENT_ALARM_ACTIVE_INDEX) == 1);
                mEventAlarmNumber.setText(c.getString(EventColumns.EVENT_ALARM_NUMBER_INDEX));
                mEventAlarmUnit.setSelection(c.getInt(EventColumns.EVENT_ALARM_UNIT_INDEX));
                mEventAlarmWhen.setSelection(c.getInt(EventColumns.EVENT_ALARM_WHEN_INDEX));
                // Called directly because setChecked fires the listener only when the checked
                // state changes, so loading an inactive alarm into an unchecked box would not
                // otherwise run updateAlarmData.
                updateAlarmData(mEventAlarmActive.isChecked());
                // Closed only after every column has been read.
                c.close();
            }
        }
        // New event
        else {
            // No presence at the moment
            mEventPlayersPresenceData.setVisibility(View.GONE);
            // Presence is looked up by event id, which a new event lacks until its first save, so
            // both count sections stay hidden.
            mEventCoachesPresenceData.setVisibility(View.GONE);
            // A preset date is used only when non-empty and is parsed by updateEventDate through
            // DateTimeLib, so it is expected in the stored date format.
            String date = getIntent().getStringExtra(EXTRA_DATE);
            if (date != null && date.length() > 0) {
                mDate = date;
                updateEventDate();
            }
        }
    }

    /**
     * Event handling
     * @param view
     */
    public void onClick(View view) {
        // Any exception from a branch, including the required-field and number errors from save,
        // is caught below and shown as a dialog, leaving the activity open.
        try {
            if (view.getId() == R.id.okayButton) {
                // save runs before setResult so the returned extra holds the id an insert has just
                // assigned; if save throws, setResult and finish are skipped.
                save();
                setResult(Activity.RESULT_OK,
                        (new Intent()).putExtra(EXTRA_ID_EVENT, mEventId));
                finish();
            } else if (view.getId() == R.id.cancelButton) {
                finish();
            } else if (view.getId() == R.id.event_date || view.getId() == R.id.event_date_button) {
                showDialog(DIALOG_DATE);
            } else if (view.getId() == R.id.event_hour || view.getId() == R.id.event_hour_button) {
                showDialog(DIALOG_HOUR);
            } else if (view.getId() == R.id.event_meethour || view.getId() == R.id.event_meethour_button) {
                showDialog(DIALOG_MEETHOUR);
            } else if (view.getId() == R.id.event_location_button) {
                Intent intent = new Intent();
                intent.setClass(this, LocationListActivity.class);
                // Started for result with a "PICK" flag; the chosen id is read back in
                // onActivityResult from the ID_LOCATION extra.
                intent.putExtra("PICK", true);
                startActivityForResult(intent, ACTIVITY_RESULT_LOCATION);
            } else if (view.getId() == R.id.event_location_maps) {
                // Maps open only once a location has been chosen; with an id of 0 or less the
                // click does nothing.
                if (mLocationId > 0)
                    Locations.openInMaps(this,mLocationId);
            } else if (view.getId() == R.id.event_uniform_button) {
                Intent intent = new Intent();
                intent.setClass(this, UniformListActivity.class);
                intent.putExtra("PICK", true);
                // The uniform picker also receives the current team id, which for an edited event
                // is the one read from its row.
                intent.putExtra("ID_TEAM", mTeamId);
                startActivityForResult(intent, ACTIVITY_RESULT_UNIFORM);
            } else if (view.getId() == R.id.event_players_presence_button) {
                Intent intent = new Intent();
                intent.setClass(this, MemberPresenceListActivity.class);
                intent.putExtra("ID_EVENT", mEventId);
                // Both presence buttons start the same list activity and differ only in
                // MEMBER_TYPE; a result from either refreshes all six counts.
                intent.putExtra("MEMBER_TYPE", 0);
                startActivityForResult(intent, ACTIVITY_RESULT_PRESENCE);
            } else if (view.getId() == R.id.event_coach_presence_button) {
                Intent intent = new Intent();
                intent.setClass(this, MemberPresenceListActivity.class);
                intent.putExtra("ID_EVENT", mEventId);
                intent.putExtra("MEMBER_TYPE", 1);
                startActivityForResult(intent, ACTIVITY_RESULT_PRESENCE);
            }
        }
        catch (Exception e) {
            // The exception message becomes the dialog text, so the messages built in save are
            // what the user reads.
            Log.e(TAG, e);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(e.getMessage())
                    .setTitle(R.string.info_title)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The button only closes the dialog; nothing else changes.
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * On result of activities
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the current location, uniform and counts as they were.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case ACTIVITY_RESULT_LOCATION:
                // A missing extra gives 0, which updateLocation treats as no location, hiding the
                // address block.
                mLocationId = data.getLongExtra("ID_LOCATION", 0);
                updateLocation();
                break;
            case ACTIVITY_RESULT_UNIFORM:
                // The same default applies here: 0 hides the uniform row.
                mUniformId = data.getLongExtra("ID_UNIFORM", 0);
                updateUniform();
                break;
            case ACTIVITY_RESULT_PRESENCE:
                // The presence list returns no id; the counts are simply queried again for this
                // event.
                updatePresence();
                break;
        }
    }

    /**
     * Insert or update the event in the database
     */
    public void save() throws Exception {

        // Spinner positions are stored as plain integers, so the order of each spinner's entries
        // defines the stored codes for type, alarm unit and alarm when.
        int type = mEventType.getSelectedItemPosition();
        // Opponent, reference and both scores are trimmed before saving; notes are kept exactly as
        // typed.
        String opponent = null, reference = null, notes = null;
        String win = null, lose = null;

        // Date
        if (mDate == null || mDate.length() == 0) {
            // Focus moves to the missing field before throwing, so the user sees which field the
            // message refers to.
            mEventDate.requestFocus();
            throw new Exception(String.format(getString(R.string.error_required_field),
                    getString(R.string.event_date)));
        }
        // Hour
        if (mHour == null || mHour.length() == 0) {
            mEventHour.requestFocus();
            throw new Exception(String.format(getString(R.string.error_required_field),
                    getString(R.string.event_hour)));
        }
        // Opponent
        opponent = mEventOpponent.getText().toString().trim();
        // Reference number
        reference = mEventReference.getText().toString().trim();
        // Win
        win = mEventWin.getText().toString().trim();
        // Lose
        lose = mEventLose.getText().toString().trim();
        // Notes
        notes = mEventNotes.getText().toString();
        // Alarm
        int alarmActive = mEventAlarmActive.isChecked() ? 1 : 0;
        // Alarm values are saved even when the alarm is off, so onCreate shows them again if the
        // event is reopened.
        String alarmNumber = mEventAlarmNumber.getText().toString();
        int alarmUnit = mEventAlarmUnit.getSelectedItemPosition();
        int alarmWhen = mEventAlarmWhen.getSelectedItemPosition();
        // Insert the record
        ContentValues values = new ContentValues();
        // Columns are written by literal name here but read back in onCreate by EventColumns
        // index; both must refer to the same columns.
        values.put("type", type);
        values.put("date", mDate);
        values.put("hour", mHour);
        values.put("meethour", mMeetHour);
        values.put("opponent", opponent);
        values.put("reference", reference);
        // Example: win left empty and lose "2" are saved as "-1" and "2".
        if (win.length() == 0) win = "-1";
        values.put("win", win);
        if (lose.length() == 0) lose = "-1";
        values.put("lose", lose);
        values.put("notes", notes);
        // Location and uniform ids are stored as held, including -1 or 0 when nothing was chosen.
        values.put("idlocation", mLocationId);
        values.put("uniform", mUniformId);
        values.put("alarmactive", alarmActive);
        // An empty number is stored as 0; other text goes through Integer.parseInt, whose
        // NumberFormatException reaches onClick and is shown to the user.
        values.put("alarmnumber",
                (alarmNumber.length() == 0 ? 0 : Integer.parseInt(alarmNumber)));
        values.put("alarmunit", alarmUnit);
        values.put("alarmwhen", alarmWhen);

        // The team id is added only for an insert, and a new event cannot be inserted without one;
        // an update leaves the stored team as it is.
        if (mEventId < 0) {
            if (mTeamId >= 0)
                values.put("idteam", mTeamId);
            else
                throw new Exception("Application error: No team to assign the event to.");
            // Keeping the returned id makes any later save from this activity an update of the
            // same row.
            mEventId = Events.insertEvent(getApplicationContext(), values);
        }
        else
            Events.updateEvent(getApplicationContext(), mEventId, values);
    }

    /**
     * Creates the pickers for date, hour and meeting hour
     * @param id
     * @return
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each picker preset to the current value, or to now when unset.
        // Activity.showDialog calls this only the first time for a given id and shows the same
        // dialog on later calls.
        Dialog dialog;

        switch(id) {
            case DIALOG_DATE:
                // Create the dialog
                Date eventDate;
                if (mDate != null && mDate.length() != 0)
                    eventDate = DateTimeLib.parseSQLiteDate(mDate);
                else
                    eventDate = new Date();
                // Calendar months are zero-based, as DatePickerDialog expects, so the parsed date
                // can be passed straight through.
                Calendar dateCal = Calendar.getInstance();
                dateCal.setTime(eventDate);
                dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picker reports a zero-based month, passed unchanged to
                        // formatSQLiteDate. Example: 5 March arrives as year, 2, 5.
                        mDate = DateTimeLib.formatSQLiteDate(year, monthOfYear, dayOfMonth);
                        updateEventDate();
                    }
                }, dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH),
                        dateCal.get(Calendar.DAY_OF_MONTH));
                break;
            case DIALOG_HOUR:
                // Create the dialog
                Date eventTime;
                if (mHour != null && mHour.length() != 0)
                    eventTime = DateTimeLib.parseSQLiteTime(mHour);
                else
                    eventTime = new Date();
                Calendar timeCal = Calendar.getInstance();
                timeCal.setTime(eventTime);
                // hourOfDay is 0 to 23 whatever the display mode, which follows the device's 12-
                // or 24-hour setting. Example: 7:30 pm reaches formatSQLiteTime as 19 and 30.
                dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mHour = DateTimeLib.formatSQLiteTime(hourOfDay, minute);
                        updateEventHour();
                    }
                }, timeCal.get(Calendar.HOUR_OF_DAY), timeCal.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(getApplicationContext()));
                break;
            case DIALOG_MEETHOUR:
                // Create the dialog
                Date meetTime;
                if (mMeetHour != null && mMeetHour.length() != 0)
                    meetTime = DateTimeLib.parseSQLiteTime(mMeetHour);
                else
                    meetTime = new Date();
                Calendar meetCal = Calendar.getInstance();
                meetCal.setTime(meetTime);
                dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Unlike the start time, the meeting time does not feed the alarm, so only
                        // its own field is refreshed.
                        mMeetHour = DateTimeLib.formatSQLiteTime(hourOfDay, minute);
                        updateEventMeetHour();
                    }
                }, meetCal.get(Calendar.HOUR_OF_DAY), meetCal.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(getApplicationContext()));
                break;
            default:
                // An unknown id yields no dialog.
                dialog = null;
                break;
        }
        return dialog;
    }

    // Date
    protected void updateEventDate() {
        // Empty when no date is set, otherwise the stored date reformatted in the device's date
        // style; the alarm depends on the date, so its preview is recomputed.
        String s = "";
        if (mDate != null && mDate.length() > 0)
            s = DateFormat.getDateFormat(this).format(DateTimeLib.parseSQLiteDate(mDate));
        mEventDate.setText(s);
        updateAlarmTime();
    }

    // Start hour
    protected void updateEventHour() {
        // Same for the start time, which also drives the alarm preview.
        String s = "";
        if (mHour != null && mHour.length() > 0)
            s = DateFormat.getTimeFormat(this).format(DateTimeLib.parseSQLiteTime(mHour));
        mEventHour.setText(s);
        updateAlarmTime();
    }

    // Meeting hour
    protected void updateEventMeetHour() {
        // Fills only its own field; no alarm update follows.
        String s = "";
        if (mMeetHour != null && mMeetHour.length() > 0)
            s = DateFormat.getTimeFormat(this).format(DateTimeLib.parseSQLiteTime(mMeetHour));
        mEventMeetHour.setText(s);
    }

    // Location
    protected void updateLocation() {
        // Lines default to empty, so with no location, or when the lookup returns no cursor, all
        // three lines and the whole block are hidden.
        String line1 = "", line2 = "", line3 = "";
        if (mLocationId > 0) {
            Cursor c = Locations.getLocationCursor(getApplicationContext(), mLocationId);
            if (c != null) {
                if (c.isBeforeFirst() || c.isAfterLast())
                    c.moveToFirst();
                // The third line is built by Locations from city, zip and state; each null or
                // empty line is hidden on its own below.
                line1 = c.getString(LocationColumns.LOCATION_STREET1_INDEX);
                line2 = c.getString(LocationColumns.LOCATION_STREET2_INDEX);
                line3 = Locations.getCityZipStateLine(c);
                c.close();
            }
        }
        mLocationLine1.setText(line1);
        mLocationLine1.setVisibility(line1 == null || line1.length() == 0 ? View.GONE : View.VISIBLE);
        mLocationLine2.setText(line2);
        mLocationLine2.setVisibility(line2 == null || line2.length() == 0 ? View.GONE : View.VISIBLE);
        mLocationLine3.setText(line3);
        mLocationLine3.setVisibility(line3 == null || line3.length() == 0 ? View.GONE : View.VISIBLE);
        // The block is shown when at least one line is visible. Example: a location with only its
        // first street line shows that line and the block.
        if (mLocationLine1.getVisibility() == View.GONE &&
                mLocationLine2.getVisibility() == View.GONE &&
                mLocationLine3.getVisibility() == View.GONE)
            mLocationData.setVisibility(View.GONE);
        else
            mLocationData.setVisibility(View.VISIBLE);
    }

    // Uniform data
    protected void updateUniform() {
        // Hidden first, so with no uniform or no cursor the row stays hidden; it is shown only
        // after color and name are set.
        mUniformData.setVisibility(View.GONE);
        if (mUniformId > 0) {
            Cursor c = Uniforms.getUniformCursor(getApplicationContext(), mUniformId);
            if (c != null) {
                if (c.isBeforeFirst() || c.isAfterLast())
                    c.moveToFirst();
                // The stored color integer is turned into a swatch image by
                // Uniforms.getColorBitmap.
                mUniformColor.setImageBitmap(Uniforms.getColorBitmap(getApplicationContext(),
                        c.getInt(UniformColumns.UNIFORM_COLOR_INDEX)));
                mUniformName.setText(c.getString(UniformColumns.UNIFORM_NAME_INDEX));
                mUniformData.setVisibility(View.VISIBLE);
                c.close();
            }
        }
   }

    // Event presence (member type: 0 = player, 1 = coach; presence: 1 = present, -1 = absent, 0 = unknown)
    protected void updatePresence() {
        // Runs six separate count queries, one for each member type and presence value; each count
        // is both the plural selector and the number formatted into the text. Example: one present
        // player selects the singular form, filled with 1.
        int nr = MemberPresences
                .getMemberPresenceCountByEvent(getApplicationContext(), mEventId, 0, 1);
        mEventPlayersPresent.setText(getResources()
                .getQuantityString(R.plurals.numberOfPlayersPresent, nr, nr));
        nr = MemberPresences
                .getMemberPresenceCountByEvent(getApplicationContext(), mEventId, 0, -1);
        mEventPlayersAbsent.setText(getResources()
                .getQuantityString(R.plurals.numberOfPlayersAbsent, nr, nr));
        nr = MemberPresences
                .getMemberPresenceCountByEvent(getApplicationContext(), mEventId, 0, 0);
        mEventPlayersUnknown.setText(getResources()
                .getQuantityString(R.plurals.numberOfPlayersUnknown, nr, nr));

        nr = MemberPresences
                .getMemberPresenceCountByEvent(getApplicationContext(), mEventId, 1, 1);
        mEventCoachesPresent.setText(getResources()
                .getQuantityString(R.plurals.numberOfCoachesPresent, nr, nr));
        nr = MemberPresences
                .getMemberPresenceCountByEvent(getApplicationContext(), mEventId, 1, -1);
        mEventCoachesAbsent.setText(getResources()
                .getQuantityString(R.plurals.numberOfCoachesAbsent, nr, nr));
        nr = MemberPresences
                .getMemberPresenceCountByEvent(getApplicationContext(), mEventId, 1, 0);
        mEventCoachesUnknown.setText(getResources()
                .getQuantityString(R.plurals.numberOfCoachesUnknown, nr, nr));
    }

    // Update alarm activation
    protected void updateAlarmData(boolean isActive) {
        // Shows or hides the alarm inputs, then recomputes the preview, which is blank while the
        // alarm is inactive.
        if (isActive)
            mEventAlarmData.setVisibility(View.VISIBLE);
        else
            mEventAlarmData.setVisibility(View.GONE);
        updateAlarmTime();
    }

    // Update date/time of alarm
    protected void updateAlarmTime() {
        // Gives one of three results: blank when inactive, an error text when the date or start
        // time is missing, otherwise the computed alarm date and time.
        if (mEventAlarmActive.isChecked()) {
            if (mDate != null && mHour != null) {
                String nr = mEventAlarmNumber.getText().toString();
                // An empty number counts as 0, which gives an alarm at the event time itself. A
                // number too large for an int shows no time; saving reports it.
                int number;
                try {
                    number = (nr.length() == 0 ? 0 : Integer.parseInt(nr));
                } catch (NumberFormatException e) {
                    mEventAlarmTime.setText("");
                    return;
                }
                // Events.calculateAlarm gets the event date and hour, the number, the unit spinner
                // position and true when the first when entry is selected. Example: number 2, unit
                // position 0 and when position 0 pass 2, 0 and true.
                Calendar cal = Events.calculateAlarm(mDate, mHour, number,
                        mEventAlarmUnit.getSelectedItemPosition(),
                        (mEventAlarmWhen.getSelectedItemPosition() == 0)
                        );
                // The alarm format string receives the date and the time separately, each
                // formatted in the device's style.
                mEventAlarmTime.setText(String.format(getResources().getString(R.string.event_alarm_time),
                        DateFormat.getDateFormat(this).format(cal.getTime()),
                        DateFormat.getTimeFormat(this).format(cal.getTime())));
            } else {
                mEventAlarmTime.setText(getResources().getString(R.string.event_alarm_time_error));
            }
        } else {
            mEventAlarmTime.setText("");
        }
    }
}
