/*
 * Lists a team's events grouped by month. QueryEventsTask runs the query on every onResume and
 * after each delete. onPostQuery keeps the cursor open as mCursor and records the row positions of
 * each month in mMonths and mPositions. MonthAdapter reads those lists, moving the one shared
 * cursor to a stored position for each child, and mBinder makes and fills the row views from it. A
 * cursor is closed when the next one replaces it, or in onDestroy.
 */
package com.ixlatec.team.sport.event;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.TextView;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.email.EmailSender;
import com.ixlatec.team.sport.location.Locations;
import com.ixlatec.team.sport.sms.SmsSender;
import com.ixlatec.team.sport.team.TeamQueryTaskListener;
import com.ixlatec.team.sport.util.DateTimeLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The team's events grouped by month, each row shown as the calendar's day list shows it. A tap
 * edits the event; the empty view adds one; the context menu and the options menu are those of
 * the calendar.
 */
public class EventExpandableListActivity extends ExpandableListActivity implements TeamQueryTaskListener, View.OnClickListener {
	private static final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");

	/**
	 * mTeamId is -1 when ID_TEAM is missing. The empty view then shows a message instead of adding
	 * an event, the options menu is left out, and EventAdapter gets true as its last argument.
	 */
	private long mTeamId;
	private Cursor mCursor;
	private EventAdapter mBinder;
	private final ArrayList<String> mMonths = new ArrayList<String>();
	/**
	 * mPositions.get(g).get(c) is the cursor position of child c in month g. The list runs
	 * parallel to mMonths.
	 */
	private final ArrayList<ArrayList<Integer>> mPositions = new ArrayList<ArrayList<Integer>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eventexpandlist);
		mTeamId = getIntent().getLongExtra("ID_TEAM", -1);
		TextView empty = (TextView) findViewById(android.R.id.empty);
		if (mTeamId >= 0) {
			empty.setOnClickListener(this);
		} else {
			empty.setText(R.string.no_events_title);
		}
		// Binds the rows as the calendar's day list does; it holds no cursor of its own.
		mBinder = new EventAdapter(this, null, R.layout.eventlist_item, new String[] {}, new int[] {}, true, mTeamId < 0);
		setListAdapter(new MonthAdapter());
		registerForContextMenu(getExpandableListView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Querying on every resume shows edits made in EventEditActivity after returning.
		new QueryEventsTask().execute(this);
	}

	@Override
	protected void onDestroy() {
		// The cursor stays open for the adapter's lifetime, so it is closed only here or when
		// replaced.
		if (mCursor != null) {
			mCursor.close();
		}
		super.onDestroy();
	}

	@Override
	public long getTeamId() {
		return mTeamId;
	}

	@Override
	public String getWhereClause() {
		return null;
	}

	@Override
	public void onPostQuery(Cursor cursor) {
		// The old cursor is closed before the new one takes its place.
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = cursor;
		mMonths.clear();
		mPositions.clear();
		// The new cursor starts before its first row, so this loop visits every row once.
		while (cursor.moveToNext()) {
			String month = monthFormat.format(DateTimeLib.parseSQLiteDate(cursor.getString(EventColumns.EVENT_DATE_INDEX)));
			// Only consecutive rows of the same month share a group, so the grouping follows the
			// cursor's order. Rows 0 and 1 in one month and row 2 in the next give mPositions [[0,
			// 1], [2]].
			if (!month.equals(mMonths.isEmpty() ? null : mMonths.get(mMonths.size() - 1))) {
				mMonths.add(month);
				mPositions.add(new ArrayList<Integer>());
			}
			mPositions.get(mPositions.size() - 1).add(cursor.getPosition());
		}
		((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
		// Every month is expanded after each refresh.
		for (int g = 0; g < mMonths.size(); g++) {
			getExpandableListView().expandGroup(g);
		}
	}

	/**
	 * The empty view adds an event to the team.
	 */
	@Override
	public void onClick(View v) {
		// This listener is set only when a team id was given, so the new event always has a team.
		startActivity(new Intent(this, EventEditActivity.class).putExtra(EventEditActivity.EXTRA_ID_TEAM, mTeamId));
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// id comes from getChildId, which is the event's _id.
		startActivity(new Intent(this, EventEditActivity.class).putExtra(EventEditActivity.EXTRA_ID_EVENT, id));
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only event rows get a menu; month headers get none.
		long packed = ((ExpandableListContextMenuInfo) menuInfo).packedPosition;
		if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			return;
		}
		getMenuInflater().inflate(R.menu.context_menu_event, menu);
		// moveTo places the shared cursor on this child's row, and Event reads that row at once.
		Event event = new Event(moveTo(ExpandableListView.getPackedPositionGroup(packed), ExpandableListView.getPackedPositionChild(packed)));
		menu.setHeaderTitle(event.getLabelOrDefault(this));
		// Maps is offered only for an event with a location id above 0. SMS is offered only on
		// devices with telephony.
		menu.findItem(R.id.open_maps).setVisible(event.idLocation > 0);
		menu.findItem(R.id.send_sms).setVisible(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu exists only for child rows, so this id is always an event's _id.
		long id = ((ExpandableListContextMenuInfo) item.getMenuInfo()).id;
		if (item.getItemId() == R.id.delete_event) {
			Events.deleteEvent(this, id);
			new QueryEventsTask().execute(this);
		} else if (item.getItemId() == R.id.edit_event) {
			startActivity(new Intent(this, EventEditActivity.class).putExtra(EventEditActivity.EXTRA_ID_EVENT, id));
		} else if (item.getItemId() == R.id.send_email) {
			EmailSender.sendMail(this, mTeamId, id);
		} else if (item.getItemId() == R.id.send_sms) {
			SmsSender.sendSms(this, mTeamId, id);
		} else if (item.getItemId() == R.id.open_maps) {
			// The event is read again by id instead of from the shared cursor, and that cursor is
			// closed once idLocation is read.
			Cursor c = Events.getEventCursor(this, id);
			Locations.openInMaps(this, new Event(c).idLocation);
			c.close();
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no team, no options menu is added, so the delete-all action cannot run with -1.
		if (mTeamId >= 0) {
			getMenuInflater().inflate(R.menu.eventlist_options_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_remove_all) {
			// Requerying rebuilds the months from the now smaller result.
			Events.deleteAllEventsFromTeam(this, mTeamId);
			new QueryEventsTask().execute(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private Cursor moveTo(int groupPosition, int childPosition) {
		// Every caller moves the same cursor, so a row must be read before the next moveTo.
		mCursor.moveToPosition(mPositions.get(groupPosition).get(childPosition));
		return mCursor;
	}

	/**
	 * Months as groups, their events as children.
	 */
	private class MonthAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			return mMonths.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mPositions.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mMonths.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return moveTo(groupPosition, childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group ids are indexes and child ids are event ids, which is what hasStableIds
			// promises.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The child id is the event's _id at EventColumns.EVENT_ID_INDEX.
			return moveTo(groupPosition, childPosition).getLong(EventColumns.EVENT_ID_INDEX);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The group layout's root view is a TextView, which the cast on the next line
				// relies on.
				convertView = LayoutInflater.from(EventExpandableListActivity.this).inflate(R.layout.memberexpandlist_group, parent, false);
			}
			((TextView) convertView).setText(mMonths.get(groupPosition));
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			Cursor c = moveTo(groupPosition, childPosition);
			if (convertView == null) {
				// newView runs only when no view is recycled. bindView fills the row on every
				// call.
				convertView = mBinder.newView(EventExpandableListActivity.this, c, parent);
			}
			mBinder.bindView(convertView, EventExpandableListActivity.this, c);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable for onChildClick to open an event.
			return true;
		}
	}
}
