package com.ixlatec.team.sport;

/**
 * An adapter told while its cursor is being loaded in the background.
 */
public interface ASyncCursorListener {
	void setLoading(boolean loading);
}
