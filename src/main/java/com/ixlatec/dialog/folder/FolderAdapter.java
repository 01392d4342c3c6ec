package com.ixlatec.dialog.folder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;

import com.ixlatec.dialog.SelectionList;
import com.ixlatec.filedialog.R;

import java.util.List;
import java.util.Map;

/**
 * Folder Selector List Adapter
 * 
 *
 */
public class FolderAdapter extends SimpleAdapter implements View.OnClickListener {

	SelectionList mSelectionList;
	private final static String ITEM_SELECTABLE = "selectable";
	private final static String ITEM_SELECTED = "selected";
	ListView mListView = null;
	
	/**
	 * Constructor
	 * 
	 * @param context activity context
	 * @param selectionList list selector
	 * @param data data to pass to the list
	 * @param resource view resource
	 * @param from data to take
	 * @param to to put in
	 */
	public FolderAdapter(Context context, SelectionList selectionList,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		mSelectionList = selectionList;
	}
	
	/** (non-Javadoc)
	 * @see android.widget.SimpleAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent){
		View view = convertView;
		if(parent instanceof ListView)
			mListView = (ListView)parent;
		view = super.getView(position, view, parent);
		// Each item map must hold a Boolean under "selectable"; a missing one throws on unboxing.
		Boolean selectable = (Boolean)((Map<String, Object>)getItem(position)).get(ITEM_SELECTABLE);
		// The row id is set to its position so onClick can get the position from the radio
		// button's parent.
		view.setId(position);
		RadioButton rb = (RadioButton)view.findViewById(R.id.check);
		if(selectable) {
			rb.setOnClickListener(this);
			rb.setVisibility(View.VISIBLE);
		} else
			rb.setVisibility(View.INVISIBLE);
		return view;
	}
	

	/** (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// The parent of the radio button must be the row view, because its id is read as the
		// position.
		if(v.getId() == R.id.check) {
			View parent = (View)v.getParent();
			if(((RadioButton)v).isChecked()) {
				//select this item and deselect others
				for(int i = 0; i < this.getCount(); i++) 
					((Map<String, Object>)getItem(i)).put(ITEM_SELECTED, i == parent.getId());
				// mListView is known only after getView has run with a ListView parent.
				if(mListView != null)
					mListView.invalidateViews();
				mSelectionList.onItemSelect(v, parent.getId());
			} else
				mSelectionList.onItemDeselect(v, parent.getId());
		}
	}

	
	
}
