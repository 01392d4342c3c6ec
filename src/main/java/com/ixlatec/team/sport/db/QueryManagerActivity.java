/*
 * Screen for running a typed SQL statement and showing its result as a table. Pressing the execute
 * button clears the old result, opens a private DatabaseHelper (not the shared one from
 * DatabaseEntities), runs the text as a raw query and renders the cursor. Any exception is logged
 * and shown in a modal dialog. The cursor and helper are closed on every path.
 */
package com.ixlatec.team.sport.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.log.Log;

public class QueryManagerActivity extends Activity implements View.OnClickListener {
	
	EditText mSql;
	Button mExecButton;
	TableLayout mResult;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.querymanager);
		
		mSql = (EditText) findViewById(R.id.sql);
		mExecButton = (Button) findViewById(R.id.executeButton);
		mResult = (TableLayout) findViewById(R.id.result);

		mExecButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.executeButton) {
			Cursor c = null;
			DatabaseHelper dbHelper = null;
			// Cleared before the query runs, so a failing statement leaves an empty table rather
			// than the previous result.
			clearResults();
			try {
				dbHelper = new DatabaseHelper(this);
				c = dbHelper.rawQuery(mSql.getText().toString(), null);
				showResults(c);
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), e);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(e.getMessage())
				.setTitle(R.string.info_title)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();				
			} finally {
				if (c != null) {
					c.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
	}
	
	private void clearResults() {
		mResult.removeAllViews();
	}
	
	/**
	 * Renders a grey header row of column names, one white row per record, then a grey footer with
	 * the record count. For a query returning 3 rows of 2 columns, the table gets 5 rows. A null
	 * cursor adds nothing.
	 */
	private void showResults(Cursor c) {
		if (c != null) {
			TableRow row = new TableRow(this);
			row.setBackgroundColor(Color.LTGRAY);
			for (int i = 0; i < c.getColumnCount(); i++) {
				TextView text = new TextView(this);
				text.setText(c.getColumnName(i));
				text.setTextColor(Color.BLACK);
				text.setPadding(7, 4, 7, 4);
				row.addView(text);
			}
			
			mResult.addView(row);
			
			while (c.moveToNext()) {
				row = new TableRow(this);
				row.setBackgroundColor(Color.WHITE);
				for (int i = 0; i < c.getColumnCount(); i++) {
					TextView text = new TextView(this);
					text.setText(c.getString(i));
					text.setTextColor(Color.BLACK);
					text.setPadding(7, 4, 7, 4);
					row.addView(text);
				}
				mResult.addView(row);
			}

			row = new TableRow(this);
			row.setBackgroundColor(Color.LTGRAY);
			
			TextView text = new TextView(this);
			// getCount is read after the loop has stepped through every row; for 3 rows the text
			// is "3 records."
			text.setText(c.getCount() + " records.");
			text.setTextColor(Color.BLACK);
			text.setPadding(7, 4, 7, 4);
			TableRow.LayoutParams params = new TableRow.LayoutParams();
			// The footer cell spans all columns so the count line stretches across the full table
			// width.
			params.span = c.getColumnCount();
			text.setLayoutParams(params);
			row.addView(text);
			
			mResult.addView(row);
		}
	}

}
