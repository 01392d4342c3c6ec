/*
 * Holds the app's single setup value, featuresVersion. It can be built empty (-1), from a Parcel
 * or from a cursor row, and it is parcelled as one int. The static helpers read and write it
 * through the shared DatabaseHelper.
 */
package com.ixlatec.team.sport.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Setup extends DatabaseEntities implements Parcelable {
	
	public int featuresVersion;
	
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.featuresVersion);
	}

	public Setup() {
		// -1 marks an instance not loaded from the database or a parcel.
		featuresVersion = -1;
	}
	
	public Setup(Parcel in) {
		this.featuresVersion = in.readInt();
	}
	
	public Setup(Cursor c) {
		// Expects the cursor already positioned on a row whose columns follow
		// SetupColumns.QUERY_COLUMNS order.
		this.featuresVersion = c.getInt(SetupColumns.FEATURESVERSION_INDEX);
	}
	
	public static Setup getInstance(Context context) {
		return DatabaseEntities.getDatabaseHelper(context).getSetup();
	}
	
	public static int update(Context context, ContentValues values) {
		// A null where clause applies the values to every row of the setup table.
		return DatabaseEntities.getDatabaseHelper(context).update("setup", values, null, null);
	}

	public static final Parcelable.Creator<Setup> CREATOR = new Parcelable.Creator<Setup>() {

		@Override
		public Setup createFromParcel(Parcel source) {
			return new Setup(source);
		}

		@Override
		public Setup[] newArray(int size) {
			return new Setup[size];
		}
	};
}
