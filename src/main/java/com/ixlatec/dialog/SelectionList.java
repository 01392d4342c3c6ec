package com.ixlatec.dialog;

import android.view.View;

/**
 * Interface for selection list related functions
 * 
 *
 */
public interface SelectionList {
	/**
	 * Called when item is selected
	 * @param view Clicked view of the selected item
	 * @param position Position of the selected item
	 */
    void onItemSelect(View view, int position);
	/**
	 * Called when item is deselected
	 * @param view Clicked view of the deselected item
	 * @param position Position of the deselected item
	 */
    void onItemDeselect(View view, int position);
}
