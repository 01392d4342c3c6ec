/*
 * Plain XML restore task that plugs a DataXmlImporter, built on this task's database and context,
 * into DataImportTask, so args[0] must be the XML file path. It picks the verify or normal
 * progress message from the mode.
 */
package com.ixlatec.team.sport.restore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.TaskListener;

public class ImportDataXmlTask extends DataImportTask {

	public ImportDataXmlTask(SQLiteDatabase db, Context context, TaskListener listener) {
		super(db, context, listener);
	}

	public ImportDataXmlTask(SQLiteDatabase db, Context context, TaskListener listener, int mode) {
		super(db, context, listener, mode);
	}

	@Override
	protected int getProgressMessage() {
		return (mMode == DataImportTask.MODE_VERIFY ? 
					R.string.import_xml_progress_message_verify : 
					R.string.import_xml_progress_message);
	}

	@Override
	protected DataImporter getDataImporter(String... args) {
		return new DataXmlImporter(db, mContext);
	}
	
	
}
