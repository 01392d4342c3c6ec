package com.ixlatec.team.sport.model;

import android.database.Cursor;

/**
 * A message template: content holds [entity.column] variables; the flags tell which member types
 * it is sent to, and sendToContacts lists device contact ids separated by commas.
 */
public class Model {
	public long id;
	public String name;
	public String content;
	public boolean email, sms;
	public boolean sendToPlayers, sendToCoaches, sendToOfficials, sendToParents;
	public String sendToContacts;

	public Model(Cursor c) {
		id = c.getLong(ModelColumns.MODEL_ID_INDEX);
		name = c.getString(ModelColumns.MODEL_NAME_INDEX);
		content = c.getString(ModelColumns.MODEL_CONTENT_INDEX);
		email = c.getInt(ModelColumns.MODEL_EMAIL_INDEX) == 1;
		sms = c.getInt(ModelColumns.MODEL_SMS_INDEX) == 1;
		sendToPlayers = c.getInt(ModelColumns.MODEL_SEND_TO_PLAYERS_INDEX) == 1;
		sendToCoaches = c.getInt(ModelColumns.MODEL_SEND_TO_COACHES_INDEX) == 1;
		sendToOfficials = c.getInt(ModelColumns.MODEL_SEND_TO_OFFICIALS_INDEX) == 1;
		sendToParents = c.getInt(ModelColumns.MODEL_SEND_TO_PARENTS_INDEX) == 1;
		sendToContacts = c.getString(ModelColumns.MODEL_SEND_TO_CONTACTS_INDEX);
	}
}
