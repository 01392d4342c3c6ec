package com.ixlatec.team.sport.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.ixlatec.team.sport.util.Entities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Writes tables into the XML that restore/DataXmlImporter reads back:
 * &lt;database name device&gt;&lt;table name&gt;&lt;row&gt;&lt;col name&gt;value&lt;/col&gt;... A NULL
 * value has no col element. params[0] is the database name and params[1] the folder of the file,
 * which takes the database's name with ".xml".
 */
public class DataXmlExporter implements DataExporter {
	protected SQLiteDatabase db;
	protected Context mContext;

	public DataXmlExporter(SQLiteDatabase db, Context context) {
		this.db = db;
		this.mContext = context;
	}

	/**
	 * The tables to write, parents before the tables that refer to them; here every table of
	 * the database.
	 */
	protected ArrayList<String> getTableNames() {
		ArrayList<String> tableNames = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN (?, ?)",
				new String[] { "android_metadata", "sqlite_sequence" });
		while (c.moveToNext()) {
			tableNames.add(c.getString(0));
		}
		c.close();
		return tableNames;
	}

	@Override
	public void export(String[] params) throws IOException {
		File folder = new File(params[1]);
		if (!folder.isDirectory()) {
			throw new IOException(folder.getAbsolutePath() + " is not a folder");
		}
		File file = new File(folder, params[0].replaceFirst("\\.db$", "") + ".xml");
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			String device = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<database name=\"" + escape(params[0]) + "\" device=\""
					+ escape(device) + "\">\n");
			for (String table : getTableNames()) {
				out.write("<table name=\"" + escape(table) + "\">\n");
				Cursor c = db.query("\"" + table + "\"", null, null, null, null, null, "_id");
				while (c.moveToNext()) {
					out.write("<row>");
					for (int i = 0; i < c.getColumnCount(); i++) {
						if (!c.isNull(i)) {
							out.write("<col name=\"" + escape(c.getColumnName(i)) + "\">" + escape(c.getString(i)) + "</col>");
						}
					}
					out.write("</row>\n");
				}
				c.close();
				out.write("</table>\n");
			}
			out.write("</database>\n");
		} finally {
			out.close();
		}
	}

	private static String escape(String text) {
		return (text == null) ? "" : Entities.XML.escape(text);
	}
}
