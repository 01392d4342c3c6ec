/*
 * Export task that runs a TeamCoachXmlExporter over the readable app database and keeps the
 * parent's dialogs and messages.
 */
package com.ixlatec.team.sport.backup;

import android.content.Context;

import com.ixlatec.team.sport.db.DatabaseEntities;

public class TeamCoachXmlExportTask extends ExportDataTask {

	public TeamCoachXmlExportTask(Context context) {
		super(context);
	}

	@Override
	protected DataExporter getDataXmlExporter(String... params) {
		return new TeamCoachXmlExporter(
				DatabaseEntities.getDatabaseHelper(mContext).getReadableDatabase(),
				mContext);
	}
}
