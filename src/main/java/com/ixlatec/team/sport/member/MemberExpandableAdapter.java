/*
 * Adapts two parallel lists of string maps to an expandable list, where groups.get(g) is drawn as
 * group row g and children.get(g) holds that group's child rows, so both lists must have the same
 * length and order. Ids come from parsing each map's "_id" as a long, and hasStableIds reports
 * them as stable. Rows are inflated from the layouts that getChildViewLayout and
 * getGroupViewLayout return, which subclasses may override, and are filled through setText.
 */
package com.ixlatec.team.sport.member;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixlatec.team.sport.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Members grouped by type. A group map holds "_id" and "type"; a child map holds every member
 * column by name, and its "_id" is the member id.
 */
public class MemberExpandableAdapter extends BaseExpandableListAdapter {
	protected Context context;
	protected ExpandableListView listView;
	/**
	 * Index g here matches index g of children; the adapter keeps the lists it was given instead
	 * of copying them.
	 */
	protected ArrayList<HashMap<String, String>> groups;
	protected ArrayList<ArrayList<HashMap<String, String>>> children;

	public MemberExpandableAdapter(Context context, ExpandableListView listView, ArrayList<HashMap<String, String>> groups,
			ArrayList<ArrayList<HashMap<String, String>>> children) {
		this.context = context;
		this.listView = listView;
		this.groups = groups;
		this.children = children;
	}

	@Override
	public HashMap<String, String> getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public HashMap<String, String> getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Long.parseLong throws NumberFormatException when "_id" is missing (null) or not numeric,
		// so every map needs a numeric "_id".
		return Long.parseLong(getChild(groupPosition, childPosition).get("_id"));
	}

	@Override
	public long getGroupId(int groupPosition) {
		return Long.parseLong(getGroup(groupPosition).get("_id"));
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	protected int getChildViewLayout() {
		return R.layout.memberexpandlist_child;
	}

	protected int getGroupViewLayout() {
		return R.layout.memberexpandlist_group;
	}

	/**
	 * Shows the shirt, the name and the positions of the member.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled convertView is reused as is, and every text field is rewritten below, so
			// no value from an earlier row stays on screen.
			convertView = LayoutInflater.from(context).inflate(getChildViewLayout(), null);
		}
		HashMap<String, String> child = getChild(groupPosition, childPosition);
		setText(convertView, R.id.shirt, child.get("shirt"));
		setText(convertView, R.id.name, child.get("name"));
		// Non-empty positions are joined in key order with ", ": position1 "GK", position2 "",
		// position3 "DF" gives "GK, DF", and none gives an empty string.
		StringBuilder positions = new StringBuilder();
		for (String key : new String[] { "position1", "position2", "position3" }) {
			String position = child.get(key);
			if (position != null && position.length() > 0) {
				positions.append(positions.length() > 0 ? ", " : "").append(position);
			}
		}
		setText(convertView, R.id.value, positions.toString());
		return convertView;
	}

	/**
	 * Shows the label of the group's member type.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(getGroupViewLayout(), null);
		}
		String type = getGroup(groupPosition).get("type");
		// The stored type is an index into member_type_entries, so type "2" shows the third entry;
		// a non-numeric type or one past the array's end throws.
		setText(convertView, R.id.name, context.getResources().getStringArray(R.array.member_type_entries)[Integer.parseInt(type)]);
		return convertView;
	}

	/**
	 * A layout without the id is skipped rather than failing, so an overriding layout may leave
	 * out any of the fields.
	 */
	private static void setText(View view, int id, String text) {
		TextView tv = (TextView) view.findViewById(id);
		if (tv != null) {
			tv.setText(text);
		}
	}
}
