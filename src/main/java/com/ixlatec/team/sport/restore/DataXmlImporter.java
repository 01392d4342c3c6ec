/*
 * Streams an XML export through a SAX parser and writes each row element into the matching
 * database table. startElement and endElement keep the current table, column and row as shared
 * state. The database element decides whether rows may update existing ids, and each table element
 * loads that table's foreign keys from its schema. At each row end doUpsert updates or inserts,
 * and every insert records an old-to-new id pair; later foreign key columns are translated through
 * those pairs, so referenced tables must come before the rows that point at them.
 */
package com.ixlatec.team.sport.restore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.ixlatec.team.sport.log.Log;
import com.ixlatec.team.sport.util.Entities;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DataXmlImporter extends DefaultHandler implements DataImporter {
	protected SQLiteDatabase db;
	protected DataImportTask task = null;
	protected Context mContext;
	protected String tableName;
	protected String columnName;
	protected ContentValues rowValues;
	protected String importFilePath;
	protected String tagName;
	protected int mMode = DataImportTask.MODE_PROCESS;
	/**
	 * The id the current row had in the file. beforeInsert or beforeUpdate set it once _id is
	 * stripped from the row, and doUpsert and doUpdate then read it.
	 */
	private long oldId = -1;
	/**
	 * True only when the file's device attribute equals this device's ANDROID_ID; otherwise every
	 * row is inserted with a new id.
	 */
	protected boolean isSameDevice = false;
	protected StringBuilder errorMessage = null;
	/**
	 * Per table name, maps an id from the file to the id the row received on insert.
	 */
	protected HashMap<String, HashMap<Long, Long>> keyMap = new HashMap<String, HashMap<Long, Long>>();
	/**
	 * For the current table, maps each foreign key column name to the table it references; rebuilt
	 * at each table element.
	 */
	protected HashMap<String, String> foreignKeys = new HashMap<String, String>();

	public DataXmlImporter(SQLiteDatabase db, Context context){
		this.db = db;
		this.mContext = context;
	}

	@Override
	public DataImportTask getTask() {
		return task;
	}

	@Override
	public void setTask(DataImportTask task) {
		this.task = task;
	}

	@Override
	public boolean hasTask() {
		return task != null;
	}


	@Override
	public void restore(String[] args, int mode) throws RestoreException {
		this.importFilePath = args[0];
		this.mMode = mode;
		try {
			parseXml();
		} catch (ParserConfigurationException e) {
			Log.e(e.getMessage(), e);
			throw new RestoreException(e);
		} catch (SAXException e) {
			Log.e(e.getMessage(), e);
			throw new RestoreException(e);
		} catch (FileNotFoundException e) {
			Log.e(e.getMessage(), e);
			throw new RestoreException(e);
		} catch (IOException e) {
			Log.e(e.getMessage(), e);
			throw new RestoreException(e);
		}
		// Errors collected with appendErrorMessage during parsing fail the whole restore once the
		// file has been read.
		if(errorMessage != null && errorMessage.length() > 0){
			throw new RestoreException(errorMessage.toString());
		}
	}

	protected void parseXml() throws ParserConfigurationException, SAXException, FileNotFoundException, IOException{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Elements are matched on their local name, which only a namespace-aware parser reports.
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		//do not resolve external entities; parsers that don't know these features keep their defaults
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			Log.e(e.getMessage(), e);
		}
		xr.setContentHandler(this);
		InputStream in = getXmlInputStream();
		try {
			xr.parse(new InputSource(in));
		} finally {
			in.close();
		}
	}

	protected InputStream getXmlInputStream() throws FileNotFoundException{
		return new FileInputStream(importFilePath);
	}

	protected void doUpsert(String tableName, ContentValues rowValues) throws RestoreException{
		// A before hook that returns false skips the row, and the matching after hook then does
		// not run.
		if(isRowUpdate(tableName, rowValues)){
			if(beforeUpdate(tableName, rowValues)){
				doUpdate(tableName, rowValues);
				afterUpdate(tableName, rowValues, oldId);
			}
		}
		else if(beforeInsert(tableName, rowValues)){
			long newId = doInsert(tableName, rowValues);
			afterInsert(tableName, rowValues, oldId, newId);
		}
	}

	protected boolean isRowUpdate(String tableName, ContentValues rowValues){
		boolean update = false;
		String id = rowValues.getAsString("_id");
		// Without a same-device file or an _id, the row is always inserted; otherwise it is an
		// update only if a row with that _id already exists.
		if(isSameDevice && id != null)	{
			Cursor c = null;
			try{
				c = db.rawQuery("SELECT _id FROM " + quoteIdentifier(tableName) + " WHERE _id=?", new String[]{id});
				update = (c != null && c.moveToFirst());
			}
			finally{
				if(c != null){
					c.close();
				}
			}
		}
		return update;
	}

	protected boolean beforeInsert(String tableName, ContentValues rowValues){
		// _id is removed so the database assigns a new one; a row without _id records -1 as its
		// old id.
		oldId = rowValues.containsKey("_id") ? rowValues.getAsLong("_id") : -1;
		if(rowValues.containsKey("_id")){
			rowValues.remove("_id");
		}
		return true;
	}

	protected long doInsert(String tableName, ContentValues rowValues){
		return db.insert(quoteIdentifier(tableName), "", rowValues);
	}
	protected void afterInsert(String tableName, ContentValues rowValues, long oldId, long newId) throws RestoreException{
		setNewIdForOldId(tableName, newId, oldId);
	}

	protected boolean beforeUpdate(String tableName, ContentValues rowValues){
		// Reached only after isRowUpdate found a non-null _id, so the unboxing has a value, and
		// that id stays the key of the update.
		oldId = rowValues.getAsLong("_id");
		if(rowValues.containsKey("_id")){
			rowValues.remove("_id");
		}
		return true; 
	}
	protected long doUpdate(String tableName, ContentValues rowValues){
		return doUpdate(tableName, rowValues, "_id = " + oldId, null);
	}
	protected long doUpdate(String tableName, ContentValues rowValues, String whereClause, String[] whereArgs){
		return db.update(quoteIdentifier(tableName), rowValues, whereClause, whereArgs);
	}

	private static String quoteIdentifier(String name){
		if(name == null){
			return null;
		}
		// Wraps the name in double quotes and doubles any quote inside it, e.g. my"t becomes
		// "my""t", so a table name from the file cannot end the identifier.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	protected void afterUpdate(String tableName, ContentValues rowValues, long id){
	}

	/**
	 * Returns the old id unchanged when the table or the id has no mapping, as for rows updated in
	 * place, since afterUpdate records nothing.
	 */
	protected long getNewIdByOldId(String tableName, long oldId){
		long newId = oldId;
		if(keyMap.containsKey(tableName)){
			Long id = keyMap.get(tableName).get(oldId);
			if(id != null){
				newId = id;
			}
		}
		return newId;
	}

	/**
	 * A later insert with the same old id in the same table overwrites the earlier pair.
	 */
	protected void setNewIdForOldId(String tableName, long newId, long oldId){
		HashMap<Long, Long> map = null;
		if(!keyMap.containsKey(tableName)){
			map = new HashMap<Long, Long>();
		}
		else{
			map = keyMap.get(tableName);
		}
		map.put(oldId, Long.valueOf(newId));
		keyMap.put(tableName, map);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if("database".equals(localName)){
			String device = attributes.getValue("device");
			// A file without a device attribute never counts as coming from the same device.
			isSameDevice = device != null && device.equals(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
		}
		else if("table".equals(localName)) {
			tableName = attributes.getValue("name");
			foreignKeys = new HashMap<String, String>();
			Cursor c = null;
			try {
				c = db.rawQuery("select sql from sqlite_master where type = 'table' and name = ?", new String[]{tableName});
				if (c != null && c.moveToFirst()) {
					String sql = c.getString(0);
					// Matches constraints like FOREIGN KEY (idteam) REFERENCES team(_id) and
					// records idteam -> team; references to columns other than _id are not
					// captured. A failed lookup is only logged and leaves the table with no key
					// mapping.
					Pattern p = Pattern.compile("FOREIGN\\s+KEY\\s*\\((\\w+)\\)\\s+REFERENCES\\s*((\\w+))\\s*\\(\\s*_id\\s*\\)", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(sql);
					while(m.find()){
						foreignKeys.put(m.group(1), m.group(2));
					}
				}
			} catch (Exception e){
				Log.e(e.getMessage(), e);
			} finally {
				if (c != null){
					c.close();
				}
			}
		}
		else if("row".equals(localName)) {
			rowValues = new ContentValues();
			rowValues.clear();
		}
		else if("col".equals(localName)){
			columnName = attributes.getValue("name");
		}
		// characters uses tagName to accept text only inside col, and endElement resets it, so
		// whitespace between elements is ignored.
		tagName = localName;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if("row".equals(localName)){
			try {
				doUpsert(tableName, rowValues);
			} catch (RestoreException e) {
				throw new SAXException(e);
			}
		}
		else if("col".equals(localName) && foreignKeys.containsKey(columnName) && rowValues.containsKey(columnName)){
			// Example: a column idteam holding 7 is rewritten to 12 when team row 7 was inserted
			// as 12. Only columns that received text are mapped.
			long newId = getNewIdByOldId(foreignKeys.get(columnName), Long.parseLong(rowValues.getAsString(columnName)));
			// A negative id keeps the raw text.
			if(newId >= 0){
				rowValues.put(columnName, newId);
			}
		}
		tagName = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if("col".equals(tagName)){
			// SAX may split one element's text into several calls, which is why values are
			// appended rather than replaced, and foreign keys are mapped only at the element's end.
			String text = new String(ch).substring(start, start + length);
			appendColumnValue(rowValues, columnName, text);
		}
	}

	protected void appendColumnValue(ContentValues rowValues, String columnName, String text){
		String currentValue = "";
		if(rowValues.containsKey(columnName)){
			currentValue = rowValues.getAsString(columnName);
		}
		rowValues.put(columnName, (currentValue == null ? "" : currentValue) + Entities.XML.unescape(text));		
	}

	/**
	 * Messages are separated by a blank line, so two calls give A, two newlines, then B.
	 */
	protected void appendErrorMessage(String message){
		if(errorMessage == null){
			errorMessage = new StringBuilder();
		}
		else{
			errorMessage.append("\n\n");
		}
		errorMessage.append(message);
	}
}
