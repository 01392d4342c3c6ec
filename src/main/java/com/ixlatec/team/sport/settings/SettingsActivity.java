/*
 * Builds the settings screen from R.xml.settings and fills two multi-select lists, default email
 * types and default SMS phone types, from the type maps in CommonDataKindsLib. Each list entry
 * shows a type's label and stores that type's integer key as a string. The SMS recipients
 * separator list gets a default that depends on the device manufacturer. The public key constants
 * are the preference keys that other screens read, such as SendSmsActivity reading the separator
 * and the other-app flag.
 */
package com.ixlatec.team.sport.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.util.CommonDataKindsLib;
import com.ixlatec.widget.MultiSelectListPreference;

import java.util.Iterator;
import java.util.TreeMap;

public class SettingsActivity extends PreferenceActivity {
	public static final String PRESENCE_DEFAULT = "presence_default";
	public static final String EMAIL_DEFAULT_TYPES = "email_default_types";
	public static final String SMS_DEFAULT_TYPES = "sms_default_types";
	public static final String SMS_OTHER_APP = "sms_other_app";
	public static final String SMS_RECIPIENTS_SEPARATOR = "sms_recipients_separator";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

        MultiSelectListPreference prefEmailTypes = (MultiSelectListPreference)findPreference(EMAIL_DEFAULT_TYPES);
        // TreeMap iterates its keys in ascending order, so the list shows types sorted by code,
        // and filling emailValues[i] and emailEntries[i] at the same index keeps each label paired
        // with its key.
        TreeMap<Integer, String> emailTypeValues = CommonDataKindsLib.getEmailTypes(this); 
        String[] emailEntries = new String[emailTypeValues.size()];
        String[] emailValues = new String[emailTypeValues.size()];
        Iterator<Integer> emailIteratorTypes =  emailTypeValues.keySet().iterator();
        int i = 0;
        while (emailIteratorTypes.hasNext()) {
        	Integer key = emailIteratorTypes.next();
        	emailValues[i] = Integer.toString(key);
        	emailEntries[i] = emailTypeValues.get(key);
        	i++;
        }

        prefEmailTypes.setEntries(emailEntries);
        prefEmailTypes.setEntryValues(emailValues);

        MultiSelectListPreference prefSmsTypes = (MultiSelectListPreference)findPreference(SMS_DEFAULT_TYPES);
        // Same mapping as for email, but over phone types, so the stored SMS choices are phone
        // type codes as strings.
        TreeMap<Integer, String> smsTypeValues = CommonDataKindsLib.getPhoneTypes(this); 
        String[] smsEntries = new String[smsTypeValues.size()];
        String[] smsValues = new String[smsTypeValues.size()];
        Iterator<Integer> smsIteratorTypes =  smsTypeValues.keySet().iterator();
        i = 0;
        while (smsIteratorTypes.hasNext()) {
        	Integer key = smsIteratorTypes.next();
        	smsValues[i] = Integer.toString(key);
        	smsEntries[i] = smsTypeValues.get(key);
        	i++;
        }
        prefSmsTypes.setEntries(smsEntries);
        prefSmsTypes.setEntryValues(smsValues);

        ListPreference prefSmsRecipSeparator = (ListPreference) findPreference(SMS_RECIPIENTS_SEPARATOR);
        // Uses the same value that SendSmsActivity falls back on when no separator has been
        // stored.
        prefSmsRecipSeparator.setDefaultValue(getDefaultSmsRecipientsSeparator());
	}

	public static String getDefaultSmsRecipientsSeparator() {
		// The check is a case-sensitive substring match, so a manufacturer string of "Samsung
		// Electronics" gives "," and any string without "Samsung" gives ";".
		return (Build.MANUFACTURER.contains("Samsung") ? "," : ";");
	}
	
}
