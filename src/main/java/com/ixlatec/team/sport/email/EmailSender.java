/*
 * Starts the SendEmailActivity compose screen for a team or an event with recipients filled in. In
 * trial builds, the user first confirms through a dialog that can also open the purchase screen.
 * launchEmailActivity resolves the team, which may come from the event. If any email models exist,
 * it lets the user pick one, and the model's member-type flags and contact list decide the
 * recipients. Without models, it starts at once with members filtered by the saved email types
 * only. Recipient IDs come from SQL where clauses built in getMemberEmails and getContactEmailIds.
 */
package com.ixlatec.team.sport.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.event.EventColumns;
import com.ixlatec.team.sport.event.Events;
import com.ixlatec.team.sport.memberemail.MemberEmails;
import com.ixlatec.team.sport.model.Model;
import com.ixlatec.team.sport.model.ModelColumns;
import com.ixlatec.team.sport.model.Models;
import com.ixlatec.team.sport.settings.SettingsActivity;
import com.ixlatec.team.sport.util.Lib;
import com.ixlatec.widget.MultiSelectListPreference;

import java.util.ArrayList;
import java.util.Arrays;

public class EmailSender {

	public static void sendMail(final Activity sourceActivity, final long teamID, final long eventID) {

		if (Lib.isTrialVersion(sourceActivity)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(sourceActivity);
			builder.setMessage(R.string.trial_feature_send_email)
			.setTitle(R.string.info_title)
			.setCancelable(true)
			.setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					launchEmailActivity(sourceActivity, teamID, eventID);
					dialog.cancel();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setNeutralButton(R.string.buy_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent data = Lib.getBuyFullVersionIntent(sourceActivity);
					sourceActivity.startActivity(data);
					dialog.cancel();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		} else {
			launchEmailActivity(sourceActivity, teamID, eventID);
		}
	}
	
	/**
	 * One Intent is built here and filled in stages. The model dialog's click handler later adds
	 * recipients and the model ID to this same instance before starting it.
	 */
	private static void launchEmailActivity(final Activity sourceActivity, long teamID, long eventID) {
		final Intent intent = new Intent();
		intent.setClass(sourceActivity.getApplicationContext(), SendEmailActivity.class);

		Cursor eventCursor = null;
		ArrayList<String> emailIds = null;

		// A positive teamID takes precedence; if no event row is found, no team extra is added and
		// teamID keeps its non-positive value.
		if (teamID > 0) {
			intent.putExtra(SendEmailActivity.EXTRA_ID_TEAM, teamID);
		} else if (eventID > 0) {
			// if only eventID is provided, the teamID is grabbed from the event
			// data
			eventCursor = Events.getEventCursor(sourceActivity.getApplicationContext(), eventID);
			if (eventCursor != null && eventCursor.moveToFirst()) {
				teamID = eventCursor.getLong(EventColumns.EVENT_ID_TEAM_INDEX);
				intent.putExtra(SendEmailActivity.EXTRA_ID_TEAM, teamID);
			}
			if (eventCursor != null) {
				eventCursor.close();
			}
		}

		if (eventID > 0) {
			intent.putExtra(SendEmailActivity.EXTRA_ID_EVENT, eventID);
		}

		// Only models with email=1 are offered in the picker.
		Cursor modelCursor = Models.getModelCursor(sourceActivity, ModelColumns.QUERY_COLUMNS, "email=1", null);

		if (modelCursor != null && modelCursor.moveToFirst()) {
			final ArrayList<String> modelEntries = new ArrayList<String>();
			final ArrayList<Long> modelValues = new ArrayList<Long>();

			// Entry 0 is "none" with value -1, so list positions and modelValues indices line up
			// with the model rows shifted by one.
			modelEntries.add(sourceActivity.getResources().getString(R.string.none));
			modelValues.add(-1L);

			do {
				modelEntries.add(modelCursor.getString(ModelColumns.MODEL_NAME_INDEX));
				modelValues.add(modelCursor.getLong(ModelColumns.MODEL_ID_INDEX));
			} while (modelCursor.moveToNext());

			modelCursor.close();

			// Show model options in list
			final long emailTeamID = teamID;
			final long emailEventID = eventID;
			AlertDialog.Builder builder = new AlertDialog.Builder(sourceActivity);
			builder.setTitle(R.string.pick_model_dialog).setCancelable(true)
			.setSingleChoiceItems(modelEntries.toArray(new CharSequence[0]), -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					long modelID = modelValues.get(id);
					ArrayList<Integer> memberTypes = new ArrayList<Integer>();
					// Member type codes 0 to 3 follow the model's flags in order: players,
					// coaches, officials, parents. A model with sendToPlayers and sendToParents
					// yields [0, 3].
					if (modelID >= 0) {
						ArrayList<String> emailIds = new ArrayList<String>();
						Cursor modelCursor = Models.getModelCursor(sourceActivity, modelID);
						if (modelCursor != null && modelCursor.moveToFirst()) {
							Model model = new Model(modelCursor);
							if (model.sendToPlayers) {
								memberTypes.add(Integer.valueOf(0));
							}
							if (model.sendToCoaches) {
								memberTypes.add(Integer.valueOf(1));
							}
							if (model.sendToOfficials) {
								memberTypes.add(Integer.valueOf(2));
							}
							if (model.sendToParents) {
								memberTypes.add(Integer.valueOf(3));
							}
							if (model.sendToContacts != null && model.sendToContacts.length() > 0) {
								ArrayList<String> contactIds = new ArrayList<String>();
								// sendToContacts holds comma-separated device contact IDs. For
								// example "12,40" becomes ["12", "40"], and the extra is set only
								// if at least one email matches.
								contactIds.addAll(Arrays.asList(model.sendToContacts.split(",")));
								ArrayList<String> contactEmailIds = getContactEmailIds(sourceActivity, contactIds);
								if (contactEmailIds.size() > 0) {
									intent.putExtra(SendEmailActivity.DEFAULT_CONTACT_IDS_SENDTO, contactEmailIds);
								}
							}
						}
						if (modelCursor != null) {
							modelCursor.close();
						}
					} else {
						// Choosing "none" addresses players only (type 0).
						memberTypes.add(Integer.valueOf(0));
					}

					// If the chosen model has no member flags set, no member recipients are added
					// at all.
					if (memberTypes.size() > 0) {
						ArrayList<String> emailIds = getMemberEmails(sourceActivity, emailTeamID, emailEventID, memberTypes);
						intent.putExtra(SendEmailActivity.DEFAULT_MEMBER_IDS_SENDTO, emailIds);
					}
					intent.putExtra(SendEmailActivity.EXTRA_ID_MODEL, modelID);
					sourceActivity.startActivity(intent);
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			if (modelCursor != null) {
				modelCursor.close();
			}
			// A null member-type list drops the member-type filter, so every team member active
			// today (or on the event date) is included.
			emailIds = getMemberEmails(sourceActivity, teamID, eventID, null);
			intent.putExtra(SendEmailActivity.DEFAULT_MEMBER_IDS_SENDTO, emailIds);

			// Start the email activity now
			sourceActivity.startActivity(intent);
		}
	}

	/**
	 * Returns email-row IDs for members of the team, restricted by three filters. The member type
	 * must be in memberTypes, when that list is given. The email type must be one of those saved
	 * in preferences, defaulting to "1". The member must be active on the event date, or today if
	 * there is no event. For team 5, types [0,1] and no event, the clause reads: idmember IN
	 * (SELECT _id FROM member WHERE idteam = 5 AND type IN (0,1)) AND type IN (1) AND idmember IN
	 * (active members).
	 */
	private static ArrayList<String> getMemberEmails(Context context, long teamID, long eventID, ArrayList<Integer> memberTypes) {
		ArrayList<String> emailIds = new ArrayList<String>();

		Cursor emailCursor = null;
		// check preference for customized set of Email types
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String[] types = prefs.getString(SettingsActivity.EMAIL_DEFAULT_TYPES, "1").split(MultiSelectListPreference.SEPARATOR);

		StringBuilder where = new StringBuilder();
		where.append("idmember");
		where.append(" IN (SELECT ");
		where.append("_id");
		where.append(" FROM ");
		where.append("member");
		where.append(" WHERE ");
		where.append("idteam");
		where.append(" = ");
		where.append(teamID);
		// This inner type is the member's role; the later type IN (...) outside the subquery
		// filters the email rows' type.
		if (memberTypes != null && memberTypes.size() > 0) {
			where.append(" AND ");
			where.append("type");
			where.append(" IN (");
			for (int m = 0; m < memberTypes.size(); m++) {
				if (m > 0) {
					where.append(",");
				}
				where.append(memberTypes.get(m).intValue());
			}
			where.append(")");
		}
		where.append(") AND ");
		where.append("type");
		where.append(" IN (");
		for (int t = 0; t < types.length; t++) {
			if (t > 0) {
				where.append(", ");
			}
			where.append(types[t]);
		}
		where.append(")");

		where.append(" AND ");
		where.append("idmember");
		where.append(" IN (");
		where.append(" SELECT ");
		where.append("member._id");
		where.append(" FROM member");

		// A null activefrom or activeto falls back to the compared date itself, so a missing bound
		// never excludes a member.
		if (eventID > 0) {
			where.append(" LEFT JOIN event");
			where.append(" ON event.idteam");
			where.append(" = member.idteam");
			where.append(" WHERE event._id = " + eventID);
			where.append(" AND event.date >= IFNULL(member.activefrom, event.date)");
			where.append(" AND event.date <= IFNULL(member.activeto, event.date)");
		} else {
			where.append(" WHERE DATE('now') >= IFNULL(member.activefrom, DATE('now'))");
			where.append(" AND DATE('now') <= IFNULL(member.activeto, DATE('now'))");
		}
		where.append(")");

		emailCursor = MemberEmails.getMemberEmailCursor(context, new String[] { "_id" }, where.toString(), null);

		if (emailCursor != null && emailCursor.moveToFirst()) {
			do {
				emailIds.add(emailCursor.getString(0));
			} while (emailCursor.moveToNext());
		}
		if (emailCursor != null) {
			emailCursor.close();
		}
		
		return emailIds;
	}

	/**
	 * Looks up device contact email row IDs for the given contact IDs, limited to the email types
	 * saved in preferences. For contacts ["12","40"] and types ["1"], the selection is CONTACT_ID
	 * IN (12, 40) AND TYPE IN (1).
	 */
	private static ArrayList<String> getContactEmailIds(Activity sourceActivity, ArrayList<String> contactIds) {
		ArrayList<String> emailIds = new ArrayList<String>();
		Uri uriEmails = ContactsContract.CommonDataKinds.Email.CONTENT_URI; 
		String[] projection = { ContactsContract.CommonDataKinds.Email._ID };

		// check preference for customized set of Email types
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sourceActivity);
		String[] types = prefs.getString(SettingsActivity.EMAIL_DEFAULT_TYPES, "1").split(MultiSelectListPreference.SEPARATOR);

		StringBuilder where = new StringBuilder();

		where.append(ContactsContract.CommonDataKinds.Email.CONTACT_ID);  
		where.append(" IN (");
		for (int i = 0; i < contactIds.size(); i++) {
			if (i > 0) {
				where.append(", ");
			}
			where.append(contactIds.get(i));
		}
		where.append(")");

		where.append(" AND ");
		where.append(ContactsContract.CommonDataKinds.Email.TYPE);
		where.append(" IN (");
		for (int t = 0; t < types.length; t++) {
			if (t > 0) {
				where.append(", ");
			}
			where.append(types[t]);
		}
		where.append(")");
		
		// managedQuery ties the cursor to the activity; the block below closes it and then removes
		// it from the activity's management.
		Cursor emailCursor = sourceActivity.managedQuery(uriEmails, projection, where.toString(), null, null); 

		if (emailCursor != null && emailCursor.moveToFirst()){ 
			do {
				emailIds.add(emailCursor.getString(0));
			} while (emailCursor.moveToNext());
		}
		
		if (emailCursor != null) {
			emailCursor.close();
			sourceActivity.stopManagingCursor(emailCursor);
		}
		
		return emailIds;
	}
}
