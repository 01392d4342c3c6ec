package com.ixlatec.color;

/**
 * Interface for possible interactions when color changes
 */
public interface OnColorChangedListener {
	/**
	 * @param id unique id of the view that changed it's color
	 * @param mColor the new color
	 * @param preview true if this is only a preview color
	 */
    void colorChanged(int id, int mColor, boolean preview);
}
