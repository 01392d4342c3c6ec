/*
 * Defines the model table's column names, their query order and the content URI the team provider
 * serves models under. Model reads a row by the *_INDEX positions, and Models queries with
 * QUERY_COLUMNS and DEFAULT_SORT_ORDER.
 */
package com.ixlatec.team.sport.model;

import android.net.Uri;
import android.provider.BaseColumns;

import com.ixlatec.team.sport.provider.TeamCoachContentProvider;

/**
 * Column names and content URI of the message models (templates) served by the team content
 * provider.
 */
public class ModelColumns implements BaseColumns {
	/**
	 * Built when the class loads, from the provider's authority and the path "/model".
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + TeamCoachContentProvider.getAuthority() + "/model");
	public static final String NAME = "name";
	public static final String CONTENT = "content";
	/**
	 * Model treats a stored 1 as true and any other value as false; SmsSender lists only models
	 * with sms=1.
	 */
	public static final String EMAIL = "email";
	public static final String SMS = "sms";
	/**
	 * SmsSender maps these four flags in this order to member types 0, 1, 2 and 3.
	 */
	public static final String SEND_TO_PLAYERS = "sendtoplayers";
	public static final String SEND_TO_COACHES = "sendtocoaches";
	public static final String SEND_TO_OFFICIALS = "sendtoofficials";
	public static final String SEND_TO_PARENTS = "sendtoparents";
	/**
	 * Device contact ids separated by commas; SmsSender trims each one after splitting.
	 */
	public static final String SEND_TO_CONTACTS = "sendtocontacts";
	/**
	 * Models applies this to every query, so templates come back sorted by name.
	 */
	public static final String DEFAULT_SORT_ORDER = "name ASC";

	/**
	 * Order must match the *_INDEX constants below.
	 */
	public static final String[] QUERY_COLUMNS = { _ID, NAME, CONTENT, EMAIL, SMS, SEND_TO_PLAYERS, SEND_TO_COACHES,
			SEND_TO_OFFICIALS, SEND_TO_PARENTS, SEND_TO_CONTACTS };

	/**
	 * Each index is a position in QUERY_COLUMNS, for example SEND_TO_CONTACTS is the tenth name
	 * and so index 9.
	 */
	public static final int MODEL_ID_INDEX = 0;
	public static final int MODEL_NAME_INDEX = 1;
	public static final int MODEL_CONTENT_INDEX = 2;
	public static final int MODEL_EMAIL_INDEX = 3;
	public static final int MODEL_SMS_INDEX = 4;
	public static final int MODEL_SEND_TO_PLAYERS_INDEX = 5;
	public static final int MODEL_SEND_TO_COACHES_INDEX = 6;
	public static final int MODEL_SEND_TO_OFFICIALS_INDEX = 7;
	public static final int MODEL_SEND_TO_PARENTS_INDEX = 8;
	public static final int MODEL_SEND_TO_CONTACTS_INDEX = 9;
}
