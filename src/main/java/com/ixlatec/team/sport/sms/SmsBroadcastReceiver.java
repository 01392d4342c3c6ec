/*
 * Receives the sent-status broadcast that SendSmsActivity attaches to the first part of each
 * directly sent SMS. The result code is mapped to an error string, and a success shows nothing.
 * The string is formatted with the recipient from EXTRA_SENT_TO, then shown as a long toast and
 * logged.
 */
package com.ixlatec.team.sport.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.log.Log;

public class SmsBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Zero means no message to show, which is the case only for RESULT_OK.
		int messageId = 0;

		switch (getResultCode()) {
		    case Activity.RESULT_OK:
		        break;
		    case SmsManager.RESULT_ERROR_RADIO_OFF:
		    	messageId = R.string.sms_error_radio_off;
		        break;
		    case SmsManager.RESULT_ERROR_NULL_PDU:
		    	messageId = R.string.sms_error_null_pdu;
		        break;
		    case SmsManager.RESULT_ERROR_NO_SERVICE:
		    	messageId = R.string.sms_error_no_service;
		        break;
		    // Any other code, including SmsManager.RESULT_ERROR_GENERIC_FAILURE, falls back to the
		    // generic failure text.
		    default:
		    	messageId = R.string.sms_error_generic_failure;
		        break;
		}
		
		if(messageId != 0) {
			String text = context.getResources().getString(messageId);
			// The error strings are format patterns that take the recipient's name or number.
			text = String.format(text, intent.getStringExtra(SendSmsActivity.EXTRA_SENT_TO)); 
			Toast.makeText(context, text, Toast.LENGTH_LONG).show(); 
			Log.v(text);
		}
	}
}
