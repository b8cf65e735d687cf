/*
 * Speaks a notice for each incoming SMS when the setting allows it. It rebuilds the message from
 * the broadcast's PDUs and looks up a contact name for the sender. It builds the sentence from the
 * configured prefix and, optionally, the message body, then hands it to CGataTextToSpeech.Say. Any
 * failure while decoding is logged, and nothing is spoken.
 */
package com.quadatix.rasascreenreader.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.permission.PermissionManager;
import com.quadatix.rasascreenreader.untils.ContactUtils;
import com.quadatix.rasascreenreader.untils.Logger;

public class ReceiveSms extends BroadcastReceiver {
	
    private static final String TAG = "ReceiveSms";
    private static final int SMS_PERMISSION_REQUEST_CODE = 1;
    private static final int CONTACTS_PERMISSION_REQUEST_CODE = 2;
    
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent != null && intent.getExtras() != null)
		{
			if(!PublicVals.getSettings().getReadIncomingSMS()) {
				Logger.d(TAG, "Ignoring onReceive SMS: already processing or reading disabled");
				return;
			}

            if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()))
                return;

            PermissionManager permissionManager = new PermissionManager(context);

            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            try {
                // A long SMS can arrive as several PDUs in one broadcast. The "format" extra tells
                // createFromPdu how to decode each one.
                Object[] pdus = (Object[]) bundle.get("pdus");
                if (pdus == null || pdus.length == 0) {
                    return;
                }
                SmsMessage[] msgs = new SmsMessage[pdus.length];
                StringBuilder body = new StringBuilder();
                String phoneNumber = "";
                String unknownSender = PublicVals.getString(R.string.ReceiveSms_unknown);
                
                String format = bundle.getString("format");
                
                // Parts are appended in array order to rebuild the full body. The sender is
                // overwritten on each pass, so the last part's address is used.
                for (int i = 0; i < pdus.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                    phoneNumber = msgs[i].getOriginatingAddress();
                    body.append(msgs[i].getMessageBody());
                }

                String senderName = ContactUtils.getContactName(phoneNumber);
                Logger.d(TAG, "Received SMS from: " + senderName + " (" + phoneNumber + ")");
                Logger.d(TAG, "Message: "  + body);

                // The result has the form "<first message> <name>". When body reading is on, " .
                // <before text> : <body>" is appended.
                String textToSpeak = PublicVals.getSettings().getReadIncomingSMS_First_Message() + " " + senderName;

                if (PublicVals.getSettings().getReadIncomingSMS_Text())
				    textToSpeak += " . " + PublicVals.getSettings().getReadIncomingSMS_Before_Text_Message() + " : " + body;

                CGataTextToSpeech.Say(context, textToSpeak);

            } catch (Exception ex) {
                Logger.e(TAG, "Error processing SMS: " + ex.getMessage());
            }
		}	
	}
}
