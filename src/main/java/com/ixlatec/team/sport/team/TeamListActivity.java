/*
 * Lists every team by name from a cursor reloaded on each resume, opens the team screen on a tap,
 * and runs the options menu's actions. Adding a team, choosing a backup folder and choosing a
 * restore file each start another activity for a result. onActivityResult then inserts the team or
 * starts the XML export or import task with the returned path. The import task reports back
 * through onTaskExecuted, which reloads the list on success.
 */
package com.ixlatec.team.sport.team;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.ixlatec.dialog.file.FileDialog;
import com.ixlatec.dialog.folder.FolderDialog;
import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.TaskListener;
import com.ixlatec.team.sport.TeamActivity;
import com.ixlatec.team.sport.backup.TeamCoachXmlExportTask;
import com.ixlatec.team.sport.db.DatabaseEntities;
import com.ixlatec.team.sport.db.DatabaseHelper;
import com.ixlatec.team.sport.dialog.InputTextPrompt;
import com.ixlatec.team.sport.settings.SettingsActivity;
import com.ixlatec.team.sport.restore.TeamCoachXmlImportTask;

/**
 * The start: the teams, a tap opening the team's screen. The options menu adds a team, opens the
 * settings, and backs up or restores all the data as XML.
 */
public class TeamListActivity extends ListActivity implements TaskListener {
	/**
	 * Request codes told apart in onActivityResult; each belongs to one options menu action.
	 */
	private static final int RESULT_NEW_TEAM = 1;
	private static final int RESULT_SELECT_BACKUP_FOLDER = 2;
	private static final int RESULT_SELECT_RESTORE_FILE = 3;

	private SimpleCursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_list);
		// The shared list layout holds an add button that this screen hides; new teams come from
		// the options menu instead.
		findViewById(R.id.add_item).setVisibility(View.GONE);
		// Starts without a cursor, which showTeams supplies in onResume; only the name column is
		// bound, into the platform's one-line list item.
		mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, new String[] { TeamColumns.NAME },
				new int[] { android.R.id.text1 });
		setListAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Querying again on every resume picks up teams added or restored while another screen was
		// in front.
		showTeams();
	}

	private void showTeams() {
		// changeCursor closes the cursor shown before, so repeated calls do not leave cursors
		// open.
		mAdapter.changeCursor(Teams.getTeamsCursor(this));
	}

	@Override
	protected void onDestroy() {
		// Passing null closes the last cursor before the activity goes away.
		mAdapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list id is the row's _id column, because the teams cursor includes _ID.
		startActivity(new Intent(this, TeamActivity.class).putExtra(TeamActivity.EXTRA_ID_TEAM, id));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.team_list_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The folder saved under "export_folder" in the "export" preferences, or else the external
		// storage root, is where both the folder chooser and the file chooser start.
		String startPath = getSharedPreferences("export", MODE_PRIVATE).getString("export_folder",
				Environment.getExternalStorageDirectory().getAbsolutePath());
		if (item.getItemId() == R.id.menu_new_team) {
			startActivityForResult(new Intent(this, InputTextPrompt.class).putExtra(InputTextPrompt.EXTRA_PROMPT,
					getString(R.string.team_name)), RESULT_NEW_TEAM);
		} else if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (item.getItemId() == R.id.menu_backup) {
			startActivityForResult(new Intent(this, FolderDialog.class).putExtra(FileDialog.ACTIVITY_TITLE,
					getString(R.string.menu_backup)).putExtra(FileDialog.START_PATH, startPath), RESULT_SELECT_BACKUP_FOLDER);
		} else if (item.getItemId() == R.id.menu_restore) {
			// The regular expression limits the chooser to file names ending in .xml.
			startActivityForResult(new Intent(this, FileDialog.class).putExtra(FileDialog.ACTIVITY_TITLE,
					getString(R.string.menu_restore)).putExtra(FileDialog.START_PATH, startPath)
					.putExtra(FileDialog.FILENAME_REGEXP, ".*\\.xml"), RESULT_SELECT_RESTORE_FILE);
		} else {
			// Items not handled here go to the platform; every handled item returns true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled prompt or chooser does nothing; data is only read after RESULT_OK.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == RESULT_NEW_TEAM) {
			ContentValues values = new ContentValues();
			// The typed name is trimmed of surrounding spaces before the insert.
			values.put(TeamColumns.NAME, data.getStringExtra(InputTextPrompt.EXTRA_RESULT_TEXT).trim());
			Teams.insertTeam(this, values);
		} else if (requestCode == RESULT_SELECT_BACKUP_FOLDER) {
			// The export takes the database name and the chosen folder as its two parameters.
			new TeamCoachXmlExportTask(this).execute(DatabaseHelper.DATABASE_NAME, data.getStringExtra(FileDialog.RESULT_PATH));
		} else if (requestCode == RESULT_SELECT_RESTORE_FILE) {
			// The import writes through the application's writable database and reports to this
			// activity, which is passed both as the context and as the listener.
			new TeamCoachXmlImportTask(DatabaseEntities.getDatabaseHelper(getApplicationContext()).getWritableDatabase(), this, this)
					.execute(data.getStringExtra(FileDialog.RESULT_PATH));
		}
	}

	/**
	 * Reports the restore as the team screen reports its imports, and lists the restored teams.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void onTaskExecuted(AsyncTask task, Object result) {
		// A null result means the restore succeeded; any other result is the error text shown in
		// the dialog.
		if (result == null) {
			Toast.makeText(this, R.string.restore_success, Toast.LENGTH_SHORT).show();
			showTeams();
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.restore_failure).setMessage((String) result)
					.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).show();
		}
	}

	/**
	 * The restore shows its progress in its own dialog; the list has nothing to update.
	 */
	@Override
	public void onProgressUpdate(int value) {
	}

	@Override
	public void onMaximumUpdate(int max) {
	}
}
