/*
 * Lists a team's members that have detail rows and lets the user check some of those rows.
 * onCreate starts QueryMembersTask with this activity as listener; the task reads getTeamId and
 * getWhereClause and hands the members cursor to onPostQuery. That method builds one group per
 * member and one child per detail row, shows the adapter and expands every group. Subclasses
 * switch the detail table, its cursor and the adapter through getDetailTable, getDetailCursor and
 * createAdapter.
 */
package com.ixlatec.team.sport.memberemail;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.member.MemberColumns;
import com.ixlatec.team.sport.member.QueryMembersTask;
import com.ixlatec.team.sport.team.TeamQueryTaskListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The members of the team in EXTRA_ID_TEAM that have e-mail addresses, each with its addresses to
 * check. OK returns the ids of the checked address rows in EXTRA_SELECTED_IDS with RESULT_OK.
 */
public class MemberEmailPicker extends Activity implements TeamQueryTaskListener, View.OnClickListener {
	public static final String EXTRA_ID_TEAM = "ID_TEAM";
	public static final String EXTRA_SELECTED_IDS = "SELECTED_IDS";

	protected ExpandableListView mListView;
	private MemberEmailPickerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memberpicker);
		mListView = (ExpandableListView) findViewById(R.id.memberlist);
		mListView.setEmptyView(findViewById(R.id.memberlistempty));
		findViewById(R.id.okayButton).setOnClickListener(this);
		findViewById(R.id.cancelButton).setOnClickListener(this);
		new QueryMembersTask().execute(this);
	}

	@Override
	public long getTeamId() {
		// Without the extra this is -1, and QueryMembersTask then adds no team filter.
		return getIntent().getLongExtra(EXTRA_ID_TEAM, -1);
	}

	@Override
	public String getWhereClause() {
		// Keeps only members with at least one detail row; for team 5 the task builds "idteam=?
		// AND (_id IN (SELECT idmember FROM memberemail))".
		return "_id IN (SELECT idmember FROM " + getDetailTable() + ")";
	}

	protected String getDetailTable() {
		return "memberemail";
	}

	/**
	 * The member's rows to pick from, with the id in column 0, the value in 2 and the type in 3.
	 */
	protected Cursor getDetailCursor(long memberId) {
		return MemberEmails.getMemberEmailCursorByMember(this, memberId);
	}

	protected MemberEmailPickerAdapter createAdapter(ArrayList<HashMap<String, String>> groups,
			ArrayList<ArrayList<HashMap<String, String>>> children) {
		return new MemberEmailPickerAdapter(this, mListView, groups, children);
	}

	@Override
	public void onPostQuery(Cursor members) {
		ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> children = new ArrayList<ArrayList<HashMap<String, String>>>();
		while (members.moveToNext()) {
			HashMap<String, String> group = new HashMap<String, String>();
			group.put("_id", members.getString(MemberColumns.MEMBER_ID_INDEX));
			group.put("shirt", members.getString(MemberColumns.MEMBER_SHIRT_INDEX));
			group.put("name", members.getString(MemberColumns.MEMBER_NAME_INDEX));
			groups.add(group);
			ArrayList<HashMap<String, String>> details = new ArrayList<HashMap<String, String>>();
			Cursor c = getDetailCursor(members.getLong(MemberColumns.MEMBER_ID_INDEX));
			while (c.moveToNext()) {
				HashMap<String, String> child = new HashMap<String, String>();
				// Values are read by position, so any detail cursor must put the row id at 0, the
				// value at 2 and the type at 3; the value is stored under "email" whatever the
				// table is.
				child.put("_id", c.getString(0));
				child.put("email", c.getString(2));
				child.put("type", c.getString(3));
				details.add(child);
			}
			// Each member's detail cursor is closed before the next member is read.
			c.close();
			children.add(details);
		}
		// This method owns the members cursor it receives and closes it after the loop.
		members.close();
		mAdapter = createAdapter(groups, children);
		mListView.setAdapter(mAdapter);
		// Every group starts expanded, so all detail rows are visible at once.
		for (int g = 0; g < groups.size(); g++) {
			mListView.expandGroup(g);
		}
		findViewById(R.id.progressContainer).setVisibility(View.GONE);
		findViewById(R.id.contactList).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// mAdapter is null until onPostQuery has run, so OK pressed earlier ends with
		// RESULT_CANCELED like Cancel.
		if (v.getId() == R.id.okayButton && mAdapter != null) {
			setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_SELECTED_IDS, mAdapter.getSelectedChildIds()));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
