/*
 * Composes an SMS and sends it to the recipients typed in the "to" field, where entries are
 * separated by commas or semicolons and each entry is either a bare number or "Name <number>".
 * Recipients come from intent extras at start and from the member-phone and contact pickers
 * through onActivityResult, and both add paths skip numbers the field already holds. The body can
 * be prefilled from a stored model with its variables replaced, and variables can be inserted at
 * the cursor. On send, the numbers go either to another app through an smsto: chooser or straight
 * to SmsManager, and SmsBroadcastReceiver then reports the result for the first part sent to each
 * recipient.
 */
package com.ixlatec.team.sport.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.contact.ContactCommonDataKindPicker;
import com.ixlatec.team.sport.member.Member;
import com.ixlatec.team.sport.member.Members;
import com.ixlatec.team.sport.memberphone.MemberPhone;
import com.ixlatec.team.sport.memberphone.MemberPhonePicker;
import com.ixlatec.team.sport.memberphone.MemberPhones;
import com.ixlatec.team.sport.model.Model;
import com.ixlatec.team.sport.model.Models;
import com.ixlatec.team.sport.model.Variables;
import com.ixlatec.team.sport.settings.SettingsActivity;
import com.ixlatec.team.sport.util.Lib;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendSmsActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Request codes that onActivityResult uses to tell the member picker's result from the contact
	 * picker's.
	 */
	private static final int ACTIVITY_RESULT_PICK_MEMBER = 1;
	private static final int ACTIVITY_RESULT_PICK_CONTACT = 2;
    /**
     * Intent extra that carries the recipient's name or number to SmsBroadcastReceiver, which puts
     * it in its toast.
     */
    public static final String EXTRA_SENT_TO = "SMS_SENT_TO"; 

    /**
     * Intent extras holding ArrayList<String> ids, member-phone row ids and contact phone row ids,
     * that prefill the recipients when the screen opens.
     */
    public static final String DEFAULT_MEMBER_IDS_SENDTO = "sendto_member_ids";
	public static final String DEFAULT_CONTACT_IDS_SENDTO = "sendto_contact_ids";
	public static final String EXTRA_ID_TEAM = "ID_TEAM";
	public static final String EXTRA_ID_EVENT = "ID_EVENT";
	public static final String EXTRA_ID_MODEL = "ID_MODEL";

	EditText mSmsTo;
	EditText mSmsContent;
	
	Button mTeamMemberButton;
	Button mContactButton;
	Button mInsertButton;
	Button mOkayButton;
	Button mCancelButton;
	
	/**
	 * Both separators are accepted when reading, with any surrounding spaces, so "a ; b,c" splits
	 * into "a", "b" and "c".
	 */
	private static final String phoneSeparatorIn = "\\s*(,|;)\\s*";
	/**
	 * Separator used when writing entries; onCreate replaces it with the stored preference.
	 */
	private String phoneSeparatorOut = ";";
	
	/**
	 * -1 means the id was not given; these ids are passed to variable replacement and to the
	 * member picker.
	 */
	long mTeamId = -1;
	long mEventId = -1;
	long mModelId = -1;

	/**
	 * Any edit to either field rechecks whether the send button may be enabled.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			enableSendButtonIfPossible();
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_sms);
		
		mSmsTo = (EditText) findViewById(R.id.sms_to);
		mSmsTo.addTextChangedListener(mTextWatcher);
		
		mSmsContent = (EditText) findViewById(R.id.sms_content);
		mSmsContent.addTextChangedListener(mTextWatcher);
		
		if(Lib.isTrialVersion(getApplicationContext()))
			mSmsContent.setOnLongClickListener(Lib.getTrialCopyPastDisableLongClickListener(this));

        // onClick dispatches on the view id, not on these fields, so the view with id
        // pickContactButton opens the contact picker whatever field holds it.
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

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read before the recipients are prefilled, because the add methods join entries with this
        // separator.
        phoneSeparatorOut = preferences.getString(SettingsActivity.SMS_RECIPIENTS_SEPARATOR, SettingsActivity.getDefaultSmsRecipientsSeparator());
		
        if(getIntent().hasExtra(DEFAULT_MEMBER_IDS_SENDTO))
        	addMembersToRecepientsList(getIntent().getStringArrayListExtra(DEFAULT_MEMBER_IDS_SENDTO));
        
        if(getIntent().hasExtra(DEFAULT_CONTACT_IDS_SENDTO))
        	addContactsToRecepientsList(getIntent().getStringArrayListExtra(DEFAULT_CONTACT_IDS_SENDTO));
		
        if(getIntent().hasExtra(EXTRA_ID_TEAM))
        	mTeamId = getIntent().getLongExtra(EXTRA_ID_TEAM, -1);

        if(getIntent().hasExtra(EXTRA_ID_EVENT))
        	mEventId = getIntent().getLongExtra(EXTRA_ID_EVENT, -1);
        
        // The team and event ids are read first because variable replacement in the model body
        // uses them.
        if(getIntent().hasExtra(EXTRA_ID_MODEL)) {
        	mModelId = getIntent().getLongExtra(EXTRA_ID_MODEL, -1);
        	if(mModelId > 0) {
        		Cursor modelCursor = Models.getModelCursor(getApplicationContext(), mModelId); 
        		if(modelCursor != null && modelCursor.moveToFirst()) {
        			Model model = new Model(modelCursor);

        			mSmsContent.setText(Variables.replaceAllVariables(getApplicationContext(), model.content, mTeamId, mEventId));
        		}
        		// The cursor is closed whether or not it had a row.
        		if(modelCursor != null) modelCursor.close();
        	}
        }

        // Sets the starting state, since both fields may still be empty when no prefill happened.
        enableSendButtonIfPossible();
	}


    @Override
    public void onClick(View v) {
    	// The activity finishes with RESULT_OK right after sendSms; in other-app mode the chooser
    	// has already been started at that point.
    	if (v.getId() == R.id.okayButton) {
    		sendSms();
    		
    		setResult(RESULT_OK);
    		finish();
    	}
    	else if (v.getId() == R.id.cancelButton) {
    		setResult(RESULT_CANCELED);
    		finish();
    	}
    	else if (v.getId() == R.id.pickMemberButton) {
    		Intent i = new Intent();
    		i.setClass(this, MemberPhonePicker.class);
    		i.putExtra(MemberPhonePicker.EXTRA_ID_TEAM, mTeamId);
    		startActivityForResult(i, ACTIVITY_RESULT_PICK_MEMBER);
    	}	
    	else if (v.getId() == R.id.pickContactButton) {
    		Intent i = new Intent();
    		i.setClass(this, ContactCommonDataKindPicker.class);
    		i.putExtra(ContactCommonDataKindPicker.EXTRA_COMMONDATAKIND, ContactCommonDataKindPicker.COMMONDATAKIND_PHONE);
    		startActivityForResult(i, ACTIVITY_RESULT_PICK_CONTACT);
    	}	
		else if (v.getId() == R.id.insertVariableButton) {
			insertVariable();
		}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns early; for RESULT_OK, data is read without a null check.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case ACTIVITY_RESULT_PICK_MEMBER:
            	if(data.hasExtra(MemberPhonePicker.EXTRA_SELECTED_IDS)) {
            		ArrayList<String> phoneIds = data.getStringArrayListExtra(MemberPhonePicker.EXTRA_SELECTED_IDS);
            		addMembersToRecepientsList(phoneIds);
            	}
                break;
            case ACTIVITY_RESULT_PICK_CONTACT:
            	if(data.hasExtra(ContactCommonDataKindPicker.EXTRA_SELECTED_IDS)) {
            		ArrayList<String> phoneIds = data.getStringArrayListExtra(ContactCommonDataKindPicker.EXTRA_SELECTED_IDS);
            		addContactsToRecepientsList(phoneIds);
            	}
                break;
        }
    }


    /**
     * Appends the given member-phone rows, skipping numbers already present. An existing entry holds
     * a number when it is the number or ends with it in brackets, so "Bob <0612>" holds "0612" and
     * "Bob <06123>" does not.
     */
    private void addMembersToRecepientsList(ArrayList<String> phoneIds) {
		StringBuilder newPhones = new StringBuilder();

		String currentPhones = mSmsTo.getText().toString();
		// Splitting empty text gives one empty string, so the list then holds "", which matches no
		// non-empty number.
		String[] currentPhonesArr = currentPhones.split(phoneSeparatorIn);
		ArrayList<String> currentPhonesList = new ArrayList<String>(currentPhonesArr.length);
		
		for(String phoneNumber : currentPhonesArr)
			currentPhonesList.add(phoneNumber.trim().toLowerCase());
		
		for(String phoneStrId: phoneIds) {
			// Each id must parse as a long, and a value that does not throws
			// NumberFormatException.
			Cursor phoneCursor = MemberPhones.getMemberPhoneCursor(getApplicationContext(), Long.parseLong(phoneStrId));
			if(phoneCursor.moveToFirst()) {
				MemberPhone memberPhone = new MemberPhone(phoneCursor);
				
				Cursor memberCursor = Members.getMemberCursor(getApplicationContext(), memberPhone.idMember);
				if(memberCursor.moveToFirst()) {
					Member member = new Member(memberCursor);

					String phone = memberPhone.phone.trim().toLowerCase();
					boolean recipientExist = false;
					for(String recepient: currentPhonesList) {
						if(recepient.equals(phone) || recepient.endsWith("<" + phone + ">")) {
							recipientExist = true;
							break;
						}
					}

					if(!recipientExist) {
						String contactDisplayedName = member.name + " <" + memberPhone.phone.trim() + ">";
						
						// Entries are joined with the separator plus a space, e.g. with ";" two
						// new members give "Ann <0611>; Bob <0622>".
						if(newPhones.length() > 0) newPhones.append(phoneSeparatorOut + " ");
						newPhones.append(contactDisplayedName);
					}
				}
				memberCursor.close();
			}
			phoneCursor.close();
		}
		
		// The existing text is kept unchanged in front, and the field is rewritten only when at
		// least one entry was added.
		if(newPhones.length() > 0) {
			if(currentPhones.length() > 0)
				newPhones.insert(0, currentPhones + phoneSeparatorOut + " ");
			mSmsTo.setText(newPhones.toString());
			enableSendButtonIfPossible();
		}		
	}


	private void addContactsToRecepientsList(ArrayList<String> contactIds) {
    	StringBuilder newPhones = new StringBuilder();

		String[] projection = new String[] {
				Phone.NUMBER,                 // int for query 0, phone number
        		Phone.DISPLAY_NAME  // int for query 1, display name of contact
		};

		String currentPhones = mSmsTo.getText().toString();
		String[] currentPhonesArr = currentPhones.split(phoneSeparatorIn);
		ArrayList<String> currentPhonesList = new ArrayList<String>(currentPhonesArr.length);
		
		for(String phoneNumber : currentPhonesArr)
			currentPhonesList.add(phoneNumber.trim().toLowerCase());
		
		// Builds a selection such as "_id IN (3, 7)" from the picked phone row ids, so one query
		// returns every picked number.
		StringBuilder idsString = new StringBuilder();
		for(String id: contactIds) {
			if(idsString.length() > 0)
				idsString.append(", ");
			idsString.append(id);
		}
		idsString.insert(0, Phone._ID + " IN (");
		idsString.append(")");
		
		// The managed cursor is closed and released from management below, once it has been read.
		Cursor phoneCursor = managedQuery(Phone.CONTENT_URI, projection, idsString.toString(), null, null);
		if(phoneCursor != null) {
			if (phoneCursor.moveToFirst()) {
				do {
					String phoneNumber = phoneCursor.getString(0);
	                String displayName = phoneCursor.getString(1);

					String phone = phoneNumber.trim().toLowerCase();
					boolean recipientExist = false;
					for(String recepient: currentPhonesList) {
						if(recepient.equals(phone) || recepient.endsWith("<" + phone + ">")) {
							recipientExist = true;
							break;
						}
					}

					if(!recipientExist) {
		    			String contactDisplayedName = "";
		    			// A contact without a display name is added as the bare number, which the
		    			// send parser accepts in the same way.
		    			if(displayName == null || displayName.length() == 0)
		    				contactDisplayedName = phoneNumber.trim();
		    			else
		    				contactDisplayedName = displayName + " <" + phoneNumber.trim() + ">";
		    			
		    			if(newPhones.length() > 0) newPhones.append(phoneSeparatorOut + " ");
		    			newPhones.append(contactDisplayedName);
					}
				} while(phoneCursor.moveToNext());
			}
			
			phoneCursor.close();
			stopManagingCursor(phoneCursor);
		}

		if(newPhones.length() > 0) {
			if(currentPhones.length() > 0)
				newPhones.insert(0, currentPhones + phoneSeparatorOut + " ");
			mSmsTo.setText(newPhones.toString());
			enableSendButtonIfPossible();
		}
	}
	
	
	/**
	 * In the trial version the button stays disabled whatever the fields hold; otherwise both
	 * fields must be non-empty.
	 */
	private void enableSendButtonIfPossible() {
		if(!Lib.isTrialVersion(getApplicationContext())) {
			if(mSmsTo.getText().length() > 0 && mSmsContent.getText().length() > 0)
				mOkayButton.setEnabled(true);
			else
				mOkayButton.setEnabled(false);
		}
		else
			mOkayButton.setEnabled(false);
	}


    private void sendSms() {
		// Greedy group 1 takes everything up to the last "<", and group 2 takes what lies between
		// it and the closing ">", so "Ann <06 12>" gives the name "Ann" and the number "06 12".
		Pattern phonePattern = Pattern.compile("(.*)<(.+)>");

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean useOtherApp = preferences.getBoolean(SettingsActivity.SMS_OTHER_APP, false);
		
		if(useOtherApp) {
			String smsTo = "";
			for(String contact : mSmsTo.getText().toString().split(phoneSeparatorIn)) {
				String number = "";
    			String displayName = "";

				Matcher matcher = phonePattern.matcher(contact.trim());
				if(matcher.matches()) {
		      		displayName = matcher.group(1).trim();
		      		number = matcher.group(2).trim();
	    		}
				else {
					number = contact.trim();
				}

    			// Keeps only "+" and digits, e.g. "+33 (6) 12-34" becomes "+3361234".
    			number = number.replaceAll("[^+0123456789]", "");
    			// The cleaned numbers are joined with the separator and no space, so the smsto:
    			// URI lists every recipient.
    			smsTo += (smsTo.length() == 0 ? "" : phoneSeparatorOut) + number;
    		}

			Uri uri = Uri.parse("smsto:" + smsTo);
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			// The body goes in the "sms_body" extra, next to the recipients in the URI.
			it.putExtra("sms_body", mSmsContent.getText().toString()); 
			startActivity(Intent.createChooser(it, getResources().getString(R.string.sms_appchooser)));
		}
		else {
			// One intent is reused for all recipients, and its EXTRA_SENT_TO is overwritten for
			// each one; each recipient's PendingIntent has its own request code, so keeps its name.
			Intent intent = new Intent(); 
			// Incremented for each recipient, so each sent PendingIntent is a separate one rather
			// than the previous one updated.
			int requestCode = 0;
			intent.setClass(getApplicationContext(), SmsBroadcastReceiver.class);

			SmsManager smsMgr = SmsManager.getDefault();

			// The body is split into SMS-sized parts once, and the same parts go to every
			// recipient.
			ArrayList<String> messages = smsMgr.divideMessage(mSmsContent.getText().toString());
			for(String contact : mSmsTo.getText().toString().split(phoneSeparatorIn)) {
				String number = "";
    			String displayName = "";
    			
				Matcher matcher = phonePattern.matcher(contact.trim());
				if(matcher.matches()) {
		      		displayName = matcher.group(1).trim();
		      		number = matcher.group(2).trim();
	    		}
				else {
					number = contact.trim();
				}

				// Clean phone number
	    		number = number.replaceAll("[^+0123456789]", "");
	    		
	    		for(int m = 0; m < messages.size(); m++) {
	    			// Only the first part carries a sent callback. The recipient's own request code
	    			// with FLAG_UPDATE_CURRENT gives a PendingIntent that carries this recipient's
	    			// name.
	    			if(m == 0) {
	    				// The extracted name is used when the entry had one; otherwise the cleaned
	    				// number.
	    				intent.putExtra(EXTRA_SENT_TO, displayName.length() == 0 ? number : displayName);  
						PendingIntent sentIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    				smsMgr.sendTextMessage(number, null, messages.get(m), sentIntent, null);
	    			}
	    			else
	    				smsMgr.sendTextMessage(number, null, messages.get(m), null, null);
	    		}
	    	}
		}

    }


	private void insertVariable() {
		final ArrayList<String> variableValues = new ArrayList<String>();
		final ArrayList<String> variableEntries = new ArrayList<String>();
		// The last argument tells the variable list whether an event id was given.
		Variables.buildVariableList(this, variableValues, variableEntries, mEventId > 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.insert_variable)
		.setCancelable(true)
		.setSingleChoiceItems(variableEntries.toArray(new CharSequence[]{}), -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// id is the index of the chosen row, which also indexes variableValues, since both
				// lists were filled together.
				String insertText = Variables.getVariable(getApplicationContext(), variableValues.get(id), mTeamId, mEventId);
				if(insertText.length() > 0) {
					// With a cursor or selection, the selected text is replaced and the cursor
					// moves past the insert, e.g. "Hi !" with the cursor at 3 and the insert "Bob"
					// gives "Hi Bob!" with the cursor at 6.
					if(mSmsContent.getSelectionStart() >= 0) {
						String newText = "";
						String content = mSmsContent.getText().toString();
						
						int selectionStart = mSmsContent.getSelectionStart();
						int selectionEnd = mSmsContent.getSelectionEnd();
						
						if(selectionStart > 0)
							newText = content.substring(0, selectionStart);
						newText += insertText;
						if(selectionEnd < content.length())
							newText += content.substring(selectionEnd);

						mSmsContent.setText(newText);
						mSmsContent.setSelection(selectionStart + insertText.length());
					}
					else {
						// With no selection, the text is appended and focus returns to the body.
						mSmsContent.append(insertText);
			            mSmsContent.requestFocus();
					}
				}
				else {
					// A variable with an empty value inserts nothing and shows an information
					// dialog instead.
					AlertDialog.Builder builder = new AlertDialog.Builder(SendSmsActivity.this);
					builder.setTitle(R.string.info_title)
					.setMessage(R.string.error_variable_empty)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}) ;

					AlertDialog alert = builder.create();
					alert.show();
				}
				// The choice dialog closes in both cases.
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

}
