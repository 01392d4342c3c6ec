/*
 * Backs a two-level checkable list in which each group map is a member, shown by its "shirt" and
 * "name" values, and each child map is one of that member's e-mail addresses, shown by its type
 * label and "email" value. Selection is kept as a "true"/"false" string under ITEM_SELECTED inside
 * those same maps, so the caller's lists carry the state and getSelectedChildIds reads it back.
 * Each row view stores its group and child positions in text views. onClick reads those positions
 * from the clicked checkbox's parent to find which map to change. Checking a group selects or
 * clears all of its children, and a child's change can check or clear its group.
 */
package com.ixlatec.team.sport.memberemail;

import android.content.Context;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixlatec.team.sport.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MemberEmailPickerAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
	private ExpandableListView 						listView;
	private Context           						context;
	private ArrayList<HashMap<String, String>> 		groups;
	/**
	 * children.get(g) holds the child maps of groups.get(g), so both lists must stay aligned index
	 * by index.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> children;
	/**
	 * A map without this key counts as unselected, because every read compares it with "true".
	 */
	public static final String                      ITEM_SELECTED = "selected";

	public MemberEmailPickerAdapter(Context context, ExpandableListView listview,
			ArrayList<HashMap<String, String>> groups,
			ArrayList<ArrayList<HashMap<String, String>>> children) {
		this.context  = context;
		this.listView = listview;
		this.groups   = groups;
		this.children = children;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Returns -1 when "_id" is missing or not a number; for example, a null "_id" makes
		// parseLong throw, and the exception is caught.
		long val = -1;
		try {
			val = Long.parseLong((String)((HashMap<String, String>)getChild(groupPosition, childPosition)).get("_id"));
		} catch (Exception ex) {ex.printStackTrace();}
		return val;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		TextView  tv;
		CheckBox  check;
		HashMap<String, String> child = (HashMap<String, String>)getChild(groupPosition, childPosition);
		// A recycled row keeps its previous row's text and check state, so every field below is
		// set again on each bind.
		if (convertView == null) {
			final LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.memberpicker_child_item, null);
		}
		tv = (TextView)convertView.findViewById(R.id.type);
		// The child's "type" value must be an integer string, otherwise parseInt throws here.
		String label = getTypeLabel(Integer.parseInt(child.get("type"))).toString();
		tv.setText(label);
		tv = (TextView)convertView.findViewById(R.id.value);
		tv.setText(child.get("email"));
		// onClick reads these positions back to find which map the clicked checkbox belongs to.
		tv = (TextView)convertView.findViewById(R.id.grouppos);
		tv.setText(Integer.toString(groupPosition));
		tv = (TextView)convertView.findViewById(R.id.childpos);
		tv.setText(Integer.toString(childPosition));
		check = (CheckBox)convertView.findViewById(R.id.check);
		check.setOnClickListener(this);
		// The state is rebound from the map rather than kept in the view, so a recycled checkbox
		// never shows another row's choice.
		check.setChecked("true".equals(child.get(ITEM_SELECTED)));
		return convertView;
	}

	/**
	 * The label of an e-mail type; a picker of other contact data gives the labels of its kind.
	 */
	protected CharSequence getTypeLabel(int type) {
		return ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), type, "");
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		long val = -1;
		try {
			val = Long.parseLong((String)((HashMap<String, String>)getGroup(groupPosition)).get("_id"));
		} catch (Exception ex) {ex.printStackTrace();}
		return val;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TextView tv;
		CheckBox check;
		HashMap<String, String> group = (HashMap<String, String>)getGroup(groupPosition);
		if (convertView == null) {
			final LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.memberpicker_group_item, null);
		}
		tv = (TextView)convertView.findViewById(R.id.shirt);
		tv.setText(group.get("shirt"));
		tv = (TextView)convertView.findViewById(R.id.name);
		tv.setText(group.get("name"));
		tv = (TextView)convertView.findViewById(R.id.grouppos);
		tv.setText(Integer.toString(groupPosition));
		check = (CheckBox)convertView.findViewById(R.id.check);
		check.setOnClickListener(this);
		check.setChecked("true".equals(group.get(ITEM_SELECTED)));
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from each map's "_id" value and not from list positions.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onClick(View v) {
		// The checkbox must be a direct child of the row layout, whose id R.id.group or R.id.child
		// tells which kind of row was clicked.
		View    parent = (View)v.getParent();
		boolean selected;
		String  grouppos;
		String	childpos;
		int     pos;
		if (parent.getId() == R.id.group) {
			grouppos = ((TextView)parent.findViewById(R.id.grouppos)).getText().toString();
			// An empty position text leaves every map unchanged.
			if (grouppos.length() > 0) {
				pos = Integer.parseInt(grouppos);
				int c;
				selected = ((CheckBox)v).isChecked();
				HashMap<String, String> group = (HashMap<String, String>)getGroup(pos);
				group.put(ITEM_SELECTED, Boolean.toString(selected));
				ArrayList<HashMap<String, String>> childs = children.get(pos);
				// Copies the group's new state to each child, and invalidateViews rebinds the
				// visible rows so their checkboxes show it.
				for(c=0;c<childs.size();c++) childs.get(c).put(ITEM_SELECTED, Boolean.toString(selected));
				listView.invalidateViews();
			}
		} else if (parent.getId() == R.id.child) {
			grouppos = ((TextView)parent.findViewById(R.id.grouppos)).getText().toString();
			if (grouppos.length() > 0) {
				int j;
				pos = Integer.parseInt(grouppos);
				childpos = ((TextView)parent.findViewById(R.id.childpos)).getText().toString();
				if (childpos.length() > 0) {
					j        = Integer.parseInt(childpos);
					selected = ((CheckBox)v).isChecked();
					HashMap<String, String> child = (HashMap<String, String>)getChild(pos, j);
					child.put(ITEM_SELECTED, Boolean.toString(selected));
					// For example, with three children of which two are already "true", checking
					// the third finds all three true and checks the group; a child without the key
					// stops this.
					if (selected) {
						// check if all child are checked, and if yes, then check parent
						boolean all = true;
						int c;
						ArrayList<HashMap<String, String>> childs = children.get(pos);
						for(c=0;c<childs.size();c++) {
							if (!"true".equals(childs.get(c).get(ITEM_SELECTED))) {
								all = false;
								break;
							}
						}
						if (all) {
							HashMap<String, String> group = (HashMap<String, String>)getGroup(pos);
							group.put(ITEM_SELECTED, Boolean.toString(true));
							listView.invalidateViews();
						}
					} else {
						// uncheck parent
						HashMap<String, String> group = (HashMap<String, String>)getGroup(pos);
						// The list is redrawn only when the group was actually checked before.
						if ("true".equals(group.get(ITEM_SELECTED))) {
							group.put(ITEM_SELECTED, Boolean.toString(false));
							listView.invalidateViews();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Walks the groups in order and each group's children in order, collecting the "_id" of every
	 * child marked "true"; returns an empty list when nothing is selected.
	 */
	public ArrayList<String> getSelectedChildIds() {
		int g, c;
		ArrayList<String> selectedChilds = new ArrayList<String>();
		for(g=0;g<children.size();g++) {
			ArrayList<HashMap<String, String>> childs = children.get(g);
			for(c=0;c<childs.size();c++) {
				if ("true".equals(childs.get(c).get(ITEM_SELECTED))) selectedChilds.add(childs.get(c).get("_id"));
			}
		}
		return selectedChilds;
	}

}
