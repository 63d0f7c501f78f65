/*
 * Screen that scans for nearby BLE bands, lists them, and lets the user connect one, make the
 * connected band signal, or disconnect it. A pull-to-refresh gesture, started automatically on
 * open, drives updateData, which toggles scanning. Scan results arrive as broadcasts, and the
 * receiver merges them into the nearby list that the adapter renders. Tapping a row moves that
 * device into the one-item connected list and reconnects to it. Connection-state broadcasts then
 * drive the call button and progress dialog, and the connected state starts a background HTTP
 * authorization, at most once per 24 hours. Its reply is handed back to the main thread through
 * authHandler.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.BleDeviceItem;
import com.evvivo.ibraceletplus.rungps.BleDeviceItems;
import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.ComparatorBleDeviceItem;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PremierSettingDeviceInfoActivity extends BleFragmentActivity {

	private String TAG = "PremierSettingDeviceInfoFragment";
	private BleDeviceItems items;
	/**
	 * Holds at most one device: each writer clears it before adding a single item.
	 */
	private List<BleDeviceItem> BleDeviceConnectedItemList;//已经绑定的手环
	/**
	 * Same list object the adapter renders, so changing it and calling notifyDataSetChanged
	 * refreshes the rows.
	 */
	private List<BleDeviceItem> BleDeviceNearbyItemList;//附近的手环
	private ProgressDialog progressDialog;

	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	private PtrClassicFrameLayout mPtrFrame;
	private PremierMainActivity mainActivity;
	private Thread mScanningThread;
	private Thread authDeviceThread;
	ListView listView;
	private ImageView btCallBand;
	private ImageView btDisconnect;
	LinearLayout llConnected;
	TextView tvConnectedName;
	TextView tvConnectedAddress;

	private listDeviceViewAdapter nearbyListAdapter=null;
	/**
	 * True while a scan runs; updateData flips it on each refresh and scanDevices resets it.
	 */
	protected boolean scaning = false;
	/**
	 * Tracks whether the band is currently signalling, so callBand only sends a command when the
	 * state actually changes.
	 */
	protected boolean calling = false;
	protected Handler scaningBandHandle = new Handler();
	private Handler searchingBandHandle = new Handler();
	/**
	 * Animation frames cycled on the call button while the band is signalling.
	 */
	private int[] searching_band_icon_set={
			R.drawable.searchband,
			R.drawable.searchband01,
			R.drawable.searchband02,
			R.drawable.searchband03
	};
	/**
	 * Shows frame i and then advances it, wrapping after the last one: with four frames, i runs
	 * 0,1,2,3,0. It reposts itself every 200 ms until searchingBandHandle's callbacks are removed.
	 */
	Runnable searchingBand = new Runnable() {
		private int i=0;
		@Override
		public void run() {
			btCallBand.setImageResource(searching_band_icon_set[i]);

			if (i<searching_band_icon_set.length-1){
				i++;
			}else{
				i=0;
			}

			searchingBandHandle.postDelayed(this, 200);
		}

	};

	/**
	 * Posted 15 s after a scan starts; it stops the scan and closes the refresh header.
	 */
	Runnable abortSearchingBand = new Runnable() {

		@Override
		public void run() {
			scanDevices(false);
			mPtrFrame.refreshComplete();
		}
	};

	private Handler callBandHandler = new Handler();
	/**
	 * Posted three seconds after a call-button tap and toggles calling again, so a tap that starts
	 * signalling ends it three seconds later.
	 */
	Runnable callBandRunnable = new Runnable() {
		@Override
		public void run() {
			callBand(!calling);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_device_premier_ptr);

		initDb();
		progressDialog = new ProgressDialog(this);
		bStopService=false;

		mainActivity = new PremierMainActivity();

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			finish();
			}
		});

		// With location services off on Android 6 or later, offers the location settings screen.
		// If that screen is missing it falls back to the general settings, and any further failure
		// is ignored.
		if( !SysUtils.gpsIsOpen(this) &&
				SysUtils.checkAndroid6() ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.android_6_needs_location_message)
					.setNeutralButton(R.string.android_6_needs_location_DENY, null)
					.setPositiveButton(R.string.android_6_needs_location_settings, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException ex) {
								intent.setAction(Settings.ACTION_SETTINGS);
								try {
									startActivity(intent);
								} catch (Exception e) {
								}
							}
						}
					}).show();
		}

		// Bound devices loaded here are the source of user nicknames in both the scan receiver and
		// getConnectedListData.
		items = IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper);
		BleDeviceConnectedItemList = new ArrayList<BleDeviceItem>();
		BleDeviceNearbyItemList = new ArrayList<BleDeviceItem>();


		final ListView nearbyListView = (ListView) findViewById(R.id.nearby_device_listView);

		nearbyListAdapter=new listDeviceViewAdapter(this, BleDeviceNearbyItemList);
		nearbyListAdapter.setType(listDeviceViewAdapter.DEVICE_NEARBY);
		nearbyListView.setAdapter(nearbyListAdapter);

		nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
				try {
					mainActivity.resetAuthInfo();
					// Stops the call-button animation before switching devices.
					searchingBandHandle.removeCallbacksAndMessages(null);
					ViewHolder holder = (ViewHolder) v.getTag();
					scanDevices(false);
					String mac = holder.mac;
					BleDeviceItem connectingItem = null;
					// A device that is already connected is returned to the nearby list, so after
					// the swap it can still be chosen again.
					if (BleDeviceConnectedItemList.size()==1){
						BleDeviceItem _BleDeviceItem = BleDeviceConnectedItemList.get(0);
						BleDeviceNearbyItemList.add(_BleDeviceItem);
					}
					// Finds the tapped address, case-insensitively, and moves that item to the
					// connected list. Removing it through the iterator avoids a
					// ConcurrentModificationException.
					Iterator itr = BleDeviceNearbyItemList.iterator();
					while (itr.hasNext()) {
						BleDeviceItem _BleDeviceItem = (BleDeviceItem) itr.next();
						if (_BleDeviceItem.getBleDeviceAddress().equalsIgnoreCase(mac)) {
							BleDeviceConnectedItemList.clear();
							BleDeviceConnectedItemList.add(_BleDeviceItem);
							connectingItem = _BleDeviceItem;
							itr.remove();
							break;
						}
					}
					// A row whose address is no longer in the nearby list aborts the connect
					// without changing anything else.
					if(connectingItem==null){
						Log.w("BLE service","connect item is null");
						return; //if device not in nearby list. return
					}
					//保存与个人信息无关的蓝牙设备信息
					IBraceletplusSQLiteHelper.insertDeviceInfoData(PremierMainActivity.iBraceletplusHelper, connectingItem.getBleDeviceName(), connectingItem.getBleDeviceAddress(), "xMan");
					// Order matters: signalling on the old band stops, the old link is dropped,
					// and the dialog is shown before reconnecting. onNotifyBleState dismisses the
					// dialog in states 2 to 5.
					callBand(false);
					disconnect(false);
					progressDialog.show();
					reconnectBleDevice(connectingItem.getBleDeviceAddress());

					nearbyListAdapter.notifyDataSetChanged();

					if(llConnected!=null){
						llConnected.setVisibility(View.VISIBLE);
						String name = connectingItem.getBleDeviceName();
						// Names without a dot get the last two address octets appended, e.g.
						// "Band" with AA:BB:CC:DD:EE:FF becomes "Band.EEFF". The address needs at
						// least six colon-separated parts, or the outer catch swallows the
						// exception.
						if (!connectingItem.getBleDeviceName().contains(".")) {
							String[] nameSplit = connectingItem.getBleDeviceAddress().split(":");
							name = connectingItem.getBleDeviceName() + "." + nameSplit[4] + nameSplit[5];
						}
						tvConnectedName.setText(name);
						tvConnectedAddress.setText(connectingItem.getBleDeviceAddress());
					}

					// Closes the refresh header, since the scan it belonged to is now stopped.
					scanDevices(false);
					mPtrFrame.refreshComplete();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("BLE service", "ble connect ble device: excption");
				}
			}
		});

		init();

		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_grid_view_frame);

		mPtrFrame.setLastUpdateTimeRelateObject(this);
		// Each refresh gesture calls updateData, which either starts or stops a scan.
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				updateData();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Allows the pull only when the list is empty or scrolled fully to the top, so the
				// gesture does not fight list scrolling.
				return  nearbyListView.getChildCount() <= 0 || (nearbyListView.getFirstVisiblePosition() == 0
						&& nearbyListView.getChildAt(0).getTop() == 0);
			}
		});

		mPtrFrame.setResistance(1.7f);
		mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		mPtrFrame.setDurationToClose(200);
		mPtrFrame.setDurationToCloseHeader(1000);
		mPtrFrame.setPullToRefresh(false);
		// Keeps the header visible for the whole scan until refreshComplete is called.
		mPtrFrame.setKeepHeaderWhenRefresh(true);
		// Triggers a refresh 100 ms after creation, which starts the first scan without user
		// action.
		mPtrFrame.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPtrFrame.autoRefresh();
			}
		}, 100);

		setupViews(mPtrFrame);
	}

	/**
	 * Starting a scan clears the old results and arms the 15 s abort. Stopping cancels every
	 * pending scan callback. scanDevices then applies the new state.
	 */
	protected void updateData() {
		if (!scaning) {
			BleDeviceNearbyItemList.clear();
			nearbyListAdapter.notifyDataSetChanged();
			scaning = true;
			scaningBandHandle.postDelayed(abortSearchingBand, 15000);
		}else{
			scaning=false;
			scaningBandHandle.removeCallbacksAndMessages(null);
		}
		scanDevices(scaning);
	}

	private void initDb() {
		iBraceletplusHelper	= BleFragmentActivity.iBraceletplusHelper;
	}

	@Override
	public void onDestroy() {
		// Undoes init's receiver registration, stops scanning, drops any queued call toggle, and
		// stops signalling before the views go away.
		unregisterReceiver(receiver);
		scanDevices(false);
		callBandHandler.removeCallbacksAndMessages(null);
		callBand(false);
		super.onDestroy();
	}

	/**
	 * Forwards the flag to the inherited scanLeDevice. Enabling also empties the result list.
	 * Disabling interrupts mScanningThread if it is set and cancels the 15 s abort.
	 */
	private void scanDevices(boolean enable) {

		scanLeDevice(enable);
		if (enable) {
			BleDeviceNearbyItemList.clear();
			nearbyListAdapter.notifyDataSetChanged();
			scaning = true;
		}else {
			scaning = false;
			if (mScanningThread!=null){
				mScanningThread.interrupt();
				mScanningThread=null;
			}

			scaningBandHandle.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Only acts on a real transition: enable while idle sends the start command, and disable while
	 * calling sends the stop command. Every other combination is a no-op. Start sets the last two
	 * bytes to 0x01 and begins the icon animation after 200 ms. Stop sets them to 0xa1, cancels
	 * the animation, and restores the static icon.
	 */
	private void callBand(boolean enable) {
		byte[] cmd = {(byte) 0xf3, 0x01, 0x01, 0x00};

		if (!calling) {
			if (enable) {
				cmd[2] = 0x01;
				cmd[3] = 0x01;
				calling = true;
				searchingBandHandle.postDelayed(searchingBand, 200);

				sendBleReq(cmd);
			}
		}else {
			if (!enable) {
				cmd[2] = (byte)0xa1;
				cmd[3] = (byte)0xa1;
				calling = false;
				searchingBandHandle.removeCallbacksAndMessages(null);
				btCallBand.setImageResource(R.drawable.searchband);

				sendBleReq(cmd);
			}
		}

	}

	/**
	 * Binds views and button actions, loads the stored connected device, applies the last saved
	 * BLE state, then registers for the service broadcasts. onDestroy unregisters them.
	 */
	private void init() {
		Log.i(TAG, "init");

		llConnected = (LinearLayout) findViewById(R.id.llConnected);
		tvConnectedName = (TextView) findViewById(R.id.tvConnectedName);
		tvConnectedAddress = (TextView) findViewById(R.id.tvConnectedMac);
		btCallBand = (ImageView)findViewById(R.id.btCallBand);
		btDisconnect = (ImageView)findViewById(R.id.btDisconnect);

		btCallBand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callBand(!calling);
				// Each tap queues its own delayed toggle, so quick repeated taps queue several
				// toggles.
				callBandHandler.postDelayed(callBandRunnable,3000);
			}
		});

		btDisconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchingBandHandle.removeCallbacksAndMessages(null);

				// Clears the stored device record, drops the link, and empties the connected list
				// and panel. Calling then stops, so the icon animation does not keep running.
				IBraceletplusSQLiteHelper.deleteDeviceInfoData(PremierMainActivity.iBraceletplusHelper, "");
				disconnect(true);
				BleDeviceConnectedItemList.clear();
				llConnected.setVisibility(View.INVISIBLE);
				setDeviceInfo("","");
				callBand(false);
			}
		});

		getConnectedListData();

		// The saved state is stored as text with "0" as the default, which maps to the
		// disconnected branch. Non-numeric text would make Integer.valueOf throw.
		String device_state = IBraceletplusSQLiteHelper.getRunningData(PremierMainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0));
		int cur_ble_state = Integer.valueOf(device_state);
		onNotifyBleState(cur_ble_state);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("rungpsBLESTATECHANGED_BROADCAST");
		intentFilter.addAction("rungpsSCANDEVICEDATA_BROADCAST");
		intentFilter.addAction("com.evvivo.ibraceletplus.rungps.bluetooth.le.ACTION_GATT_STACK_ERROR");
		intentFilter.addAction("rungpsACTION_NOTIFY_AUTH_DEVICE");
		intentFilter.addAction("rungpsACTION_NOTIFY_UPDATED_BINDED_DEVICE");
		registerReceiver(receiver, intentFilter);
	}

	protected void onNotifyUpdatedBindedDevice() {
		Log.i(TAG, "onNotifyUpdatedBindedDevice");

		getConnectedListData();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals("rungpsBLESTATECHANGED_BROADCAST")) {

				// A missing state extra defaults to 0, which is treated as disconnected.
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
			} else if (action.equals("rungpsSCANDEVICEDATA_BROADCAST")) {
				String name = intent.getStringExtra("device_name");
				String address = intent.getStringExtra("device_mac_address");
				int rssi = intent.getIntExtra("device_rssi", 0);

				String remarkName = "";
				// Results with no name are ignored, and names containing "OTA" are dropped.
				if (name != null) {
					name = name.trim();
					if(name.indexOf("OTA")!=-1){
						return;
					}
					//query user inputted device nickname
					Iterator entries = items.getAllItems().entrySet().iterator();
					// With no break here, the last bound entry matching the address supplies the
					// nickname.
					while (entries.hasNext()) {
						Map.Entry entry = (Map.Entry) entries.next();
						BleDeviceItem item = (BleDeviceItem) entry.getValue();
						if(item.getBleDeviceAddress().equalsIgnoreCase(address)){
							remarkName = item.getNickname();
						}
					}
					// An address already present in either list only gets its RSSI updated. Only a
					// new address adds a row and re-sorts the list.
					boolean exist = false;
					Iterator itr = BleDeviceNearbyItemList.iterator();
					while (itr.hasNext()) {
						BleDeviceItem _BleDeviceItem = (BleDeviceItem) itr.next();
						if (_BleDeviceItem.getBleDeviceAddress().equalsIgnoreCase(address)) {
							exist = true;
							_BleDeviceItem.setRssi(rssi);
							break;
						}
					}

					itr = BleDeviceConnectedItemList.iterator();
					while (itr.hasNext()) {
						BleDeviceItem _BleDeviceItem = (BleDeviceItem) itr.next();
						if (_BleDeviceItem.getBleDeviceAddress().equalsIgnoreCase(address)) {
							exist = true;
							_BleDeviceItem.setRssi(rssi);
							break;
						}
					}

					if (!exist) {
						BleDeviceItem BleDeviceItem;
						// A nickname, when present, replaces the advertised name as the displayed
						// name.
						if (remarkName.length() > 0) {
							BleDeviceItem = new BleDeviceItem(remarkName, address, remarkName, "", rssi, "xMan");
						}else {
							BleDeviceItem = new BleDeviceItem(name, address, remarkName, "", rssi, "xMan");
						}
						BleDeviceNearbyItemList.add(BleDeviceItem);
						Collections.sort(BleDeviceNearbyItemList, new ComparatorBleDeviceItem());
						nearbyListAdapter.notifyDataSetChanged();
					}
				}
			} else if (action.equals("com.evvivo.ibraceletplus.rungps.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
				String state=getResources().getString(R.string.state_ble_stack_error);
			} else if (action.equals("rungpsACTION_NOTIFY_AUTH_DEVICE")) {
				// A missing error code defaults to 200.
				int errorCode = intent.getIntExtra("error_code", 200);
				onNotifyAuthDevice(errorCode);
			} else if (action.equals("rungpsACTION_NOTIFY_UPDATED_BINDED_DEVICE")){
				onNotifyUpdatedBindedDevice();
			}
		}
	};

	/**
	 * Maps service states to button and dialog behaviour. 0 and 1 stop calling and disable the
	 * call button. 2 enables it, starts authorization and closes the dialog. 3 to 5 enable it and
	 * close the dialog, and 4 also stops calling. Any other value hides the connected panel. The
	 * dialog message is set in every case, so it is ready for the next show.
	 */
	public void onNotifyBleState(int state){
		Resources resource = getResources();
		String state_str = resource.getString(R.string.state_disconnected);

		switch (state) {
			case 0:
				callBand(false);
				searchingBandHandle.removeCallbacksAndMessages(null);
				state_str = resource.getString(R.string.state_disconnected);
				btCallBand.setImageResource(R.drawable.searchband_disable);
				btCallBand.setClickable(false);
				break;
			case 1:
				callBand(false);
				state_str = resource.getString(R.string.state_connecting);
				btCallBand.setImageResource(R.drawable.searchband_disable);
				btCallBand.setClickable(false);
				break;
			case 2:
				state_str=resource.getString(R.string.state_connected);
				btCallBand.setImageResource(R.drawable.searchband);
				btCallBand.setClickable(true);
				startAuthDeviceThread();
				progressDialog.dismiss();
				break;
			case 3:
				state_str = resource.getString(R.string.state_connected_completed);
				btCallBand.setImageResource(R.drawable.searchband);
				btCallBand.setClickable(true);
				progressDialog.dismiss();
				break;

			case 4:
				callBand(false);
				state_str = resource.getString(R.string.state_connected_failed);
				btCallBand.setImageResource(R.drawable.searchband);
				btCallBand.setClickable(true);
				progressDialog.dismiss();
				break;

			case 5:
				state_str = resource.getString(R.string.state_send_data_failed);
				btCallBand.setImageResource(R.drawable.searchband);
				btCallBand.setClickable(true);
				progressDialog.dismiss();
				break;

			default:
				llConnected.setVisibility(View.INVISIBLE);
				break;
		}
		progressDialog.setMessage(state_str);
	}

	/**
	 * Rebuilds the connected list from the stored device record. It returns true and shows the
	 * panel only when a device address is stored, and hides the panel otherwise. The stored record
	 * is applied the nickname of the first matching bound device.
	 */
	public boolean getConnectedListData()
	{
		Log.i(TAG,"getConnectedListData");

		BleDeviceConnectedItemList.clear();
		BleDeviceItem BleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(PremierMainActivity.iBraceletplusHelper);
		if(BleDeviceItem.getBleDeviceAddress()!=null){
			String name = BleDeviceItem.getBleDeviceName();
			String address = BleDeviceItem.getBleDeviceAddress();
			String remarkName = "";
			//query user inputted device nickname
			Iterator entries = items.getAllItems().entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry entry = (Map.Entry) entries.next();
				BleDeviceItem item = (BleDeviceItem) entry.getValue();
				if(item.getBleDeviceAddress().equalsIgnoreCase(address)){
					remarkName = item.getNickname();
					break;
				}
			}
			if (remarkName.length()>0){
				name = remarkName;
				BleDeviceItem.setBleDeviceName(remarkName);
			}
			BleDeviceConnectedItemList.add(BleDeviceItem);
			if(llConnected!=null){
				llConnected.setVisibility(View.VISIBLE);
				// Same dot-suffix rule as the row click: without a dot, the last two address
				// octets are appended.
				if(!name.contains(".")){
					String[] addrSplit=address.split(":");
					name = name + "." + addrSplit[4]+addrSplit[5];
				}
				tvConnectedName.setText(name);
				tvConnectedAddress.setText(address);
			}
			return true;
		}

		if(llConnected!=null){
			llConnected.setVisibility(View.INVISIBLE);
		}
		return false;
	}

	/**
	 * Zeroing the timestamp makes the next startAuthDeviceThread go to the network instead of
	 * reusing the stored flag.
	 */
	public void resetAuthInfo(){
		last_auth_timestamp = 0;
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Gear_Auth_Flag");
	}

	/**
	 * Empty hook called when the receiver gets an authorization result.
	 */
	protected void onNotifyAuthDevice(int errorCode){
	}

	/**
	 * Within 24 hours (86,400,000 ms) of the last network authorization, the stored Gear_Auth_Flag
	 * is replayed through doAuthFlagAction. Otherwise a new thread runs authRunnable and the time
	 * is recorded. Because the timestamp starts at 0, the first call in a fresh instance always
	 * hits the network.
	 */
	public void startAuthDeviceThread(){

		long current_timestamp = System.currentTimeMillis();
		long deltatime=current_timestamp-last_auth_timestamp;

		if(deltatime < 24 * 60 * 60 * 1000){//24h
			String result_str = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(0));
			int errorcode = Integer.valueOf(result_str);

			doAuthFlagAction(errorcode);
			return;
		}

		authDeviceThread = new Thread(authRunnable);
		authDeviceThread.start();

		last_auth_timestamp = current_timestamp;
	}

	private long last_auth_timestamp=0;
	/**
	 * Created on the main thread, so the result from the auth thread is processed there.
	 * error_code must be a JSON string; a number or an empty reply throws and is only logged. The
	 * rebroadcast also reaches this activity's own receiver, which calls onNotifyAuthDevice.
	 */
	Handler authHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg)
		{
			String result;
			try {
				Bundle bundle = msg.getData();
				result = bundle.getString("result");
				Log.i(TAG, "auth result:"+result);

				JSONObject jsonObj = new JSONObject(result);

				int errorCode = Integer.valueOf((String) jsonObj.get("error_code"));

				Log.w(TAG,"ble auth result : "+ errorCode);

				Intent intent2 = new Intent("rungpsACTION_NOTIFY_AUTH_DEVICE");
				intent2.putExtra("error_code", errorCode);
				sendBroadcast(intent2);

				process_authflag(jsonObj);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

			}
			return true;
		}
	});

	/**
	 * Runs off the main thread because auth blocks on network I/O. When no device address is
	 * stored, no message is sent and nothing is reported.
	 */
	Runnable authRunnable = new Runnable(){

		@Override
		public void run()
		{
			BleDeviceItem BleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			if(BleDeviceItem.getBleDeviceAddress()!=null){
				String name = BleDeviceItem.getBleDeviceName();
				String address = BleDeviceItem.getBleDeviceAddress();

				String  result_json=auth(name, address);
				Message msg = new Message();
				Bundle bundle =new Bundle();
				bundle.putString("result",result_json);
				bundle.putString("mac",address);
				msg.setData(bundle);
				authHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Builds a JSON envelope with the command, a millisecond sequence id, the API version and the
	 * source. The body carries the stored passport tid, the MAC, the device name passed through
	 * Uri.encode, and device and locale details. This is POSTed and the response body is returned
	 * as text. Any exception yields "", which authHandler then fails to parse.
	 */
	private String auth(String bleDeviceName, String bleMacaddr) {
		HttpPost httpPost = new HttpPost("http://api.vendor.example:8081/gear-center");
		JSONObject params = new JSONObject();

		try {
			params.put("action_cmd", "gear_auth");
			params.put("seq_id", String.valueOf(System.currentTimeMillis()));
			params.put("version" , SysUtils.getApiVersion());//API版本号.
			params.put("source", "origin");//From which provider.

			String passport_tid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");

			JSONObject body = new JSONObject();
			body.put("tid", passport_tid);
			body.put("mac_id", bleMacaddr);
			body.put("device_name", Uri.encode(bleDeviceName, "utf-8"));

			String vid = SysUtils.getVID();
			body.put("vid", vid);

			String language = this.getResources().getConfiguration().locale.getLanguage();
			String country = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
			country = country.toUpperCase();
			String nationCode= SysUtils.get_nation_code(this);

			body.put("nation_code", nationCode);
			body.put("nation", country);
			String app_lang = URLEncoder.encode(getResources().getString(R.string.app_lang),"utf-8");
			body.put("app_lang", app_lang);
			body.put("sys_lang", language);

			//other info;
			body.put("phone_id",SysUtils.getPhoneId(this));
			body.put("phone_name",SysUtils.getPhoneName());
			body.put("phone_os",SysUtils.getPhoneOS(this));
			body.put("app_version",SysUtils.getAppVersion(this));

			params.put("body", body);
			Log.i(TAG, "auth request:"+params.toString());
			httpPost.setEntity(new StringEntity(params.toString()));

			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost);

			String result = EntityUtils.toString(response.getEntity());
			return result;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Adapter over the shared nearby list; rows are built fresh on every getView call.
	 */
	class listDeviceViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {

		private List<BleDeviceItem> itemList;
		private LayoutInflater layoutInflater;
		protected AnimationDrawable adCallBand;
		Context local_context;

		private static final int DEVICE_NEARBY = 0;

		private int type;
		int count=0;
		float xDown = 0;
		float yDown = 0;
		float xUp = 0;
		float yUp = 0;

		public listDeviceViewAdapter(Context context, List<BleDeviceItem> itemList) {
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.local_context = context;
			this.itemList = itemList;
		}

		@Override
		public int getCount() {
			return this.itemList.size();
		}

		@Override
		public Object getItem(int self) {
			return self;
		}

		@Override
		public long getItemId(int self) {
			return self;
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
								   long arg3) {
		}

		@SuppressWarnings("deprecation")
		public View getView(final int position, View mView, ViewGroup parent) {

			BleDeviceItem item = itemList.get(position);
			mView = (View) layoutInflater.inflate(R.layout.fragment_device_listitem_text, null);

			ViewHolder holder=new ViewHolder();
			mView.setTag(holder);

			holder.name = (TextView) mView.findViewById(R.id.ItemTitle);
			holder.address = (TextView) mView.findViewById(R.id.ItemDate);
			holder.rssi = (TextView) mView.findViewById(R.id.ItemRssi);
			holder.signal = (ImageView)mView.findViewById(R.id.ivSignal);
			ImageView signal_img = (ImageView)mView.findViewById(R.id.btConnect);
			signal_img.setTag(holder);

			String name = item.getBleDeviceName();
			if(item.getNickname()!=null && !item.getNickname().isEmpty()) {
				name = item.getNickname();
				if (!item.getBleDeviceName().contains(".")) {
					String[] nameSplit = item.getBleDeviceAddress().split(":");
					name = item.getNickname() + "." + nameSplit[4] + nameSplit[5];
				}
				holder.name.setText(name);
			}else{
				if(!item.getBleDeviceName().contains(".")){
					String[] nameSplit=item.getBleDeviceAddress().split(":");
					name = item.getBleDeviceName()+"."+ nameSplit[4]+nameSplit[5];
				}
				holder.name.setText(name);
			}

			holder.address.setText(item.getBleDeviceAddress());
			int rssi = item.getRssi();
			holder.rssi.setText(String.valueOf(rssi));
			int signal_res = R.drawable.icon_device_signal0;
			if(rssi >-65){
				signal_res = R.drawable.rssi1;
			}else if(rssi>-80){
				signal_res = R.drawable.rssi2;
			}else if(rssi>-95){
				signal_res = R.drawable.rssi3;
			}
			holder.signal.setImageResource(signal_res);

			holder.mac = item.getBleDeviceAddress();

			return mView;
		}


		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

	}

	/**
	 * Per-row holder; mac is what identifies the tapped device.
	 */
	private class ViewHolder
	{
		TextView name;
		TextView address;
		TextView rssi;
		String mac;
		ImageView signal;
	}

	/**
	 * Called at the end of onCreate with the refresh layout; it does nothing here.
	 */
	protected void setupViews(PtrClassicFrameLayout layout) {}
}
