/*
 * Hosts one team's screens as four tabs (calendar, event list, members, uniforms) and runs that
 * team's data transfers from a menu of buttons. Each button opens a picker, prompt or dialog
 * through startActivityForResult, and onActivityResult passes the chosen path, URL or contact to a
 * helper that checks it and starts a background task. Finished tasks report back through
 * onTaskExecuted, which shows the outcome and may restart the activity on a given tab to reload
 * its data. The team id read from the launch Intent is shared by every tab and task, and the
 * "export_folder" preference is shared by all four file pickers as their start folder.
 */
package com.ixlatec.team.sport;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.Toast;

import com.ixlatec.dialog.file.FileDialog;
import com.ixlatec.dialog.folder.FolderDialog;
import com.ixlatec.team.sport.contact.SyncContactsTask;
import com.ixlatec.team.sport.db.DatabaseEntities;
import com.ixlatec.team.sport.db.DatabaseHelper;
import com.ixlatec.team.sport.dialog.InputTextPrompt;
import com.ixlatec.team.sport.event.EventCalendarActivity;
import com.ixlatec.team.sport.event.EventExpandableListActivity;
import com.ixlatec.team.sport.excel.ExcelExporterTask;
import com.ixlatec.team.sport.excel.ExcelImportOptions;
import com.ixlatec.team.sport.excel.ExcelImporterTask;
import com.ixlatec.team.sport.ical.ICalendarExporterTask;
import com.ixlatec.team.sport.ical.ICalendarImporterTask;
import com.ixlatec.team.sport.log.Log;
import com.ixlatec.team.sport.member.Member;
import com.ixlatec.team.sport.member.MemberColumns;
import com.ixlatec.team.sport.member.MemberExpandableListActivity;
import com.ixlatec.team.sport.member.Members;
import com.ixlatec.team.sport.restore.DataImportTask;
import com.ixlatec.team.sport.team.TeamColumns;
import com.ixlatec.team.sport.team.Teams;
import com.ixlatec.team.sport.uniform.UniformListActivity;
import com.ixlatec.team.sport.util.DownloadTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as click listener for the menu buttons and as TaskListener for the import, download and
 * contact-sync tasks it starts, so both UI events and task results come back to this one object.
 */
