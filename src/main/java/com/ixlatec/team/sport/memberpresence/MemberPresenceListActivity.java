/*
 * Shows one row per member and event pair from MemberPresences, with a name or date text and a
 * TriToggleButton for the presence. The view binder tags each button with its event and member
 * ids; onClick stores the button's state through MemberPresences.setMemberPresence and requeries
 * mCursor so the rows show the stored values.
 */
package com.ixlatec.team.sport.memberpresence;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.util.DateTimeLib;
import com.ixlatec.widget.TriToggleButton;

/**
 * Presences set one by one: with ID_EVENT and MEMBER_TYPE, those of the event's members of that
 * type; with ID_MEMBER, those of the member at each event of its team. Each row's button cycles
 * unknown (0), present (1) and absent (-1), and stores the new state.
 */
public class MemberPresenceListActivity extends ListActivity implements View.OnClickListener {
	/**
	 * Opened in onCreate, requeried after each stored click and closed in onDestroy.
	 */
	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long eventId = getIntent().getLongExtra("ID_EVENT", -1);
		// When both extras are present, ID_MEMBER wins and ID_EVENT is ignored.
		if (getIntent().hasExtra("ID_MEMBER")) {
			mCursor = MemberPresences.getMemberPresenceCursor(this, null, "member._id=?",
					new String[] { Long.toString(getIntent().getLongExtra("ID_MEMBER", -1)) }, "event.date ASC, event.hour ASC");
		} else {
			// MEMBER_TYPE defaults to 0 and is used both as the title's index into
			// member_type_entries and as the query filter.
			int memberType = getIntent().getIntExtra("MEMBER_TYPE", 0);
			setTitle(getResources().getStringArray(R.array.member_type_entries)[memberType]);
			mCursor = MemberPresences.getMemberPresenceCursorByEvent(this, eventId, memberType);
		}
		// Decides what the "name" column shows: the event's date and time when listing one member,
		// the shirt and name otherwise.
		final boolean byMember = getIntent().hasExtra("ID_MEMBER");
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.memberpresence_item, mCursor,
				new String[] { "name", "present" }, new int[] { R.id.name, R.id.presence });
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// The "present" column is bound to the button; its tag is {eventId, memberId},
				// which onClick reads back in that order.
				if (view instanceof TriToggleButton) {
					TriToggleButton button = (TriToggleButton) view;
					button.setState(cursor.getInt(MemberPresenceColumns.MEMBERPRESENCE_PRESENT_INDEX));
					button.setTag(new long[] { cursor.getLong(MemberPresenceColumns.MEMBERPRESENCE_ID_EVENT_INDEX),
							cursor.getLong(MemberPresenceColumns.MEMBERPRESENCE_ID_MEMBER_INDEX) });
					button.setOnClickListener(MemberPresenceListActivity.this);
				} else if (byMember) {
					((TextView) view).setText(DateTimeLib.formatListDate(MemberPresenceListActivity.this,
							DateTimeLib.parseSQLiteDate(cursor.getString(MemberPresenceColumns.MEMBERPRESENCE_DATE_INDEX))) + " "
							+ DateTimeLib.formatListTime(MemberPresenceListActivity.this,
									DateTimeLib.parseSQLiteTime(cursor.getString(MemberPresenceColumns.MEMBERPRESENCE_HOUR_INDEX))));
				} else {
					// A shirt "7" puts "7. " before the name; a null or empty shirt shows the name
					// alone.
					String shirt = cursor.getString(MemberPresenceColumns.MEMBERPRESENCE_SHIRT_INDEX);
					((TextView) view).setText(((shirt != null && shirt.length() > 0) ? shirt + ". " : "") + cursor.getString(columnIndex));
				}
				// Returning true for every column tells the adapter not to run its default
				// binding.
				return true;
			}
		});
		setListAdapter(adapter);
		// The event editor reads its presence counts again on RESULT_OK.
		setResult(RESULT_OK);
	}

	@Override
	protected void onDestroy() {
		// The cursor belongs to this activity and is closed only here.
		mCursor.close();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		long[] eventAndMember = (long[]) v.getTag();
		// Deletes the stored presence of this pair and inserts the state the button reports, then
		// requery rebuilds the rows from the database.
		MemberPresences.setMemberPresence(this, eventAndMember[0], eventAndMember[1], ((TriToggleButton) v).getState());
		mCursor.requery();
	}
}
