/*
 * Builds an .xls workbook from the app's database using Apache POI. It writes one sheet for
 * events, one per member type, one each for locations, uniforms and presences, and a hidden sheet
 * of contact type labels that feeds drop-down lists. export drives everything: it creates the
 * sheets and shared cell styles, then calls the add methods in a fixed order. That order matters
 * because addEvents reads the location and uniform name maps filled by addLocations and
 * addUniforms, and the validation set up afterwards reads counts recorded by addListValues,
 * addEvents and addMembers. The row, cell and counter fields are a shared write position that
 * every add method resets and advances. When a task is given, progress is reported to it once per
 * section and once per written record.
 */
package com.ixlatec.team.sport.excel;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.SparseIntArray;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.backup.DataExporter;
import com.ixlatec.team.sport.event.Event;
import com.ixlatec.team.sport.event.EventColumns;
import com.ixlatec.team.sport.event.Events;
import com.ixlatec.team.sport.location.Location;
import com.ixlatec.team.sport.location.Locations;
import com.ixlatec.team.sport.member.Member;
import com.ixlatec.team.sport.member.MemberColumns;
import com.ixlatec.team.sport.member.Members;
import com.ixlatec.team.sport.memberaddress.MemberAddress;
import com.ixlatec.team.sport.memberaddress.MemberAddresses;
import com.ixlatec.team.sport.memberemail.MemberEmail;
import com.ixlatec.team.sport.memberemail.MemberEmails;
import com.ixlatec.team.sport.memberphone.MemberPhone;
import com.ixlatec.team.sport.memberphone.MemberPhones;
import com.ixlatec.team.sport.memberpresence.MemberPresence;
import com.ixlatec.team.sport.memberpresence.MemberPresenceColumns;
import com.ixlatec.team.sport.memberpresence.MemberPresences;
import com.ixlatec.team.sport.team.Team;
import com.ixlatec.team.sport.team.Teams;
import com.ixlatec.team.sport.uniform.Uniform;
import com.ixlatec.team.sport.uniform.UniformColumns;
import com.ixlatec.team.sport.uniform.Uniforms;
import com.ixlatec.team.sport.util.CommonDataKindsLib;
import com.ixlatec.team.sport.util.DateTimeLib;
import com.ixlatec.team.sport.util.FileLib;
import com.ixlatec.team.sport.util.ProgressUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;

public class ExcelExporter implements DataExporter {
	
	/**
	 * Name of the hidden sheet that holds the type labels; it is also the sheet prefix of the list
	 * formulas built in export, so both follow any change here.
	 */
	private static final String SHEET_NAME_LISTVALUES = "ListValues";
	/**
	 * Column indexes on the list sheet for address, phone and email type labels (0 is column A, 1
	 * is B, 2 is C); they also serve as the keys of listValueCount.
	 */
	private static final int LIST_ADDRESS_TYPE_INDEX = 0;
	private static final int LIST_PHONE_TYPE_INDEX = 1;
	private static final int LIST_EMAIL_TYPE_INDEX = 2;

	protected SQLiteDatabase db;
	protected Context mContext;
	/**
	 * Optional progress receiver; it is null when built with the two-argument constructor, and
	 * each progress block checks for that before reporting.
	 */
	protected ExcelExporterTask mTask;
	
	/**
	 * Workbook under construction, plus its custom palette, whose slots are overwritten with
	 * uniform colours in addUniforms.
	 */
	HSSFWorkbook workbook;
	HSSFPalette palette;
	/**
	 * Sheets created in export. memberSheets holds one sheet per entry of the member type array,
	 * in array order; addEvents builds its five-column presence group from index 1 and its
	 * thirty-column group from index 0.
	 */
	Sheet eventSheet, locationSheet, uniformSheet, listSheet,
			presenceSheet;
	Sheet[] memberSheets;
	/**
	 * Current row and cell being written. They are shared by all add methods, so they only mean
	 * something inside the method that last set them.
	 */
	Row row;
	Cell cell;
	Font headerFont, groupHeaderFont;
	/**
	 * Styles built once in export and reused everywhere. The Start and End variants add a medium
	 * left or right border to frame a group of columns; the date, time, date-time and integer
	 * styles add a number format on top of defaultStyle.
	 */
	CellStyle headerStyle, groupHeaderStyleCenter,
			groupHeaderStyleStart, groupHeaderStyleEnd, defaultStyle,
			defaultStyleStart, defaultStyleEnd, presenceStyle,
			presenceStyleStart, presenceStyleEnd, headerStyleStart,
			headerStyleEnd, colorStyle, dateStyle, timeStyle, dateTimeStyle,
			integerStyle;
	/**
	 * Helper for data formats, rich text and comment anchors. The anchor and comment fields below
	 * are rebuilt for each header note.
	 */
	CreationHelper createHelper;
	ClientAnchor commentAnchor;
	Comment comment;
	/**
	 * Maps from record id to display name, filled while the location and uniform rows are written.
	 * addEvents turns each event's location and uniform ids into these names, so both maps must be
	 * filled before it runs.
	 */
	HashMap<Long, String> locationNames = new HashMap<Long, String>();
	HashMap<Long, String> uniformNames = new HashMap<Long, String>();
	/**
	 * Shared write position: rowCounter is the next row index to create and cellCounter the next
	 * column index; each add method sets both before writing.
	 */
	int rowCounter = 0;
	int cellCounter = 0;
	/**
	 * rowCounter left by addEvents, i.e. the first free row of the event sheet; export sizes the
	 * event drop-down ranges from it.
	 */
	int eventCount = 0;
	String teamId;
	/**
	 * Number of labels written to each list-sheet column, keyed by column index; export uses it as
	 * the last row of each type list formula.
	 */
	SparseIntArray listValueCount = new SparseIntArray();
	/**
	 * For each member type, the first free row index on its sheet as left by addMembers; the array
	 * is sized in export from the member type array.
	 */
	int[] memberCount;
	/**
	 * Named ranges and list constraints created at the end of addLocations and addUniforms, then
	 * attached to the event sheet's location and uniform columns in export.
	 */
	Name locationsRange, uniformsRange;
	DVConstraint locationsConstraint, uniformsConstraint;
	/**
	 * One progress object reused for every report: the main value counts finished sections, and
	 * the secondary value counts records within the current section.
	 */
	ProgressUpdate progress = new ProgressUpdate();

	/**
	 * Only stores the database, context and optional task; nothing is read or written until export
	 * runs.
	 */
	public ExcelExporter(SQLiteDatabase database, Context context,
			ExcelExporterTask task) {
		db = database;
		mContext = context;
		mTask = task;
	}

	/**
	 * Builds an exporter that reports no progress, since every report is skipped when the task is
	 * null.
	 */
	public ExcelExporter(SQLiteDatabase database, Context context) {
		this(database, context, null);
	}