public class TeamActivity extends TabActivity
                          implements View.OnClickListener,
                                     TaskListener {

    /**
     * Name of the preferences file that keeps the last iCalendar URL typed in, so the URL prompt
     * is pre-filled next time.
     */
    public final static String PREFS_ICAL = "iCalendar";
    public final static String PREFS_ICAL_URL = "iCalendarUrl";

    /**
     * Result code handed to DownloadTask and read back with getResultCode() in onTaskExecuted to
     * decide what to do with the downloaded file; it is not one of the activity request codes
     * below.
     */
    public final static int DOWNLOAD_ICALENDAR = 1;

    /**
     * Request codes for startActivityForResult; each must stay distinct, because onActivityResult
     * picks the follow-up step by this value alone.
     */
    public final static int RESULT_SELECT_EXPORT_ICAL_FOLDER = 2;
    public final static int RESULT_SELECT_IMPORT_ICAL_FILE   = 3;
    public final static int RESULT_ENTER_ICAL_URL = 4;
    public final static int RESULT_SELECT_EXPORT_EXCEL_FOLDER = 5;
    public final static int RESULT_SELECT_IMPORT_EXCEL_FILE   = 6;
    public final static int RESULT_PICK_CONTACT               = 7;

    /**
     * Intent extras: the tab to open at start and the team whose data every tab and task works on.
     */
    public final static String EXTRA_TAB_INDEX = "TAB_INDEX";
    public final static String EXTRA_ID_TEAM = "ID_TEAM";

    /**
     * Stays -1 when the launch Intent carries no team id; every task call below then sends null in
     * place of the id.
     */
    private long mTeamId = -1;

    /**
     * Must match the position of the "members" tab as added in onCreate (calendar 0, event list 1,
     * members 2, uniforms 3).
     */
    private static final int TAB_MEMBERS_INDEX = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_team);

        Resources res = getResources();
        TabHost tabHost = getTabHost();  // The activity TabHost

        // Read before the tabs are built, because each tab Intent copies this id.
        mTeamId = getIntent().getLongExtra(EXTRA_ID_TEAM, -1);

        // All seven menu buttons share this activity's onClick, which tells them apart by view id.
        this.findViewById(R.id.menu_import_ical).setOnClickListener(this);
        this.findViewById(R.id.menu_export_ical).setOnClickListener(this);
        this.findViewById(R.id.menu_import_excel).setOnClickListener(this);
        this.findViewById(R.id.menu_export_excel).setOnClickListener(this);

        this.findViewById(R.id.menu_import_contact).setOnClickListener(this);
        this.findViewById(R.id.menu_sync_all_contacts).setOnClickListener(this);
        this.findViewById(R.id.menu_sync_help).setOnClickListener(this);

        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
        Intent intent;         // Reusable Intent for each tab

        // Tabs are added in a fixed order; that order is what EXTRA_TAB_INDEX and
        // TAB_MEMBERS_INDEX refer to, so reordering them changes which tab those indexes open.
        intent = new Intent().setClass(this, EventCalendarActivity.class);
        intent.putExtra(EXTRA_ID_TEAM, mTeamId);
        spec = tabHost.newTabSpec("events").setIndicator(res.getString(R.string.tab_calendar),
                res.getDrawable(R.drawable.ic_tab_event))
                           .setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, EventExpandableListActivity.class);
        intent.putExtra(EXTRA_ID_TEAM, mTeamId);
        spec = tabHost.newTabSpec("eventlist").setIndicator(res.getString(R.string.tab_events),
                res.getDrawable(R.drawable.ic_tab_list))
                           .setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, MemberExpandableListActivity.class);
        intent.putExtra(EXTRA_ID_TEAM, mTeamId);
        spec = tabHost.newTabSpec("members").setIndicator(res.getString(R.string.tab_members),
                res.getDrawable(R.drawable.ic_tab_person))
                           .setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, UniformListActivity.class);
        intent.putExtra(EXTRA_ID_TEAM, mTeamId);
        spec = tabHost.newTabSpec("uniforms").setIndicator(res.getString(R.string.tab_uniforms),
                res.getDrawable(R.drawable.ic_tab_uniform))
                           .setContent(intent);
        tabHost.addTab(spec);

        // Defaults to 0, the calendar tab; refresh() restarts the activity with this extra set so
        // the user lands back on the same tab.
        tabHost.setCurrentTab(getIntent().getIntExtra(EXTRA_TAB_INDEX, 0));

        // Switching tabs closes the sync drawer if it is open, so the drawer does not stay over
        // the newly shown tab.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {

                SlidingDrawer sliderDrawer = (SlidingDrawer)findViewById(R.id.syncDrawer);
                if(sliderDrawer.isOpened())
                    sliderDrawer.animateClose();
            }
        });

        try {
            // The cursor may be null or empty; the title then stays unchanged. On success the
            // title becomes the base title, " - " and the team name. Errors are only logged, so a
            // failed lookup never stops the screen from opening.
            Cursor cursor = Teams.getTeamCursor(this, mTeamId);
            // Column 1 holds the team name
            if(cursor!=null && cursor.moveToFirst())
                setTitle(getTitle()+" - "+cursor.getString(TeamColumns.TEAM_NAME_INDEX));
            // Closed here on the normal path; if the read above throws, the catch only logs.
            if(cursor!=null) cursor.close();
        } catch(Exception ex) {
            Log.e(ex.getMessage());
        }
    }

    /**
     * Each branch starts another screen or dialog; the real work goes on later in onActivityResult
     * or in a dialog callback.
     */
    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.menu_export_ical) {
            Intent intent = new Intent(this, FolderDialog.class);
            intent.putExtra(FolderDialog.ACTIVITY_TITLE, getResources().getString(R.string.export_ical_select_folder_title));
            // The folder picker opens at the last folder stored by an export or import, or at the
            // external storage root the first time.
            SharedPreferences settings = getSharedPreferences("export", MODE_PRIVATE);
            intent.putExtra(FolderDialog.START_PATH, settings.getString("export_folder", Environment.getExternalStorageDirectory().getAbsolutePath()));
            startActivityForResult(intent, RESULT_SELECT_EXPORT_ICAL_FOLDER);
        } else if(view.getId() == R.id.menu_import_ical) {

            // Offers two sources, a local file or a URL; the chosen index decides which screen is
            // started for a result.
            final CharSequence[] menuItems = getResources().getStringArray(R.array.import_ical_source_entries);
            AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(TeamActivity.this);
            alertDlgBuilder.setTitle(R.string.import_ical_source_title);
            // Passing -1 as the checked item leaves no entry pre-selected, so the first tap is
            // itself the choice.
            alertDlgBuilder.setSingleChoiceItems(menuItems,
                    -1,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int item) {

                            switch(item) {

                            // Local file: the picker only lists names ending in ".ics" and opens
                            // at the shared export folder.
                            case 0:
                                Intent intent = new Intent(TeamActivity.this, FileDialog.class);
                                intent.putExtra(FileDialog.ACTIVITY_TITLE, getResources().getString(R.string.import_ical_select_file_title));
                                intent.putExtra(FileDialog.FILENAME_REGEXP, ".*\\.ics");
                                SharedPreferences settings = getSharedPreferences("export", MODE_PRIVATE);
                                intent.putExtra(FileDialog.START_PATH, settings.getString("export_folder", Environment.getExternalStorageDirectory().getAbsolutePath()));
                                startActivityForResult(intent, RESULT_SELECT_IMPORT_ICAL_FILE);
                                break;

                            case 1:
                                // Reuses the intent variable declared under case 0; a declaration
                                // inside a switch is in scope for the whole switch block.
                                intent = new Intent(TeamActivity.this, InputTextPrompt.class);
                                intent.putExtra(InputTextPrompt.EXTRA_ALLOWEMPTY, false);
                                intent.putExtra(InputTextPrompt.EXTRA_PROMPT, getResources().getString(R.string.import_ical_url_prompt_title));
                                // Pre-fills the prompt with the last URL stored by
                                // onActivityResult, or an empty string the first time.
                                String url = getSharedPreferences(PREFS_ICAL, MODE_PRIVATE).getString(PREFS_ICAL_URL, "");
                                intent.putExtra(InputTextPrompt.EXTRA_DEFAULT_TEXT, url);
                                intent.putExtra(InputTextPrompt.EXTRA_INPUT_TYPE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                                startActivityForResult(intent, RESULT_ENTER_ICAL_URL);
                                break;
                            }

                            // The chooser closes after any tap; an index other than 0 or 1 just
                            // closes it.
                            dialog.dismiss();
                        }
                    }
                    );
            AlertDialog alert = alertDlgBuilder.create();

            alert.show();
        }
        else if(view.getId() == R.id.menu_export_excel) {
            Intent intent = new Intent(this, FolderDialog.class);
            intent.putExtra(FolderDialog.ACTIVITY_TITLE, getResources().getString(R.string.export_excel_select_folder_title));
            SharedPreferences settings = getSharedPreferences("export", MODE_PRIVATE);
            intent.putExtra(FolderDialog.START_PATH, settings.getString("export_folder", Environment.getExternalStorageDirectory().getAbsolutePath()));
            startActivityForResult(intent, RESULT_SELECT_EXPORT_EXCEL_FOLDER);
        } else if(view.getId() == R.id.menu_import_excel) {
            // Excel import starts the same way as iCalendar import, but only lists names ending in
            // ".xls".
            Intent intent = new Intent(this, FileDialog.class);
            intent.putExtra(FileDialog.ACTIVITY_TITLE, getResources().getString(R.string.import_excel_select_file_title));
            intent.putExtra(FileDialog.FILENAME_REGEXP, ".*\\.xls");
            SharedPreferences settings = getSharedPreferences("export", MODE_PRIVATE);
            intent.putExtra(FileDialog.START_PATH, settings.getString("export_folder", Environment.getExternalStorageDirectory().getAbsolutePath()));
            startActivityForResult(intent, RESULT_SELECT_IMPORT_EXCEL_FILE);
        } else if(view.getId() == R.id.menu_import_contact) {
            // The system contact picker returns the chosen contact's URI to onActivityResult under
            // RESULT_PICK_CONTACT.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, RESULT_PICK_CONTACT);
        } else if(view.getId() == R.id.menu_sync_all_contacts) {
            // Selects this team's members already linked to a contact; IFNULL turns a NULL
            // idcontact into 0, so both NULL and 0 are left out and only ids such as 42 are kept.
            Cursor cursor = Members.getMemberCursor(this.getApplicationContext(),
                                                    MemberColumns.QUERY_COLUMNS,
                                                    "idteam=? AND IFNULL(idcontact, 0) > 0",
                                                    new String[] { String.valueOf(mTeamId) });
            // -1 tells syncMembers to keep each member's own idContact rather than overwrite it.
            syncMembers(cursor, -1);
        } else if(view.getId() == R.id.menu_sync_help) {
            // Opens the sync help page in whatever app handles ACTION_VIEW for web addresses.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.teamapp.example/sync"));
            startActivity(intent);
        }
    }

    /**
     * Only RESULT_OK is handled; a cancelled picker or prompt leaves nothing to do, and a null
     * data Intent is never read.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        if(resultCode == RESULT_OK) {
            switch(requestCode) {
            case RESULT_SELECT_EXPORT_ICAL_FOLDER:
                exportToICalendar(data.getStringExtra(FileDialog.RESULT_PATH));
                break;
            case RESULT_SELECT_IMPORT_ICAL_FILE:
                importICalendar(data.getStringExtra(FileDialog.RESULT_PATH));
                break;
            case RESULT_ENTER_ICAL_URL:

                // The URL is stored before the download starts, so the prompt is pre-filled next
                // time even if the download fails.
                String url = data.getStringExtra(InputTextPrompt.EXTRA_RESULT_TEXT);
                SharedPreferences preferences = getSharedPreferences(PREFS_ICAL, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(PREFS_ICAL_URL, url);
                editor.commit();

                // This activity is passed as listener, so the downloaded file comes back to
                // onTaskExecuted under DOWNLOAD_ICALENDAR and is imported there.
                DownloadTask downloadTask = new DownloadTask(this, this,
                        DOWNLOAD_ICALENDAR);
                downloadTask.updateProgressMessage(R.string.import_ical_download_title, 0);
                downloadTask.execute(new String[] { url });

                break;
            case RESULT_SELECT_EXPORT_EXCEL_FOLDER:
                exportToExcel(data.getStringExtra(FileDialog.RESULT_PATH));
                break;
            case RESULT_SELECT_IMPORT_EXCEL_FILE:
                importExcel(data.getStringExtra(FileDialog.RESULT_PATH));
                break;
            case RESULT_PICK_CONTACT:
                // The picked contact becomes a new in-memory Member of this team linked to that
                // contact, and is synced without first reading any member from the database.
                Uri uri = data.getData();
                // Only the contact _ID column is read from the picked row. The cursor is no longer
                // managed and is closed once it has been read, so a restart does not requery it.
                Cursor cursor = managedQuery(uri, null, null, null, null);
                if(cursor != null && cursor.moveToFirst()) {
                    long idContact = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    Member member = new Member();
                    member.idTeam = mTeamId;
                    member.idContact = idContact;
                    syncMembers(new Member[] { member }, idContact);
                }
                // Runs whether or not a row was found, so the cursor from managedQuery is always
                // released here.
                if(cursor!=null) {
                    stopManagingCursor(cursor);
                    cursor.close();
                }
                break;
            }
        }
    }

    /**
     * Turns each cursor row into a Member and hands the whole list to the array overload; an empty
     * or null cursor gives an empty array, which leads to the "none found" message.
     */
    private void syncMembers(Cursor cursor, long globalIdContact) {

        ArrayList<Member> members = new ArrayList<Member>();

        if(cursor != null && cursor.moveToFirst()) {

            do {
                Member member = new Member(cursor);
                // A positive globalIdContact links every member to that one contact; -1 keeps each
                // row's own contact id.
                if(globalIdContact > 0) member.idContact = globalIdContact;
                members.add(member);
            } while(cursor.moveToNext());
        }

        // The cursor is closed here, so callers must not use it afterwards.
        if(cursor != null) cursor.close();

        // Passes the same globalIdContact on to the array overload.
        syncMembers(members.toArray(new Member[0]), globalIdContact);
    }

    /**
     * Asks for confirmation before syncing; nothing runs until the user taps OK, and an empty
     * array only shows a message.
     */
    private void syncMembers(final Member[] members, final long globalIdContact) {

        if(members.length>0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.sync_contacts_confirm).setTitle(R.string.info_title).setIcon(android.R.drawable.ic_dialog_info);
            builder.setCancelable(true).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The task is created only on OK; with this activity as listener, its
                            // end triggers refresh onto the members tab in onTaskExecuted.
                            SyncContactsTask task = new SyncContactsTask(TeamActivity.this);
                            task.addTaskListener(TeamActivity.this);
                            task.execute(members);

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();

            alert.show();
        } else {

            // With no members, an info message is shown that the user must acknowledge; no task is
            // started.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.sync_contacts_none_found).setTitle(R.string.info_title).setIcon(android.R.drawable.ic_dialog_info);
            builder.setCancelable(false).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();

            alert.show();
        }
    }

    /**
     * pathName is the folder chosen in the picker. A missing folder shows an error and exports
     * nothing; an existing one is stored as the shared start folder before the export starts.
     */
    private void exportToExcel(String pathName) {

        boolean invalidFile = false;
        File file = new File(pathName);
        if(!file.exists())
            invalidFile = true;
        else {
            SharedPreferences settings = getSharedPreferences("export", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Stores the chosen folder itself, unlike the import helpers, which store the parent
            // folder of the chosen file.
            editor.putString("export_folder", file.getAbsolutePath());
            editor.commit();
        }

        if(invalidFile) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.export_excel_invalid_file).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_title);
            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();

            alert.show();
        } else {

            ExcelExporterTask exportTask = new ExcelExporterTask(this);
            // Arguments by position: database name, target folder, then team id as text or null
            // when no team id was given.
            exportTask.execute(new String[] { DatabaseHelper.DATABASE_NAME,
                                              pathName,
                    mTeamId>=0 ? Long.toString(mTeamId) : null });
        }
    }

    /**
     * Same flow as exportToExcel, writing an iCalendar export into the chosen folder with the same
     * three arguments.
     */
    private void exportToICalendar(String pathName) {

        boolean invalidFile = false;
        File file = new File(pathName);
        if(!file.exists())
            invalidFile = true;
        else {
            SharedPreferences settings = getSharedPreferences("export", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("export_folder", file.getAbsolutePath());
            editor.commit();
        }

        if(invalidFile) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.export_ical_invalid_file).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_title);
            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();

            alert.show();
        } else {

            ICalendarExporterTask exportTask = new ICalendarExporterTask(this);
            exportTask.execute(new String[] { DatabaseHelper.DATABASE_NAME,
                                              pathName,
                    mTeamId>=0 ? Long.toString(mTeamId) : null });
        }
    }

    /**
     * Also used for downloaded calendars, whose local path comes from onTaskExecuted; the
     * existence check applies to both sources.
     */
    private void importICalendar(String pathName) {

        boolean invalidFile = false;
        File file = new File(pathName);
        if(!file.exists())
            invalidFile = true;
        else {
            SharedPreferences settings = getSharedPreferences("export", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Stores the folder holding the file, or "/" when the path has no parent, so the next
            // picker opens where this file was; after a download that is the download's folder.
            editor.putString("export_folder", file.getParentFile() == null ? "/" : file.getParentFile().getAbsolutePath());
            editor.commit();
        }

        if(invalidFile) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.import_ical_invalid_file).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_title);
            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();

            alert.show();
        } else {

            // The import result comes back to onTaskExecuted through the listener argument.
            // Arguments: team id or null, file path, then "0".
            ICalendarImporterTask importTask = new ICalendarImporterTask(DatabaseEntities.getDatabaseHelper(getApplicationContext()).getReadableDatabase(), this, this, DataImportTask.MODE_PROCESS);
            importTask.execute(new String[] { mTeamId>=0 ? Long.toString(mTeamId) : null,
                                              pathName, Integer.toString(0) });
        }
    }

    /**
     * pathName is final because it is read later inside the OK callback of the options dialog.
     */
    private void importExcel(final String pathName) {

        boolean invalidFile = false;
        File file = new File(pathName);
        if(!file.exists())
            invalidFile = true;
        else {
            SharedPreferences settings = getSharedPreferences("export", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("export_folder", file.getParentFile() == null ? "/" : file.getParentFile().getAbsolutePath());
            editor.commit();
        }

        if(invalidFile) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.import_excel_invalid_file).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_title);
            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();

            alert.show();
        } else {
            // The import only starts once the user confirms the options dialog; Cancel starts
            // nothing.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.import_excel_options_title)
                    .setView(getLayoutInflater().inflate(R.layout.dialog_import_excel, null))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // The check boxes are found through the dialog passed to the
                                    // callback, since they live in the view inflated into it
                                    // above.
                                    AlertDialog alertDialog = ((AlertDialog)dialog);

                                    ExcelImportOptions options = new ExcelImportOptions();
                                    options.deleteEvents = ((CheckBox)alertDialog.findViewById(R.id.import_excel_delete_events)).isChecked();
                                    options.deleteMembers = ((CheckBox)alertDialog.findViewById(R.id.import_excel_delete_members)).isChecked();
                                    options.deleteLocations = ((CheckBox)alertDialog.findViewById(R.id.import_excel_delete_locations)).isChecked();
                                    options.deleteUniforms = ((CheckBox)alertDialog.findViewById(R.id.import_excel_delete_uniforms)).isChecked();
                                    options.forcedCreationEvents = ((CheckBox)alertDialog.findViewById(R.id.import_excel_forced_creation_events)).isChecked();
                                    options.forcedCreationMembers = ((CheckBox)alertDialog.findViewById(R.id.import_excel_forced_creation_members)).isChecked();
                                    options.forcedCreationLocations = ((CheckBox)alertDialog.findViewById(R.id.import_excel_forced_creation_locations)).isChecked();
                                    options.forcedCreationUniforms = ((CheckBox)alertDialog.findViewById(R.id.import_excel_forced_creation_uniforms)).isChecked();

                                    // The options object goes to the task as its toString() text
                                    // in the third argument, after the team id or null and the
                                    // file path.
                                    ExcelImporterTask importTask = new ExcelImporterTask(DatabaseEntities.getDatabaseHelper(getApplicationContext()).getReadableDatabase(), TeamActivity.this, TeamActivity.this, DataImportTask.MODE_PROCESS);
                                    importTask.execute(new String[] { mTeamId>=0 ? Long.toString(mTeamId) : null,
                                            pathName, options.toString() });

                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();

            alert.show();
        }
    }

    /**
     * Reloads the screen while keeping the tab the user is on.
     */
    public void refresh() {

        refresh(getTabHost().getCurrentTab());
    }

    /**
     * Rebuilds the activity rather than refreshing each tab: it finishes this instance and starts
     * a new one from the same launch Intent, keeping the team id, with the tab index replaced.
     */
    public void refresh(int tabIndex) {

        finish();
        Intent intent = getIntent();
        intent.putExtra(EXTRA_TAB_INDEX, tabIndex);
        startActivity(intent);
    }

    /**
     * Tells the task types apart with instanceof; each branch reads result as that task's own
     * result type.
     */
    @Override
    public void onTaskExecuted(AsyncTask task, Object result) {

        if(task instanceof ICalendarImporterTask) {
            final String errors;
            // A null result counts as no errors, so both null and an empty string mean success.
            if(result == null)
                errors = "";
            else
                errors = (String)result;

            ICalendarImporterTask importTask = (ICalendarImporterTask)task;

            // On success, confirming the dialog restarts the activity so the tabs show the
            // imported data.
            if(errors.length() == 0) {

                // The success text appears twice, first as a short toast and then in the dialog.
                Toast.makeText(this, R.string.import_ical_success, Toast.LENGTH_SHORT).show();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.import_ical_success).setCancelable(false).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.info_title);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                refresh();
                            }
                        });
                AlertDialog alert = builder.create();

                alert.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The failure title is used when the task ran in MODE_PROCESS; any other mode gets
                // the general error title.
                builder.setMessage(errors).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(importTask.getMode() == DataImportTask.MODE_PROCESS ? R.string.import_ical_failure : R.string.error_title);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();

                alert.show();
            }
        } else if(task instanceof DownloadTask) {

            DownloadTask downloadTask = (DownloadTask)task;

            // Without an error message, result is read as the Uri of the downloaded file.
            if(!downloadTask.hasErrorMessage()) {
                switch(downloadTask.getResultCode()) {
                case DOWNLOAD_ICALENDAR:

                    // The downloaded file then goes through the same check and import as a locally
                    // chosen .ics file.
                    importICalendar(((Uri)result).getPath());
                    break;
                }
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.msg_download_error_title)
                .setMessage(downloadTask.getErrorMessage())
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();

                alert.show();
            }

        } else if(task instanceof ExcelImporterTask) {

            final String errors;
            if(result == null)
                errors = "";
            else
                errors = (String)result;

            ExcelImporterTask importTask = (ExcelImporterTask)task;

            // Same handling as the iCalendar branch, with the Excel messages.
            if(errors.length() == 0) {

                Toast.makeText(this, R.string.import_excel_success, Toast.LENGTH_SHORT).show();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.import_excel_success).setCancelable(false).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.info_title);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                refresh();
                            }
                        });
                AlertDialog alert = builder.create();

                alert.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(errors).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(importTask.getMode() == DataImportTask.MODE_PROCESS ? R.string.import_excel_failure : R.string.error_title);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();

                alert.show();
            }
        } else if(task instanceof SyncContactsTask) {

            // Runs whatever the sync result was, reopening the screen on the members tab so the
            // synced data shows.
            refresh(TAB_MEMBERS_INDEX);
        }
    }

    /**
     * Progress callbacks from the tasks are ignored here; this activity shows no progress of its
     * own.
     */
    @Override
    public void onMaximumUpdate(int max) {}

    @Override
    public void onProgressUpdate(int value) {}
}
