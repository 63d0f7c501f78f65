/*
 * Registers a receiver for the service's broadcasts, then starts BluetoothLeService with one
 * command picked by the "info_type" extra: the idle command when it equals E_INFO_TYPE_IDLE,
 * otherwise the personal-info command. Results come back only as broadcasts. A connection-state
 * broadcast with the connected value sends the same command again, and a success broadcast starts
 * an "updateDeviceParams" command before the close control appears. The receiver lives from init
 * to onDestroy, and E_INFO_TYPE is the shared state that chooses both the command and the success
 * text.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.BleDeviceItem;
import com.evvivo.ibraceletplus.rungps.BluetoothLeService;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;

/***
* Sends personal info (or idle settings) to the band through BluetoothLeService
* and shows the result.
*/
public class SetPersonalInfoActivity extends Activity {
	
	private static final String TAG = "SetPersonalInfoActivity";
	
	public static final int E_INFO_TYPE_ALARM = 2;
	public static final int E_INFO_TYPE_IDLE = 3;
	
	/**
	 * Holds the "info_type" extra; it stays 0 when there are no extras, which means the
	 * personal-info command and the default success text.
	 */
	private int E_INFO_TYPE = 0;
	public static IBraceletplusSQLiteHelper iBraceletplusHelper; 
	private TextView tvState;
	private LinearLayout llClose;
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setpersonalinfo);	
		// init runs before the assignment below, so it reads the extras on its own to choose the
		// first command; the assignment here stores the same value again.
		init();
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Bundle.getInt returns 0 for a missing key, so an intent without "info_type"
				// takes the personal-info path.
				E_INFO_TYPE = bundle.getInt("info_type");
			}
		}
	}

	private void init() {
		initDb();
		IntentFilter filter = new IntentFilter();
		filter.addAction("rungpsBLESTATECHANGED_BROADCAST");	
		filter.addAction("rungpsACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS");
		filter.addAction("rungpsACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR");
		filter.addAction("rungpsACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
		filter.addAction("rungpsACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
		// Registering before the first startService call below means the receiver already exists
		// when replies to that command are broadcast.
		this.registerReceiver(receiver, filter);
		tvState = (TextView) findViewById(R.id.tvState);
		tvState.setText(getResources().getString(R.string.app_history_data_title));
		llClose = (LinearLayout) findViewById(R.id.llClose);
        // The close control stays hidden until a success or error broadcast arrives, so the
        // outcome is on screen before the user can leave.
        llClose.setVisibility(View.INVISIBLE);
        llClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			E_INFO_TYPE = bundle.getInt("info_type");
			// Only the value 3 selects idle; 2 (alarm) and any other value send the personal-info
			// command and differ only in the success text.
			if (E_INFO_TYPE == E_INFO_TYPE_IDLE) {
				setPersonalInfoIdle();
			} else {
				setPersonalInfo();
			}
		} else {
			setPersonalInfo();
		}
	}

	private void setPersonalInfoIdle() {
		// The command travels only in the "cmd" string extra; startService delivers it to the
		// running service or starts the service first.
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle();
		b.putString("cmd", "setPersonalInfoIdle");
		gattServiceIntent.putExtras(b);
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(gattServiceIntent);
	}
	
	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "rungps.db", null, 14);
	}
	private boolean connectDevice() {
		// With a stored address it asks the service to connect and returns true; without one it
		// sends nothing and returns false.
		BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		
		if (bleDeviceInfo.getBleDeviceAddress() != null) { 
        	// Ask the service to connect to the stored device.
			java.lang.String mDeviceAddress = bleDeviceInfo.getBleDeviceAddress();
			
	        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
	    	Bundle b = new Bundle();
	    	b.putString("cmd", "connect");
	    	b.putString("address", mDeviceAddress);
	    	gattServiceIntent.putExtras(b);
	    	gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	ComponentName cn = startService(gattServiceIntent);
	    	Log.d(TAG, "writeBleCmd result="+cn.toString());
			return true;
		} 
		else {
			return false;
		}
	}
	

	private void setPersonalInfo() {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle();
		b.putString("cmd", "setpersonalinfo");
		gattServiceIntent.putExtras(b);
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(gattServiceIntent);
	}
	/**
	 * Compared against the "state" int extra of the state-change broadcast; a value not listed
	 * here falls through the switch and leaves the text unchanged.
	 */
	private static final int MYBLE_CONNECTED = 2;
	private static final int MYBLE_DISCONNECTED = 0;
	private static final int MYBLE_CONNECTING = 1;
	private static final int MYBLE_CONNECT_FAILED = 4;
	private static final int MYBLE_SEND_DATA_FAILED = 5;
	private static final int MYBLE_CONNECT_COMPLETED = 3;
	public void onNotifyBleState(int state) {
		Resources r = getResources();
		switch (state) {
		// Disconnected and connecting change nothing on screen.
		case MYBLE_DISCONNECTED:
		case MYBLE_CONNECTING:
			break;
		// A connect broadcast resends the command the screen was opened for (idle settings or
		// personal info), and the status text ends on "starting".
		case MYBLE_CONNECTED:
			if ((tvState != null)) {
				tvState.setText(r.getString(R.string.state_connected));
				
				if (E_INFO_TYPE == E_INFO_TYPE_IDLE) {
					setPersonalInfoIdle();
				} else {
					setPersonalInfo();
				}
				// Because this runs in the same call, the "connected" text set above is replaced
				// at once by "starting".
				tvState.setText(r.getString(R.string.app_set_personal_info_starting));	
			}
			break;
		case MYBLE_SEND_DATA_FAILED:
			if ((tvState != null)) {
				tvState.setText(r.getString(R.string.state_send_data_failed));				
			}
			break;
		case MYBLE_CONNECT_COMPLETED:
			if ((tvState != null)) {
				tvState.setText(r.getString(R.string.state_connected_completed));				
			}
			break;	
		case MYBLE_CONNECT_FAILED:
			if ((tvState != null)) {
				tvState.setText(r.getString(R.string.state_connected_failed));				
			}
			break;				
		}
	}
	
	BroadcastReceiver receiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("rungpsBLESTATECHANGED_BROADCAST")){
				// A missing "state" defaults to 0, which is handled as disconnected, so nothing
				// changes.
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
			}
			else if(action.equals("rungpsACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS")){
				Intent gattServiceIntent = new Intent(SetPersonalInfoActivity.this, BluetoothLeService.class);
				Bundle b = new Bundle();
				// The follow-up command goes out before the UI update, so it is sent even though
				// the screen only reports the set result.
				b.putString("cmd", "updateDeviceParams");
				gattServiceIntent.putExtras(b);
				gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(gattServiceIntent);
				llClose.setVisibility(View.VISIBLE);
	        	// Alarm and idle each pick their own success text, and every other type shows the
	        	// personal-info text.
	        	if (E_INFO_TYPE == E_INFO_TYPE_ALARM) {	        		
	        		tvState.setText(getResources().getString(R.string.app_set_Alarm_info_suceess));
	        	} else if (E_INFO_TYPE == E_INFO_TYPE_IDLE) {	        		
	        		tvState.setText(getResources().getString(R.string.app_set_ilde_info_suceess));
	        	} else {	        		
	        		tvState.setText(getResources().getString(R.string.app_set_personal_info_suceess));
	        	}			
			}
			else if(action.equals("rungpsACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR")){
				// An error shows one text for every info type, sends no follow-up command, and
				// still reveals the close control.
				tvState.setText(getResources().getString(R.string.app_set_personal_info_error));
				llClose.setVisibility(View.VISIBLE);
			}
			else if (action.equals("rungpsACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) {
				// no UI change
			}
			else if (action.equals("rungpsACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT")) {
				// no UI change
			}
		}
		
	};
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in init; after this call the activity gets no more
		// broadcasts, so late replies from the service are dropped.
		this.unregisterReceiver(receiver);			
		super.onDestroy();
	}
}
