/*
 * Adds a checkbox to each group and child row of the expandable member list, storing selection as
 * the strings "true" or "false" under ITEM_SELECTED in each row's map. Each row view writes its
 * group and child positions into text views, and onClick reads them back from the checkbox's
 * parent to find the map to update. Checking a group sets all its children, checking its last
 * unchecked child checks the group, and unchecking any child unchecks it. getSelectedChildIds then
 * collects the "_id" of every checked child.
 */
package com.ixlatec.team.sport.member;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixlatec.team.sport.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MemberPickerAdapter extends MemberExpandableAdapter
  implements View.OnClickListener
{
  /**
   * Map key for selection state; a missing value counts as unchecked because only "true" checks
   * the box.
   */
  public static final String ITEM_SELECTED = "selected";

  public MemberPickerAdapter(
      Context context,
      ExpandableListView listView,
      ArrayList<HashMap<String,String>> groups,
      ArrayList<ArrayList<HashMap<String,String>>> children)
  {
    super(context, listView, groups, children);
  }

  public View getChildView(
      int groupPosition,
      int childPosition,
      boolean isLastChild,
      View convertView,
      ViewGroup parent)
  {
    HashMap<String,String> child = getChild(groupPosition, childPosition);
    View childview = super.getChildView(
        groupPosition, childPosition, isLastChild, convertView, parent);

    // Positions are written on every bind because recycled views may hold another row's numbers;
    // onClick parses them back.
    TextView tv = (TextView)childview.findViewById(R.id.grouppos);
    tv.setText(Integer.toString(groupPosition));

    tv = (TextView)childview.findViewById(R.id.childpos);
    tv.setText(Integer.toString(childPosition));

    CheckBox check = (CheckBox) childview.findViewById(R.id.check);
    // The adapter itself handles every checkbox click, so each row must carry its positions.
    check.setOnClickListener(this);
    check.setChecked("true".equals(child.get(ITEM_SELECTED)));

    return childview; 
  }   

  protected int getChildViewLayout()
  {
    return R.layout.memberpicker_child;
  }

  public View getGroupView(
      int groupPosition,
      boolean isExpanded,
      View convertView,
      ViewGroup parent)
  {
    HashMap<String,String> group = getGroup(groupPosition);
    View groupview = super.getGroupView(groupPosition, isExpanded, convertView, parent);
    TextView tv = (TextView)groupview.findViewById(R.id.grouppos);
    tv.setText(Integer.toString(groupPosition));
    CheckBox check = (CheckBox) groupview.findViewById(R.id.check);
    check.setOnClickListener(this);
    check.setChecked("true".equals(group.get(ITEM_SELECTED)));
    return groupview;
  }   

  protected int getGroupViewLayout()
  {
    return R.layout.memberpicker_group;
  }

  public void onClick(View v)
  {
    // Relies on the checkbox's direct parent being the row view with id group or child.
    View parent = (View)v.getParent();
    boolean selected;
    if (parent.getId() == R.id.group)
    {
      String s = ((TextView)parent.findViewById(R.id.grouppos)).getText().toString();
      // An empty position text means the row was never bound, so the click is ignored.
      if (s.length() > 0)
      {
        int grpos = Integer.parseInt(s);
        selected = ((CheckBox)v).isChecked();
        HashMap<String,String> group = getGroup(grpos);
        group.put(ITEM_SELECTED, Boolean.toString(selected));
        // Apply to all children
        ArrayList<HashMap<String,String>> childs = children.get(grpos);
        // Every child of the group gets the group's new state.
        for (int c=0; c<childs.size(); c++)
        {
          childs.get(c).put(ITEM_SELECTED, Boolean.toString(selected));
        }
        // Redraws visible rows so child checkboxes reflect the changed maps.
        listView.invalidateViews();
      }
    } else if (parent.getId() == R.id.child)
    {
      String s = ((TextView)parent.findViewById(R.id.grouppos)).getText().toString();
      if (s.length() > 0)
      {
        int grpos = Integer.parseInt(s);
        s = ((TextView)parent.findViewById(R.id.childpos)).getText().toString();
        if (s.length() > 0)
        {
          int chpos = Integer.parseInt(s);
          selected = ((CheckBox)v).isChecked();
          HashMap<String,String> child = getChild(grpos, chpos);
          child.put(ITEM_SELECTED, Boolean.toString(selected));
          // With three children of which two are checked, checking the third finds all "true" and
          // checks the group too.
          if (selected)
          {
            // Check if all siblings are selected
            boolean allselected = true;
            ArrayList<HashMap<String,String>> childs = children.get(grpos);
            for (int c=0; c<childs.size(); c++)
            {
              if (!"true".equals(childs.get(c).get(ITEM_SELECTED)))
              {
                allselected = false;
                break;
              }
            }
            // Ensure group is also checked
            if (allselected)
            {
              HashMap<String,String> group = getGroup(grpos);
              group.put(ITEM_SELECTED, Boolean.toString(true));
              listView.invalidateViews();
            }
          } else
          {
            // Unchecking one child unchecks its group, redrawing only when the group was checked.
            HashMap<String,String> group = getGroup(grpos);
            if ("true".equals(group.get(ITEM_SELECTED)))
            {
              group.put(ITEM_SELECTED, Boolean.toString(false));
              listView.invalidateViews();
            }
          }
        }
      }
    }
  }

  /**
   * Walks groups then children in order, returning the "_id" of each checked child; an empty list
   * if none is checked.
   */
  public ArrayList<String> getSelectedChildIds()
  {
    ArrayList<String> selectedIds = new ArrayList<String>();
    for (int g=0; g<children.size(); g++)
    {
      ArrayList<HashMap<String,String>> childs = children.get(g);
      for (int c=0; c<childs.size(); c++)
      {
        if ("true".equals(childs.get(c).get(ITEM_SELECTED)))
        {
          selectedIds.add(childs.get(c).get("_id"));
        }
      }
    }
    return selectedIds;
  }
}
