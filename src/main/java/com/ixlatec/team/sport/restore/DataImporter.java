/*
 * Restores data from string arguments in a mode, linked to its task.
 */
package com.ixlatec.team.sport.restore;

public interface DataImporter {
	public DataImportTask getTask();

	public void setTask(DataImportTask task);

	public boolean hasTask();

	public void restore(String[] args, int mode) throws RestoreException;
}
