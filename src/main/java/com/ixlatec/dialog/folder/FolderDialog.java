/*
 * Reuses FileDialog's listing, but accepts rejects every file, so only folders and the root and
 * "../" rows appear. FolderAdapter also binds ITEM_SELECTED to a check on each row and reports
 * changes through onItemSelect and onItemDeselect. Those set or clear mSelected, and the inherited
 * Select returns mSelected, or mCurrentDir when none is checked. New swaps the select bar for a
 * name field with Create and Cancel.
 */
package com.ixlatec.dialog.folder;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.ixlatec.dialog.SelectionList;
import com.ixlatec.dialog.file.FileDialog;
import com.ixlatec.filedialog.R;

import java.io.File;

/**
 * Browses the folders of the file system and returns the chosen one in RESULT_PATH with RESULT_OK:
 * the folder whose radio button is checked, else the folder shown. New makes a folder in it.
 */
public class FolderDialog extends FileDialog implements SelectionList {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.fdButtonNew).setVisibility(View.VISIBLE);
		// Select is usable at once because the folder shown is itself a valid answer.
		findViewById(R.id.fdButtonSelect).setEnabled(true);
	}

	@Override
	protected int getLayout() {
		return R.layout.folder_dialog_main;
	}

	@Override
	protected boolean accepts(File file) {
		// Returning false hides every file. showDir adds folders without asking this method.
		return false;
	}

	@Override
	protected ListAdapter createAdapter() {
		return new FolderAdapter(this, this, mItems, R.layout.folder_dialog_row, new String[] { ITEM_KEY, ITEM_IMAGE,
				ITEM_SELECTED }, new int[] { R.id.fdrowtext, R.id.ifdrowimage, R.id.check });
	}

	@Override
	public void onItemSelect(View view, int position) {
		// The position indexes mFiles, which runs parallel to the mItems list given to the
		// adapter.
		mSelected = mFiles.get(position);
	}

	@Override
	public void onItemDeselect(View view, int position) {
		mSelected = null;
	}

	@Override
	public void onClick(View v) {
		View create = findViewById(R.id.fdLinearLayoutCreate);
		View select = findViewById(R.id.fdLinearLayoutSelect);
		if (v.getId() == R.id.fdButtonNew) {
			select.setVisibility(View.GONE);
			create.setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.fdButtonCancel) {
			create.setVisibility(View.GONE);
			select.setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.fdButtonCreate) {
			EditText name = (EditText) findViewById(R.id.fdEditTextFile);
			// The typed name is trimmed and resolved against the folder shown.
			File folder = new File(mCurrentDir, name.getText().toString().trim());
			if (folder.exists()) {
				Toast.makeText(this, R.string.folder_already_exists, Toast.LENGTH_SHORT).show();
			} else if (!folder.mkdir()) {
				Toast.makeText(this, R.string.folder_creation_failed, Toast.LENGTH_SHORT).show();
			} else {
				name.setText("");
				create.setVisibility(View.GONE);
				select.setVisibility(View.VISIBLE);
				// The folder is relisted so the new one appears. showDir also clears any checked
				// folder.
				showDir(mCurrentDir);
			}
		} else {
			// Select and any other view fall through to FileDialog's handling.
			super.onClick(v);
		}
	}
}
