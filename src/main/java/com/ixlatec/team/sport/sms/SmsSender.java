package com.ixlatec.team.sport.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.event.Events;
import com.ixlatec.team.sport.memberphone.MemberPhones;
import com.ixlatec.team.sport.model.Model;
import com.ixlatec.team.sport.model.ModelColumns;
import com.ixlatec.team.sport.model.Models;
import com.ixlatec.team.sport.settings.SettingsActivity;
import com.ixlatec.widget.MultiSelectListPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens the SMS screen for an event or a team, the SMS counterpart of EmailSender: a template is
 * chosen among the SMS models, and the recipients are the phones of the default types of the
 * team's members of the template's types, with the phones of the template's contacts.
 */
public class SmsSender {

	public static void sendSms(final Activity sourceActivity, long teamID, final long eventID) {
		final Intent intent = new Intent(sourceActivity.getApplicationContext(), SendSmsActivity.class);
		// Without a team, the event's team is taken.
		if (teamID <= 0 && eventID > 0) {
			Cursor eventCursor = Events.getEventCursor(sourceActivity.getApplicationContext(), eventID);
			if (eventCursor.moveToFirst()) {
				teamID = eventCursor.getLong(1);
			}
			eventCursor.close();
		}
		if (teamID > 0) {
			intent.putExtra(SendSmsActivity.EXTRA_ID_TEAM, teamID);
		}
		if (eventID > 0) {
			intent.putExtra(SendSmsActivity.EXTRA_ID_EVENT, eventID);
		}
		final long smsTeamID = teamID;

		final ArrayList<String> modelEntries = new ArrayList<String>();
		final ArrayList<Long> modelValues = new ArrayList<Long>();
		Cursor modelCursor = Models.getModelCursor(sourceActivity, ModelColumns.QUERY_COLUMNS, "sms=1", null);
		while (modelCursor.moveToNext()) {
			modelEntries.add(modelCursor.getString(1));
			modelValues.add(modelCursor.getLong(0));
		}
		modelCursor.close();
		if (modelEntries.isEmpty()) {
			// With no SMS models, members of every type are recipients.
			intent.putExtra(SendSmsActivity.DEFAULT_MEMBER_IDS_SENDTO, getMemberPhones(sourceActivity, smsTeamID, eventID, null));
			sourceActivity.startActivity(intent);
			return;
		}
		// Entry 0 is "none": players only, no template.
		modelEntries.add(0, sourceActivity.getString(R.string.none));
		modelValues.add(0, Long.valueOf(-1));
		new AlertDialog.Builder(sourceActivity).setTitle(R.string.pick_model_dialog).setCancelable(true)
				.setSingleChoiceItems(modelEntries.toArray(new CharSequence[0]), -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						long modelID = modelValues.get(id);
						ArrayList<String> memberTypes = new ArrayList<String>();
						if (modelID < 0) {
							memberTypes.add("0");
						} else {
							Cursor c = Models.getModelCursor(sourceActivity, modelID);
							if (c.moveToFirst()) {
								Model model = new Model(c);
								boolean[] sendTo = { model.sendToPlayers, model.sendToCoaches, model.sendToOfficials, model.sendToParents };
								for (int type = 0; type < sendTo.length; type++) {
									if (sendTo[type]) {
										memberTypes.add(Integer.toString(type));
									}
								}
								if (model.sendToContacts != null && model.sendToContacts.length() > 0) {
									ArrayList<String> contactPhoneIds = getContactPhoneIds(sourceActivity,
											Arrays.asList(model.sendToContacts.split(",")));
									if (contactPhoneIds.size() > 0) {
										intent.putExtra(SendSmsActivity.DEFAULT_CONTACT_IDS_SENDTO, contactPhoneIds);
									}
								}
							}
							c.close();
						}
						if (memberTypes.size() > 0) {
							intent.putExtra(SendSmsActivity.DEFAULT_MEMBER_IDS_SENDTO,
									getMemberPhones(sourceActivity, smsTeamID, eventID, memberTypes));
						}
						intent.putExtra(SendSmsActivity.EXTRA_ID_MODEL, modelID);
						sourceActivity.startActivity(intent);
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * The phone types that SMS are sent to, from the settings.
	 */
	private static List<String> getDefaultTypes(Context context) {
		return Arrays.asList(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(SettingsActivity.SMS_DEFAULT_TYPES, Integer.toString(Phone.TYPE_MOBILE)).split(MultiSelectListPreference.SEPARATOR));
	}

	private static String placeholders(int count) {
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < count; i++) {
			marks.append((i > 0) ? ", ?" : "?");
		}
		return marks.toString();
	}

	/**
	 * Member phone ids of the default types, of the team's members of the given types (all
	 * types for null) who are active on the event's date, or today without an event.
	 */
	private static ArrayList<String> getMemberPhones(Context context, long teamID, long eventID, List<String> memberTypes) {
		List<String> types = getDefaultTypes(context);
		ArrayList<String> args = new ArrayList<String>(types);
		StringBuilder where = new StringBuilder("type IN (" + placeholders(types.size()) + ") AND idmember IN (SELECT member._id FROM member");
		if (eventID > 0) {
			where.append(" JOIN event ON event.idteam = member.idteam AND event._id = ?"
					+ " WHERE event.date >= IFNULL(member.activefrom, event.date) AND event.date <= IFNULL(member.activeto, event.date)");
			args.add(Long.toString(eventID));
		} else {
			where.append(" WHERE DATE('now') >= IFNULL(member.activefrom, DATE('now')) AND DATE('now') <= IFNULL(member.activeto, DATE('now'))");
		}
		where.append(" AND member.idteam = ?");
		args.add(Long.toString(teamID));
		if (memberTypes != null) {
			where.append(" AND member.type IN (" + placeholders(memberTypes.size()) + ")");
			args.addAll(memberTypes);
		}
		where.append(")");
		Cursor c = MemberPhones.getMemberPhoneCursor(context, new String[] { "_id" }, where.toString(), args.toArray(new String[0]));
		ArrayList<String> phoneIds = new ArrayList<String>();
		while (c.moveToNext()) {
			phoneIds.add(c.getString(0));
		}
		c.close();
		return phoneIds;
	}

	/**
	 * Ids of the phone data rows of the default types of the given contacts.
	 */
	private static ArrayList<String> getContactPhoneIds(Context context, List<String> contactIds) {
		List<String> types = getDefaultTypes(context);
		ArrayList<String> args = new ArrayList<String>();
		for (String contactId : contactIds) {
			args.add(contactId.trim());
		}
		args.addAll(types);
		Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone._ID },
				Phone.CONTACT_ID + " IN (" + placeholders(contactIds.size()) + ") AND " + Phone.TYPE + " IN ("
						+ placeholders(types.size()) + ")", args.toArray(new String[0]), null);
		ArrayList<String> phoneIds = new ArrayList<String>();
		while (c.moveToNext()) {
			phoneIds.add(c.getString(0));
		}
		c.close();
		return phoneIds;
	}
}
