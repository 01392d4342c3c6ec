/*
 * Lists every location by name and one-line address, and lets the user add, edit, delete or open
 * one in maps. When the activity is started for picking, a tap ends it with the chosen id instead.
 * After each change, refresh swaps a new cursor into the adapter. The edit form is built at run
 * time from LocationColumns.QUERY_COLUMNS, and every field is written back.
 */
package com.ixlatec.team.sport.location;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ixlatec.team.sport.R;

/**
 * The locations shared by all teams: add, edit, delete, open in maps. With the extra PICK, a tap
 * returns the location's id in ID_LOCATION; the long-press menu still edits it.
 */
public class LocationListActivity extends ListActivity implements View.OnClickListener {
	/**
	 * These are the context menu item ids. Any id other than maps or edit falls through to delete.
	 */
	private static final int MENU_DELETE = 1;
	private static final int MENU_MAPS = 2;
	private static final int MENU_EDIT = 3;

	private boolean mPick;
	private SimpleCursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_list);
		setTitle(R.string.tab_locations);
		mPick = getIntent().getBooleanExtra("PICK", false);
		findViewById(R.id.add_item).setOnClickListener(this);
		registerForContextMenu(getListView());
		mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null, new String[] { "name", "street1" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		// The binder gives text2 the joined address rather than only street1. street1 is listed in
		// the from array so that text2 is given a column to bind.
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				((TextView) view).setText((view.getId() == android.R.id.text2) ? Locations.getAddressLine(cursor)
						: cursor.getString(columnIndex));
				return true;
			}
		});
		setListAdapter(mAdapter);
		refresh();
	}

	private void refresh() {
		// changeCursor closes the previous cursor, so each refresh drops the old query.
		mAdapter.changeCursor(Locations.getLocationsCursor(this));
	}

	@Override
	protected void onDestroy() {
		// Swapping in null closes the last cursor.
		mAdapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The add button is the only view that uses this listener, and -1 opens an empty form.
		edit(-1);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (mPick) {
			setResult(RESULT_OK, new Intent().putExtra("ID_LOCATION", id));
			finish();
		} else {
			edit(id);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_EDIT, 0, R.string.menu_edit);
		menu.add(0, MENU_MAPS, 0, R.string.open_in_maps);
		menu.add(0, MENU_DELETE, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu is registered on the list view alone, so this is always its
		// AdapterContextMenuInfo, and the id is the row's _id.
		long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
		if (item.getItemId() == MENU_MAPS) {
			Locations.openInMaps(this, id);
		} else if (item.getItemId() == MENU_EDIT) {
			edit(id);
		} else {
			Locations.deleteLocation(this, id);
			// deleteLocation first clears the location from any event that uses it.
			refresh();
		}
		return true;
	}

	/**
	 * A form with one field for each location column; an id of -1 adds a new location.
	 */
	private void edit(final long id) {
		final String[] columns = LocationColumns.QUERY_COLUMNS;
		final EditText[] fields = new EditText[columns.length];
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		// For -1 no row matches, so every field starts empty.
		Cursor c = Locations.getLocationCursor(this, id);
		boolean found = c.moveToFirst();
		// The loop starts at 1 so that _ID stays out of the form. Each hint is the string resource
		// named "location_" plus the column name, for example location_city.
		for (int i = 1; i < columns.length; i++) {
			fields[i] = new EditText(this);
			fields[i].setHint(getResources().getIdentifier("location_" + columns[i], "string", getPackageName()));
			fields[i].setText(found ? c.getString(i) : "");
			form.addView(fields[i]);
		}
		c.close();
		ScrollView scroll = new ScrollView(this);
		scroll.addView(form);
		new AlertDialog.Builder(this).setTitle(R.string.location).setView(scroll)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContentValues values = new ContentValues();
						for (int i = 1; i < columns.length; i++) {
							values.put(columns[i], fields[i].getText().toString().trim());
						}
						// Saved rows have positive ids, so -1 leads to an insert.
						if (id > 0) {
							Locations.updateLocation(LocationListActivity.this, id, values);
						} else {
							Locations.insertLocation(LocationListActivity.this, values);
						}
						refresh();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
