/*
 * Lists the devices bound to the user's account, lets the user rename or unbind one, and shows the
 * current BLE connection state in a label. On creation it opens the database helper, fills the
 * list from the stored bound devices, and registers a receiver whose broadcasts either update the
 * state label or reload the list. Renaming and unbinding each store the target address (and the
 * new alias) in fragment fields, run a blocking HTTP POST on a new thread, and pass the raw JSON
 * reply back through a Handler. That Handler changes the list only when the reply's error_code is
 * 200. setMac and setAlias must therefore be called before each worker thread is started, because
 * the Runnables read those fields rather than taking arguments.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.BleDeviceItem;
import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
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

public class PremierManageBindedDeviceInfoFragment extends Fragment {

	private String TAG = "PremierManageBindedDeviceInfoFragment";

	private View fragView;


	private TextView tvConnectState;

	/**
	 * Backing list shared by the adapter, the rename dialog and both result handlers. The adapter
	 * holds this same instance, so the list is changed in place (clear, add, remove) and never
	 * replaced.
	 */
	private List<BleDeviceItem> BindedDeviceItemList;
	private listDeviceViewAdapter bindedDeviceListAdapter = null;

	private PremierMainActivity mainActivity;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;

	private ListView bindedDeviceListView;
	ListView listView;

	/**
	 * A new thread is created for each confirmed unbind. The reference is only kept, never joined
	 * or interrupted.
	 */
	private Thread deviceUnbindThread;

	private Thread deviceAlaisThread;

	/**
	 * Device address handed from the UI thread to the worker Runnables. It is written by setMac
	 * just before a thread starts.
	 */
	private String mac;

	/**
	 * New nickname as typed by the user, read by deviceAlaisRunnable. It is stored unencoded;
	 * encoding happens later, in the request and in the result bundle.
	 */
	private String alias;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LayoutInflater lf = inflater;
		fragView = lf.inflate(R.layout.fragment_binded_device, container, false);
		mainActivity = (PremierMainActivity) getActivity();
		// When the fragment is not attached, it returns null with no view, so initDb, the
		// listeners and init are all skipped.
		if (mainActivity == null)
			return null;

		initDb();


		LinearLayout llMenu = (LinearLayout) fragView.findViewById(R.id.llMenu);
		llMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				PremierMainActivity mainActivity = (PremierMainActivity) getActivity();
				if (mainActivity == null)
					return;

			}

		});

		// The list must exist before the adapter is built, because the adapter keeps this
		// reference instead of copying it.
		BindedDeviceItemList = new ArrayList<BleDeviceItem>();

		bindedDeviceListView = (ListView) fragView
				.findViewById(R.id.binded_device_listView);
		bindedDeviceListAdapter = new listDeviceViewAdapter(mainActivity,
				BindedDeviceItemList);
		// The adapter stores the type, but getView does not read it.
		bindedDeviceListAdapter.setType(listDeviceViewAdapter.DEVICE_NEARBY);

		bindedDeviceListView.setAdapter(bindedDeviceListAdapter);

		bindedDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				LayoutInflater inflater = (LayoutInflater) mainActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(
						R.layout.popup_window_change_alais, null);


				final EditText etAlais = (EditText) layout
						.findViewById(R.id.etAlais);

				AlertDialog settingDialog = new AlertDialog.Builder(mainActivity)
						.setView(layout)
						.setTitle(
								R.string.setting_manage_banded_device_nickname)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										String newAlias = etAlais.getText()
												.toString();

										// The address comes from the tapped row's item, and the
										// nickname from the dialog's edit text. Both go into
										// fields that the Runnable reads on its own thread.
										BleDeviceItem item = BindedDeviceItemList
												.get(position);

										setMac(item.getBleDeviceAddress());
										setAlias(newAlias);

										// The request blocks, so it runs off the main thread. Its
										// reply returns through deviceAlaisHandler.
										deviceAlaisThread = new Thread(
												deviceAlaisRunnable);
										deviceAlaisThread.start();

									}
								}).setNegativeButton(R.string.action_cancel, null)
						.show();

			}
		});

		// init runs after the adapter is attached, because reloadBindedDevices calls
		// notifyDataSetChanged on it.
		init(fragView);
		
		mainActivity.startGetDeviceInfoThread();

		return fragView;

	}

	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(mainActivity,
				"rungps.db", null, 14);
	}

	@Override
	public void onDestroy() {
		// Removes the receiver that init registered on the activity.
		mainActivity.unregisterReceiver(receiver);

		super.onDestroy();
	}

	private void init(View rootView) {
		tvConnectState = (TextView) rootView.findViewById(R.id.tvConnectState);

		// The last known state is read from stored running data, defaulting to "0" when absent, so
		// the label is correct before any broadcast arrives. Integer.valueOf throws if the stored
		// text is not numeric.
		int cur_state = Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "cur_ble_state",
						String.valueOf(0)));
		onNotifyBleState(cur_state);


		// Fills the list from the database before the receiver starts delivering list-update
		// broadcasts.
		reloadBindedDevices();

		// Subscribes to the three actions handled in the receiver: state change, GATT stack error
		// and bound-device update.
		IntentFilter filter = new IntentFilter();
		filter.addAction("rungpsBLESTATECHANGED_BROADCAST");
		filter.addAction("com.evvivo.ibraceletplus.rungps.bluetooth.le.ACTION_GATT_STACK_ERROR");
		filter.addAction("rungpsACTION_NOTIFY_UPDATED_BINDED_DEVICE");
		mainActivity.registerReceiver(receiver, filter);
	}

	private void reloadBindedDevices() {
		// Clears first, so a reload replaces the rows instead of appending duplicates. Items are
		// added in the iteration order of the map returned by getAllItems.
		BindedDeviceItemList.clear();
		for (Map.Entry<Integer, BleDeviceItem> entry : IBraceletplusSQLiteHelper
				.getBindedDevices(iBraceletplusHelper)
				.getAllItems().entrySet()) {
			BleDeviceItem item = entry
					.getValue();
			BindedDeviceItemList.add(item);
		}

		bindedDeviceListAdapter.notifyDataSetChanged();
		
	}

	/**
	 * Turns a state code into a label. Any code outside 0 to 5 keeps the disconnected text chosen
	 * before the switch. It returns before touching tvConnectState when the fragment is detached.
	 */
	public void onNotifyBleState(int cur_state) {
		BleFragmentActivity mainActivity = (BleFragmentActivity) getActivity();
		if (mainActivity == null)
			return;
		Resources res = mainActivity.getResources();
		String stateDesc = res
				.getString(R.string.state_disconnected);
		// BLE connection state codes as broadcast and stored in "cur_ble_state"
		switch (cur_state) {
		case 0:
			stateDesc = res
					.getString(R.string.state_disconnected);
			break;
		case 1:
			stateDesc = res.getString(R.string.state_connecting);
			break;
		case 2:
			stateDesc = res.getString(R.string.state_connected);
			break;
		case 3:
			stateDesc = res
					.getString(R.string.state_connected_completed);
			break;
		case 4:
			stateDesc = res
					.getString(R.string.state_connected_failed);
			break;
		case 5:
			stateDesc = res
					.getString(R.string.state_send_data_failed);
			break;
		default:
			break;
		}

		tvConnectState.setText(stateDesc);
	}

	protected void onNotifyUpdatedBindedDevice() {
		reloadBindedDevices();
	}

	/**
	 * Runs on the main thread, so it can update the label and the list directly.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("rungpsBLESTATECHANGED_BROADCAST")) {
				// A broadcast without a "state" extra is treated as 0, which shows as
				// disconnected.
				int cur_state = intent.getIntExtra(
						"state",
						0);
				onNotifyBleState(cur_state);
			} else if (action.equals("com.evvivo.ibraceletplus.rungps.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
				// A stack error overrides the state label with its own message, without changing
				// the stored state.
				BleFragmentActivity mainActivity = (BleFragmentActivity) getActivity();
				if (mainActivity == null)
					return;
				Resources res = mainActivity.getResources();

				String stateDesc = res
						.getString(R.string.state_ble_stack_error);

				tvConnectState.setText(stateDesc);
			} else if (action
					.equals("rungpsACTION_NOTIFY_UPDATED_BINDED_DEVICE")) {
				onNotifyUpdatedBindedDevice();
			}
		}
	};

	/**
	 * Builds one row per bound device, showing the nickname, the address and an unbind button. The
	 * RSSI text and signal icon are filled in, but hidden.
	 */
	class listDeviceViewAdapter extends BaseAdapter implements
			AdapterView.OnItemSelectedListener {

		private LayoutInflater layoutInflater;

		protected AnimationDrawable adCallBand;

		private static final int DEVICE_NEARBY = 0;

		private int type;

		int count = 0;

		float xDown = 0;
		float yDown = 0;
		float xUp = 0;
		float yUp = 0;

		private List<BleDeviceItem> itemList;

		Context local_context;

		public listDeviceViewAdapter(Context context,
				List<BleDeviceItem> itemList) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
			this.itemList = itemList;
		}

		private class ViewHolder {
			TextView name;
			TextView address;
			TextView rssi;
			ImageView signal;
			String mac;

		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BleDeviceItem item = this.itemList.get(position);

			// A fresh row is inflated on every call instead of reusing convertView. The ViewHolder
			// serves mainly to carry the row's address to its button.
			convertView = layoutInflater.inflate(
					R.layout.fragment_device_listitem_text, null);

			ViewHolder holder = new ViewHolder();
			convertView.setTag(holder);

			holder.name = (TextView) convertView.findViewById(R.id.ItemTitle);
			holder.address = (TextView) convertView.findViewById(R.id.ItemDate);
			holder.rssi = (TextView) convertView.findViewById(R.id.ItemRssi);
			holder.signal = (ImageView) convertView.findViewById(R.id.ivSignal);
			holder.rssi.setVisibility(View.GONE);
			holder.signal.setVisibility(View.GONE);

			ImageView btConnect = (ImageView) convertView
					.findViewById(R.id.btConnect);
			btConnect.setImageResource(R.drawable.band_disconnected);
			// The holder is attached to the button so the click handler can read holder.mac. That
			// field is set at the end of getView, before the row is shown.
			btConnect.setTag(holder);

			btConnect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {

						// The address is read from the tag at click time, so it is the one for the
						// row this button belongs to.
						ViewHolder holder = (ViewHolder) v.getTag();
						final String mac = holder.mac;

						AlertDialog unbindConfirm = new AlertDialog.Builder(mainActivity)
								.setTitle(
										R.string.setting_manage_banded_device_unbind_confirm)
								.setPositiveButton(
										R.string.action_ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												// Stores the address for unbindRunnable before its
												// thread starts.
												setMac(mac);

												deviceUnbindThread = new Thread(
														unbindRunnable);
												deviceUnbindThread.start();

											}
										}).setNegativeButton(R.string.action_cancel, null).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			holder.name.setText(item.getNickname());

			holder.address.setText(item.getBleDeviceAddress());

			int mRssi = item.getRssi();
			holder.rssi.setText(String.valueOf(mRssi));

			// Maps RSSI to one of five icons. For example, -70 fails > -50 and > -65 but passes >
			// -80, so it gets signal2. Any value of -95 or lower keeps signal0.
			int iSignal = R.drawable.icon_signal0;
			if (mRssi > -50) {
				iSignal = R.drawable.icon_signal4;
			} else if (mRssi > -65) {
				iSignal = R.drawable.icon_signal3;
			} else if (mRssi > -80) {
				iSignal = R.drawable.icon_signal2;
			} else if (mRssi > -95) {
				iSignal = R.drawable.icon_signal1;
			}
			holder.signal.setImageResource(iSignal);

			holder.mac = item.getBleDeviceAddress();

			return convertView;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

	/**
	 * Created with the looper of the thread that builds the fragment, so handleMessage runs there.
	 * This is why it can change the list and adapter that worker threads must not touch.
	 */
	Handler unbindHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			String result = msg.getData().getString("result");
			final String mac = msg.getData().getString("mac");

			Log.i(TAG, "result:" + result);

			try {
				// When the request failed, the result is "". JSONObject then throws, which is
				// caught and only logged, so no toast appears. error_code must be a JSON string,
				// because a numeric value fails the String cast and lands in the generic catch.
				JSONObject obj = new JSONObject(result);
				int error_code = Integer.valueOf((String) obj
						.get("error_code"));

				Log.w(TAG, "ble device unbind result : " + error_code);

				switch (error_code) {

				case 200: {

					// Removes the first item whose address matches ignoring case, then breaks at
					// once. Because of the break, the for-each loop never steps past the removal.
					for (BleDeviceItem item : BindedDeviceItemList) {
						if (item.getBleDeviceAddress().equalsIgnoreCase(mac)) {
							BindedDeviceItemList.remove(item);
							bindedDeviceListAdapter.notifyDataSetChanged();
							break;
						}
					}

					break;
				}

				// Every non-200 code shows the same error toast and leaves the list unchanged.
				default:
					Toast.makeText(mainActivity,
							R.string.app_auth_error_499, Toast.LENGTH_LONG)
							.show();
					break;

				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
			}
			return true;
		}

	});

	Runnable unbindRunnable = new Runnable() {

		@Override
		public void run() {
			// Reads the address set by the confirm dialog and sends it back with the reply, so the
			// handler knows which row to remove.
			String mac = PremierManageBindedDeviceInfoFragment.this.getMac();

			String response = unbind(mac);

			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("result", response);
			bundle.putString("mac", mac);

			msg.setData(bundle);

			unbindHandler.sendMessage(msg);
		}

	};

	/**
	 * Blocking POST that asks the server to unbind a device. The JSON envelope carries action_cmd,
	 * seq_id, version and source, plus a body with tid, mac_id and vid. It returns the whole
	 * response body, or "" on any exception.
	 */
	private String unbind(String mac) {

		HttpClient client;
		String url = "http://api.gearhub.example:8081/ronaldo-gearcenter";
		HttpPost httppost = new HttpPost(url);

		JSONObject xbody = new JSONObject();

		try {
			xbody.put("action_cmd", "gear_unbind");
			// seq_id is the current epoch time in milliseconds, written as a decimal string.
			xbody.put("seq_id", String.valueOf(System.currentTimeMillis()));
			xbody.put("version", SysUtils.getApiVersion());
			xbody.put("source", "origin");
			// tid is the stored "passport" value, or "" when none has been saved.
			String tid = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "passport", "");

			JSONObject body = new JSONObject();
			body.put("tid", tid);
			body.put("mac_id", mac);
			body.put("vid", SysUtils.getVID());

			xbody.put("body", body);
			xbody.put("source", "origin");

			Log.w(TAG, "ble device unbind request : " + mac);
			StringEntity entity = new StringEntity(xbody.toString());
			httppost.setEntity(entity);
			client = new DefaultHttpClient();
			HttpResponse response;
			response = client.execute(httppost);


			// Reads the entire response entity into a string, whatever the HTTP status.
			String strResult = EntityUtils.toString(response.getEntity());
			return strResult;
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
	 * Same envelope as unbind, sent to a different endpoint with action_cmd device_alias. The body
	 * also includes the alias.
	 */
	private String deviceAlias(String mac, String alias) {

		HttpClient client;
		String url = "http://api.gearhub.example:8081/ronaldo-member";
		HttpPost httppost = new HttpPost(url);

		JSONObject xbody = new JSONObject();

		try {
			xbody.put("action_cmd", "device_alias");
			xbody.put("seq_id", String.valueOf(System.currentTimeMillis()));
			xbody.put("version", SysUtils.getApiVersion());
			xbody.put("source", "origin");
			String tid = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "passport", "");

			JSONObject body = new JSONObject();
			body.put("tid", tid);
			body.put("mac_id", mac);
			body.put("vid", SysUtils.getVID());
			// The alias is URL-encoded as UTF-8, so non-ASCII nicknames go into the body as ASCII
			// percent escapes.
			body.put("alias", URLEncoder.encode(alias, "utf-8"));

			xbody.put("body", body);

			Log.w(TAG, "ble device alias request : " + mac);
			StringEntity entity = new StringEntity(xbody.toString());
			httppost.setEntity(entity);
			client = new DefaultHttpClient();
			HttpResponse response;
			response = client.execute(httppost);


			String strResult = EntityUtils.toString(response.getEntity());
			return strResult;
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
	 * Applies a rename reply. It decodes the alias, parses error_code, and on 200 updates the
	 * matching row's nickname in memory.
	 */
	Handler deviceAlaisHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			String result = msg.getData().getString("result");
			final String mac = msg.getData().getString("mac");
			String alias = msg.getData().getString("alias");
			
			try {
				// Undoes the encoding done in deviceAlaisRunnable. For example, "My Band" travels
				// as "My+Band" and comes back as "My Band". If decoding fails, the encoded text is
				// kept.
				alias = URLDecoder.decode(alias, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			Log.i(TAG, "result:" + result);

			try {
				JSONObject obj = new JSONObject(result);
				int error_code = Integer.valueOf((String) obj
						.get("error_code"));

				Log.w(TAG, "ble device alias result : " + error_code);

				switch (error_code) {

				case 200: {

					for (BleDeviceItem item : BindedDeviceItemList) {
						if (item.getBleDeviceAddress().equalsIgnoreCase(mac)) {

							// Only the in-memory item changes here. The stored copy is not written
							// in this method.
							item.setNickname(alias);

							bindedDeviceListAdapter.notifyDataSetChanged();
							break;
						}
					}

					// Runs only on success, asking the activity to fetch fresh device info after
					// the rename.
					mainActivity.startGetDeviceInfoThread();
					break;
				}

				default:
					Toast.makeText(mainActivity,
							R.string.app_auth_error_499, Toast.LENGTH_LONG)
							.show();
					break;

				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
			}
			return true;
		}

	});

	Runnable deviceAlaisRunnable = new Runnable() {

		@Override
		public void run() {
			// Both values are read here on the worker thread, from the fields that the dialog set
			// before starting the thread.
			String alias = PremierManageBindedDeviceInfoFragment.this.getAlias();
			String mac = PremierManageBindedDeviceInfoFragment.this.getMac();

			String response = deviceAlias(mac, alias);

			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("result", response);
			bundle.putString("mac", mac);
			try {
				// Encoded so the handler's decode step gets back the original text. If UTF-8 is
				// unsupported, the raw alias is stored instead, and decoding it may change
				// characters such as "+" or "%".
				bundle.putString("alias", URLEncoder.encode(alias, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				bundle.putString("alias", alias);
			}

			msg.setData(bundle);

			deviceAlaisHandler.sendMessage(msg);
		}

	};

	/**
	 * Accessors for the shared fields. The setters run on the UI thread, and the getters in the
	 * worker Runnables.
	 */
	protected String getMac() {
		return mac;
	}

	protected void setMac(String mac) {
		this.mac = mac;
	}

	protected String getAlias() {
		return alias;
	}

	protected void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Replaces the list with the single device read through the activity's static helper, not this
	 * fragment's helper. It returns true only when that device has an address; otherwise the list
	 * stays empty. The adapter is not notified here.
	 */
	public boolean getConnectedListData() {
		BindedDeviceItemList.clear();
		BleDeviceItem item = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(PremierMainActivity.iBraceletplusHelper);
		if (item.getBleDeviceAddress() != null) {
			BindedDeviceItemList.add(item);
			return true;
		}
		return false;
	}

}
