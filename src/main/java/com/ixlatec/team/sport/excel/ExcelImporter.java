/*
 * Reads a team's data from an Excel .xls workbook into the app's database through the Locations,
 * Uniforms, Members and Events helpers. restore takes the team id, the file path and optional
 * import options. importExcel then checks that every needed sheet exists and imports locations,
 * uniforms, each member type and finally events, in that order. The order matters because events
 * look up location and uniform names in the locationIds and uniformIds maps and assign presence
 * columns to the member ids collected in memberIds. Each row becomes ContentValues through a field
 * table pairing a column position with a column name and a conversion type, applied by
 * putCellValue, while the row, cell, rowCounter and cellCounter fields hold the read position
 * shared by all steps.
 */
package com.ixlatec.team.sport.excel;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.event.Events;
import com.ixlatec.team.sport.location.Locations;
import com.ixlatec.team.sport.log.Log;
import com.ixlatec.team.sport.member.Members;
import com.ixlatec.team.sport.memberaddress.MemberAddresses;
import com.ixlatec.team.sport.memberemail.MemberEmails;
import com.ixlatec.team.sport.memberphone.MemberPhones;
import com.ixlatec.team.sport.memberpresence.MemberPresences;
import com.ixlatec.team.sport.restore.DataImportTask;
import com.ixlatec.team.sport.restore.DataImporter;
import com.ixlatec.team.sport.restore.RestoreException;
import com.ixlatec.team.sport.settings.SettingsActivity;
import com.ixlatec.team.sport.uniform.Uniforms;
import com.ixlatec.team.sport.util.CommonDataKindsLib;
import com.ixlatec.team.sport.util.DateTimeLib;
import com.ixlatec.team.sport.util.ProgressUpdate;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import net.fortuna.ical4j.data.ParserException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ExcelImporter implements DataImporter {
	
	/**
	 * Conversion types for putCellValue. The MINUS1 and EMPTY variants differ only for blank or
	 * error cells, which give -1 or an empty string. The DEFAULT variants name the value a text
	 * cell takes when it does not parse as an integer.
	 */
	private static final int TYPE_STRING = 0;
	private static final int TYPE_LONG_MINUS1 = 1;
	private static final int TYPE_LONG_EMPTY = 2;
	private static final int TYPE_INT_MINUS1 = 3;
	private static final int TYPE_INT_EMPTY = 4;
	private static final int TYPE_BOOLEAN = 5;
	private static final int TYPE_BOOLEAN_DEFAULT_FALSE = 11;
	private static final int TYPE_BOOLEAN_DEFAULT_TRUE = 12;
	private static final int TYPE_TRISTATE_DEFAULT_PLUS1 = 13;
	private static final int TYPE_TRISTATE_DEFAULT_ZERO = 14;
	private static final int TYPE_TRISTATE_DEFAULT_MINUS1 = 15;

	/**
	 * Date, datetime, time and color are taken from the cell's date value, text or fill before the
	 * cell type is looked at. TYPE_STRING_INT truncates numbers to integer text, so 1234.5 becomes
	 * "1234" where TYPE_STRING would keep "1234.5".
	 */
	private static final int TYPE_DATE = 6;
	private static final int TYPE_DATETIME = 8;
	private static final int TYPE_TIME = 7;
	private static final int TYPE_COLOR = 10;
	private static final int TYPE_STRING_INT = 9;
	
	protected SQLiteDatabase db;
	
	/**
	 * Progress is reported only while this is non-null; setTask sets it.
	 */
	protected DataImportTask mTask = null;
	
	protected Context mContext;
	
	/**
	 * Set by restore; every import step reads its delete and forced-creation flags, so it must be
	 * set before importExcel runs.
	 */
	protected ExcelImportOptions options = null;
	
	HSSFWorkbook workbook;
	Sheet eventSheet;
	Sheet locationSheet;
	Sheet uniformSheet;
	Sheet presenceSheet;
	Sheet[] memberSheets;
	/**
	 * Current row and cell, shared across the import methods so their exception handlers can
	 * report the position. rowCounter is post-incremented by each loop, so after reading row index
	 * 4 it holds 5, the row number Excel shows for that row.
	 */
	Row row;
	Cell cell;
	FormulaEvaluator evaluator;
	int rowCounter = 0;
	int cellCounter = 0;
	/**
	 * -1 when restore receives no team id.
	 */
	long teamId = -1;
	/**
	 * Location name from column 1 of the location sheet, mapped to the database id it was updated
	 * or inserted under. importEvents resolves its location column through this map, so only
	 * locations from this same import resolve.
	 */
	HashMap<String, Long> locationIds = new HashMap<String, Long>();
	/**
	 * Same for uniforms, keyed by the name in column 1 of the uniform sheet.
	 */
	HashMap<String, Long> uniformIds = new HashMap<String, Long>();
	/**
	 * One list per member type index, holding member ids in the order of the sheet's data rows;
	 * importEvents maps presence columns to positions in these lists.
	 */
	ArrayList<ArrayList<Long>> memberIds = new ArrayList<ArrayList<Long>>();
	/**
	 * Sheet names taken from the member_type_entries array; the index of each name is the member
	 * type stored for that sheet's rows.
	 */
	String[] memberTypes = null;
	
	/**
	 * A single progress object, changed in place and passed to the task after each change.
	 */
	ProgressUpdate progress = new ProgressUpdate();
		
    public ExcelImporter(SQLiteDatabase db, Context context) {
        this.db = db;
        this.mContext = context;
    }
    
	/**
	 * args[0] is the team id or null, args[1] the workbook path and the optional args[2] an
	 * options string; with only two entries default options are used. Fewer than two entries, a
	 * team id that is not a number or any failure during the import ends as a RestoreException
	 * after logging.
	 */
	@Override
	public void restore(String[] args, int mode) throws RestoreException {
		
		try {
			this.teamId = args[0] == null ? -1 : Long.parseLong(args[0]);
			this.options = (args.length > 2) ? ExcelImportOptions.parseOptions(args[2]) : new ExcelImportOptions();
			this.importExcel(args[1]);
		} catch (FileNotFoundException e) {
			Log.e(e.getMessage(), e);
			throw new RestoreException(e);
		} catch (IOException e) {
			Log.e(e.getMessage(), e);
			throw new RestoreException(e);
		} catch (ParserException e) {
			Log.e(e.getMessage(), e);
			throw new RestoreException(e);		
		} catch (Exception e) {
			Log.e(e.getMessage(), e);
			throw new RestoreException(e);		
		}
	}

	/**
	 * All sheets are looked up before anything is imported, so a missing sheet stops the import
	 * before any database change. Progress has memberTypes.length + 2 main steps: with two member
	 * types the maximum is 4, and the increments after locations, after each of the two member
	 * sheets and before events bring it from 0 to 4.
	 */
	protected void importExcel(String filePath) 
			throws FileNotFoundException, IOException, ParserException, RestoreException {
		
		Resources appResources = mContext.getResources();
		memberTypes = appResources.getStringArray(R.array.member_type_entries);		
		this.workbook = new HSSFWorkbook(new FileInputStream(filePath));
		this.evaluator = this.workbook.getCreationHelper().createFormulaEvaluator();
		String worksheetName = appResources.getString(R.string.tab_events);
		this.eventSheet = workbook.getSheet(worksheetName);
		if (this.eventSheet == null) {
			throw new RestoreException(String.format(
				appResources.getString(R.string.import_excel_error_sheet_not_found), 
				worksheetName));
		}
		worksheetName = appResources.getString(R.string.tab_locations);
		this.locationSheet = workbook.getSheet(worksheetName);
		if (this.locationSheet == null) {
			throw new RestoreException(String.format(
				appResources.getString(R.string.import_excel_error_sheet_not_found), 
				worksheetName));
		}
		worksheetName = appResources.getString(R.string.tab_uniforms);
		this.uniformSheet = workbook.getSheet(worksheetName);
		if (this.uniformSheet == null) {
			throw new RestoreException(String.format(
				appResources.getString(R.string.import_excel_error_sheet_not_found), 
				worksheetName));
		}
		// One required sheet per member type, named by the member type entry itself.
		this.memberSheets = new Sheet[memberTypes.length];
		int m;
		for (m = 0; m < memberTypes.length; m++) {
			worksheetName = memberTypes[m];
			this.memberSheets[m] = workbook.getSheet(worksheetName);
			if (this.memberSheets[m] == null) {
				throw new RestoreException(String.format(
					appResources.getString(R.string.import_excel_error_sheet_not_found), 
					worksheetName));
			}
		}
		
		if (mTask != null) {
			progress.setProgress(0);
			progress.setMaxProgress(memberTypes.length + 2);
			progress.setProgressMessage(R.string.import_excel_progress_locations);
			progress.setSecondaryProgress(0);
			progress.setMaxSecondaryProgress(0);
			mTask.setProgress(progress);
		}
		importLocations();
		if (mTask != null) {
			progress.addProgress(1);
			progress.setProgressMessage(R.string.import_excel_progress_uniforms);
			progress.setSecondaryProgress(0);
			progress.setMaxSecondaryProgress(0);
			mTask.setProgress(progress);
		}
		importUniforms();
		for (m = 0; m < memberTypes.length; m++) {
			if (mTask != null) {
				progress.addProgress(1);
				// The message id is found by name through reflection, for example
				// import_excel_progress_members_0 for member type 0; a name that does not exist
				// yields -1.
				progress.setProgressMessage(getResourceId(
					"import_excel_progress_members_" + m, mContext, R.string.class));
				progress.setSecondaryProgress(0);
				progress.setMaxSecondaryProgress(0);
				mTask.setProgress(progress);
			}
			importMembers(m);
		}
		if (mTask != null) {
			progress.addProgress(1);
			progress.setProgressMessage(R.string.import_excel_progress_events);
			progress.setSecondaryProgress(0);
			progress.setMaxSecondaryProgress(0);
			mTask.setProgress(progress);
		}
		importEvents();
	}
	
	private void importLocations() throws RestoreException {
		
		// Position in this table is the column index: column 0 is _id, column 1 the name, and so
		// on up to website in column 11.
		Object[][] fields = {
			{"_id", TYPE_LONG_MINUS1},
			{"name", TYPE_STRING},
			{"street1", TYPE_STRING},
			{"street2", TYPE_STRING},
			{"city", TYPE_STRING},
			{"state", TYPE_STRING},
			{"zip", TYPE_STRING_INT},
			{"country", TYPE_STRING},
			{"phone", TYPE_STRING},
			{"fax", TYPE_STRING},
			{"email", TYPE_STRING},
			{"website", TYPE_STRING}
		};
		
		if (mTask != null) {
			progress.setSecondaryProgressMessage(R.string.import_excel_progress_locations_count);
			progress.setSecondaryProgress(0);
			mTask.setProgress(progress);
		}
		
		try {
			// After deleting, an _id from the sheet matches no row; the update then returns 0 and
			// the row is inserted instead.
			if (options.deleteLocations) {
				Locations.deleteAllLocations(mContext, teamId);
			}
			// Row 0 is the header, so data starts at index 1. Reading stops at the first missing
			// row or the first row whose name cell is missing or empty, so rows after a gap are
			// not imported.
			for (rowCounter = 1; (row = locationSheet.getRow(rowCounter++)) != null; ) {
				cell = row.getCell(1);
				if (cell == null) {
					break;
				}
				String key = this.getCellValueAsString(cell);
				if (key == null || key.length() == 0) {
					break;
				}
				ContentValues values = new ContentValues();
				cellCounter = 0;
				for (int i = 0; i < fields.length; i++) {
					// A cell that does not exist leaves its field out of values, while a blank
					// cell still stores a value through putCellValue.
					cell = row.getCell(cellCounter++);
					if (cell != null) {
						putCellValue(values, (String)fields[i][0], cell, (Integer)fields[i][1]);
					}
				}
				long id = -1;
				// Unless creation is forced, the sheet's _id wins. The name lookup runs only when
				// the _id cell does not exist, since a blank _id cell already stores -1 and leads
				// straight to an insert.
				if (!options.forcedCreationLocations) {
					if (values.containsKey("_id")) {
						id = values.getAsLong("_id");
					} else {
						Cursor c = Locations.getLocationCursor(mContext, key);
						if (c != null && c.moveToFirst()) {
							id = c.getLong(0);
						}
						if (c != null) {
							c.close();
						}
					}
				} else {
					// With forced creation the _id is dropped so every row is inserted as new.
					if (values.containsKey("_id")) {
						values.remove("_id");
					}
				}
				// _id is removed so the update does not try to change the key. An update that hits
				// no row, for example after deletion or with a stale _id, falls through to an
				// insert by resetting id to 0.
				if (id > 0) {
					if (values.containsKey("_id")) {
						values.remove("_id");
					}
					int c = Locations.updateLocation(mContext, id, values);
					if (c > 1) {
						throw new RestoreException("More than one row updated!");
					}
					if (c == 0) {
						id = 0;
					}
				}
				if (id <= 0) {
					id = Locations.insertLocation(mContext, values);
					if (id < 0) {
						throw new RestoreException("Insert failed.");
					}
				}
				// Location rows get no idteam value, unlike uniform, member and event rows.
				locationIds.put(key, id);
				if (mTask != null) {
					progress.addSecondaryProgress(1);
					mTask.setProgress(progress);
				}
			}
			return;
		} catch (Exception e) {
			Log.e(e.getMessage(), e);
			// rowCounter already points one past the failing row index, so the message gives the
			// row number as Excel shows it.
			throw new RestoreException("Error while importing location on line " + rowCounter + ":\n" + ((e.getMessage() == null) ? e.getClass().getName() : e.getMessage()));
		}
	}

	private void importUniforms() throws RestoreException {
		
		// Column 0 holds _id, column 1 the name and column 2 a cell whose fill color, not its
		// content, becomes the uniform color.
		Object[][] fields = {
			{"_id", TYPE_LONG_MINUS1},
			{"name", TYPE_STRING},
			{"color", TYPE_COLOR}
		};		
		
		if (mTask != null) {
			progress.setSecondaryProgressMessage(R.string.import_excel_progress_uniforms_count);
			progress.setSecondaryProgress(0);
			mTask.setProgress(progress);
		}
		
		try {
			if (options.deleteUniforms) {
				Uniforms.deleteAllUniforms(mContext, teamId);
			}
			for (rowCounter = 1; (row = uniformSheet.getRow(rowCounter++)) != null; ) {
				cell = row.getCell(1);
				if (cell == null) {
					break;
				}
				String key = this.getCellValueAsString(cell);
				if (key == null || key.length() == 0) {
					break;
				}
				ContentValues values = new ContentValues();
				cellCounter = 0;
				for (int i = 0; i < fields.length; i++) {
					cell = row.getCell(cellCounter++);
					if (cell != null) {
						putCellValue(values, (String)fields[i][0], cell, (Integer)fields[i][1]);
					}
				}
				long id = -1;
				if (!options.forcedCreationUniforms) {
					if (values.containsKey("_id")) {
						id = values.getAsLong("_id");
					} else {
						// Unlike the location lookup, this name lookup is limited to the current
						// team.
						Cursor c = Uniforms.getUniformCursor(mContext, teamId, key);
						if (c != null && c.moveToFirst()) {
							id = c.getLong(0);
						}
						if (c != null) {
							c.close();
						}
					}
				} else {
					if (values.containsKey("_id")) {
						values.remove("_id");
					}
				}
				values.put("idteam", teamId);
				if (id > 0) {
					if (values.containsKey("_id")) {
						values.remove("_id");
					}
					int c = Uniforms.updateUniform(mContext, id, values);
					if (c > 1) {
						throw new RestoreException("More than one row updated!");
					}
					if (c == 0) {
						id = 0;
					}
				}
				if (id <= 0) {
					id = Uniforms.insertUniform(mContext, values);
					if (id < 0) {
						throw new RestoreException("Insert failed.");
					}
				}
				uniformIds.put(key, id);
				if (mTask != null) {
					progress.addSecondaryProgress(1);
					mTask.setProgress(progress);
				}
			}
			return;
		} catch (Exception e) {
			Log.e(e.getMessage(), e);
			throw new RestoreException("Error while importing uniform on line " + rowCounter + ":\n" + ((e.getMessage() == null) ? e.getClass().getName() : e.getMessage()));
		}
	}
	
	private void importMembers(int memberType) throws RestoreException {
		
		// Columns 0 to 11. The type column is read but overwritten below with the sheet's member
		// type.
		Object[][] fields = {
			{"_id", TYPE_LONG_MINUS1},
			{"idcontact", TYPE_LONG_MINUS1},
			{"lookupkey", TYPE_STRING},
			{"type", TYPE_STRING},
			{"name", TYPE_STRING},
			{"shirt", TYPE_INT_EMPTY},
			{"position1", TYPE_STRING},
			{"position2", TYPE_STRING},
			{"position3", TYPE_STRING},
			{"notes", TYPE_STRING},
			{"activefrom", TYPE_DATE},
			{"activeto", TYPE_DATE}
		};			
		
		// The address, phone and email tables are read straight after the member columns by
		// continuing cellCounter: three addresses of seven columns fill columns 12 to 32, three
		// phones of two columns 33 to 38 and three emails 39 to 44. Inserting or removing a column
		// shifts every later group.
		Object[][] mafields = {
			{"type", TYPE_STRING},
			{"street1", TYPE_STRING},
			{"street2", TYPE_STRING},
			{"state", TYPE_STRING},
			{"zip", TYPE_STRING_INT},
			{"city", TYPE_STRING},
			{"country", TYPE_STRING}
		};
		
		Object[][] mnfields = {
			{"type", TYPE_STRING},
			{"phone", TYPE_STRING}
		};
		
		Object[][] mefields = {
			{"type", TYPE_STRING},
			{"email", TYPE_STRING}
		};
		
		Sheet sheet =  this.memberSheets[memberType];
		
		if (mTask != null) {
			progress.setSecondaryProgressMessage(getResourceId(
					"import_excel_progress_members_" + memberType + "_count", mContext, R.string.class));
			progress.setSecondaryProgress(0);
			mTask.setProgress(progress);
		}
		
		// Pads the list so memberIds.get(memberType) exists even though member types are imported
		// one at a time.
		while (this.memberIds.size() <= memberType) {
			this.memberIds.add(new ArrayList<Long>());
		}
		
		try {
			if (options.deleteMembers) {
				Members.deleteAllMembers(mContext, teamId, memberType);
			}
			// Member sheets carry two header rows, so data starts at index 2; the name in column 4
			// is the row key and the first missing or empty name ends the sheet.
			for (rowCounter = 2; (row = sheet.getRow(rowCounter++)) != null; ) {
				cell = row.getCell(4);
				if (cell == null) {
					break;
				}
				String key = this.getCellValueAsString(cell);
				if (key == null || key.length() == 0) {
					break;
				}
				ContentValues values = new ContentValues();
				cellCounter = 0;
				for (int i = 0; i < fields.length; i++) {
					cell = row.getCell(cellCounter++);
					if (cell != null) {
						putCellValue(values, (String)fields[i][0], cell, (Integer)fields[i][1]);
					}
				}
				// The sheet decides the type, whatever the type column says.
				values.put("type", memberType);
				long id = -1;
				if (!options.forcedCreationMembers) {
					if (values.containsKey("_id")) {
						id = values.getAsLong("_id");
					} else if (memberType == 0 && values.containsKey("shirt") && values.getAsInteger("shirt") != null) {
						Cursor c = Members.getMemberCursor(mContext, teamId, memberType, key, values.getAsInteger("shirt").intValue());
						if (c != null && c.moveToFirst()) {
							id = c.getLong(0);
						}
						if (c != null) {
							c.close();
						}
					} else {
						Cursor c = Members.getMemberCursor(mContext, teamId, memberType, key);
						if (c != null && c.moveToFirst()) {
							id = c.getLong(0);
						}
						if (c != null) {
							c.close();
						}
					}
				} else {
					if (values.containsKey("_id")) {
						values.remove("_id");
					}
				}
				values.put("idteam", teamId);
				if (id > 0) {
					if (values.containsKey("_id")) {
						values.remove("_id");
					}
					int c = Members.updateMember(mContext, id, values);
					if (c > 1) {
						throw new RestoreException("More than one row updated!");
					}
					if (c == 0) {
						id = 0;
					}
				}
				if (id <= 0) {
					id = Members.insertMember(mContext, values);
					if (id < 0) {
						throw new RestoreException("Insert failed.");
					}
				}
				// The position in this list is what event presence columns refer to, so it follows
				// data row order.
				this.memberIds.get(memberType).add(id);
				long memberId = id;
				
				// ADDRESSES
				
				MemberAddresses.deleteMemberAddresses(mContext, memberId);
				
				// The member's addresses were all deleted just before, so the three sheet slots
				// replace them rather than adding to them. A slot with an empty street1 is
				// skipped, but its seven columns are still consumed.
				for (int ma = 0; ma < 3; ma++) {
					values = new ContentValues();
					for (int i = 0; i < mafields.length; i++) {
						cell = row.getCell(cellCounter++);
						if (cell != null) {
							putCellValue(values, (String)mafields[i][0], cell, (Integer)mafields[i][1]);
						}
					}
					if (values.containsKey("street1") &&
						values.getAsString("street1") != null && 
						values.getAsString("street1").length() > 0
					) {
						// The type text is matched ignoring case against the address type labels
						// and the key of the first match is stored; an unknown or missing type
						// stores 3.
						if (values.containsKey("type")) {
							String scd = values.getAsString("type");
							int scdv = -1;
							TreeMap<Integer, String> mm = CommonDataKindsLib.getAddressTypes(mContext);
							Integer[] mmk = mm.keySet().toArray(new Integer[]{});
							for (int j = 0; j < mmk.length; j++) {
								if (mm.get(mmk[j]).equalsIgnoreCase(scd)) {
									scdv = mmk[j];
									break;
								}
							}
							if (scdv >= 0) {
								values.put("type", scdv);
							} else {
								values.put("type", 3);
							}
						} else {
							values.put("type", 3);
						}
						values.put("idmember", memberId);
						if (MemberAddresses.insertMemberAddress(mContext, values) < 0) {
							throw new RestoreException("Insert of address " + (ma + 1) + " failed.");
						}
					}
				}
				
				// PHONES

				MemberPhones.deleteMemberPhones(mContext, memberId);
				
				// Phones are replaced the same way; a slot needs a non-empty phone, and an unknown
				// or missing type stores 7.
				for (int mp = 0; mp < 3; mp++) {
					values = new ContentValues();
					for (int i = 0; i < mnfields.length; i++) {
						cell = row.getCell(cellCounter++);
						if (cell != null) {
							putCellValue(values, (String)mnfields[i][0], cell, (Integer)mnfields[i][1]);
						}
					}
					if (values.containsKey("phone") &&
						values.getAsString("phone") != null && 
						values.getAsString("phone").length() > 0
					) {
						if (values.containsKey("type")) {
							String scd = values.getAsString("type");
							int scdv = -1;
							TreeMap<Integer, String> mm = CommonDataKindsLib.getPhoneTypes(mContext);
							Integer[] mmk = mm.keySet().toArray(new Integer[]{});
							for (int j = 0; j < mmk.length; j++) {
								if (mm.get(mmk[j]).equalsIgnoreCase(scd)) {
									scdv = mmk[j];
									break;
								}
							}
							if (scdv >= 0) {
								values.put("type", scdv);
							} else {
								values.put("type", 7);
							}
						} else {
							values.put("type", 7);
						}
						values.put("idmember", memberId);
						if (MemberPhones.insertMemberPhone(mContext, values) < 0) {
							throw new RestoreException("Insert of phone " + (mp + 1) + " failed.");
						}
					}
				}
				
				// EMAILS
				
				MemberEmails.deleteMemberEmails(mContext, memberId);
				
				// Emails follow the same scheme, needing a non-empty email, with 3 for an unknown
				// or missing type.
				for (int me = 0; me < 3; me++) {
					values = new ContentValues();
					for (int i = 0; i < mefields.length; i++) {
						cell = row.getCell(cellCounter++);
						if (cell != null) {
							putCellValue(values, (String)mefields[i][0], cell, (Integer)mefields[i][1]);
						}
					}
					if (values.containsKey("email") &&
						values.getAsString("email") != null && 
						values.getAsString("email").length() > 0
					) {
						if (values.containsKey("type")) {
							String scd = values.getAsString("type");
							int scdv = -1;
							TreeMap<Integer, String> mm = CommonDataKindsLib.getEmailTypes(mContext);
							Integer[] mmk = mm.keySet().toArray(new Integer[]{});
							for (int j = 0; j < mmk.length; j++) {
								if (mm.get(mmk[j]).equalsIgnoreCase(scd)) {
									scdv = mmk[j];
									break;
								}
							}
							if (scdv >= 0) {
								values.put("type", scdv);
							} else {
								values.put("type", 3);
							}
						} else {
							values.put("type", 3);
						}
						values.put("idmember", memberId);
						if (MemberEmails.insertMemberEmail(mContext, values) < 0) {
							throw new RestoreException("Insert of email " + (me + 1) + " failed.");
						}
					}
				}
				
				if (mTask != null) {
					progress.addSecondaryProgress(1);
					mTask.setProgress(progress);
				}
			}
			return;
		} catch (Exception e) {
			Log.e(e.getMessage(), e);
			// The sheet name is included because the same method handles every member sheet.
			throw new RestoreException("Error while importing " + sheet.getSheetName() + " on line " + rowCounter + ":\n" + ((e.getMessage() == null) ? e.getClass().getName() : e.getMessage()));
		}
	}

	private void importEvents() throws RestoreException {
		
		// Event type labels; a matching label is stored as its index in this array.
		String[] typeItems = mContext.getResources().getStringArray(R.array.event_type_entries);
		
		// Taken once, so every alarm in the import is compared with the moment the event step
		// began.
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());

		// Columns 0 to 13; presence columns follow from column 14. idlocation and uniform hold
		// names that are replaced by ids below.
		Object[][] fields = {
			{"_id", TYPE_LONG_MINUS1},
			{"uid", TYPE_STRING},
			{"type", TYPE_STRING},
			{"date", TYPE_DATE},
			{"hour", TYPE_TIME},
			{"meethour", TYPE_TIME},
			{"opponent", TYPE_STRING},
			{"reference", TYPE_STRING},
			{"win", TYPE_INT_MINUS1},
			{"lose", TYPE_INT_MINUS1},
			{"notes", TYPE_STRING},
			{"idlocation", TYPE_STRING},
			{"uniform", TYPE_STRING},
			{"alarmwhen", TYPE_DATETIME}
		};			
		
		if (mTask != null) {
			progress.setSecondaryProgressMessage(R.string.import_excel_progress_events_count);
			progress.setSecondaryProgress(0);
			mTask.setProgress(progress);
		}
		
		try {
			if (options.deleteEvents) {
				Events.deleteAllEventsFromTeam(mContext, teamId);
			}
			// Two header rows as on member sheets; the date in column 3 is the row key.
			for (rowCounter = 2; (row = eventSheet.getRow(rowCounter++)) != null; ) {
				cell = row.getCell(3);
				if (cell == null) {
					break;
				}
				String key = this.getCellValueAsString(cell);
				if (key == null || key.length() == 0) {
					break;
				}
				ContentValues values = new ContentValues();
				cellCounter = 0;
				for (int i = 0; i < fields.length; i++) {
					cell = row.getCell(cellCounter++);
					if (cell != null) {
						putCellValue(values, (String)fields[i][0], cell, (Integer)fields[i][1]);
					}
				}
				
				// For example a cell matching the third entry ignoring case stores 2; no match or
				// no cell stores 0.
				if (values.containsKey("type")) {
					String scd = values.getAsString("type");
					int scdv = 0;
					for (int i = 0; i < typeItems.length; i++) {
						if (typeItems[i].equalsIgnoreCase(scd)) {
							scdv = i;
							break;
						}
					}
					values.put("type", scdv);
				} else {
					values.put("type", 0);
				}
				
				// The location name must equal the key text of a location imported in this run,
				// otherwise -1 is stored. Both sides are read as text the same way, so a numeric
				// name such as 12 matches "12".
				if (values.containsKey("idlocation")) {
					String lid = values.getAsString("idlocation");
					if (locationIds.containsKey(lid)) {
						values.put("idlocation", locationIds.get(lid));
					} else {
						values.put("idlocation", -1);
					}
				} else {
					values.put("idlocation", -1);
				}
				
				if (values.containsKey("uniform")) {
					String uid = values.getAsString("uniform");
					if (uniformIds.containsKey(uid)) {
						values.put("uniform", uniformIds.get(uid));
					} else {
						values.put("uniform", -1);
					}
				} else {
					values.put("uniform", -1);
				}
				
				// An absolute alarm time becomes a direction flag plus an offset from the event
				// start. The date column supplies the day and the hour column supplies hours and
				// minutes. alarmwhen is 1 when the alarm falls after the start and 0 otherwise. A row
				// without an hour has no start to measure from, so it keeps no alarm.
				if (values.containsKey("alarmwhen") && values.containsKey("hour")) {
					Date alarmwhen = DateTimeLib.parseSQLiteDateTime((String)values.get("alarmwhen"));
					Calendar alarmCalendar = Calendar.getInstance();
					alarmCalendar.setTime(alarmwhen);

					Date date = DateTimeLib.parseSQLiteDate((String)values.get("date"));

					Date hour = DateTimeLib.parseSQLiteTime((String)values.get("hour"));
					Calendar alarmTime = Calendar.getInstance();
					alarmTime.setTime(hour);
					int hou = alarmTime.get(Calendar.HOUR_OF_DAY);
					int min = alarmTime.get(Calendar.MINUTE);

					alarmTime.setTime(date);
					alarmTime.set(Calendar.HOUR_OF_DAY, hou);
					alarmTime.set(Calendar.MINUTE, min);

					if (alarmCalendar.after(alarmTime)) {
						values.put("alarmwhen", 1);
					} else {
						values.put("alarmwhen", 0);
					}

					// unit: 0 = days, 1 = hours, 2 = minutes
					long delay = Math.abs(alarmCalendar.getTimeInMillis() - alarmTime.getTimeInMillis());
					// Worked example: an alarm 90 minutes before the start gives 5,400,000 ms, not
					// a whole number of days or hours, so 90 minutes; 7,200,000 ms gives 2 hours
					// and 86,400,000 ms gives 1 day. An alarm at exactly the start gives 0 days.
					if (delay % (86400000) == 0) {
						values.put("alarmnumber", delay / 86400000);
						values.put("alarmunit", 0);
					} else if (delay % (3600000) == 0) {
						values.put("alarmnumber", delay / 3600000);
						values.put("alarmunit", 1);
					} else {
						// delay / 60000 is integer division, so seconds are dropped before
						// rounding: 150,000 ms gives 2.
						values.put("alarmnumber", (long) Math.round(delay / 60000));
						values.put("alarmunit", 2);
					}

					// An alarm that had already passed when the import began is stored inactive.
					if (now.before(alarmCalendar)) {
						values.put("alarmactive", 1);
					} else {
						values.put("alarmactive", 0);
					}
				} else {
					// No alarm: inactive, with an offset of 1 hour before the start.
					values.put("alarmactive", 0);
					values.put("alarmwhen", 0);
					values.put("alarmnumber", 1);
					values.put("alarmunit", 1);
				}
				
				long id = -1;
				// Events are matched only by _id; there is no name lookup, so a row without an _id
				// value is always inserted.
				if (!options.forcedCreationEvents) {
					if (values.containsKey("_id")) {
						id = values.getAsLong("_id");
					}
				} else {
					if (values.containsKey("_id")) {
						values.remove("_id");
					}
				}
				values.put("idteam", teamId);
				if (id > 0) {
					if (values.containsKey("_id")) {
						values.remove("_id");
					}
					int c = Events.updateEvent(mContext, id, values);
					if (c > 1) {
						throw new RestoreException("More than one row updated!");
					}
					if (c == 0) {
						id = 0;
					}
				}
				if (id <= 0) {
					id = Events.insertEvent(mContext, values);
					if (id < 0) {
						throw new RestoreException("Insert failed.");
					}
				}
				
				long eventId = id;
				
				// PRESENCE
				String xPres = PreferenceManager.getDefaultSharedPreferences(mContext)
						.getString(SettingsActivity.PRESENCE_DEFAULT, "1");
				// The presence preference picks the fallback for text that is not an integer: "1"
				// gives +1, "-1" gives -1 and anything else 0. It is read again for each row.
				int xPresDef;
				if ("1".equals(xPres)) {
					xPresDef = TYPE_TRISTATE_DEFAULT_PLUS1;
				} else if ("-1".equals(xPres)) {
					xPresDef = TYPE_TRISTATE_DEFAULT_MINUS1;
				} else {
					xPresDef = TYPE_TRISTATE_DEFAULT_ZERO;
				}
				
				// coaches
				MemberPresences.deleteMemberPresencesOfEvent(mContext, eventId, 1);
				// The first five presence columns, 14 to 18, belong to the first five members of
				// type 1 in sheet order. cellCounter advances even when no such member exists, so
				// the type 0 columns always start at column 19. memberTypes needs at least two
				// entries, or get(1) fails.
				ArrayList<Long> mids = this.memberIds.get(1);
				for (int i = 0; i < 5; i++) {
					if (mids.size() > i) {
						cell = row.getCell(cellCounter);
						if (cell != null) {
							values = new ContentValues(3);
							putCellValue(values, "present", cell, xPresDef);
							// A blank cell stores an empty string and is skipped, so it creates no
							// presence row. Text is clamped to -1..1, while a numeric cell is
							// stored as its whole-number text without clamping.
							if (values.containsKey("present") &&
								values.getAsString("present").trim().length() > 0
							) {
								values.put("idevent", eventId);
								values.put("idmember", mids.get(i));
								MemberPresences.insertMemberPresence(mContext, values);
							}
						}
					}
					cellCounter++;
				}
				
				// players
				MemberPresences.deleteMemberPresencesOfEvent(mContext, eventId, 0);
				mids = this.memberIds.get(0);
				// Columns 19 to 48 hold presences for the first 30 members of type 0; members past
				// that position get no presence from the sheet.
				for (int i = 0; i < 30; i++) {
					if (mids.size() > i) {
						cell = row.getCell(cellCounter);
						if (cell != null) {
							values = new ContentValues(3);
							putCellValue(values, "present", cell, xPresDef);
							if (values.containsKey("present") &&
								values.getAsString("present").trim().length() > 0
							) {
								values.put("idevent", eventId);
								values.put("idmember", mids.get(i));
								MemberPresences.insertMemberPresence(mContext, values);
							}
						}
					}
					cellCounter++;
				}
				
				if (mTask != null) {
					progress.addSecondaryProgress(1);
					mTask.setProgress(progress);
				}
			}
			return;
		} catch (Exception e) {
			Log.e(e.getMessage(), e);
			throw new RestoreException("Error while importing event on line " + rowCounter + ":\n" + ((e.getMessage() == null) ? e.getClass().getName() : e.getMessage()));
		}
	}
	
	/**
	 * The cell must be non-null; every caller checks before calling.
	 */
	private String getCellValueAsString(Cell cell) {
		return this.getCellValueAsString(cell, cell.getCellType());
	}
	
	/**
	 * Unknown cell types give null. Whole numbers read as integer text, as putCellValue stores them,
	 * so 12 reads as "12" and 2.5 as "2.5".
	 * Formulas are evaluated and formatted by their result type.
	 */
	private String getCellValueAsString(Cell cell, int cellType) {
		String val = null;
		
		switch (cellType) {
			case Cell.CELL_TYPE_BOOLEAN:
				// Booleans read as "1" or "0", blank and error cells as an empty string.
				val = cell.getBooleanCellValue() ? "1" : "0";
				break;
			case Cell.CELL_TYPE_BLANK:
			case Cell.CELL_TYPE_ERROR:
				val = "";
				break;
			case Cell.CELL_TYPE_FORMULA:
				// evaluateFormulaCell returns the result's type and keeps the result as the cell's
				// cached value, so the same cell is read again under that type.
				int evaluatedType = this.evaluator.evaluateFormulaCell(cell);
				val = getCellValueAsString(cell, evaluatedType);
				break;
			case Cell.CELL_TYPE_NUMERIC:
				val = (cell.getNumericCellValue() % 1 == 0) ? Long.toString((long) cell.getNumericCellValue())
						: Double.toString(cell.getNumericCellValue());
				break;
			case Cell.CELL_TYPE_STRING:
				val = cell.getStringCellValue();
				break;
		}
		
		return val;
	}
	
	/**
	 * Uses the cell's own type; the five-argument form keeps it separate so a formula can be
	 * re-read under its result type.
	 */
	private void putCellValue(ContentValues values, String fieldName, Cell cell, int type) 
			throws RestoreException 
	{
		this.putCellValue(values, fieldName, cell, cell.getCellType(), type);
	}
	
	/**
	 * type chooses the conversion rule and cellType how the cell is read. Date, time and color
	 * types are handled whatever the cell type is; the rest switch on cellType, and a cell type
	 * not listed stores nothing.
	 */
	private void putCellValue(ContentValues values, String fieldName, Cell cell, int cellType, int type) 
			throws RestoreException 
	{
		if (type == TYPE_COLOR) {
			
			// The fill color is read through the cell's style and cast to the HSSF color class, as
			// the workbook is .xls; its RGB triplet becomes an Android color int.
			HSSFColor bgc = (HSSFColor)cell.getCellStyle().getFillForegroundColorColor();
			values.put(fieldName, Color.rgb(bgc.getTriplet()[0], bgc.getTriplet()[1], bgc.getTriplet()[2]));
			
		} else if (type == TYPE_DATE || type == TYPE_DATETIME) {
			
			try {
				// POI returns null for a blank cell, which stores nothing; a text cell throws and
				// becomes an error naming the expected date format.
				Date date = cell.getDateCellValue();
				if (date != null) {
					switch (type) {
					case TYPE_DATE:
						values.put(fieldName, DateTimeLib.formatSQLiteDate(date));
						break;
					case TYPE_DATETIME:
						values.put(fieldName, DateTimeLib.formatSQLiteDateTime(date));
						break;
					}
				}
			} catch (Exception e) {
				throw new RestoreException("Invalid date '" + getCellValueAsString(cell) + "'. Please format date as follows: " + ((type == TYPE_DATETIME) ? DateTimeLib.getExcelDateTimeFormat(mContext) : DateTimeLib.getExcelDateFormat(mContext)) + ".", e);
			}
			
		} else if (type == TYPE_TIME) {

			try {
				// Text is parsed with the app's list time format first. If that fails the cell's
				// date value is used, and Excel keeps times as fractions of a day, so 0.5 becomes
				// 12:00. A blank cell gives empty text and stores nothing.
				String cellValue = getCellValueAsString(cell);
				if (cellValue != null && cellValue.length() > 0) {
					Date time = DateTimeLib.getListTimeFormat(mContext).parse(cellValue);
					values.put(fieldName, DateTimeLib.formatSQLiteTime(time));
				}
			} catch (Exception e) {
				try {
					Date date = cell.getDateCellValue();
					if (date != null) {
						values.put(fieldName, DateTimeLib.formatSQLiteTime(date));
					}
				} catch (Exception ee) {
					throw new RestoreException("Invalid time '" + getCellValueAsString(cell) + "'. Please format time as follows: " + DateTimeLib.getExcelTimeFormat(mContext) + ".", ee);
				}
			}
			
		} else {
			
			// Formula cells are re-entered with their result type and the same conversion type.
			switch (cellType) {
				case Cell.CELL_TYPE_BOOLEAN:
					values.put(fieldName, (cell.getBooleanCellValue()) ? 1 : 0);
					break;
				case Cell.CELL_TYPE_FORMULA:
					int evaluatedType = this.evaluator.evaluateFormulaCell(cell);
					putCellValue(values, fieldName, cell, evaluatedType, type);
					break;
				case Cell.CELL_TYPE_NUMERIC:
					// Numbers are truncated for integer types, so 3.7 stores "3" as a LONG type
					// and 3 as an INT type; TYPE_BOOLEAN is not clamped here. Other types,
					// including the tristate and defaulted booleans, store whole numbers as
					// integer text and others as decimal text.
					switch (type) {
						case TYPE_LONG_MINUS1:
						case TYPE_LONG_EMPTY:
							values.put(fieldName, Long.toString((long) cell.getNumericCellValue()));
							break;
						case TYPE_INT_MINUS1:
						case TYPE_INT_EMPTY:
							values.put(fieldName, (int) cell.getNumericCellValue());
							break;
						case TYPE_BOOLEAN:
							values.put(fieldName, (int) cell.getNumericCellValue());
							break;
						case TYPE_STRING_INT:
							values.put(fieldName, Long.toString((long) cell.getNumericCellValue()));
							break;
						default:
							if (cell.getNumericCellValue() % 1 == 0) {
								values.put(fieldName, Long.toString((long) cell.getNumericCellValue()));
							} else {
								values.put(fieldName, Double.toString(cell.getNumericCellValue()));
							}
							break;
					}
					break;
				case Cell.CELL_TYPE_STRING:
					String cellValue = cell.getStringCellValue();
					switch (type) {
						case TYPE_LONG_MINUS1:
						case TYPE_LONG_EMPTY:
							// Text that is not a number throws NumberFormatException, which the
							// calling import step turns into a row error.
							values.put(fieldName, Long.valueOf(cellValue));
							break;
						case TYPE_INT_MINUS1:
						case TYPE_INT_EMPTY:
							values.put(fieldName, Integer.valueOf(cellValue));
							break;
						case TYPE_BOOLEAN:
						case TYPE_BOOLEAN_DEFAULT_FALSE:
						case TYPE_BOOLEAN_DEFAULT_TRUE:
							// Parsed text is clamped to 0..1, so "5" stores 1 and "-2" stores 0;
							// unparsable text stores 0 only for TYPE_BOOLEAN_DEFAULT_FALSE and 1
							// otherwise.
							try {
								int bb = Integer.valueOf(cellValue);
								if (bb > 1) bb = 1;
								if (bb < 0) bb = 0;
								values.put(fieldName, bb);
							} catch (Exception e) {
								values.put(fieldName,  (type == TYPE_BOOLEAN_DEFAULT_FALSE) ? 0 : 1);
							}
							break;
						case TYPE_TRISTATE_DEFAULT_PLUS1:
						case TYPE_TRISTATE_DEFAULT_ZERO:
						case TYPE_TRISTATE_DEFAULT_MINUS1:
							// Clamped to -1..1, so "3" stores 1; unparsable text stores the
							// default named by the type.
							try {
								int bb = Integer.valueOf(cellValue);
								if (bb > 1) bb = 1;
								if (bb < -1) bb = -1;
								values.put(fieldName, bb);
							} catch (Exception e) {
								values.put(fieldName,  (type == TYPE_TRISTATE_DEFAULT_PLUS1) ? 1 : (type == TYPE_TRISTATE_DEFAULT_MINUS1) ? -1 : 0);
							}
							break;
						default:
							values.put(fieldName, cellValue);
							break;
					}
					break;
				case Cell.CELL_TYPE_BLANK:
				case Cell.CELL_TYPE_ERROR:
					// Only the MINUS1 types store -1; every other type, including the EMPTY ones,
					// stores an empty string.
					switch (type) {
						case TYPE_LONG_MINUS1:
						case TYPE_INT_MINUS1:
							values.put(fieldName, -1);
							break;
						default:
							values.put(fieldName, "");
							break;
					}
					break;
			}
		}
		
	}
	
    @Override
    public DataImportTask getTask() {
        return mTask;
    }
    
    @Override
    public void setTask(DataImportTask task) {
        mTask = task;
    }
    
    @Override
    public boolean hasTask() {
        return mTask != null;
    }
	
	/**
	 * Reads a static int field of the class by name, such as an R.string entry; the argument to
	 * getInt is ignored for a static field. Any failure, such as an unknown name, prints the trace
	 * and returns -1.
	 */
	private static int getResourceId(String variableName, Context context, Class<?> c) {
	    try {
	        Field idField = c.getDeclaredField(variableName);
	        return idField.getInt(idField);
	    } catch (Exception e) {
	        e.printStackTrace();
	        return -1;
	    } 
	}	
}
