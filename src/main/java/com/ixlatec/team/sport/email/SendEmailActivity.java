/*
 * Lets the user compose an email inside the app and hand it to an external mail client through a
 * chooser. Recipients for To, Cc and Bcc can arrive as member-email or contact ids in the starting
 * intent, or be picked later. They are merged into the matching field, or into the field of the
 * current tab, as "Name <address>" entries, skipping addresses already present. An optional model
 * id loads a template whose variables are filled from the team and event ids, and variables can
 * also be inserted at the cursor later. Picked files become rows in the attachment table, and the
 * send button is re-checked after every text change.
 */
package com.ixlatec.team.sport.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixlatec.dialog.file.FileDialog;
import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.contact.ContactCommonDataKindPicker;
import com.ixlatec.team.sport.member.Member;
import com.ixlatec.team.sport.member.Members;
import com.ixlatec.team.sport.memberemail.MemberEmail;
import com.ixlatec.team.sport.memberemail.MemberEmailPicker;
import com.ixlatec.team.sport.memberemail.MemberEmails;
import com.ixlatec.team.sport.model.Model;
import com.ixlatec.team.sport.model.Models;
import com.ixlatec.team.sport.model.Variables;
import com.ixlatec.team.sport.util.FileLib;
import com.ixlatec.team.sport.util.Lib;
import com.ixlatec.widget.HorizontalTabHost;

import java.io.File;
import java.util.ArrayList;

public class SendEmailActivity extends Activity implements View.OnClickListener {

	private static final String emailSeparator = "\\s*(,|;)\\s*";

	/**
	 * Intent extras carrying string lists of ids. The member variants are parsed as numeric
	 * member-email row ids, and the contact variants as ids matched against the contacts Data _ID
	 * column.
	 */
	public static final String DEFAULT_MEMBER_IDS_SENDTO = "sendto_member_ids";
	public static final String DEFAULT_MEMBER_IDS_SENDCC = "sendcc_member_ids";
	public static final String DEFAULT_MEMBER_IDS_SENDBCC = "sendbcc_member_ids";
	public static final String DEFAULT_CONTACT_IDS_SENDTO = "sendto_contact_ids";
	public static final String DEFAULT_CONTACT_IDS_SENDCC = "sendcc_contact_ids";
	public static final String DEFAULT_CONTACT_IDS_SENDBCC = "sendbcc_contact_ids";

	public static final String EXTRA_ID_TEAM = "ID_TEAM";
	/**
	 * Extra argument. if set, model variables are filled with event specific
	 * values
	 */
	public static final String EXTRA_ID_EVENT = "ID_EVENT";
	public static final String EXTRA_ID_MODEL = "ID_MODEL";

	/**
	 * Request codes that onActivityResult uses to tell the three pickers apart.
	 */
	private static final int ACTIVITY_RESULT_PICK_MEMBER = 1;
	private static final int ACTIVITY_RESULT_PICK_CONTACT = 2;
	private static final int ACTIVITY_RESULT_PICK_ATTACHMENT = 3;

	/**
	 * Key, inside the private preferences file named by PREF_EMAIL, of the folder where the last
	 * attachment was picked; it becomes the file picker's start path.
	 */
	public static final String PREF_EMAIL_ATT_FOLDER = "attachments_folder";
	public static final String PREF_EMAIL = "email";

	/**
	 * Each stays -1 when its extra is absent. Team and event ids feed variable substitution, the
	 * team id also goes to the member picker, and the model id only matters when it is positive.
	 */
	long mTeamId = -1;
	long mEventId = -1;
	long mModelId = -1;

	EditText mMailTo;
	EditText mMailCc;
	EditText mMailBcc;
	EditText mMailSubject;
	EditText mMailContent;
	TableLayout mMailAttachments;
	ImageView mAddAttachment;

	Button mTeamMemberButton;
	Button mContactButton;
	Button mInsertButton;
	Button mOkayButton;
	Button mCancelButton;

