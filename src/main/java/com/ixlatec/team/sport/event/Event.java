/*
 * Holds one event row as plain public fields and builds it three ways: from a cursor positioned on
 * a row whose column order matches the EventColumns indices, from a Parcel, or with placeholder
 * defaults. writeToParcel and the Parcel constructor must write and read the same fields in the
 * same order and with the same types, or every later field comes back shifted. getLabelOrDefault
 * picks one display title from the opponent, the reference or the type.
 */
package com.ixlatec.team.sport.event;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlatec.team.sport.R;

public class Event implements Parcelable {
	public long id;
	public long idTeam;
	public int type;
	public String date, hour, meetHour, opponent, reference;
	/**
	 * Scores; the no-argument constructor sets both to -1, and EventAdapter treats a negative
	 * score as absent.
	 */
	public int win, lose;
	public String notes;
	public long idLocation, idUniform;
	/**
	 * Stored and parcelled as an int, where only 1 means true.
	 */
	public boolean alarmActive;
	public int alarmNumber;
	public int alarmUnit;
	public int alarmWhen;
	public String uid;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(idTeam);
		dest.writeInt(type);
		dest.writeString(date);
		dest.writeString(hour);
		dest.writeString(meetHour);
		dest.writeString(opponent);
		dest.writeString(reference);
		dest.writeInt(win);
		dest.writeInt(lose);
		dest.writeString(notes);
		dest.writeLong(idLocation);
		dest.writeLong(idUniform);
		// Parcel has no boolean write here, so the flag travels as 1 or 0.
		dest.writeInt(alarmActive?1:0);
		dest.writeInt(alarmNumber);
		dest.writeInt(alarmUnit);
		dest.writeInt(alarmWhen);
		dest.writeString(uid);
	}
	
	/**
	 * The cursor must already be moved to a row; this constructor reads only that row and does not
	 * move it.
	 */
	public Event(Cursor cursor) {
		this.id = cursor.getLong(EventColumns.EVENT_ID_INDEX);
		this.idTeam = cursor.getLong(EventColumns.EVENT_ID_TEAM_INDEX);
		this.type = cursor.getInt(EventColumns.EVENT_TYPE_INDEX);
		this.date = cursor.getString(EventColumns.EVENT_DATE_INDEX);
		this.hour = cursor.getString(EventColumns.EVENT_HOUR_INDEX);
		this.meetHour = cursor.getString(EventColumns.EVENT_MEETHOUR_INDEX);
		this.opponent = cursor.getString(EventColumns.EVENT_OPPONENT_INDEX);
		this.reference = cursor.getString(EventColumns.EVENT_REFERENCE_INDEX);
		this.win = cursor.getInt(EventColumns.EVENT_WIN_INDEX);
		this.lose = cursor.getInt(EventColumns.EVENT_LOSE_INDEX);
		this.notes = cursor.getString(EventColumns.EVENT_NOTES_INDEX);
		this.idLocation = cursor.getLong(EventColumns.EVENT_ID_LOCATION_INDEX);
		this.idUniform = cursor.getLong(EventColumns.EVENT_ID_UNIFORM_INDEX);
		// Any stored value other than 1, including 0 or a stray 2, becomes false.
		this.alarmActive = (cursor.getInt(EventColumns.EVENT_ALARM_ACTIVE_INDEX) == 1);
		this.alarmNumber = cursor.getInt(EventColumns.EVENT_ALARM_NUMBER_INDEX);
		this.alarmUnit = cursor.getInt(EventColumns.EVENT_ALARM_UNIT_INDEX);
		this.alarmWhen = cursor.getInt(EventColumns.EVENT_ALARM_WHEN_INDEX);
		this.uid = cursor.getString(EventColumns.EVENT_UID_INDEX);
	}
	
	/**
	 * Mirrors writeToParcel field for field; a mismatch in order or type silently corrupts every
	 * field after it.
	 */
	public Event(Parcel in) {
		this.id = in.readLong();
		this.idTeam = in.readLong();
		this.type = in.readInt();
		this.date = in.readString();
		this.hour = in.readString();
		this.meetHour = in.readString();
		this.opponent = in.readString();
		this.reference = in.readString();
		this.win = in.readInt();
		this.lose = in.readInt();
		this.notes = in.readString();
		this.idLocation = in.readLong();
		this.idUniform = in.readLong();
		this.alarmActive = (in.readInt() == 1);
		this.alarmNumber = in.readInt();
		this.alarmUnit = in.readInt();
		this.alarmWhen = in.readInt();
		this.uid = in.readString();
	}
	
	/**
	 * Android uses this factory to rebuild Event objects and arrays taken from a Parcel.
	 */
	public static final Parcelable.Creator<Event> CREATOR
			= new Parcelable.Creator<Event>() {
		@Override
		public Event createFromParcel(Parcel in) {
			return new Event(in);
		}
		
		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};
	
	/**
	 * Placeholder state for a new event: -1 ids mark no row yet, empty strings avoid nulls, and
	 * alarmUnit starts at 1 rather than 0.
	 */
	public Event() {
		this.id = -1;
		this.idTeam = -1;
		this.type = 0;
		this.date = "";
		this.hour = "";
		this.meetHour = "";
		this.opponent = "";
		this.reference = "";
		this.win = -1;
		this.lose = -1;
		this.notes = "";
		this.idLocation = -1;
		this.idUniform = -1;
		this.alarmActive = false;
		this.alarmNumber = 0;
		this.alarmUnit = 1;
		this.alarmWhen = 0;
		this.uid = "";
	}

	/**
	 * Returns the opponent if it is non-empty, else the reference, else the event_type_entries
	 * entry at index type; for example, an empty opponent with the reference "Cup" gives "Cup".
	 */
	public String getLabelOrDefault(Context context) {
    	String label = "";
    	if (opponent != null && opponent.length() > 0) {
    		label = opponent;
    	} else if (reference != null && reference.length() > 0) {
    		label = reference;
    	} else {
	    	try {
		    	// A type outside the array's bounds throws, the exception is swallowed, and the
		    	// label stays "".
		    	label = context.getResources().getStringArray(R.array.event_type_entries)[type];
	    	} catch (Exception e) {
	    	}
    	}
    	return label;
	}
}