	/**
	 * Reads the target folder from params[1] and an optional team id from params[2]; a null or
	 * empty team id exports data for all teams. The method opens the template, creates the sheets
	 * and styles, and fills every sheet. It then attaches drop-down validation, which needs row
	 * counts known only after filling. Finally it writes the file named after the team or the app.
	 * Any failure while naming or writing the file surfaces as an IOException.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void export(String[] params) throws IOException {
		Resources appResources = mContext.getResources();

		//Get parameters values.
		String filePath = params[1];
		// Kept in a field because addUniforms, addEvents, addMembers and addPresences all filter
		// their queries by it.
		teamId = params[2];

		String[] memberTypes = appResources
				.getStringArray(R.array.member_type_entries);
		// One slot per member type, so addMembers can record each sheet's final row count for the
		// validation ranges.
		memberCount = new int[memberTypes.length];

		//Template workbook.
		workbook = new HSSFWorkbook(mContext.getAssets().open("templates/export.xls"));
		// All sheets of the template are removed so the output holds only the sheets created
		// below; index 0 is removed repeatedly because the remaining sheets shift down after each
		// removal.
		while (workbook.getNumberOfSheets() > 0) {
			workbook.removeSheetAt(0);
		}
		//Sheet creation.
		eventSheet = workbook.createSheet(appResources
				.getString(R.string.tab_events));
		// Member sheets come right after the event sheet, one per type, each named after its type
		// entry.
		memberSheets = new Sheet[memberTypes.length];
		for(int m = 0; m < memberTypes.length; m++) {
			memberSheets[m] = workbook.createSheet(memberTypes[m]);
		}
		locationSheet = workbook.createSheet(appResources
				.getString(R.string.tab_locations));
		uniformSheet = workbook.createSheet(appResources
				.getString(R.string.tab_uniforms));
		presenceSheet = workbook.createSheet(appResources
				.getString(R.string.export_excel_presence_sheet_title));
		// The list sheet is hidden but kept, because the address, phone and email drop-downs point
		// at its cells.
		listSheet = workbook.createSheet(SHEET_NAME_LISTVALUES);
		workbook.setSheetHidden(
				workbook.getSheetIndex(listSheet.getSheetName()), true);

		// Must be set before any add method runs, since they all use it for anchors and rich text.
		createHelper = workbook.getCreationHelper();

		//Styles creation.
		defaultStyle = workbook.createCellStyle();
		// Base style: no fill, and thin hair borders on the left, right and bottom. Most other
		// styles start from a copy of it via cloneStyleFrom.
		defaultStyle.setFillPattern(CellStyle.NO_FILL);
		defaultStyle
				.setBorderLeft(CellStyle.BORDER_HAIR);
		defaultStyle.setLeftBorderColor(IndexedColors.BLACK.index);
		defaultStyle
				.setBorderRight(CellStyle.BORDER_HAIR);
		defaultStyle.setRightBorderColor(IndexedColors.BLACK.index);
		defaultStyle
				.setBorderBottom(CellStyle.BORDER_HAIR);
		defaultStyle.setBottomBorderColor(IndexedColors.BLACK.index);

		// Copies of defaultStyle with a medium left or right border, used as the first and last
		// columns of each address, phone and email group.
		defaultStyleStart = workbook.createCellStyle();
		defaultStyleStart.cloneStyleFrom(defaultStyle);
		defaultStyleStart.setBorderLeft(CellStyle.BORDER_MEDIUM);
		defaultStyleStart.setLeftBorderColor(IndexedColors.BLACK.index);

		defaultStyleEnd = workbook.createCellStyle();
		defaultStyleEnd.cloneStyleFrom(defaultStyle);
		defaultStyleEnd.setBorderRight(CellStyle.BORDER_MEDIUM);
		defaultStyleEnd.setRightBorderColor(IndexedColors.BLACK.index);

		// Date, time and date-time format strings come from DateTimeLib for the given context;
		// each becomes a workbook data format added on top of defaultStyle.
		dateStyle = workbook.createCellStyle();
		dateStyle.cloneStyleFrom(defaultStyle);
		dateStyle.setDataFormat(createHelper.createDataFormat().getFormat(
				DateTimeLib.getExcelDateFormat(mContext)));

		timeStyle = workbook.createCellStyle();
		timeStyle.cloneStyleFrom(defaultStyle);
		timeStyle.setDataFormat(createHelper.createDataFormat().getFormat(
				DateTimeLib.getExcelTimeFormat(mContext)));

		dateTimeStyle = workbook.createCellStyle();
		dateTimeStyle.cloneStyleFrom(defaultStyle);
		dateTimeStyle.setDataFormat(createHelper.createDataFormat().getFormat(
				DateTimeLib.getExcelDateTimeFormat(mContext)));

		// Format "0" shows whole numbers; used for win and lose counts and, through presenceStyle,
		// for presence cells.
		integerStyle = workbook.createCellStyle();
		integerStyle.cloneStyleFrom(defaultStyle);
		integerStyle.setDataFormat(createHelper.createDataFormat()
				.getFormat("0"));

		// presenceStyle copies integerStyle, so presence values show as whole numbers; its Start
		// and End copies frame each presence group.
		presenceStyle = workbook.createCellStyle();
		presenceStyle.cloneStyleFrom(integerStyle);

		presenceStyleStart = workbook.createCellStyle();
		presenceStyleStart.cloneStyleFrom(presenceStyle);
		presenceStyleStart.setBorderLeft(CellStyle.BORDER_MEDIUM);
		presenceStyleStart.setLeftBorderColor(IndexedColors.BLACK.index);

		presenceStyleEnd = workbook.createCellStyle();
		presenceStyleEnd.cloneStyleFrom(presenceStyle);
		presenceStyleEnd.setBorderRight(CellStyle.BORDER_MEDIUM);
		presenceStyleEnd.setRightBorderColor(IndexedColors.BLACK.index);

		// Bold font shared by the column header and group header styles.
		headerFont = workbook.createFont();
		headerFont.setBoldweight(Font.BOLDWEIGHT_BOLD);

		// Column header style: light grey fill, centred bold text, and a thin bottom border
		// separating it from the data below.
		headerStyle = workbook.createCellStyle();
		headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.index);
		headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		headerStyle
				.setBorderLeft(CellStyle.BORDER_HAIR);
		headerStyle.setLeftBorderColor(IndexedColors.BLACK.index);
		headerStyle
				.setBorderRight(CellStyle.BORDER_HAIR);
		headerStyle.setRightBorderColor(IndexedColors.BLACK.index);
		headerStyle.setBorderBottom(CellStyle.BORDER_THIN);
		headerStyle.setBottomBorderColor(IndexedColors.BLACK.index);
		headerStyle.setBorderTop(CellStyle.BORDER_NONE);
		headerStyle.setAlignment(CellStyle.ALIGN_CENTER);
		headerStyle.setFont(headerFont);

		headerStyleStart = workbook.createCellStyle();
		headerStyleStart.cloneStyleFrom(headerStyle);
		headerStyleStart.setBorderLeft(CellStyle.BORDER_MEDIUM);

		headerStyleEnd = workbook.createCellStyle();
		headerStyleEnd.cloneStyleFrom(headerStyle);
		headerStyleEnd.setBorderRight(CellStyle.BORDER_MEDIUM);

		// Group caption style: darker grey fill with a medium top border and no side borders, so a
		// merged caption reads as one block; the Start and End copies add the outer side borders.
		groupHeaderStyleCenter = workbook.createCellStyle();
		groupHeaderStyleCenter
				.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
		groupHeaderStyleCenter.setFillPattern(CellStyle.SOLID_FOREGROUND);
		groupHeaderStyleCenter.setBorderTop(CellStyle.BORDER_MEDIUM);
		groupHeaderStyleCenter.setTopBorderColor(IndexedColors.BLACK.index);
		groupHeaderStyleCenter.setBorderLeft(CellStyle.BORDER_NONE);
		groupHeaderStyleCenter.setLeftBorderColor(IndexedColors.BLACK.index);
		groupHeaderStyleCenter.setBorderRight(CellStyle.BORDER_NONE);
		groupHeaderStyleCenter.setRightBorderColor(IndexedColors.BLACK.index);
		groupHeaderStyleCenter.setAlignment(CellStyle.ALIGN_CENTER);
		groupHeaderStyleCenter.setFont(headerFont);

		groupHeaderStyleStart = workbook.createCellStyle();
		groupHeaderStyleStart.cloneStyleFrom(groupHeaderStyleCenter);
		groupHeaderStyleStart.setBorderLeft(CellStyle.BORDER_MEDIUM);
		groupHeaderStyleStart.setLeftBorderColor(IndexedColors.BLACK.index);

		groupHeaderStyleEnd = workbook.createCellStyle();
		groupHeaderStyleEnd.cloneStyleFrom(groupHeaderStyleCenter);
		groupHeaderStyleEnd.setBorderRight(CellStyle.BORDER_MEDIUM);
		groupHeaderStyleEnd.setRightBorderColor(IndexedColors.BLACK.index);

		//Sheets content.
		addListValues();
		// The main bar is reset with one step per section. Each later block advances it by one and
		// clears the secondary bar, which the next add method then sizes to its record count.
		if(mTask!=null) {
			progress.setProgress(0);
			progress.setMaxProgress(memberTypes.length + 4);
			progress.setProgressMessage(R.string.export_excel_progress_locations);
			progress.setSecondaryProgress(0);
			progress.setMaxSecondaryProgress(0);
			mTask.setProgress(progress);
		}
		addLocations();
		if(mTask!=null) {
			progress.addProgress(1);
			progress.setProgressMessage(R.string.export_excel_progress_uniforms);
			progress.setSecondaryProgress(0);
			progress.setMaxSecondaryProgress(0);
			mTask.setProgress(progress);
		}		
		addUniforms();
		if(mTask!=null) {
			progress.addProgress(1);
			progress.setProgressMessage(R.string.export_excel_progress_events);
			progress.setSecondaryProgress(0);
			progress.setMaxSecondaryProgress(0);
			mTask.setProgress(progress);
		}
		// Must follow addLocations and addUniforms, because it resolves names from their maps. It
		// also needs memberSheets[0] and memberSheets[1] to exist, and it sets eventCount.
		addEvents();
		for(int m = 0; m < memberTypes.length; m++) {
			if(mTask!=null) {
				progress.addProgress(1);
				// The message id is looked up by field name, e.g. member type 0 uses
				// export_excel_progress_members_0; if no such field exists, getResourceId returns
				// -1.
				progress.setProgressMessage(getResourceId("export_excel_progress_members_" + m, mContext, R.string.class));
				progress.setSecondaryProgress(0);
				progress.setMaxSecondaryProgress(0);
				mTask.setProgress(progress);
			}
			addMembers(m);
		}	
		if(mTask!=null) {
			progress.addProgress(1);
			progress.setProgressMessage(R.string.export_excel_progress_presences);
			progress.setSecondaryProgress(0);
			progress.setMaxSecondaryProgress(0);
			mTask.setProgress(progress);
		}
		addPresences();

		//Delayed initialization (needed references resolved after making sheets available).
		CellRangeAddressList locationsCRAL = new CellRangeAddressList(
				2, eventCount + 1000, 11, 11);
		CellRangeAddressList uniformsCRAL = new CellRangeAddressList(
				2, eventCount + 1000, 12, 12);
		CellRangeAddressList eventTypeCRAL = new CellRangeAddressList(
				2, eventCount + 1000, 2, 2);
		// Location and uniform drop-downs use the named ranges from addLocations and addUniforms;
		// blanks are allowed because an event may have no location or uniform.
		HSSFDataValidation dataValidation = new HSSFDataValidation(
				locationsCRAL, locationsConstraint);
		dataValidation.setEmptyCellAllowed(true);
		dataValidation.setSuppressDropDownArrow(false);
		eventSheet.addValidationData(dataValidation);
		dataValidation = new HSSFDataValidation(uniformsCRAL,
				uniformsConstraint);
		dataValidation.setEmptyCellAllowed(true);
		dataValidation.setSuppressDropDownArrow(false);
		eventSheet.addValidationData(dataValidation);
		// The event type list is given inline as an explicit list, shortened by limitTotalChars to
		// a weighted total of 250 characters; here blanks are not allowed.
		dataValidation = new HSSFDataValidation(eventTypeCRAL, DVConstraint
				.createExplicitListConstraint(limitTotalChars(Arrays
						.asList(appResources
								.getStringArray(R.array.event_type_entries)),
						250)));
		dataValidation.setEmptyCellAllowed(false);
		dataValidation.setSuppressDropDownArrow(false);
		eventSheet.addValidationData(dataValidation);
		// Each type list formula points at one column of the hidden sheet, from row 1 to its
		// recorded count; e.g. column index 0 with 4 labels gives ListValues!$A$1:$A$4.
		DVConstraint addressTypesConstraint = DVConstraint
				.createFormulaListConstraint(SHEET_NAME_LISTVALUES + "!$"
						+ getColumnLetter(LIST_ADDRESS_TYPE_INDEX) + "$1:$"
						+ getColumnLetter(LIST_ADDRESS_TYPE_INDEX) + "$"
						+ listValueCount.get(LIST_ADDRESS_TYPE_INDEX));
		DVConstraint phoneTypesConstraint = DVConstraint
				.createFormulaListConstraint(SHEET_NAME_LISTVALUES + "!$"
						+ getColumnLetter(LIST_PHONE_TYPE_INDEX) + "$1:$"
						+ getColumnLetter(LIST_PHONE_TYPE_INDEX) + "$"
						+ listValueCount.get(LIST_PHONE_TYPE_INDEX));
		DVConstraint emailTypesConstraint = DVConstraint
				.createFormulaListConstraint(SHEET_NAME_LISTVALUES + "!$"
						+ getColumnLetter(LIST_EMAIL_TYPE_INDEX) + "$1:$"
						+ getColumnLetter(LIST_EMAIL_TYPE_INDEX) + "$"
						+ listValueCount.get(LIST_EMAIL_TYPE_INDEX));
		// For each member sheet, cellCounter walks the layout written by addMembers: address type
		// columns at 12, 19 and 26 (groups of 7), phone type columns at 33, 35 and 37, and email
		// type columns at 39, 41 and 43 (pairs). Any change to the member column layout needs the
		// same offsets changed here.
		for(int m = 0; m < memberTypes.length; m++) {
			cellCounter = 12;
			for (int a = 1; a <= 3; a++) {
				// Rows run from index 2, the first member row, to 1000 past the sheet's recorded
				// row count.
				CellRangeAddressList addressTypeCRAL = new CellRangeAddressList(
						2, memberCount[m] + 1000, cellCounter, cellCounter);
				dataValidation = new HSSFDataValidation(addressTypeCRAL,
						addressTypesConstraint);
				dataValidation.setEmptyCellAllowed(false);
				dataValidation.setSuppressDropDownArrow(false);
				memberSheets[m].addValidationData(dataValidation);
				cellCounter += 7;
			}
			for (int p = 1; p <= 3; p++) {
				CellRangeAddressList phoneTypeCRAL = new CellRangeAddressList(
						2, memberCount[m] + 1000, cellCounter, cellCounter);
				dataValidation = new HSSFDataValidation(phoneTypeCRAL,
						phoneTypesConstraint);
				dataValidation.setEmptyCellAllowed(false);
				dataValidation.setSuppressDropDownArrow(false);
				memberSheets[m].addValidationData(dataValidation);
				cellCounter += 2;
			}
			for (int e = 1; e <= 3; e++) {
				CellRangeAddressList emailTypeCRAL = new CellRangeAddressList(
						2, memberCount[m] + 1000, cellCounter, cellCounter);
				dataValidation = new HSSFDataValidation(emailTypeCRAL,
						emailTypesConstraint);
				dataValidation.setEmptyCellAllowed(false);
				dataValidation.setSuppressDropDownArrow(false);
				memberSheets[m].addValidationData(dataValidation);
				cellCounter += 2;
			}
		}

		//Create file.
		try {
			// The name is the team's name when the team id resolves to a row; otherwise, or with
			// no team id, it is the app name.
			String fileName = "";
			if (teamId != null && teamId.length() > 0) {
				// Long.parseLong throws on a non-numeric id; that exception is caught below and
				// rethrown as an IOException.
				Cursor teamCursor = Teams.getTeamCursor(mContext,
						Long.parseLong(teamId));
				if (teamCursor.moveToFirst()) {
					Team team = new Team(teamCursor);
					fileName = team.name;
				}
				teamCursor.close();
			}
			if (fileName.length() == 0) {
				fileName = appResources.getString(R.string.app_name);
			}
			// The name passes through FileLib.getSafeFileName before the extension is appended.
			fileName = FileLib
					.getSafeFileName(fileName)
					+ ".xls";
			// Written into the folder from params[1]; FileOutputStream replaces any existing file
			// of that name.
			FileOutputStream fout = new FileOutputStream(new File(
					filePath, fileName));
			// The stream is closed in finally, so it is released even when writing fails.
			try {
				workbook.write(fout);
			} finally {
				fout.close();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new IOException(ex.getMessage());
		}
	}
	
	/**
	 * Writes a header row, column widths and a note on the id cell, then one row per location.
	 * Unlike uniforms and events, the location query takes no team filter. Each location's name is
	 * stored in locationNames for addEvents, and the method ends by defining the LocationsList
	 * name that the event location drop-down uses.
	 */
	private void addLocations() {
		//Headers.
		rowCounter = 0;
		cellCounter = 0;
		row = locationSheet.createRow(rowCounter++);
		cell = row.createCell(cellCounter++);
		cell.setCellValue("id");
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.location_name));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.location_street1));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.location_street2));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.location_city));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.location_state));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.location_zip));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.location_country));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.location_phone));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.location_fax));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.location_email));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.location_website));
		cell.setCellStyle(headerStyle);

		//Column size.
		cellCounter = 0;
		// Widths are in 1/256 of a character, so 2048 is about 8 characters and 5120 about 20.
		locationSheet.setColumnWidth(cellCounter++, 2048);
		locationSheet.setColumnWidth(cellCounter++, 5120);
		locationSheet.setColumnWidth(cellCounter++, 5120);
		locationSheet.setColumnWidth(cellCounter++, 5120);
		locationSheet.setColumnWidth(cellCounter++, 5120);
		locationSheet.setColumnWidth(cellCounter++, 5120);
		locationSheet.setColumnWidth(cellCounter++, 2048);
		locationSheet.setColumnWidth(cellCounter++, 5120);
		locationSheet.setColumnWidth(cellCounter++, 2560);
		locationSheet.setColumnWidth(cellCounter++, 2560);
		locationSheet.setColumnWidth(cellCounter++, 5120);
		locationSheet.setColumnWidth(cellCounter++, 5120);
		// cellCounter now equals the number of sized columns (12), so exactly those columns get
		// defaultStyle as their column default.
		for (int c = 0; c < cellCounter; c++) {
			locationSheet.setDefaultColumnStyle(c, defaultStyle);
		}

		//Information comments.
		cell = row.getCell(0);
		commentAnchor = createHelper.createClientAnchor();
		commentAnchor.setCol1(cell.getColumnIndex());
		commentAnchor.setCol2(cell.getColumnIndex() + 4);
		commentAnchor.setRow1(row.getRowNum());
		commentAnchor.setRow2(row.getRowNum() + 3);
		comment = locationSheet.createDrawingPatriarch().createCellComment(
				commentAnchor);
		comment.setString(createHelper
				.createRichTextString(mContext.getResources().getString(
						R.string.export_excel_comment_location_id)));
		cell.setCellComment(comment);

		//Contents.
		Cursor locationCursor = Locations.getLocationsCursor(mContext);
		// Secondary progress is sized to the number of locations and advanced once per written
		// row.
		if(mTask!=null) {
			progress.setSecondaryProgress(0);
			progress.setMaxSecondaryProgress(locationCursor.getCount());
			mTask.setProgress(progress);
		}
		if (locationCursor.moveToFirst()) {
			do {
				Location location = new Location(locationCursor);
				// Filled here so addEvents can show the location name instead of its id.
				locationNames.put(location.id, location.name);
				row = locationSheet.createRow(rowCounter++);
				cellCounter = 0;
				cell = row.createCell(cellCounter++);
				cell.setCellValue(location.id);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(location.name);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(location.street1);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(location.street2);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(location.city);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(location.state);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(location.zip);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(location.country);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(location.phone);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(location.fax);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(location.email);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(location.website);
				if(mTask!=null) {
					progress.addSecondaryProgress(1);
					mTask.setProgress(progress);
				}
			} while (locationCursor.moveToNext());
		}
		locationCursor.close();

		//Prepare range for external reference.
		locationsRange = workbook.createName();
		locationsRange.setNameName("LocationsList");
		locationsRange
				.setRefersToFormula("'"
						+ locationSheet.getSheetName()
						+ "'!$B$2:$B$256");
		locationsConstraint = DVConstraint
				.createFormulaListConstraint("LocationsList");
	}
	
	/**
	 * Same layout as addLocations, but with three columns; the query is filtered by teamId when
	 * one is given. Each uniform's colour cell is filled with that uniform's own colour, and
	 * uniformNames and the UniformsList name are prepared for the event sheet.
	 */
	private void addUniforms() {
		//Headers.
		rowCounter = 0;
		cellCounter = 0;
		row = uniformSheet.createRow(rowCounter++);
		cell = row.createCell(cellCounter++);
		cell.setCellValue("id");
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.uniform_name));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.uniform_color));
		cell.setCellStyle(headerStyle);

		//Column size.
		cellCounter = 0;
		uniformSheet.setColumnWidth(cellCounter++, 2048);
		uniformSheet.setColumnWidth(cellCounter++, 5120);
		uniformSheet.setColumnWidth(cellCounter++, 2560);
		for (int c = 0; c < cellCounter; c++) {
			uniformSheet.setDefaultColumnStyle(c, defaultStyle);
		}

		//Information comments.
		cell = row.getCell(0);
		commentAnchor = createHelper.createClientAnchor();
		commentAnchor.setCol1(cell.getColumnIndex());
		commentAnchor.setCol2(cell.getColumnIndex() + 4);
		commentAnchor.setRow1(row.getRowNum());
		commentAnchor.setRow2(row.getRowNum() + 3);
		comment = uniformSheet.createDrawingPatriarch().createCellComment(
				commentAnchor);
		comment.setString(createHelper
				.createRichTextString(mContext.getResources().getString(
						R.string.export_excel_comment_uniform_id)));
		cell.setCellComment(comment);

		//Contents.
		Cursor uniformCursor;
		if (teamId != null && teamId.length() > 0) {
			uniformCursor = Uniforms.getUniformCursor(mContext,
					UniformColumns.QUERY_COLUMNS, "idteam=?",
					new String[] { teamId });
		} else {
			uniformCursor = Uniforms
					.getUniformsCursor(mContext);
		}
		if(mTask!=null) {
			progress.setSecondaryProgress(0);
			progress.setMaxSecondaryProgress(uniformCursor.getCount());
			mTask.setProgress(progress);
		}
		// Palette slot counter. It is incremented before each use, so the first uniform uses slot
		// 17 and the second 18.
		short uniformIndex = 16;
		if (uniformCursor.moveToFirst()) {
			do {
				Uniform uniform = new Uniform(uniformCursor);
				uniformNames.put(uniform.id, uniform.name);
				uniformIndex++;
				row = uniformSheet.createRow(rowCounter++);
				cellCounter = 0;
				cell = row.createCell(cellCounter++);
				cell.setCellValue(uniform.id);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(uniform.name);
				cell = row.createCell(cellCounter++);
				cell.setCellValue("");
				// A new style is made for each uniform because each colour cell needs its own
				// fill. The palette slot is overwritten with the uniform's red, green and blue
				// parts, each cast to byte; e.g. 200 becomes -56 as a byte but keeps the same
				// bits.
				colorStyle = workbook.createCellStyle();
				palette = workbook.getCustomPalette();
				palette.setColorAtIndex(uniformIndex,
						(byte) Color.red(uniform.color),
						(byte) Color.green(uniform.color),
						(byte) Color.blue(uniform.color));
				colorStyle.setFillForegroundColor(uniformIndex);
				colorStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
				cell.setCellStyle(colorStyle);
				if(mTask!=null) {
					progress.addSecondaryProgress(1);
					mTask.setProgress(progress);
				}
			} while (uniformCursor.moveToNext());
		}
		uniformCursor.close();

		//Prepare range for external reference.
		uniformsRange = workbook.createName();
		uniformsRange.setNameName("UniformsList");
		uniformsRange
				.setRefersToFormula("'"
						+ uniformSheet.getSheetName()
						+ "'!$B$2:$B$256");
		uniformsConstraint = DVConstraint
				.createFormulaListConstraint("UniformsList");
	}
	
	/**
	 * Row 0 holds group captions over the presence columns, row 1 the column headers, and events
	 * start at row index 2. After the 14 data columns come 5 presence columns driven by
	 * memberSheets[1] and 30 driven by memberSheets[0], each filled with a formula. Those formulas
	 * read member sheets and the presence sheet by name.
	 */
	private void addEvents() {		
		//Sheet references.
		String coachSheetName = memberSheets[1].getSheetName().replaceAll("'", "''");
		String playerSheetName = memberSheets[0].getSheetName().replaceAll("'", "''");
		String presenceSheetName = presenceSheet.getSheetName().replaceAll("'", "''");

		//Headers.
		rowCounter = 1;
		cellCounter = 0;
		row = eventSheet.createRow(rowCounter++);
		cell = row.createCell(cellCounter++);
		cell.setCellValue("id");
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue("uid");
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(R.string.event_type));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(R.string.event_date));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(R.string.event_hour));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(R.string.event_meethour));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(R.string.event_opponent));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(R.string.event_reference));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(R.string.event_win));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(R.string.event_lose));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(R.string.event_notes));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(R.string.event_location));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(R.string.event_uniform));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(R.string.event_alarm_active));
		cell.setCellStyle(headerStyle);

		//Presence group headers.
		eventSheet.createRow(0);
		// Each pass writes a caption cell in row 0 and a header cell in row 1 at the same column,
		// since only the second createCell advances cellCounter. The header formula shows the name
		// in column E of member sheet row c+2 (spreadsheet rows 3 to 7), or blank, so headers
		// follow later edits to the member sheet.
		for (int c = 1; c <= 5; c++) {
			cell = eventSheet.getRow(0).createCell(cellCounter);
			if (c == 1) {
				cell.setCellValue(memberSheets[1].getSheetName());
				cell.setCellStyle(groupHeaderStyleStart);
			} else {
				cell.setCellStyle(c == 5 ? groupHeaderStyleEnd
						: groupHeaderStyleCenter);
			}
			cell = row.createCell(cellCounter++);
			cell.setCellFormula("IF('" + coachSheetName + "'!$E$" + (c + 2)
					+ " = \"\", \"\", '" + coachSheetName + "'!$E$" + (c + 2)
					+ ")");
			cell.setCellStyle(c == 1 ? headerStyleStart
					: (c == 5 ? headerStyleEnd : headerStyle));
		}
		// Merges the row 0 caption over the 5 columns just written; with cellCounter at 19 that is
		// columns 14 to 18.
		eventSheet.addMergedRegion(new CellRangeAddress(0, 0, cellCounter - 5,
				cellCounter - 1));
		// Same pattern for 30 members, covering spreadsheet rows 3 to 32 of memberSheets[0] and
		// event columns 19 to 48.
		for (int c = 1; c <= 30; c++) {
			cell = eventSheet.getRow(0).createCell(cellCounter);
			if (c == 1) {
				cell.setCellValue(memberSheets[0].getSheetName());
				cell.setCellStyle(groupHeaderStyleStart);
			} else {
				cell.setCellStyle(c == 30 ? groupHeaderStyleEnd
						: groupHeaderStyleCenter);
			}
			cell = row.createCell(cellCounter++);
			cell.setCellFormula("IF('" + playerSheetName + "'!$E$" + (c + 2)
					+ " = \"\", \"\", '" + playerSheetName + "'!$E$" + (c + 2)
					+ ")");
			cell.setCellStyle(c == 1 ? headerStyleStart
					: (c == 30 ? headerStyleEnd : headerStyle));
		}
		eventSheet.addMergedRegion(new CellRangeAddress(0, 0, cellCounter - 30,
				cellCounter - 1));

		//Column size.
		cellCounter = 0;
		eventSheet.setColumnWidth(cellCounter++, 2048);
		eventSheet.setColumnWidth(cellCounter++, 2048);
		eventSheet.setColumnWidth(cellCounter++, 2560);
		eventSheet.setColumnWidth(cellCounter++, 2304);
		eventSheet.setColumnWidth(cellCounter++, 1536);
		eventSheet.setColumnWidth(cellCounter++, 1536);
		eventSheet.setColumnWidth(cellCounter++, 5120);
		eventSheet.setColumnWidth(cellCounter++, 2560);
		eventSheet.setColumnWidth(cellCounter++, 1536);
		eventSheet.setColumnWidth(cellCounter++, 1536);
		eventSheet.setColumnWidth(cellCounter++, 5120);
		eventSheet.setColumnWidth(cellCounter++, 5120);
		eventSheet.setColumnWidth(cellCounter++, 5120);
		eventSheet.setColumnWidth(cellCounter++, 3584);
		for (int c = 0; c < cellCounter; c++) {
			eventSheet.setDefaultColumnStyle(c, defaultStyle);
		}

		//Information comments.
		cell = row.getCell(0);
		commentAnchor = createHelper.createClientAnchor();
		commentAnchor.setCol1(cell.getColumnIndex());
		commentAnchor.setCol2(cell.getColumnIndex() + 4);
		commentAnchor.setRow1(row.getRowNum());
		commentAnchor.setRow2(row.getRowNum() + 3);
		comment = eventSheet.createDrawingPatriarch().createCellComment(
				commentAnchor);
		comment.setString(createHelper
				.createRichTextString(mContext.getResources().getString(
						R.string.export_excel_comment_event_id)));
		cell.setCellComment(comment);
		cell = row.getCell(1);
		commentAnchor = createHelper.createClientAnchor();
		commentAnchor.setCol1(cell.getColumnIndex());
		commentAnchor.setCol2(cell.getColumnIndex() + 4);
		commentAnchor.setRow1(row.getRowNum());
		commentAnchor.setRow2(row.getRowNum() + 4);
		comment = eventSheet.createDrawingPatriarch().createCellComment(
				commentAnchor);
		comment.setString(createHelper
				.createRichTextString(mContext.getResources().getString(
						R.string.export_excel_comment_event_uid)));
		cell.setCellComment(comment);

		//Contents.
		Cursor eventsCursor;
		// With a team id only that team's events are read; otherwise all events are.
		if (teamId != null && teamId.length() > 0) {
			eventsCursor = Events.getEventCursor(mContext, EventColumns.QUERY_COLUMNS,
					"idteam=?", new String[] { teamId });
		} else {
			eventsCursor = Events.getEventsCursor(mContext);
		}
		if(mTask!=null) {
			progress.setSecondaryProgress(0);
			progress.setMaxSecondaryProgress(eventsCursor.getCount());
			mTask.setProgress(progress);
		}
		if (eventsCursor.moveToFirst()) {
			do {
				Event event = new Event(eventsCursor);
				// Because of the post-increment, rowCounter now holds the 1-based spreadsheet row
				// of this event, which is what the formulas need. For example, the first event
				// sits at index 2, so its formulas use $A3 and $D3.
				row = eventSheet.createRow(rowCounter++);
				cellCounter = 0;
				cell = row.createCell(cellCounter++);
				cell.setCellValue(event.id);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(event.uid);
				cell = row.createCell(cellCounter++);
				// The stored type number indexes event_type_entries, so the cell shows the entry
				// text rather than the number.
				cell.setCellValue(mContext.getResources().getStringArray(
						R.array.event_type_entries)[event.type]);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(DateTimeLib.parseSQLiteDate(event.date));
				cell.setCellStyle(dateStyle);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(DateTimeLib.formatListTime(mContext,
						DateTimeLib.parseSQLiteTime(event.hour)));
				cell.setCellStyle(timeStyle);
				cell = row.createCell(cellCounter++);
				// With no meeting time the cell stays blank but keeps timeStyle, so a value typed
				// in later is formatted the same way.
				if (event.meetHour != null && event.meetHour.length() > 0) {
					cell.setCellValue(DateTimeLib.formatListTime(mContext,
							DateTimeLib.parseSQLiteTime(event.meetHour)));
				}
				cell.setCellStyle(timeStyle);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(event.opponent);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(event.reference);
				cell = row.createCell(cellCounter++);
				// Negative win and lose values leave the cell blank; zero and above are written.
				if (event.win >= 0) {
					cell.setCellValue(event.win);
				}
				cell.setCellStyle(integerStyle);
				cell = row.createCell(cellCounter++);
				if (event.lose >= 0) {
					cell.setCellValue(event.lose);
				}
				cell.setCellStyle(integerStyle);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(event.notes);
				cell = row.createCell(cellCounter++);
				// Ids of 0 or less mean none and leave the cell blank; other ids are shown as
				// names from the maps filled earlier.
				if (event.idLocation > 0) {
					cell.setCellValue(locationNames.get(event.idLocation));
				}
				cell = row.createCell(cellCounter++);
				if (event.idUniform > 0) {
					cell.setCellValue(uniformNames.get(event.idUniform));
				}
				cell = row.createCell(cellCounter++);
				// The alarm time is computed from the event date and hour, the alarm number and
				// unit, and whether alarmWhen is 0; it is written only for active alarms.
				if (event.alarmActive) {
					Calendar alarmCal = Events.calculateAlarm(event.date,
							event.hour, event.alarmNumber, event.alarmUnit,
							event.alarmWhen == 0);
					cell.setCellValue(alarmCal);
				}
				cell.setCellStyle(dateTimeStyle);
				// For each of the 5 member rows 3 to 7 on memberSheets[1]: blank if the member's
				// id in column A is empty. Otherwise the key "eventId_memberId" is looked up in
				// presence columns A:D, and a hit shows column D. On a miss the cell shows 1 when
				// the member is active on the event date ($D), meaning column K (from) is not a
				// number or is on or before it, and column L (to) is not a number or is on or
				// after it; otherwise 0.
				for (int c = 1; c <= 5; c++) {
					cell = row.createCell(cellCounter++);
					cell.setCellFormula("IF('"
							+ coachSheetName
							+ "'!$A$"
							+ (c + 2)
							+ "=\"\",\"\""
							+ ",IF(ISNA(VLOOKUP($A"
							+ rowCounter
							+ "&\"_\"&'"
							+ coachSheetName
							+ "'!$A$"
							+ (c + 2)
							+ ",'"
							+ presenceSheetName
							+ "'!$A:$D,4,FALSE))"
							+ ",IF(IF(IF(ISNUMBER('" + coachSheetName + "'!$K$"
							+ (c + 2) + "),'" + coachSheetName + "'!$K$"
							+ (c + 2) + " <= $D" + rowCounter + ",TRUE)"
							+ ",IF(ISNUMBER('" + coachSheetName + "'!$L$" + (c + 2)
							+ "),'" + coachSheetName + "'!$L$" + (c + 2) + " >= $D"
							+ rowCounter+",TRUE)"
							+ ",FALSE)"
							+ ",1,0)"
							+ ",VLOOKUP($A"
							+ rowCounter
							+ "&\"_\"&'"
							+ coachSheetName
							+ "'!$A$"
							+ (c + 2)
							+ ",'" + presenceSheetName + "'!$A:$D,4,FALSE)"
							+ "))");
					cell.setCellStyle(c == 1 ? presenceStyleStart
							: (c == 5 ? presenceStyleEnd : presenceStyle));
				}
				// The same formula over memberSheets[0], for member rows 3 to 32; only the sheet
				// name and group width differ.
				for (int c = 1; c <= 30; c++) {
					cell = row.createCell(cellCounter++);
					cell.setCellFormula("IF('"
							+ playerSheetName
							+ "'!$A$"
							+ (c + 2)
							+ "=\"\",\"\""
							+ ",IF(ISNA(VLOOKUP($A"
							+ rowCounter
							+ "&\"_\"&'"
							+ playerSheetName
							+ "'!$A$"
							+ (c + 2)
							+ ",'"
							+ presenceSheetName
							+ "'!$A:$D,4,FALSE))"
							+ ",IF(IF(IF(ISNUMBER('" + playerSheetName + "'!$K$"
							+ (c + 2) + "),'" + playerSheetName + "'!$K$"
							+ (c + 2) + " <= $D" + rowCounter + ",TRUE)"
							+ ",IF(ISNUMBER('" + playerSheetName + "'!$L$" + (c + 2)
							+ "),'" + playerSheetName + "'!$L$" + (c + 2) + " >= $D"
							+ rowCounter+",TRUE)"
							+ ",FALSE)"
							+ ",1,0)"
							+ ",VLOOKUP($A"
							+ rowCounter
							+ "&\"_\"&'"
							+ playerSheetName
							+ "'!$A$"
							+ (c + 2)
							+ ",'" + presenceSheetName + "'!$A:$D,4,FALSE)"
							+ "))");
					cell.setCellStyle(c == 1 ? presenceStyleStart
							: (c == 30 ? presenceStyleEnd : presenceStyle));
				}
				if(mTask!=null) {
					progress.addSecondaryProgress(1);
					mTask.setProgress(progress);
				}
			} while (eventsCursor.moveToNext());
		}
		eventsCursor.close();
		// Number of rows used, including the two header rows; e.g. 5 events leave rowCounter, and
		// so eventCount, at 7.
		eventCount = rowCounter;
	}
	
	/**
	 * Fills the sheet for one member type. Row 0 holds merged captions over the address, phone and
	 * email groups, row 1 the column headers, and members start at index 2. Each member row has 12
	 * fixed columns followed by three 7-column address groups, three phone pairs and three email
	 * pairs. Empty slots are padded so the type columns sit at the offsets export validates, and
	 * the sheet's row count is recorded.
	 */
	private void addMembers(int memberType) {
		//Sheet to write.
		TreeMap<Integer, String> addressTypes = CommonDataKindsLib.getAddressTypes(mContext);
		TreeMap<Integer, String> phoneTypes = CommonDataKindsLib.getPhoneTypes(mContext);
		TreeMap<Integer, String> emailTypes = CommonDataKindsLib.getEmailTypes(mContext);
		Sheet memberSheet = memberSheets[memberType];

		//Headers.
		rowCounter=0;
		cellCounter=12;
		row = memberSheet.createRow(rowCounter);
		for (int a = 1; a <= 3; a++) {
			for (int c = 1; c <= 7; c++) {
				cell = row.createCell(cellCounter++);
				if (c == 1) {
					cell.setCellValue(String.format(mContext.getResources()
							.getString(
									R.string.export_excel_address_group),
							a));
					cell.setCellStyle(groupHeaderStyleStart);
				} else {
					cell.setCellStyle(c == 7 ? groupHeaderStyleEnd
							: groupHeaderStyleCenter);
				}
			}
			memberSheet.addMergedRegion(new CellRangeAddress(rowCounter,
					rowCounter, cellCounter - 7, cellCounter - 1));
		}
		for (int p = 1; p <= 3; p++) {
			for (int c = 1; c <= 2; c++) {
				cell = row.createCell(cellCounter++);
				if (c == 1) {
					cell.setCellValue(String.format(mContext.getResources()
							.getString(
									R.string.export_excel_phone_group),
							p));
					cell.setCellStyle(groupHeaderStyleStart);
				} else {
					// With only two cells per group, the second cell always takes the End style.
					cell.setCellStyle(c == 2 ? groupHeaderStyleEnd
							: groupHeaderStyleCenter);
				}
			}
			memberSheet.addMergedRegion(new CellRangeAddress(rowCounter,
					rowCounter, cellCounter - 2, cellCounter - 1));
		}
		for (int e = 1; e <= 3; e++) {
			for (int c = 1; c <= 2; c++) {
				cell = row.createCell(cellCounter++);
				if (c == 1) {
					cell.setCellValue(String.format(mContext.getResources()
							.getString(
									R.string.export_excel_email_group),
							e));
					cell.setCellStyle(groupHeaderStyleStart);
				} else {
					cell.setCellStyle(c == 2 ? groupHeaderStyleEnd
							: groupHeaderStyleCenter);
				}
			}
			memberSheet.addMergedRegion(new CellRangeAddress(rowCounter,
					rowCounter, cellCounter - 2, cellCounter - 1));
		}
		// Column headers go on row 1; after this createRow, rowCounter is 2, the first member row.
		rowCounter = 1;
		cellCounter = 0;
		row = memberSheet.createRow(rowCounter++);
		cell = row.createCell(cellCounter++);
		cell.setCellValue("id");
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue("idContact");
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue("lookupKey");
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources()
				.getString(R.string.member_type));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources()
				.getString(R.string.member_name));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.member_shirt));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.member_position1));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.member_position2));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.member_position3));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources()
				.getString(R.string.member_notes));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.member_activefrom));
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.member_activeto));
		cell.setCellStyle(headerStyle);
		for (int a = 1; a <= 3; a++) {
			cell = row.createCell(cellCounter++);
			cell.setCellValue(mContext.getResources().getString(
					R.string.address_type));
			cell.setCellStyle(headerStyleStart);
			cell = row.createCell(cellCounter++);
			cell.setCellValue(mContext.getResources().getString(
					R.string.location_street1));
			cell.setCellStyle(headerStyle);
			cell = row.createCell(cellCounter++);
			cell.setCellValue(mContext.getResources().getString(
					R.string.location_street2));
			cell.setCellStyle(headerStyle);
			cell = row.createCell(cellCounter++);
			cell.setCellValue(mContext.getResources()
					.getString(R.string.address_state));
			cell.setCellStyle(headerStyle);
			cell = row.createCell(cellCounter++);
			cell.setCellValue(mContext.getResources()
					.getString(R.string.address_zip));
			cell.setCellStyle(headerStyle);
			cell = row.createCell(cellCounter++);
			cell.setCellValue(mContext.getResources()
					.getString(R.string.address_city));
			cell.setCellStyle(headerStyle);
			cell = row.createCell(cellCounter++);
			cell.setCellValue(mContext.getResources().getString(
					R.string.address_country));
			cell.setCellStyle(headerStyleEnd);
		}
		for (int t = 1; t <= 3; t++) {
			cell = row.createCell(cellCounter++);
			cell.setCellValue(mContext.getResources().getString(
					R.string.export_excel_phone_type));
			cell.setCellStyle(headerStyleStart);
			cell = row.createCell(cellCounter++);
			cell.setCellValue(mContext
					.getResources()
					.getString(R.string.export_excel_phone_number));
			cell.setCellStyle(headerStyleEnd);
		}
		for (int e = 1; e <= 3; e++) {
			cell = row.createCell(cellCounter++);
			cell.setCellValue(mContext.getResources().getString(
					R.string.export_excel_email_type));
			cell.setCellStyle(headerStyleStart);
			cell = row.createCell(cellCounter++);
			cell.setCellValue(mContext
					.getResources()
					.getString(R.string.export_excel_email_address));
			cell.setCellStyle(headerStyleEnd);
		}
		// cellCounter is now 45, so all 45 columns get defaultStyle; the width loops below then
		// give the first and last column of each group the Start and End styles.
		for (int c = 0; c < cellCounter; c++) {
			memberSheet.setDefaultColumnStyle(c, defaultStyle);
		}

		//Column size.
		cellCounter=0;
		memberSheet.setColumnWidth(cellCounter++, 2048);
		memberSheet.setColumnWidth(cellCounter++, 2048);
		memberSheet.setColumnWidth(cellCounter++, 2048);
		// Column 3 (member type) is hidden instead of sized, since each sheet holds one type; the
		// index still advances so the later widths line up.
		memberSheet.setColumnHidden(cellCounter++, true);
		memberSheet.setColumnWidth(cellCounter++, 5120);
		memberSheet.setColumnWidth(cellCounter++, 1536);
		memberSheet.setColumnWidth(cellCounter++, 3072);
		memberSheet.setColumnWidth(cellCounter++, 3072);
		memberSheet.setColumnWidth(cellCounter++, 3072);
		memberSheet.setColumnWidth(cellCounter++, 5120);
		memberSheet.setColumnWidth(cellCounter++, 2560);
		memberSheet.setColumnWidth(cellCounter++, 2560);
		// In each group the first column defaults to defaultStyleStart and the last to
		// defaultStyleEnd, so the group frame also shows in rows not yet filled.
		for (int a = 1; a <= 3; a++) {
			memberSheet.setDefaultColumnStyle(cellCounter, defaultStyleStart);
			memberSheet.setColumnWidth(cellCounter++, 2560);
			memberSheet.setColumnWidth(cellCounter++, 5120);
			memberSheet.setColumnWidth(cellCounter++, 5120);
			memberSheet.setColumnWidth(cellCounter++, 5120);
			memberSheet.setColumnWidth(cellCounter++, 2048);
			memberSheet.setColumnWidth(cellCounter++, 5120);
			memberSheet.setDefaultColumnStyle(cellCounter, defaultStyleEnd);
			memberSheet.setColumnWidth(cellCounter++, 5120);
		}
		for (int t = 1; t <= 3; t++) {
			memberSheet.setDefaultColumnStyle(cellCounter, defaultStyleStart);
			memberSheet.setColumnWidth(cellCounter++, 2560);
			memberSheet.setDefaultColumnStyle(cellCounter, defaultStyleEnd);
			memberSheet.setColumnWidth(cellCounter++, 3840);
		}
		for (int e = 1; e <= 3; e++) {
			memberSheet.setDefaultColumnStyle(cellCounter, defaultStyleStart);
			memberSheet.setColumnWidth(cellCounter++, 2560);
			memberSheet.setDefaultColumnStyle(cellCounter, defaultStyleEnd);
			memberSheet.setColumnWidth(cellCounter++, 5120);
		}

		//Information comments.
		for(int c = 0; c<3; c++) {
			cell = row.getCell(c);
			commentAnchor = createHelper.createClientAnchor();
			commentAnchor.setCol1(cell.getColumnIndex());
			commentAnchor.setCol2(cell.getColumnIndex() + 4);
			commentAnchor.setRow1(row.getRowNum());
			commentAnchor.setRow2(row.getRowNum() + 3);
			comment = memberSheet.createDrawingPatriarch().createCellComment(commentAnchor);
			comment.setString(createHelper
					.createRichTextString(mContext.getResources().getString(
							R.string.export_excel_comment_member_nochange)));
			cell.setCellComment(comment);
		}

		//Contents.
		Cursor membersCursor;
		// The type is passed as a string parameter; the team filter is added only when a team id
		// is set.
		if (teamId != null && teamId.length() > 0) {
			membersCursor = Members.getMemberCursor(mContext,
					MemberColumns.QUERY_COLUMNS, "idteam=? AND type=?",
					new String[] { teamId, Integer.toString(memberType) });
		} else {
			membersCursor = Members.getMemberCursor(mContext,
					MemberColumns.QUERY_COLUMNS, "type=?",
					new String[] { Integer.toString(memberType) });
		}
		if(mTask!=null) {
			progress.setSecondaryProgress(0);
			progress.setMaxSecondaryProgress(membersCursor.getCount());
			mTask.setProgress(progress);
		}
		if (membersCursor.moveToFirst()) {
			do {
				Member member = new Member(membersCursor);
				row = memberSheet.createRow(rowCounter++);
				cellCounter = 0;
				cell = row.createCell(cellCounter++);
				cell.setCellValue(member.id);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(member.idContact);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(member.lookupKey);
				cell = row.createCell(cellCounter++);
				// Same entry array that named the sheets, indexed by the member's type number.
				cell.setCellValue(mContext.getResources().getStringArray(R.array.member_type_entries)[member.type]);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(member.name);
				cell = row.createCell(cellCounter++);
				// A shirt number of 0 leaves the cell blank.
				if(member.shirt!=0) {
					cell.setCellValue(member.shirt);
				}
				cell = row.createCell(cellCounter++);
				cell.setCellValue(member.position1);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(member.position2);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(member.position3);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(member.notes);
				cell = row.createCell(cellCounter++);
				// Active-from and active-to are columns K and L, which the presence formulas in
				// addEvents compare with the event date; empty values stay blank but keep
				// dateStyle.
				if(member.activeFrom!=null && member.activeFrom.length() > 0) {
					cell.setCellValue(DateTimeLib.parseSQLiteDate(member.activeFrom));
				}
				cell.setCellStyle(dateStyle);
				cell = row.createCell(cellCounter++);
				if(member.activeTo!=null && member.activeTo.length() > 0) {
					cell.setCellValue(DateTimeLib.parseSQLiteDate(member.activeTo));
				}
				cell.setCellStyle(dateStyle);
				//Addresses.
				int addressCounter=0;
				// The cursor may be null and is then skipped. If it is not on a row it is moved to
				// the first; an empty cursor reports after-last, so nothing is written. Each
				// address writes 7 cells in header order, with the type cell framed on the left
				// and the country cell on the right.
				Cursor addressCursor = MemberAddresses.getMemberAddressCursorByMember(mContext, member.id);
				if(addressCursor!=null) {
					if (addressCursor.isBeforeFirst() || addressCursor.isAfterLast()) {
						addressCursor.moveToFirst();
					}
					while (!addressCursor.isAfterLast()) {
						MemberAddress address = new MemberAddress(addressCursor);
						cell = row.createCell(cellCounter++);
						if (addressTypes.containsKey(address.type)) {
							cell.setCellValue(addressTypes.get(address.type));
						}
						cell.setCellStyle(defaultStyleStart);
						cell = row.createCell(cellCounter++);
						cell.setCellValue(address.street1);
						cell = row.createCell(cellCounter++);
						cell.setCellValue(address.street2);
						cell = row.createCell(cellCounter++);
						cell.setCellValue(address.state);
						cell = row.createCell(cellCounter++);
						cell.setCellValue(address.zip);
						cell = row.createCell(cellCounter++);
						cell.setCellValue(address.city);
						cell = row.createCell(cellCounter++);
						cell.setCellValue(address.country);
						cell.setCellStyle(defaultStyleEnd);
						addressCounter++;
						addressCursor.moveToNext();
					}
					addressCursor.close();
				}
				// The counter is raised once more, then blank groups are created until it passes
				// 3. For example, 1 address gives 2, so slots 2 and 3 get 14 blank cells, while 3
				// addresses give 4 and no padding. This keeps the phone columns starting at 33.
				addressCounter++;
				for (; addressCounter <= 3; addressCounter++) {
					cell = row.createCell(cellCounter++);
					cell = row.createCell(cellCounter++);
					cell = row.createCell(cellCounter++);
					cell = row.createCell(cellCounter++);
					cell = row.createCell(cellCounter++);
					cell = row.createCell(cellCounter++);
					cell = row.createCell(cellCounter++);
				}
				//Phones.
				int phoneCounter=0;
				// Phones follow the same cursor handling as addresses, writing a type and number
				// pair per phone.
				Cursor phoneCursor = MemberPhones.getMemberPhoneCursorByMember(mContext, member.id);
				if(phoneCursor!=null) {
					if (phoneCursor.isBeforeFirst() || phoneCursor.isAfterLast()) {
						phoneCursor.moveToFirst();
					}
					while (!phoneCursor.isAfterLast()) {
						MemberPhone phone = new MemberPhone(phoneCursor);
						cell = row.createCell(cellCounter++);
						if (phoneTypes.containsKey(phone.type)) {
							cell.setCellValue(phoneTypes.get(phone.type));
						}
						cell.setCellStyle(defaultStyleStart);
						cell = row.createCell(cellCounter++);
						cell.setCellValue(phone.phone);
						cell.setCellStyle(defaultStyleEnd);
						phoneCounter++;
						phoneCursor.moveToNext();
					}
					phoneCursor.close();
				}
				// Same padding rule with 2 cells per slot; e.g. no phones gives 1, so three blank
				// pairs (6 cells) keep the emails starting at 39.
				phoneCounter++;
				for (; phoneCounter <= 3; phoneCounter++) {
					cell = row.createCell(cellCounter++);
					cell = row.createCell(cellCounter++);
				}
				//Emails.
				int emailCounter=0;
				Cursor emailCursor = MemberEmails.getMemberEmailCursorByMember(mContext, member.id);
				if(emailCursor!=null) {
					if (emailCursor.isBeforeFirst() || emailCursor.isAfterLast()) {
						emailCursor.moveToFirst();
					}
					while (!emailCursor.isAfterLast()) {
						MemberEmail email = new MemberEmail(emailCursor);
						cell = row.createCell(cellCounter++);
						if (emailTypes.containsKey(email.type)) {
							cell.setCellValue(emailTypes.get(email.type));
						}
						cell.setCellStyle(defaultStyleStart);
						cell = row.createCell(cellCounter++);
						cell.setCellValue(email.email);
						cell.setCellStyle(defaultStyleEnd);
						emailCounter++;
						emailCursor.moveToNext();
					}
					emailCursor.close();
				}
				emailCounter++;
				for (; emailCounter <= 3; emailCounter++) {
					cell = row.createCell(cellCounter++);
					cell = row.createCell(cellCounter++);
				}
				if(mTask!=null) {
					progress.addSecondaryProgress(1);
					mTask.setProgress(progress);
				}
			} while (membersCursor.moveToNext());
		}
		membersCursor.close();
		// Recorded as the first free row, i.e. member count plus 2; export sizes this sheet's
		// drop-down rows from it.
		memberCount[memberType] = rowCounter;
	}
	
	/**
	 * Writes one row per presence record, filtered on the event's team when a team id is set and
	 * ordered by the text key event id, "_", member id. Column A holds the same key that the
	 * addEvents VLOOKUP builds from the event id and member id, and column D holds the present
	 * value that the lookup returns.
	 */
	private void addPresences() {
		//Headers.
		rowCounter = 0;
		cellCounter = 0;
		row = presenceSheet.createRow(rowCounter++);
		cell = row.createCell(cellCounter++);
		cell.setCellValue("id");
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.event_title)
				+ " id");
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.member_title)
				+ " id");
		cell.setCellStyle(headerStyle);
		cell = row.createCell(cellCounter++);
		cell.setCellValue(mContext.getResources().getString(
				R.string.export_excel_presence_present));
		cell.setCellStyle(headerStyle);

		//Column size.
		cellCounter = 0;
		presenceSheet.setColumnWidth(cellCounter++, 4096);
		presenceSheet.setColumnWidth(cellCounter++, 2048);
		presenceSheet.setColumnWidth(cellCounter++, 2048);
		presenceSheet.setColumnWidth(cellCounter++, 2048);
		for (int c = 0; c < cellCounter; c++) {
			presenceSheet.setDefaultColumnStyle(c, defaultStyle);
		}

		//Contents.
		Cursor presenceCursor = MemberPresences
				.getMemberPresenceCursor(
						mContext,
						MemberPresenceColumns
								.QUERY_COLUMNS(mContext),
						(teamId != null && teamId.length() > 0) ? "event.idteam=?"
								: null,
						(teamId != null && teamId.length() > 0) ? new String[] { teamId }
								: null,
						"event._id || '_' || member._id ASC");
		if(mTask!=null) {
			progress.setSecondaryProgress(0);
			progress.setMaxSecondaryProgress(presenceCursor.getCount());
			mTask.setProgress(progress);
		}
		if (presenceCursor.moveToFirst()) {
			do {
				MemberPresence presence = new MemberPresence(presenceCursor);
				row = presenceSheet.createRow(rowCounter++);
				cellCounter = 0;
				cell = row.createCell(cellCounter++);
				// E.g. event 12 and member 7 give the key "12_7".
				cell.setCellValue(presence.idEvent + "_"
						+ presence.idMember);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(presence.idEvent);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(presence.idMember);
				cell = row.createCell(cellCounter++);
				cell.setCellValue(presence.present);
				if(mTask!=null) {
					progress.addSecondaryProgress(1);
					mTask.setProgress(progress);
				}
			} while (presenceCursor.moveToNext());
		}
		presenceCursor.close();
	}
	
	/**
	 * Writes the address, phone and email type labels into columns A, B and C of the hidden sheet,
	 * starting at row 0 and in each map's key order. Rows are shared between columns, so one is
	 * created only when an earlier column has not already made it. The label count of each column
	 * is recorded for the list formulas.
	 */
	private void addListValues() {
		//Addresses.
		rowCounter = 0;
		cellCounter = LIST_ADDRESS_TYPE_INDEX;
		for (String value : CommonDataKindsLib.getAddressTypes(mContext).values()) {
			row = listSheet.getRow(rowCounter);
			if (row == null) {
				row = listSheet.createRow(rowCounter);
			}
			cell = row.createCell(cellCounter);
			cell.setCellValue(value);
			rowCounter++;
		}
		// E.g. 4 address labels leave rowCounter at 4, stored under key 0 and later used as the
		// end row $A$4.
		listValueCount.put(cellCounter, rowCounter);

		//Phones.
		rowCounter = 0;
		cellCounter = LIST_PHONE_TYPE_INDEX;
		for (String value : CommonDataKindsLib.getPhoneTypes(mContext).values()) {
			row = listSheet.getRow(rowCounter);
			if (row == null) {
				row = listSheet.createRow(rowCounter);
			}
			cell = row.createCell(cellCounter);
			cell.setCellValue(value);
			rowCounter++;
		}
		listValueCount.put(cellCounter, rowCounter);

		//Emails.
		rowCounter = 0;
		cellCounter = LIST_EMAIL_TYPE_INDEX;
		for (String value : CommonDataKindsLib.getEmailTypes(mContext).values()) {
			row = listSheet.getRow(rowCounter);
			if (row == null) {
				row = listSheet.createRow(rowCounter);
			}
			cell = row.createCell(cellCounter);
			cell.setCellValue(value);
			rowCounter++;
		}
		listValueCount.put(cellCounter, rowCounter);
	}

	//Converts a zero based column index to its spreadsheet letters (0 -> A, 26 -> AA).
	private String getColumnLetter(int number) {
		// Letters count from 1 to 26 rather than 0 to 25, hence the minus 1 after each division,
		// and 65 is the code of 'A'. Trace for 27: remainder 1 gives "B" and number becomes 0;
		// remainder 0 gives "AB" and number becomes -1, ending the loop.
		String converted = "";
		while (number >= 0) {
			int remainder = number % 26;
			converted = (char) (remainder + 65) + converted;
			number = (number / 26) - 1;
		}
		return converted;
	}
	
	/**
	 * Counts a weighted total in which each non-ASCII character counts twice. Only when that total
	 * exceeds maxChars, every item longer than an equal share floor(maxChars / size) is cut to
	 * share minus 4 characters plus "...". For example, 12 items and 250 give a share of 20, so a
	 * 25-character entry becomes 16 characters plus "...", 19 in all. The cut compares plain
	 * length, not the weighted count.
	 */
	private static String[] limitTotalChars(Collection<String> list, int maxChars) {
		int totalChars = 0;
		// Works on a new array, so the list passed in is left unchanged.
		String[] input = list.toArray(new String[list.size()]);
		for(String text : input) {
			totalChars = totalChars + text.replaceAll("[^\\x00-\\x7F]", "").length(); //ASCII characters.
			totalChars = totalChars + (text.replaceAll("[\\x00-\\x7F]", "").length()*2); //Non ASCII characters (value x2).
		}
		if(totalChars>maxChars) {
			int itemChars = (int) Math.floor((1.0d*maxChars) / (double)(list.size()));
			for(int i = 0; i<list.size(); i++) {
				String item = input[i];
				if(item.length()>itemChars) {
					item = item.substring(0, itemChars - 4) + "...";
					input[i] = item;
				}
			}
		}
		return input;
	}
	
	/**
	 * Reads the static int field named variableName from class c by reflection, e.g. a generated
	 * string resource id. For a static field the object passed to getInt is ignored. Any failure,
	 * such as a missing field, is printed and -1 is returned.
	 */
	private static int getResourceId(String variableName, Context context, Class<?> c) {
		int returnValue = -1;
		try {
			Field idField = c.getDeclaredField(variableName);
			returnValue = idField.getInt(idField);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnValue;
	}

}
