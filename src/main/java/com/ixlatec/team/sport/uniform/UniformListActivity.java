/*
 * Shows the uniforms whose idteam matches the team id from the intent, each as a name beside a
 * colour swatch. Uniforms are edited through two dialogs in a row: a name prompt, then a colour
 * picker. Every change writes through Uniforms and then calls refresh, which swaps in a fresh
 * cursor. In pick mode a tap ends the activity with the uniform's id instead of editing.
 */
package com.ixlatec.team.sport.uniform;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ixlatec.color.ColorPickerDialog;
import com.ixlatec.color.OnColorChangedListener;
import com.ixlatec.team.sport.R;

/**
 * The uniforms of the team in ID_TEAM: add, rename and recolour, delete. With the extra PICK, a
 * tap returns the uniform's id in ID_UNIFORM.
 */
public class UniformListActivity extends ListActivity implements View.OnClickListener {
	private static final int MENU_DELETE = 1;

	private boolean mPick;
	private long mTeamId;
	private SimpleCursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_list);
		setTitle(R.string.tab_uniforms);
		mPick = getIntent().getBooleanExtra("PICK", false);
		// -1 when the intent carries no team id.
		mTeamId = getIntent().getLongExtra("ID_TEAM", -1);
		findViewById(R.id.add_item).setOnClickListener(this);
		// A long press opens the context menu, which offers deletion.
		registerForContextMenu(getListView());
		mAdapter = new SimpleCursorAdapter(this, R.layout.uniform_item, null, new String[] { UniformColumns.NAME, UniformColumns.COLOR },
				new int[] { R.id.name, R.id.uniform_color });
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// An ImageView gets a bitmap drawn from the colour int; any other bound view is
				// treated as a TextView and gets the column as text.
				if (view instanceof ImageView) {
					((ImageView) view).setImageBitmap(Uniforms.getColorBitmap(UniformListActivity.this, cursor.getInt(columnIndex)));
				} else {
					((TextView) view).setText(cursor.getString(columnIndex));
				}
				// Returning true tells the adapter the view is already bound, so its default
				// binding is skipped.
				return true;
			}
		});
		setListAdapter(mAdapter);
		refresh();
	}

	private void refresh() {
		// changeCursor closes the previous cursor, so each refresh after a write leaves only the
		// new one open.
		mAdapter.changeCursor(Uniforms.getUniformCursor(this, UniformColumns.QUERY_COLUMNS, "idteam=?",
				new String[] { Long.toString(mTeamId) }));
	}

	@Override
	protected void onDestroy() {
		mAdapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The add button opens the editor for a new uniform, with an empty name and white as the
		// starting colour.
		edit(-1, "", Color.WHITE);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (mPick) {
			setResult(RESULT_OK, new Intent().putExtra("ID_UNIFORM", id));
			finish();
		} else {
			// The adapter's item is its cursor, already moved to this position, so the name and
			// colour come from the tapped row.
			Cursor c = (Cursor) getListAdapter().getItem(position);
			edit(id, c.getString(UniformColumns.UNIFORM_NAME_INDEX), c.getInt(UniformColumns.UNIFORM_COLOR_INDEX));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_DELETE, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context menu holds only the delete item, so the item id is not checked; the
		// long-pressed row's _id comes from the menu info.
		Uniforms.deleteUniform(this, ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id);
		refresh();
		return true;
	}

	/**
	 * Asks for the name, then for the colour; an id of -1 adds a new uniform to the team.
	 */
	private void edit(final long id, String name, final int color) {
		final EditText nameField = new EditText(this);
		nameField.setHint(R.string.uniform_name);
		nameField.setText(name);
		new AlertDialog.Builder(this).setTitle(R.string.uniform_name).setView(nameField)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContentValues values = new ContentValues();
						values.put(UniformColumns.NAME, nameField.getText().toString().trim());
						long uniformId = id;
						// A positive id updates only the name of that row, so id 5 renames row 5;
						// -1 inserts a row with the team and the starting colour, and uniformId
						// becomes the new row's id for the colour step.
						if (id > 0) {
							Uniforms.updateUniform(UniformListActivity.this, id, values);
						} else {
							values.put(UniformColumns.ID_TEAM, mTeamId);
							values.put(UniformColumns.COLOR, color);
							uniformId = Uniforms.insertUniform(UniformListActivity.this, values);
						}
						// The list is refreshed before the colour picker opens, so the new or
						// renamed row already shows behind it.
						refresh();
						pickColor(uniformId, color);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Every colorChanged callback writes the new colour to the uniform's row and reloads the list.
	 */
	private void pickColor(final long id, int color) {
		new ColorPickerDialog(this, new OnColorChangedListener() {
			@Override
			public void colorChanged(int viewId, int newColor, boolean pushHistory) {
				ContentValues values = new ContentValues();
				values.put(UniformColumns.COLOR, newColor);
				Uniforms.updateUniform(UniformListActivity.this, id, values);
				refresh();
			}
		}, color).show();
	}
}
