/*
 * Handles three system broadcasts. Incoming SMS messages are decoded from their PDUs and each is
 * re-sent as an in-app "rungpsNEWSMS_BROADCAST" with sender and body. A phone-state broadcast
 * stores the context and registers a call-state listener, which re-sends every call state change
 * as "rungpsNEWCALL_BROADCAST", except ringing with no number. Boot completion is only logged.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;

public class ReceiverHelper  extends BroadcastReceiver{

	private static final String TAG ="ReceiverHelper";
	private static final String strSmsReceived = "android.provider.Telephony.SMS_RECEIVED";
	private static final String strPhoneState = "android.intent.action.PHONE_STATE";
	private static final String strBootCompleted = "android.intent.action.BOOT_COMPLETED";
	/**
	 * Set on each phone-state broadcast and read by the listener when it builds its outgoing
	 * broadcast.
	 */
	private Context callContext;

	public static IBraceletplusSQLiteHelper iBraceletplusHelper = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(strSmsReceived)){

			Log.e(TAG, "receive sms intent.");

	        Bundle bundle = intent.getExtras();
	        if (bundle != null) {
	            // Each PDU byte array becomes one SmsMessage, so a single broadcast can yield
	            // several forwarded messages.
	            Object[] objRecs = (Object[])bundle.get("pdus");
	            SmsMessage[] masgs = new SmsMessage[objRecs.length];

	            for(int i = 0; i < objRecs.length; i++) {
	                masgs[i] = SmsMessage.createFromPdu((byte[])objRecs[i]);
	            }

	            for(SmsMessage msg : masgs) {
	                String content = msg.getDisplayMessageBody();

		        	Intent intentSMS = new Intent("rungpsNEWSMS_BROADCAST");
		        	// setPackage limits delivery to receivers in this app's own package.
		        	intentSMS.setPackage(context.getPackageName());
		        	intentSMS.putExtra("number", msg.getDisplayOriginatingAddress());
		        	intentSMS.putExtra("content",content);
		        	context.sendBroadcast(intentSMS);
	            }
	        }
		}else if(intent.getAction().equals(strPhoneState)){

			Log.e(TAG, "receive phone call intent.");

			// The context must be stored before listen is called, because the listener uses it to
			// send every broadcast.
			this.callContext = context;

			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
			tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE); 
		}else if(intent.getAction().equals(strBootCompleted)){

			Log.e(TAG, "receive boot completed intent.");
		}
	}

	PhoneStateListener listener = new PhoneStateListener() { 
        @Override 
        public void onCallStateChanged(int state, String incomingNumber) { 
          super.onCallStateChanged(state, incomingNumber); 
          // Idle and off-hook only log and fall through to the broadcast; ringing continues only
          // when a number is present.
          switch (state) { 
          case TelephonyManager.CALL_STATE_IDLE: 
              System.out.println("\ufffd\u04b6\ufffd"); 
              break; 
          case TelephonyManager.CALL_STATE_RINGING:
        	  System.out.println("\ufffd\ufffd\ufffd\ufffd:\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + incomingNumber); 

	        	// a ringing call without a number is not forwarded
	        	if(incomingNumber==null || incomingNumber.length()==0){
	        		return;
	        	}

				break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                 System.out.println("\ufffd\ufffd\ufffd\ufffd");
                 break;
          }

        	// The raw TelephonyManager state constant and the number are passed on unchanged for
        	// receivers to interpret.
        	Intent intentCall = new Intent("rungpsNEWCALL_BROADCAST");
        	intentCall.setPackage(callContext.getPackageName());
        	intentCall.putExtra("state",state);
        	intentCall.putExtra("number",incomingNumber);
        	callContext.sendBroadcast(intentCall);
        	
          
        } 
    };
}
