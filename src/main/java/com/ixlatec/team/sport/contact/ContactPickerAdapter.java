/*
 * Backs an expandable contact picker whose groups are maps holding a letter and whose children are
 * maps holding a contact's id, display name and selection flag, with children.get(g) listing the
 * entries of group g. Each bound child row writes its group and child positions into two text
 * views. The row's check box uses this adapter as its click listener and reads those positions
 * back to store the new checked state in that child's map. getSelectedChildIds then gathers the
 * ids of the children marked selected.
 */
package com.ixlatec.team.sport.contact;

import android.content.Context;
import android.provider.BaseColumns;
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

public class ContactPickerAdapter extends BaseExpandableListAdapter
implements View.OnClickListener {
	/**
	 * Group maps read by position and held by reference; for every group position the view asks
	 * about, children needs a list at the same index.
	 */
	private ArrayList<HashMap<String, String>> groups;
	/**
	 * Child lists indexed by group position; onClick changes the maps inside in place, so the
	 * caller's maps see the selection too.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> children;
	private Context context;
	/**
	 * Key of a group map holding the heading text shown in the letter view.
	 */
	public static final String ITEM_LETTER = "letter";
	/**
	 * Key of a child map whose value is the string "true" or "false"; a missing value counts as
	 * not selected.
	 */
	public static final String ITEM_SELECTED = "selected";
	
	
	public ContactPickerAdapter(
			Context context,
			ExpandableListView listView,
			ArrayList<HashMap<String,String>> groups,
			ArrayList<ArrayList<HashMap<String,String>>> children) {
		this.context = context;
		this.listView = listView;
		this.groups = groups;
		this.children = children;
	}


	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}


	public long getChildId(int groupPosition, int childPosition) {
		try {
			// A missing or non-numeric _ID makes parseLong throw, which is caught so the id falls
			// back to -1; an _ID of "42" gives 42.
			return Long.parseLong(((HashMap<String,String>)getChild(groupPosition, childPosition)).get(BaseColumns._ID));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}


	public View getChildView(
			int groupPosition,
			int childPosition,
			boolean isLastChild,
			View convertView,
			ViewGroup parent) {

		HashMap<String,String> child = (HashMap<String,String>)getChild(groupPosition, childPosition);

		// Recycled rows are reused as they are; only a new row is inflated.
		if (convertView == null) {
			LayoutInflater layoutInflater =
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView =
				layoutInflater.inflate(R.layout.contactpicker_child_item, null);
		}

		TextView tv;
		
		tv = (TextView)convertView.findViewById(R.id.name);
		tv.setText(child.get(ContactsContract.Contacts.DISPLAY_NAME));
			
		// The positions are stored in the row so onClick can find which child map its check box
		// belongs to; they are rewritten on every bind because a recycled row still holds the old
		// ones.
		tv = (TextView)convertView.findViewById(R.id.grouppos);
		tv.setText(Integer.toString(groupPosition));
		
		tv = (TextView)convertView.findViewById(R.id.childpos);
		tv.setText(Integer.toString(childPosition));
		
		CheckBox check = (CheckBox)convertView.findViewById(R.id.check);
		check.setOnClickListener(this);
		// The checked state is read from the map each time rather than left from the recycled
		// check box, so it follows the data after scrolling.
		check.setChecked("true".equals(child.get(ITEM_SELECTED)));
	
		return convertView;
	}


	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}


	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}


	public int getGroupCount() {
		return groups.size();
	}


	public long getGroupId(int groupPosition) {
		try {
			return Long.parseLong(((HashMap<String,String>)getGroup(groupPosition)).get(BaseColumns._ID));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}


	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		HashMap<String,String> group = (HashMap<String,String>)getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater layoutInflater =
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView =
				layoutInflater.inflate(R.layout.contactpicker_group_item, null);
		}

		TextView tv;
			
		tv = (TextView)convertView.findViewById(R.id.letter);
		tv.setText(group.get(ITEM_LETTER));
		
		tv = (TextView)convertView.findViewById(R.id.grouppos);
		tv.setText(Integer.toString(groupPosition));
		
		return convertView;
	}


	public boolean hasStableIds() {
		return true;
	}


	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}


	ExpandableListView listView;

	public void onClick(View v) {
		View parent = (View)v.getParent();
		// Only clicks from a check box whose direct parent has the child id are handled; empty
		// position texts, as in a row never bound, are ignored.
		if (parent.getId() == R.id.child) {
			String groupPosStr = ((TextView)parent.findViewById(R.id.grouppos)).getText().toString();
			if (groupPosStr.length() > 0) {
				
				int groupPosition = Integer.parseInt(groupPosStr);
				
				String childPosStr = ((TextView)parent.findViewById(R.id.childpos)).getText().toString();
				if (childPosStr.length() > 0) {
					int childPosition = Integer.parseInt(childPosStr);
					boolean selected = ((CheckBox)v).isChecked();
					
					HashMap<String,String> child = (HashMap<String,String>)getChild(
							groupPosition, childPosition);
					// Stored as "true" or "false", which getChildView and getSelectedChildIds
					// compare against "true".
					child.put(ITEM_SELECTED, Boolean.toString(selected));
				}
			}
		}
	}


	/**
	 * Walks every group's children in order: a child with selected "true" and _ID "42" adds "42",
	 * while one checked and then unchecked holds "false" and is left out. An empty list means
	 * nothing is selected.
	 */
	public ArrayList<String> getSelectedChildIds() {
		ArrayList<String> selectedIds = new ArrayList<String>();
		for(int g = 0; g < children.size(); g++) {
			ArrayList<HashMap<String,String>> childs = children.get(g);
			for(int c = 0; c < childs.size(); c++) {
				if ("true".equals(childs.get(c).get(ITEM_SELECTED))) {
					selectedIds.add(childs.get(c).get(BaseColumns._ID));
				}
			}
		}
		return selectedIds;
	}
}
