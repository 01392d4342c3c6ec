/*
 * XML exporter that keeps all the writing logic of DataXmlExporter. It only overrides
 * getTableNames, which builds a fresh list of the same ten tables in a fixed order on each call.
 */
package com.ixlatec.team.sport.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class TeamCoachXmlExporter extends DataXmlExporter {

	public TeamCoachXmlExporter(SQLiteDatabase sqliteDB, Context context) {
		super(sqliteDB, context);
	}

	@Override
	protected ArrayList<String> getTableNames() {
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("location");
		tableNames.add("team");
		tableNames.add("uniform");
		tableNames.add("event");
		tableNames.add("member");
		tableNames.add("memberemail");
		tableNames.add("memberphone");
		tableNames.add("memberaddress");
		tableNames.add("memberpresence");
		tableNames.add("memberlink");

		return tableNames;
	}
}
