/*
 * Adapts the generic XML importer to the team coach schema: it cleans event and member rows before
 * insert and gives each inserted event that lacks a uid a generated one. Updated rows go through
 * the base behaviour unchanged.
 */
package com.ixlatec.team.sport.restore;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixlatec.team.sport.db.DatabaseHelper;
import com.ixlatec.team.sport.log.Log;

public class TeamCoachXmlImporter extends DataXmlImporter {

	public TeamCoachXmlImporter(SQLiteDatabase db, Context context) {
		super(db, context);
	}

	@Override
	protected boolean beforeInsert(String tableName, ContentValues rowValues){
		Log.v("Insert into " + tableName + ", id = " + rowValues.getAsString("_id"));
		// Foreign keys were already mapped when each col ended, and a negative id kept its text;
		// so a uniform or location of 0 or -1 here is stored as NULL, leaving the event without
		// that link.
		if("event".equals(tableName)){
			Long id = rowValues.getAsLong("uniform");
			if(id != null && id <=0){
				rowValues.put("uniform", (Long)null);
			}
			id = rowValues.getAsLong("idlocation");
			if(id != null && id <=0){
				rowValues.put("idlocation", (Long)null);
			}
		}
		else if("member".equals(tableName)){
			//set the default member type when the row has none
			if(!rowValues.containsKey("type")){
				rowValues.put("type", 0);
			}
		}
		return super.beforeInsert(tableName, rowValues);
	}
	
	@Override
	protected void afterInsert(String tableName, ContentValues rowValues, long oldId, long newId) throws RestoreException{
		//generate uid for events that have a missing or empty uid
		if("event".equals(tableName) && (!rowValues.containsKey("uid") ||
				rowValues.getAsString("uid") == null || rowValues.getAsString("uid").length() == 0)){
			// The uid is built from the table name and the new id, so it can only be made after
			// the insert; this runs before the base class records the id mapping.
			ContentValues uidValues = new ContentValues();
			uidValues.put("uid", DatabaseHelper.generateUid("event", Long.toString(newId)));
			db.update("event", uidValues, "_id = ?", new String[]{Long.toString(newId)});
		}
		super.afterInsert(tableName, rowValues, oldId, newId);
	}

}