	/**
	 * Its current tab index picks which recipient field receives picked addresses: 0 To, 1 Cc, 2
	 * Bcc, in the order the tabs are added below.
	 */
	HorizontalTabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.send_email);

		mMailTo = (EditText) findViewById(R.id.email_to);
		// All five text fields share one watcher, so any edit re-runs the send-button check.
		mMailTo.addTextChangedListener(mTextWatcher);
		mMailCc = (EditText) findViewById(R.id.email_cc);
		mMailCc.addTextChangedListener(mTextWatcher);
		mMailBcc = (EditText) findViewById(R.id.email_bcc);
		mMailBcc.addTextChangedListener(mTextWatcher);
		mMailSubject = (EditText) findViewById(R.id.email_subject);
		mMailSubject.addTextChangedListener(mTextWatcher);
		mMailContent = (EditText) findViewById(R.id.email_content);
		mMailContent.addTextChangedListener(mTextWatcher);
		mMailAttachments = (TableLayout) findViewById(R.id.email_attachments);

		mAddAttachment = (ImageView) findViewById(R.id.add_attachment);
		mAddAttachment.setOnClickListener(this);

		// In trial mode the content field gets the long-click listener that Lib provides for that
		// mode.
		if (Lib.isTrialVersion(getApplicationContext())) {
			mMailContent
					.setOnLongClickListener(Lib
							.getTrialCopyPastDisableLongClickListener(this));
		}

		// tab host
		mTabHost = (HorizontalTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		// add tabs
		mTabHost.addTab(mTabHost
				.newTabSpec("sendTo")
				.setIndicator(getResources().getString(R.string.email_to))
				.setContent(R.id.email_to));
		mTabHost.addTab(mTabHost
				.newTabSpec("sendCc")
				.setIndicator(getResources().getString(R.string.email_cc))
				.setContent(R.id.email_cc));
		mTabHost.addTab(mTabHost
				.newTabSpec("sendBcc")
				.setIndicator(getResources().getString(R.string.email_bcc))
				.setContent(R.id.email_bcc));
		mTabHost.setCurrentTab(0);
		
		mTeamMemberButton = (Button) findViewById(R.id.pickContactButton);
		mTeamMemberButton.setOnClickListener(this);

		mContactButton = (Button) findViewById(R.id.pickMemberButton);
		mContactButton.setOnClickListener(this);

		mInsertButton = (Button) findViewById(R.id.insertVariableButton);
		mInsertButton.setOnClickListener(this);

		mOkayButton = (Button) findViewById(R.id.okayButton);
		mOkayButton.setOnClickListener(this);
		mOkayButton.setText(R.string.action_send);

		mCancelButton = (Button) findViewById(R.id.cancelButton);
		mCancelButton.setOnClickListener(this);

		// Each preset list is merged into its own field. Because the watcher is already attached
		// and the send button is already bound, each resulting setText also re-runs the
		// send-button check.
		if (getIntent().hasExtra(DEFAULT_MEMBER_IDS_SENDTO)) {
			addMembersToRecepientsList(
					getIntent().getStringArrayListExtra(
							DEFAULT_MEMBER_IDS_SENDTO), mMailTo);
		}
		if (getIntent().hasExtra(DEFAULT_MEMBER_IDS_SENDCC)) {
			addMembersToRecepientsList(
					getIntent().getStringArrayListExtra(
							DEFAULT_MEMBER_IDS_SENDCC), mMailCc);
		}
		if (getIntent().hasExtra(DEFAULT_MEMBER_IDS_SENDBCC)) {
			addMembersToRecepientsList(
					getIntent().getStringArrayListExtra(
							DEFAULT_MEMBER_IDS_SENDBCC), mMailBcc);
		}
		if (getIntent().hasExtra(DEFAULT_CONTACT_IDS_SENDTO)) {
			addContactsToRecepientsList(
					getIntent().getStringArrayListExtra(
							DEFAULT_CONTACT_IDS_SENDTO), mMailTo);
		}
		if (getIntent().hasExtra(DEFAULT_CONTACT_IDS_SENDCC)) {
			addContactsToRecepientsList(
					getIntent().getStringArrayListExtra(
							DEFAULT_CONTACT_IDS_SENDCC), mMailCc);
		}
		if (getIntent().hasExtra(DEFAULT_CONTACT_IDS_SENDBCC)) {
			addContactsToRecepientsList(
					getIntent().getStringArrayListExtra(
							DEFAULT_CONTACT_IDS_SENDBCC), mMailBcc);
		}
		// Team and event ids must be read before the model is loaded, because the template's
		// variables are replaced using them.
		if (getIntent().hasExtra(EXTRA_ID_TEAM)) {
			mTeamId = getIntent().getLongExtra(EXTRA_ID_TEAM, -1L);
		}
		if (getIntent().hasExtra(EXTRA_ID_EVENT)) {
			mEventId = getIntent().getLongExtra(EXTRA_ID_EVENT, -1L);
		}
		if (getIntent().hasExtra(EXTRA_ID_MODEL)) {
			mModelId = getIntent().getLongExtra(EXTRA_ID_MODEL, -1L);
			// Only a positive model id loads a template. Its substituted content replaces the
			// body, and the cursor is closed whether or not it had a row.
			if (mModelId > 0) {
				// load model from cursor and fill
				Cursor modelCursor = Models.getModelCursor(
						getApplicationContext(), mModelId);
				if (modelCursor != null && modelCursor.moveToFirst()) {
					final Model model = new Model(modelCursor);
					mMailContent.setText(Variables.replaceAllVariables(
							getApplicationContext(), model.content, mTeamId,
							mEventId));
				}
				if (modelCursor != null) {
					modelCursor.close();
				}
			}
		}

		// Sets the button state even when nothing was filled above and the watcher never fired; in
		// trial mode this disables it from the start.
		enableSendButtonIfPossible();
	}

	@Override
	public void onClick(View v) {
		// Builds an ACTION_SEND intent from the fields and opens a chooser, then finishes with
		// RESULT_OK as soon as the chooser is started.
		if (v.getId() == R.id.okayButton) {
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			// To
			intent.putExtra(Intent.EXTRA_EMAIL, mMailTo.getText().toString()
					.split(emailSeparator));

			// CC
			if (mMailCc.getText().toString().trim().length() > 0) {
				// Cc and Bcc are only added when they hold more than whitespace, while the To text
				// is always split and added.
				intent.putExtra(Intent.EXTRA_CC, mMailCc.getText().toString()
						.split(emailSeparator));
			}

			// BCC
			if (mMailBcc.getText().toString().trim().length() > 0) {
				intent.putExtra(Intent.EXTRA_BCC, mMailBcc.getText().toString()
						.split(emailSeparator));
			}

			// Subject
			intent.putExtra(Intent.EXTRA_SUBJECT, mMailSubject.getText()
					.toString());
			// Text
			intent.putExtra(Intent.EXTRA_TEXT, mMailContent.getText()
					.toString());
			// Attachments
			final ArrayList<Uri> uris = new ArrayList<Uri>();
			// Each table row holding an attachment_filename view contributes a file Uri built from
			// the absolute path shown in it; rows without that view are skipped.
			final int attCount = mMailAttachments.getChildCount();
			for (int p = 0; p < attCount; p++) {
				final TextView attFilenameView = (TextView) ((TableRow) mMailAttachments
						.getChildAt(p))
						.findViewById(R.id.attachment_filename);
				if (attFilenameView != null) {
					final File fileIn = new File(attFilenameView.getText()
							.toString());
					final Uri u = Uri.fromFile(fileIn);
					uris.add(u);
				}
			}
			// One attachment is passed as a single Uri in EXTRA_STREAM under ACTION_SEND. Two or
			// more switch the action to ACTION_SEND_MULTIPLE and pass the Uris as a parcelable
			// list.
			if (uris.size() > 0) {
				uris.trimToSize();
				if (uris.size() == 1) {
					intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
				} else {
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
							uris);
				}
			}
			startActivity(Intent.createChooser(intent,
					getResources().getString(R.string.intent_send_email)));
			setResult(Activity.RESULT_OK);
			finish();
		} else if (v.getId() == R.id.cancelButton) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else if (v.getId() == R.id.pickMemberButton) {
			// The member picker is given the team id, which is -1 when none was supplied, and
			// returns the selected member-email ids.
			final Intent intent = new Intent();
			intent.setClass(this, MemberEmailPicker.class);
			intent.putExtra(
					MemberEmailPicker.EXTRA_ID_TEAM, mTeamId);
			startActivityForResult(intent, ACTIVITY_RESULT_PICK_MEMBER);
		} else if (v.getId() == R.id.pickContactButton) {
			final Intent intent = new Intent();
			// The contact picker is asked for email data, and its selected ids are later matched
			// against Data._ID in addContactsToRecepientsList.
			intent.setClass(this, ContactCommonDataKindPicker.class);
			intent.putExtra(ContactCommonDataKindPicker.EXTRA_COMMONDATAKIND,
					ContactCommonDataKindPicker.COMMONDATAKIND_EMAIL);
			startActivityForResult(intent, ACTIVITY_RESULT_PICK_CONTACT);
		} else if (v.getId() == R.id.insertVariableButton) {
			insertVariable();
		} else if (v.getId() == R.id.add_attachment) {
			final Intent importIntent = new Intent(this, FileDialog.class);
			importIntent.putExtra(FileDialog.ACTIVITY_TITLE, getResources()
					.getString(R.string.email_select_attachment_title));
			// import folder from preference
			final SharedPreferences prefs = getSharedPreferences(
					PREF_EMAIL, MODE_PRIVATE);
			// Starts in the folder of the last picked attachment, falling back to the external
			// storage root before any has been chosen.
			importIntent.putExtra(FileDialog.START_PATH, prefs.getString(
					PREF_EMAIL_ATT_FOLDER, Environment
							.getExternalStorageDirectory().getAbsolutePath()));
			startActivityForResult(importIntent,
					ACTIVITY_RESULT_PICK_ATTACHMENT);
		} else if (v.getId() == R.id.attachment_remove) {
			// The remove icon sits directly in its attachment row, so its parent is the row and
			// the row's parent is the table.
			final TableRow row = (TableRow) v.getParent();
			((TableLayout) row.getParent()).removeView(row);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Results other than RESULT_OK are ignored; picked ids go to the field of the currently
		// selected tab.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_RESULT_PICK_MEMBER:
				if (data.hasExtra(MemberEmailPicker.EXTRA_SELECTED_IDS)) {
					final ArrayList<String> selected = data
							.getStringArrayListExtra(MemberEmailPicker.EXTRA_SELECTED_IDS);
					updateActiveRecepientsList(selected, null);
				}
				break;
			case ACTIVITY_RESULT_PICK_CONTACT:
				if (data.hasExtra(ContactCommonDataKindPicker.EXTRA_SELECTED_IDS)) {
					final ArrayList<String> selected = data
							.getStringArrayListExtra(ContactCommonDataKindPicker.EXTRA_SELECTED_IDS);
					updateActiveRecepientsList(null, selected);
				}
				break;
			case ACTIVITY_RESULT_PICK_ATTACHMENT:
				if (data.hasExtra(FileDialog.RESULT_PATH)) {
					final File attachment = new File(
							data.getStringExtra(FileDialog.RESULT_PATH));
					// Only an existing file is accepted. Its folder is saved first so the next
					// picker opens there, with "/" used when the file has no parent.
					if (attachment.exists()) {
						// save folder in preferences
						final SharedPreferences prefs = getSharedPreferences(
								PREF_EMAIL, MODE_PRIVATE);
						final SharedPreferences.Editor edit = prefs.edit();
						edit.putString(
								PREF_EMAIL_ATT_FOLDER,
								attachment.getParentFile() == null ? "/"
										: attachment.getParentFile()
												.getAbsolutePath());
						edit.commit();
						addAttachment(attachment);
					}
				}
				break;
			}
		}
	}

	/**
	 * Looks up each member-email id and then its member, and appends "Name <address>" entries
	 * joined by "; " to the existing text of destination. Existing entries are trimmed and
	 * lower-cased once up front, so the duplicate check ignores case and spacing. Ids go through
	 * Long.parseLong, so non-numeric text throws NumberFormatException.
	 */
	private void addMembersToRecepientsList(ArrayList<String> source,
			TextView destination) {
		final StringBuilder list = new StringBuilder();
		final String currentRecepients = destination.getText().toString();
		final String[] recepientsStr = currentRecepients
				.split(emailSeparator);
		final ArrayList<String> recipients = new ArrayList<String>(
				recepientsStr.length);
		for (String recipient : recepientsStr) {
			recipients.add(recipient.trim().toLowerCase());
		}
		for (String emailId : source) {
			Cursor cursor = MemberEmails.getMemberEmailCursor(
					getApplicationContext(), Long.parseLong(emailId));
			if (cursor.moveToFirst()) {
				final MemberEmail email = new MemberEmail(cursor);
				// The email cursor is closed here because the variable is then reassigned to the
				// member cursor. The close after the branch covers either the member cursor or an
				// email cursor that had no row.
				cursor.close();

				cursor = Members.getMemberCursor(getApplicationContext(),
						email.idMember);
				if (cursor.moveToFirst()) {
					final Member member = new Member(cursor);
					final String address = email.email.trim().toLowerCase();

					boolean alreadyAdded = false;
					for (String mail : recipients) {
						// An address counts as present when an existing entry is it or holds it
						// in brackets, ignoring case: the bare and the "Name <address>" forms.
						if (mail.equals(address) || mail.endsWith("<" + address + ">")) {
							alreadyAdded = true;
							break;
						}
					}
					if (!alreadyAdded) {
						final String emailAddress = member.name + " <"
								+ email.email.trim() + ">";
						if (list.length() > 0)
							list.append("; ");
						list.append(emailAddress);
					}
				}
			}
			cursor.close();
		}
		if (list.length() > 0) {
			if (currentRecepients.length() > 0) {
				list.insert(0, currentRecepients + "; ");
			}
			destination.setText(list.toString());
			enableSendButtonIfPossible();
		}
	}

	/**
	 * Fetches addresses for all given ids in one IN query on the contacts email table. They are
	 * merged into destination with the same duplicate check and "; " joining as the member
	 * variant.
	 */
	private void addContactsToRecepientsList(ArrayList<String> source,
			TextView destination) {
		final StringBuilder list = new StringBuilder();
		final String[] projection = { ContactsContract.CommonDataKinds.Email.ADDRESS, // 0
				ContactsContract.CommonDataKinds.Email.DISPLAY_NAME // 1
		};

		final String currentRecepients = destination.getText().toString();
		final String[] recepientsStr = currentRecepients
				.split(emailSeparator);
		final ArrayList<String> recipients = new ArrayList<String>(
				recepientsStr.length);
		for (String r : recepientsStr) {
			recipients.add(r.trim().toLowerCase());
		}
		final StringBuilder selection = new StringBuilder();
		// For ids "12" and " 7" the loop builds "12, 7", and the lines below wrap it as "_id IN
		// (12, 7)".
		for (String id : source) {
			if (selection.length() > 0) {
				selection.append(", ");
			}
			// ids are numeric; parsing keeps arbitrary text out of the query
			selection.append(Long.parseLong(id.trim()));
		}
		selection.insert(0, ContactsContract.Data._ID+" IN (");
		selection.append(')');

		// Columns are read by position, 0 for the address and 1 for the display name, matching the
		// projection above.
		final Cursor cursor = managedQuery(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
				selection.toString(), null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					final String email = cursor.getString(0);
					final String name = cursor.getString(1);
					final String address = email.trim().toLowerCase();

					boolean alreadyAdded = false;
					for (String mail : recipients) {
						if (mail.equals(address) || mail.endsWith("<" + address + ">")) {
							alreadyAdded = true;
							break;
						}
					}
					if (!alreadyAdded) {
						String emailAddress;
						// A contact without a display name is added as the bare address.
						if (name == null || name.length() == 0) {
							emailAddress = email.trim();
						} else {
							emailAddress = name + " <" + email.trim() + ">";
						}
						if (list.length() > 0)
							list.append("; ");
						list.append(emailAddress);
					}
				} while (cursor.moveToNext());
			}
			// stopManagingCursor follows the explicit close so the activity no longer tracks a
			// cursor it would otherwise requery or close itself.
			cursor.close();
			stopManagingCursor(cursor);
		}
		if (list.length() > 0) {
			if (currentRecepients.length() > 0) {
				list.insert(0, currentRecepients + "; ");
			}
			destination.setText(list.toString());
			enableSendButtonIfPossible();
		}
	}

	/**
	 * Each caller passes one list and null for the other. Null or empty lists are not passed on,
	 * so the merge methods only run when there is something to add.
	 */
	private void updateActiveRecepientsList(ArrayList<String> selectedMembers,
			ArrayList<String> selectedContacts) {
		TextView updateView;
		// Tab index 1 maps to Cc and 2 to Bcc; any other index, including 0, falls back to To.
		switch (mTabHost.getCurrentTab()) {
		case 1:
			updateView = mMailCc;
			break;
		case 2:
			updateView = mMailBcc;
			break;
		default:
			updateView = mMailTo;
			break;
		}
		if (selectedMembers != null && selectedMembers.size() > 0) {
			addMembersToRecepientsList(selectedMembers, updateView);
		}
		if (selectedContacts != null && selectedContacts.size() > 0) {
			addContactsToRecepientsList(selectedContacts, updateView);
		}
	}

	/**
	 * @param attachment
	 *            file to be attached to email
	 */
	protected void addAttachment(File attachment) {
		// show attachment in table
		if (attachment.exists()) {
			// Each row shows the absolute path, which onClick later reads back to build the
			// attachment Uri, and the size formatted by FileLib. The row's remove icon routes back
			// to onClick.
			TableRow row = (TableRow) getLayoutInflater().inflate(
					R.layout.emailattachment_row, null);
			final TextView attachmentFilename = (TextView) row
					.findViewById(R.id.attachment_filename);
			attachmentFilename.setText(attachment.getAbsolutePath());
			final TextView attachmentSize = (TextView) row
					.findViewById(R.id.attachment_size);
			attachmentSize.setText(FileLib.readableFileSize(attachment.length()));
			final ImageView removeAttachment = (ImageView) row
					.findViewById(R.id.attachment_remove);
			removeAttachment.setOnClickListener(this);

			// Inserts the row before the table's last child, so that child stays last; with an
			// empty table the index is -1, which adds at the end.
			mMailAttachments.addView(row, mMailAttachments.getChildCount() - 1);
		}
	}

	private void enableSendButtonIfPossible() {
		if (!Lib.isTrialVersion(getApplicationContext())) {
			// enable send button if any address and a subject or content is
			// filled in
			if ((mMailTo.getText().length() + mMailCc.getText().length() + mMailBcc
					.getText().length()) > 0
					&& (mMailSubject.getText().length() + mMailContent
							.getText().length()) > 0) {
				mOkayButton.setEnabled(true);
			} else {
				mOkayButton.setEnabled(false);
			}
		} else {
			mOkayButton.setEnabled(false);
		}
	}

	/**
	 * Shows the list of variables and inserts the selected one into the mail
	 * content
	 */
	private void insertVariable() {
		// These are parallel lists: entries are the labels shown, and values are the keys passed
		// to Variables.getVariable for the chosen index. The last argument tells whether an event
		// id was supplied.
		final ArrayList<String> variableValues = new ArrayList<String>();
		final ArrayList<String> variableEntries = new ArrayList<String>();
		Variables.buildVariableList(this, variableValues, variableEntries,
				mEventId > 0);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.insert_variable)
				.setCancelable(true)
				.setSingleChoiceItems(
						variableEntries.toArray(new CharSequence[0]), -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								final String insertText = Variables
										.getVariable(getApplicationContext(),
												variableValues.get(id),
												mTeamId, mEventId);
								// The resolved text replaces the selection from start to end, and
								// the cursor moves just past it. For example, "Hello world" with
								// "world" selected (start 6, end 11) and insert text "Team"
								// becomes "Hello Team" with the cursor at 10.
								if (insertText.length() > 0) {
									// insert in current position
									if (mMailContent.getSelectionStart() >= 0) {
										String newText = "";
										final String oldText = mMailContent
												.getText().toString();
										final int start = mMailContent
												.getSelectionStart();
										final int end = mMailContent
												.getSelectionEnd();
										if (start > 0) {
											newText = oldText.substring(0,
													start);
										}
										newText += insertText;
										if (end < oldText.length()) {
											newText += oldText.substring(end);
										}
										mMailContent.setText(newText);
										mMailContent.setSelection(start
												+ insertText.length());
									} else {
										// fallback: append to end
										mMailContent.append(insertText);
										// This branch runs when the field reports a negative
										// selection start; the text goes to the end and focus
										// moves to the field.
										mMailContent.requestFocus();
									}
								} else {
									// show error dialog, selected variable can
									// not be inserted
									final AlertDialog.Builder builder = new AlertDialog.Builder(
											SendEmailActivity.this);
									builder.setTitle(R.string.info_title)
											.setMessage(
													R.string.error_variable_empty)
											.setPositiveButton(
													android.R.string.ok,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													});
									builder.create().show();
								}
								// The choice list is dismissed whether or not the variable
								// resolved to text.
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Create an anonymous implementation of TextWatcher
	TextWatcher mTextWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Only this callback acts; the check needs just the current lengths, so the other two
		// callbacks stay empty.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			enableSendButtonIfPossible();
		}

		public void afterTextChanged(Editable s) {

		}
	};

}
