/*
 * Builds the list of template variables, as display labels paired with "entity.column" keys, from
 * the team, event, location and uniform column lists. It also resolves such keys to text for a
 * given team and event. buildVariableList fills two parallel lists, and takes each label from a
 * string resource found by reflection. getVariable opens a cursor for the entity named before the
 * dot, reaching location and uniform through the event row, then reads the column named after the
 * dot. replaceAllVariables finds each bracketed key in a text and puts in what getVariable
 * returns.
 */
package com.ixlatec.team.sport.model;

import android.content.Context;
import android.database.Cursor;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.event.EventColumns;
import com.ixlatec.team.sport.event.Events;
import com.ixlatec.team.sport.location.LocationColumns;
import com.ixlatec.team.sport.location.Locations;
import com.ixlatec.team.sport.log.Log;
import com.ixlatec.team.sport.team.TeamColumns;
import com.ixlatec.team.sport.team.Teams;
import com.ixlatec.team.sport.uniform.UniformColumns;
import com.ixlatec.team.sport.uniform.Uniforms;
import com.ixlatec.team.sport.util.DateTimeLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Variables {
	private final static String TAG = "Variables";
	
	/**
	 * Group 1 is the "word.word" inside square brackets, so "[team.name]" yields "team.name"; keys
	 * with characters such as "-" or spaces are not matched.
	 */
	private static Pattern variablePattern = Pattern.compile("\\[(\\w+\\.\\w+)\\]");
	
	/**
	 * Includes the event, location and uniform variables as well as the team ones.
	 */
	public static void buildVariableList(Context context, ArrayList<String> variableValues, ArrayList<String> variableEntries) {
		buildVariableList(context, variableValues, variableEntries, true);
	}
	
	public static void buildVariableList(Context context, ArrayList<String> variableValues, ArrayList<String> variableEntries, boolean withEvent) {
		String prefix = context.getString(R.string.var_team);
		String[] ignoredVariable = new String[] { "_id", "icon", "calendarColor", "levelAlarm", "levelCritical" };
		// binarySearch needs a sorted array, so an ignored name could otherwise be missed and
		// listed.
		Arrays.sort(ignoredVariable);
		for (String column : TeamColumns.QUERY_COLUMNS) {
			if (Arrays.binarySearch(ignoredVariable, column) < 0) {
				try {
					// The label resource is the R.string field named "team_" plus the column. If
					// it is missing, the exception is logged and the column skipped. The lookup
					// runs before either add, so both lists still grow together and stay
					// index-aligned.
					variableEntries.add(prefix + " - " + context.getResources().getString(R.string.class.getField("team_" + column).getInt(null)));
					variableValues.add("team" + "." + column);
				} catch (Exception exception) {
					Log.e(TAG, exception.getMessage(), exception);
				}
			}
		}

		// When withEvent is false, only team variables are listed.
		if (withEvent) {
			prefix = context.getString(R.string.var_event);
			ignoredVariable = new String[] { "_id", "idteam", "idlocation", "uniform", "type" };
			Arrays.sort(ignoredVariable);
			for (String column : EventColumns.QUERY_COLUMNS) {
				if (Arrays.binarySearch(ignoredVariable, column) < 0) {
					try {
						variableEntries.add(prefix + " - " + context.getResources().getString(R.string.class.getField("event_" + column).getInt(null)));
						variableValues.add("event" + "." + column);
					} catch (Exception exception) {
						Log.e(TAG, exception.getMessage(), exception);
					}
				}
			}

			prefix = context.getString(R.string.var_location);
			ignoredVariable = new String[] { "_id" };
			Arrays.sort(ignoredVariable);
			for (String column : LocationColumns.QUERY_COLUMNS) {
				if (Arrays.binarySearch(ignoredVariable, column) < 0) {
					try {
						variableEntries.add(prefix + " - " + context.getResources().getString(R.string.class.getField("location_" + column).getInt(null)));
						variableValues.add("location" + "." + column);
					} catch (Exception exception) {
						Log.e(TAG, exception.getMessage(), exception);
					}
				}
			}
			
			prefix = context.getString(R.string.var_uniform);
			ignoredVariable = new String[] { "_id", "idteam", "color" };
			Arrays.sort(ignoredVariable);
			for (String column : UniformColumns.QUERY_COLUMNS) {
				if (Arrays.binarySearch(ignoredVariable, column) < 0) {
					try {
						variableEntries.add(prefix + " - " + context.getResources().getString(R.string.class.getField("uniform_" + column).getInt(null)));
						variableValues.add("uniform" + "." + column);
					} catch (Exception exception) {
						Log.e(TAG, exception.getMessage(), exception);
					}
				}
			}
		}
	}

	/**
	 * Returns "" when the key has no dot or starts with one, when no row is found, or when the
	 * column is absent or NULL.
	 */
	public static String getVariable(Context context, String variableName, long idTeam, long idEvent) {
		Cursor cursor = null;
		String variableValue = "";
		int point = variableName.indexOf(".");
		if (point > 0) {
			String tableName = variableName.substring(0, point);
			String fieldName = variableName.substring(point + 1);
			if (tableName.equals("team")) {
				// With no team id given, the team id is taken from the event's row instead.
				if (idTeam <= 0 && idEvent > 0) {
					// Search team for the event
					cursor = Events.getEventCursor(context, idEvent);
					idTeam = cursor.getLong(EventColumns.EVENT_ID_TEAM_INDEX);
					cursor.close();
				}
				if (idTeam > 0) {
					cursor = Teams.getTeamCursor(context, idTeam);
				}
			} else if (idEvent > 0) {
				cursor = Events.getEventCursor(context, idEvent);
				if (cursor != null && cursor.moveToFirst()) {
					// An entity other than location or uniform, such as "event", keeps the event
					// cursor and reads the column from it directly.
					if (tableName.equals("location")) {
						// Search location for the event
						long idLocation = cursor.getLong(EventColumns.EVENT_ID_LOCATION_INDEX);
						cursor.close();
						if (idLocation > 0) {
							cursor = Locations.getLocationCursor(context, idLocation);
						}
					} else if (tableName.equals("uniform")) {
						// Search uniform for the event
						long idUniform = cursor.getLong(EventColumns.EVENT_ID_UNIFORM_INDEX);
						cursor.close();
						if (idUniform > 0) {
							cursor = Uniforms.getUniformCursor(context, idUniform);
						}
					}
				}
			}

			// The event cursor is closed when the team, location or uniform id is zero, so isClosed
			// keeps anything from being read from it. A column the cursor lacks gives "".
			if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(fieldName);
				variableValue = (index < 0) ? "" : cursor.getString(index);
				if (variableValue != null && variableValue.length() > 0) {
					// The match ignores case, and "date" is tested first, so a column whose name
					// holds both words is formatted as a date.
					if (fieldName.toLowerCase().contains("date")) {
						variableValue = DateTimeLib.formatListDate(context, DateTimeLib.parseSQLiteDate(variableValue));
					} else if (fieldName.toLowerCase().contains("hour")) {
						variableValue = DateTimeLib.formatListTime(context, DateTimeLib.parseSQLiteTime(variableValue));
					}
				}
			}
			// Closes whichever cursor the chosen branch left open.
			if (cursor != null) {
				cursor.close();
			}
		}
		// getString gives null for an SQL NULL value, so callers always get a non-null string.
		if (variableValue == null)
			variableValue = "";
		return variableValue;
	}

	/**
	 * The matcher is rebuilt after each replacement because the string has changed and the old
	 * offsets no longer apply. Each pass scans on from the end of the value just inserted, so a
	 * value is never replaced in turn. A variable with no value is replaced by "".
	 */
	public static String replaceAllVariables(Context context, String s, long idTeam, long idEvent) {
		// Replace every [entity.column] variable by its value
		Matcher matcher = variablePattern.matcher(s);
		int from = 0;
		while (matcher.find(from)) {
			String variableName = matcher.group(1);
			String value = getVariable(context, variableName, idTeam, idEvent);
			// For example, in "Hi [team.name]!" with value "Lions", start is 3, so the search
			// resumes at 8, the "!" after the inserted text.
			from = matcher.start() + value.length();
			s = s.substring(0, matcher.start()) + value + s.substring(matcher.end()) ;
			matcher = variablePattern.matcher(s);
		}
		return s;
	}

}
