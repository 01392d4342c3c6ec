/*
 * Shows one folder at a time and returns a chosen file's absolute path. showDir refills two lists,
 * mFiles and mItems, that share positions, so a clicked row's position also indexes its File.
 * onListItemClick either opens a folder or records the chosen file, and Select passes that file to
 * returnPath, or the folder shown when nothing is chosen. Subclasses change the layout, the file
 * filter and the row adapter through getLayout, accepts and createAdapter.
 */
package com.ixlatec.dialog.file;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlatec.filedialog.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Browses the file system and returns the chosen file's path in RESULT_PATH with RESULT_OK. Only
 * the files whose name matches FILENAME_REGEXP are listed, folders first.
 */
public class FileDialog extends ListActivity implements View.OnClickListener {
	public static final String ACTIVITY_TITLE = "ACTIVITY_TITLE";
	public static final String START_PATH = "START_PATH";
	public static final String FILENAME_REGEXP = "FILENAME_REGEXP";
	public static final String RESULT_PATH = "RESULT_PATH";

	/**
	 * These are the keys of each row's map. SimpleAdapter here binds only the label and image. The
	 * selectable and selected flags are stored for adapters that map them, as FolderDialog's does
	 * with ITEM_SELECTED.
	 */
	protected static final String ITEM_KEY = "key";
	protected static final String ITEM_IMAGE = "image";
	protected static final String ITEM_SELECTABLE = "selectable";
	protected static final String ITEM_SELECTED = "selected";

	/**
	 * Entry i of mFiles is the File for row i of mItems. addItem is the only code that appends,
	 * and it adds to both lists, which keeps them the same length.
	 */
	protected List<File> mFiles = new ArrayList<File>();
	protected List<Map<String, Object>> mItems = new ArrayList<Map<String, Object>>();
	protected File mCurrentDir;
	protected File mSelected;
	protected TextView mPath;
	private Pattern mPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		if (getIntent().hasExtra(ACTIVITY_TITLE)) {
			setTitle(getIntent().getStringExtra(ACTIVITY_TITLE));
		}
		String regexp = getIntent().getStringExtra(FILENAME_REGEXP);
		// matches() tests the whole name, ignoring case. So ".*\\.txt" accepts "Notes.TXT", but
		// "\\.txt" alone matches no name longer than four characters. With no extra the pattern is
		// null and every file is accepted.
		mPattern = (regexp == null) ? null : Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
		mPath = (TextView) findViewById(R.id.path);
		// New stays hidden and Select stays disabled until a file is picked. FolderDialog shows
		// New and enables Select right after this.
		findViewById(R.id.fdButtonNew).setOnClickListener(this);
		findViewById(R.id.fdButtonSelect).setOnClickListener(this);
		findViewById(R.id.fdButtonCreate).setOnClickListener(this);
		findViewById(R.id.fdButtonCancel).setOnClickListener(this);
		findViewById(R.id.fdButtonNew).setVisibility(View.GONE);
		findViewById(R.id.fdButtonSelect).setEnabled(false);

		String start = getIntent().getStringExtra(START_PATH);
		File dir = new File((start == null) ? Environment.getExternalStorageDirectory().getAbsolutePath() : start);
		// Climbs from the start path to the nearest existing folder. For example, "/mnt/a/b.txt"
		// opens "/mnt/a". A path that does not exist climbs too, because isDirectory is false for
		// it. If no ancestor is a folder, the loop ends at null and "/" is used.
		while (dir != null && !dir.isDirectory()) {
			dir = dir.getParentFile();
		}
		showDir((dir == null) ? new File("/") : dir);
	}

	protected int getLayout() {
		return R.layout.file_dialog_main;
	}

	/**
	 * showDir asks this only about entries that are not folders, so the isDirectory test matters
	 * only to other callers.
	 */
	protected boolean accepts(File file) {
		return file.isDirectory() || mPattern == null || mPattern.matcher(file.getName()).matches();
	}

	/**
	 * Each row binds ITEM_KEY to the text view and ITEM_IMAGE, a drawable id, to the image view.
	 */
	protected ListAdapter createAdapter() {
		return new SimpleAdapter(this, mItems, R.layout.file_dialog_row, new String[] { ITEM_KEY, ITEM_IMAGE },
				new int[] { R.id.fdrowtext, R.id.fdrowimage });
	}

	/**
	 * Lists the folder: the root, its parent, then its folders and accepted files by name.
	 */
	protected void showDir(File dir) {
		// The previous choice is cleared because it belongs to the folder being left. Select then
		// falls back to mCurrentDir.
		mCurrentDir = dir;
		mSelected = null;
		mPath.setText(getString(R.string.location) + ": " + dir.getAbsolutePath());
		mFiles.clear();
		mItems.clear();
		// The root and "../" rows are added only when the folder has a parent, so at "/" the list
		// starts with its contents. Both rows are marked not selectable.
		if (dir.getParentFile() != null) {
			addItem(new File("/"), getString(R.string.root), R.drawable.root, false);
			addItem(dir.getParentFile(), "../", R.drawable.level_up, false);
		}
		// listFiles returns null when the folder cannot be listed. The list then holds only the
		// root and parent rows.
		File[] files = dir.listFiles();
		if (files != null) {
			// Entries are sorted by path, which within one folder means by name. The two loops
			// that follow put every folder before any file.
			Arrays.sort(files);
			for (File folder : files) {
				if (folder.isDirectory()) {
					// An unreadable folder is still listed, with another icon and as not
					// selectable. Clicking it shows a toast instead of opening it.
					addItem(folder, folder.getName(), folder.canRead() ? R.drawable.folder : R.drawable.folder_noaccess, folder.canRead());
				}
			}
			for (File file : files) {
				if (!file.isDirectory() && accepts(file)) {
					addItem(file, file.getName(), R.drawable.file, true);
				}
			}
		}
		// A new adapter is set over the refilled mItems on every call.
		setListAdapter(createAdapter());
	}

	private void addItem(File file, String label, int image, boolean selectable) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, label);
		item.put(ITEM_IMAGE, image);
		item.put(ITEM_SELECTABLE, selectable);
		item.put(ITEM_SELECTED, false);
		mFiles.add(file);
		mItems.add(item);
	}

	/**
	 * A folder is opened; a file is chosen, and Select then returns it.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position counts the root and "../" rows too, so it lines up with mFiles only because
		// showDir added those rows to both lists.
		File file = mFiles.get(position);
		if (file.isDirectory()) {
			if (file.canRead()) {
				showDir(file);
			} else {
				Toast.makeText(this, R.string.cant_read_folder, Toast.LENGTH_SHORT).show();
			}
		} else {
			mSelected = file;
			// The location line now shows the chosen file, and Select returns it.
			mPath.setText(getString(R.string.location) + ": " + file.getAbsolutePath());
			findViewById(R.id.fdButtonSelect).setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fdButtonSelect) {
			// With no file chosen, for example after showDir cleared the choice, the folder shown
			// is returned instead.
			returnPath((mSelected != null) ? mSelected : mCurrentDir);
		}
	}

	/**
	 * The result carries the absolute path under RESULT_PATH, and the activity finishes.
	 */
	protected void returnPath(File file) {
		setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, file.getAbsolutePath()));
		finish();
	}
}
