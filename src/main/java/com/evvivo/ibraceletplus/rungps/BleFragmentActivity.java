/*
 * Hosts band control for its subclasses' screens. Band actions become a command name, and
 * sometimes bytes or flags, in Intent extras passed to BluetoothLeService through startService or
 * stopService. onCreate builds the static SQLite helper, fills the static error-text map, loads
 * band settings and sends a connect command for any saved device address. A broadcast receiver
 * then reacts to take-picture and restart-service actions. The static calc methods read stride,
 * weight and unit settings through that static helper, so an instance must have run onCreate
 * first. Server replies go through process_authflag, which stores the auth flag, may show an error
 * dialog and may disconnect or exit.
 */
package com.evvivo.ibraceletplus.rungps;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BleFragmentActivity extends FragmentActivity {
	/**
	 * Static, so the static calc methods can reach the database; it is replaced with a new helper
	 * each time any instance runs onCreate.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	private final static String TAG = "BleFragmentActivity";
	private static final int REQUEST_ENABLE_BT = 1;
	private String mDeviceAddress;
	/**
	 * Shared by all instances and filled from string resources in init; filling it again
	 * overwrites the same keys.
	 */
	public static HashMap<Integer, String> errorCodeMap = new HashMap<Integer, String>();
	private boolean bEnableRemoteControlCamera;
	private boolean bEnableVibrateMode;
	private boolean bEnableRingMode;
	public boolean sendTempToBle = false;
	/**
	 * Holds the one error dialog that process_errorcode keeps open; each new dialog dismisses the
	 * previous one first.
	 */
	private AlertDialog showingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the static helper already exists while the framework's
		// own setup runs.
		initDb();
		super.onCreate(savedInstanceState);
		// Reset on each create so onDestroy stops the BLE service unless a subclass clears the
		// flag later.
		bStopService = true;

		init();
	}

	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
				"rungps.db", null, 14);
	}

	/**
	 * Every byte command goes out this way: the service gets cmd "send" with the raw bytes under
	 * "params" in its start intent, and startService does not wait for the write.
	 */
	private void writeBleCmd(byte[] cmd) {
		Intent intent = new Intent(BleFragmentActivity.this,
				BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "send");
		bundle.putByteArray("params", cmd);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	/**
	 * Each flag is stored as a string; a missing entry reads as "true", and any text other than
	 * "true" (case ignored) parses to false.
	 */
	public void initSettings() {
		bEnableRemoteControlCamera = Boolean
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "Enable_Remote_Control_Camera",
						String.valueOf(true)));
		bEnableVibrateMode = Boolean.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "Enable_Vibrate_Mode",
						String.valueOf(true)));
		bEnableRingMode = Boolean.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "Enable_Ring_Mode",
						String.valueOf(true)));
	}

	/**
	 * Set only once init reaches registerReceiver, so onDestroy skips unregistering when setup
	 * stopped early.
	 */
	private boolean receiverRegistered = false;

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The static flag keeps a second CameraActivity from being launched while one is
			// already shown.
			if (action.equals("rungpsTAKE_PICTURE")) {
				if (!CameraActivity.CameraActivityIsShow) {
					Intent takephoto = new Intent(BleFragmentActivity.this,
							CameraActivity.class);
					startActivity(takephoto);
				}
			} else if (action.equals("rungpsRESTART_SERVICE")) {
				Intent service_intent = new Intent(BleFragmentActivity.this,
						BluetoothLeService.class);
				Bundle bundle = new Bundle();
				bundle.putString("cmd", "disconnect");
				service_intent.putExtras(bundle);
				service_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// stopService returns true only if the service was running, which is what the log
				// reports.
				boolean rlt = stopService(service_intent);
				Log.d("BleFragmentActivity", "restart service request result=" + rlt);

				// Starts the service again with a connect command for the last known address,
				// which is null if none was saved or set.
				reconnectBleDevice(mDeviceAddress);
			}
		}
	};

	private void init() {
		initErrorCodeMap();

		// Cleared here at startup; finishService sets it back to true before it stops the service.
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
				"ble_disconnect_mode", String.valueOf(false));

		mCurMenuItem = -1;

		initSettings();

		// A device without BLE gets a toast and the activity is asked to finish.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// With no adapter, setup stops here and the receiver is never registered.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The enable dialog runs asynchronously; setup goes on and sends its connect command
		// without waiting for the user's answer.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}

		BleDeviceItem item = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(iBraceletplusHelper);

		// A saved device is reconnected at once, and its address is kept for the restart-service
		// action.
		if (item.getBleDeviceAddress() != null) {
			mDeviceAddress = item.getBleDeviceAddress();

			reconnectBleDevice(mDeviceAddress);
		}

		// Registered last, after the adapter check. onDestroy unregisters it only if it was
		// registered.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("rungpsTAKE_PICTURE");
		intentFilter.addAction("rungpsRESTART_SERVICE");
		registerReceiver(receiver, intentFilter);
		receiverRegistered = true;
	}

	/**
	 * Public so subclasses can use the adapter; it stays null on hardware without Bluetooth.
	 */
	public BluetoothAdapter mBluetoothAdapter;

	/**
	 * Only the address is kept; the name argument is not stored.
	 */
	public void setDeviceInfo(String name, String address) {
		mDeviceAddress = address;
	}

	/**
	 * onPause sends true and onResume sends false, so silence mode follows the activity leaving
	 * and returning to the foreground.
	 */
	public void enterSilenceMode(boolean enable) {
		Intent intent = new Intent(BleFragmentActivity.this,
				BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "entersilencemode");
		bundle.putBoolean("enable", enable);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	@Override
	public void onResume() {
		try {
			// Any exception from this block is logged instead of propagating out of onResume.
			enterSilenceMode(false);

			super.onResume();
		} catch (Exception e) {
			Log.e("BleFragmentActivity", "onResume exception: " + e.getMessage());
		}
	}

	/**
	 * Set through setFragment; the clicked handlers below cast it to CameraFragment.
	 */
	protected Fragment fragment;

	@Override
	protected void onDestroy() {
		if (receiverRegistered) {
			unregisterReceiver(receiver);
			receiverRegistered = false;
		}
		// A subclass that clears bStopService leaves the BLE service running after this activity
		// is destroyed.
		if (bStopService) {
			stopService(new Intent(BleFragmentActivity.this,
					BluetoothLeService.class));
		}
		super.onDestroy();
	}

	/**
	 * Builds a mode byte from three stored flags, adding 0x80 for sleep, 0x40 for vibrate and 0x20
	 * for ring, and sends it twice after a two-byte header. With sleep off and both others on,
	 * mode is 0x60 and the packet is f4 01 60 60. The vibrate and ring fields are re-read from the
	 * database, so changes made since initSettings are picked up; userClicked is not read.
	 */
	public void updateBandMode(boolean userClicked) {
		boolean sleep_mode = Boolean.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "Sleeping_Mode",
						String.valueOf(false)));
		bEnableVibrateMode = Boolean.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "Enable_Vibrate_Mode",
						String.valueOf(true)));
		bEnableRingMode = Boolean.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "Enable_Ring_Mode",
						String.valueOf(true)));

		int mode = 0x00;

		if (sleep_mode) {
			mode = mode + 0x80;
		}

		if (bEnableVibrateMode) {
			mode = mode + 0x40;
		}

		if (bEnableRingMode) {
			mode = mode + 0x20;
		}

		byte[] ble_status = new byte[4];

		ble_status[0] = (byte) 0xf4;
		ble_status[1] = (byte) 0x01;
		ble_status[2] = (byte) (mode);
		ble_status[3] = (byte) (mode);

		sendBleReq(ble_status);
		Log.d("BleFragmentActivity", "ble updateBandMode : ");
	}

	/**
	 * Last temperature sent; it starts at 0, so a first reading of 0 is treated as already sent.
	 */
	private int lastTemp = 0;

	/**
	 * Sends a five-byte packet only when the temperature changed. The info byte gets 0x80 for
	 * readings above zero and 0x40 for unit 1, and the last byte is the low eight bits of the
	 * reading. For unit 1 and 25 the packet is f2 03 00 c0 19; for unit 0 and -5 it is f2 03 00 00
	 * fb.
	 */
	public void updateTemp(int unit, int temper) {
		if (temper != lastTemp) {
			int tmp = 0;
			byte info = 0;
			if (temper > 0) {
				tmp = tmp + 0x80;
			}
			if (unit == 1) {
				// °F
				tmp = tmp + 0x40;
			} else {
				// ℃
				tmp = tmp + 0x00;
			}

			info = (byte) (tmp & 0xFF);

			byte[] ble_status = new byte[5];

			ble_status[0] = (byte) 0xf2;
			ble_status[1] = (byte) 0x03;
			ble_status[2] = (byte) (0x00);
			ble_status[3] = (byte) info;
			ble_status[4] = (byte) (temper & 0xFF);

			sendBleReq(ble_status);
			Log.i("BleFragmentActivity", "ble updateTemp : finish");
			// Updated only after the send request, so the same value is not resent on the next
			// call.
			lastTemp = temper;
		} else {
			Log.d("BleFragmentActivity", "ble updateTemp : ignore");
		}

	}

	/**
	 * Returns steps times stride divided by 100 in int arithmetic, after a possible unit
	 * conversion. The stride is cut to an int first, so 70.9 acts as 70, and 1000 steps with
	 * stride 70 give 70000 / 100 = 700. A stride that fails to parse leaves 0 and the result is 0;
	 * a non-numeric DistanceUnit is outside the try and throws.
	 */
	public static int calcDistance(int steps) {
		float stride = 0;
		try {
			stride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "StepStride", "70"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"));

		// The conversion depends on both band type and unit: type 1 multiplies by KM2MILE when
		// unit is 1, type 2 divides by it when unit is 0, and other combinations keep the stored
		// stride. Each converted value is rounded down to a whole number.
		if (CommonAttributes.ble_type == 1) {
			if (unit == 1) {
				stride = new BigDecimal((int) stride * CommonAttributes.KM2MILE)
				.setScale(0, BigDecimal.ROUND_DOWN).floatValue();
			}
		} else if (CommonAttributes.ble_type == 2) {
			if (unit == 0) {
				stride = new BigDecimal((int) stride / CommonAttributes.KM2MILE)
				.setScale(0, BigDecimal.ROUND_DOWN).floatValue();
			}
		}

		// The int product steps * stride is formed before the divide, so very large step counts
		// can overflow.
		return steps * (int) stride / 100;
	}

	/**
	 * Multiplies steps, stride and weight as ints, then scales by CALORIEQUOTE and divides by
	 * 100000. With 1000 steps, stride 70 and weight 65 the int product is 4,550,000 before the
	 * scaling. Both values are read in one try block, so if the stride fails to parse the weight
	 * is never read and both stay 0, giving 0.
	 */
	public static int calcCalorie(int steps) {
		float stride = 0;
		float weight = 0;
		try {
			stride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "StepStride", "70"));
			weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Weight", "65"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"));

		// Weight is converted the opposite way from stride: divided by KM2MILE where stride is
		// multiplied, and multiplied where stride is divided.
		if (CommonAttributes.ble_type == 1) {
			if (unit == 1) {
				stride = new BigDecimal((int) stride * CommonAttributes.KM2MILE)
				.setScale(0, BigDecimal.ROUND_DOWN).floatValue();
				weight = new BigDecimal((int) weight
						/ CommonAttributes.KM2MILE).setScale(0,
								BigDecimal.ROUND_DOWN).floatValue();
			}
		} else if (CommonAttributes.ble_type == 2) {
			if (unit == 0) {
				stride = new BigDecimal((int) stride / CommonAttributes.KM2MILE)
				.setScale(0, BigDecimal.ROUND_DOWN).floatValue();
				weight = new BigDecimal((int) weight
						* CommonAttributes.KM2MILE).setScale(0,
								BigDecimal.ROUND_DOWN).floatValue();
			}
		}

		return (int) (steps * (int) stride * (int) weight * CommonAttributes.CALORIEQUOTE / 100000.0F);
	}

	/**
	 * Same conversions as calcCalorie, but the fallbacks 70 and 65 are set before the try, so a
	 * parse failure keeps usable values. The final divide is by 100 instead of 100000, so the
	 * result is about a thousand times larger for the same inputs.
	 */
	public static int calcCalorie2(int steps) {
		float stride = Float.valueOf("70");
		float weight = Float.valueOf("65");
		try {
			stride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "StepStride", "70"));
			weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Weight", "65"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"));

		if (CommonAttributes.ble_type == 1) {
			if (unit == 1) {
				stride = new BigDecimal((int) stride * CommonAttributes.KM2MILE)
				.setScale(0, BigDecimal.ROUND_DOWN).floatValue();
				weight = new BigDecimal((int) weight
						/ CommonAttributes.KM2MILE).setScale(0,
								BigDecimal.ROUND_DOWN).floatValue();
			}
		} else if (CommonAttributes.ble_type == 2) {
			if (unit == 0) {
				stride = new BigDecimal((int) stride / CommonAttributes.KM2MILE)
				.setScale(0, BigDecimal.ROUND_DOWN).floatValue();
				weight = new BigDecimal((int) weight
						* CommonAttributes.KM2MILE).setScale(0,
								BigDecimal.ROUND_DOWN).floatValue();
			}
		}

		return (int) (steps * (int) stride * (int) weight
				* CommonAttributes.CALORIEQUOTE / 100.0F);
	}

	/**
	 * For Wi-Fi the lowercased type name is returned; for other networks the lowercased extra info
	 * from NetworkInfo is returned instead. With no active network, getActiveNetworkInfo returns
	 * null, and the exception that follows, like any other here, makes the method return an empty
	 * string.
	 */
	public String getNetType() {
		try {
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			String typeName = info.getTypeName().toLowerCase(Locale.getDefault());
			if (typeName.equalsIgnoreCase("wifi")) {

			}

			else {
				typeName = info.getExtraInfo().toLowerCase(Locale.getDefault());
			}
			return typeName;
		} catch (Exception e) {

		}

		return "";
	}

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Each clicked handler forwards to the current fragment and requires it to be a
	 * CameraFragment; any other fragment makes the cast throw, and null makes the call throw.
	 */
	public void clickedTakePhoto(View view) {
		((CameraFragment) getFragment()).takePicture();
	}

	public void clickedGallery(View view) {
		((CameraFragment) getFragment()).clickedGallery(view);
	}

	public void clickedSwitchCamera(View view) {
		((CameraFragment) getFragment()).clickedSwitchCamera(view);
	}

	public void clickedSwitchVideo(View view) {
		((CameraFragment) getFragment()).clickedSwitchVideo(view);
	}

	public void clickedFlash(View view) {
		((CameraFragment) getFragment()).clickedFlash(view);
	}

	public void clickedFocusMode(View view) {
		((CameraFragment) getFragment()).clickedFocusMode(view);
	}

	public void clickedShare(View view) {
		((CameraFragment) getFragment()).clickedShare(view);
	}

	public void clickedTrash(View view) {
		((CameraFragment) getFragment()).clickedTrash(view);
	}

	public void clickedExposure(View view) {
		((CameraFragment) getFragment()).clickedExposure(view);
	}

	public void clickedExposureLock(View view) {
		((CameraFragment) getFragment()).clickedExposureLock(view);
	}

	public void clickedSettings(View view) {
		((CameraFragment) getFragment()).clickedSettings(view);
	}

	public void capturePicture() {
	}

	protected Integer mCurMenuItem;
	/**
	 * Protected state for subclasses; onDestroy reads bStopService to decide whether to stop the
	 * BLE service.
	 */
	protected boolean bStopService = true;
	protected String mCurFragmentName;

	public String getmCurFragmentName() {
		return mCurFragmentName;
	}

	public void setmCurFragmentName(String mCurFragmentName) {
		this.mCurFragmentName = mCurFragmentName;
	}

	/**
	 * Entry point for raw band packets; updateBandMode and updateTemp build their bytes and pass
	 * them here.
	 */
	public void sendBleReq(byte[] data) {
		writeBleCmd(data);
	}

	/**
	 * The clicked value is passed to the service as "userDisconnected"; doAuthFlagAction passes
	 * true.
	 */
	public void disconnect(boolean clicked) {
		Intent intent = new Intent(BleFragmentActivity.this,
				BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "disconnect");
		bundle.putBoolean("userDisconnected", clicked);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	/**
	 * Marks the disconnect mode in the database first, then stops both BluetoothLeService and
	 * KeepAliveService. The log shows whether the BLE service was running when the stop was
	 * requested.
	 */
	public void finishService() {
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
				"ble_disconnect_mode", String.valueOf(true));
		Intent service_intent = new Intent(BleFragmentActivity.this,
				BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "finish");
		service_intent.putExtras(bundle);
		service_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		boolean rlt = stopService(service_intent);
		Log.d("BleFragmentActivity", "finish request result=" + rlt);
		stopService(new Intent(this, KeepAliveService.class));
	}

	/**
	 * Sends a connect command with the given address; init and the restart-service action call it,
	 * and a null address is passed through as is.
	 */
	public void reconnectBleDevice(String address) {
		Intent connect_intent = new Intent(BleFragmentActivity.this,
				BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "connect");
		bundle.putString("address", address);
		connect_intent.putExtras(bundle);
		connect_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(connect_intent);
	}

	/**
	 * The userclick value is sent under the key "enable".
	 */
	public void syncHistoryDataManual(boolean userclick) {
		Intent intent = new Intent(BleFragmentActivity.this,
				BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "synchistory");
		bundle.putBoolean("enable", userclick);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	public void scanLeDevice(final boolean enable) {
		Intent intent = new Intent(BleFragmentActivity.this,
				BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "scanLeDevice");
		bundle.putBoolean("enable", enable);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	@Override
	protected void onPause() {
		// Silence mode is switched on before super.onPause, the reverse of onResume, which
		// switches it off.
		enterSilenceMode(true);
		super.onPause();
	}

	/**
	 * Requests the login screen first, then deletes the stored account data, then finishes this
	 * activity.
	 */
	protected void backToLogin() {
		Intent intent = new Intent(BleFragmentActivity.this,
				LoginActivity.class);
		startActivity(intent);
		resetLocalUserInfo();

		finish();
	}

	/**
	 * Removes the account and body-measure keys from the database, then deletes the cached head
	 * image.
	 */
	public void resetLocalUserInfo() {
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"passport");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"userid");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"username");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"nickname");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"Gender");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"Height");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"Weight");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"StepStride");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"Birthday");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"update_userinfo_state");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"timestamp");

		// An empty path skips the delete.
		String save_filedir = SysUtils.createSDCardDir("/rungps/imgs");
		if (save_filedir.length() != 0) {
			SysUtils.deleteFile(save_filedir + "/headimg.jpg");
		}
	}

	/**
	 * Maps server error codes to localized strings; codes not put here fall back to the 40001 text
	 * in getErrorCodeDesc.
	 */
	private void initErrorCodeMap() {
		errorCodeMap.put(40000, getResources().getString(R.string.error_40000));

		errorCodeMap.put(40001, getResources().getString(R.string.error_40001));
		errorCodeMap.put(40002, getResources().getString(R.string.error_40002));
		errorCodeMap.put(40003, getResources().getString(R.string.error_40003));

		errorCodeMap.put(41001, getResources().getString(R.string.error_41001));
		errorCodeMap.put(41002, getResources().getString(R.string.error_41002));
		errorCodeMap.put(41003, getResources().getString(R.string.error_41003));
		errorCodeMap.put(41004, getResources().getString(R.string.error_41004));
		errorCodeMap.put(41005, getResources().getString(R.string.error_41005));
		errorCodeMap.put(41006, getResources().getString(R.string.error_41006));
		errorCodeMap.put(41007, getResources().getString(R.string.error_41007));

		errorCodeMap.put(42001, getResources().getString(R.string.error_42001));
		errorCodeMap.put(42002, getResources().getString(R.string.error_42002));
		errorCodeMap.put(42003, getResources().getString(R.string.error_42003));
		errorCodeMap.put(42004, getResources().getString(R.string.error_42004));
		errorCodeMap.put(42005, getResources().getString(R.string.error_42005));
	}

	/**
	 * Unknown codes return the error_40001 string rather than null, so callers always get text to
	 * show.
	 */
	protected String getErrorCodeDesc(int errorCode) {
		String error_desc = getResources().getString(R.string.error_40001);

		if (errorCodeMap.containsKey(errorCode)) {
			error_desc = errorCodeMap.get(errorCode);
		}

		return error_desc;
	}

	/**
	 * Shows a dialog only for 42001 to 42005 and 41004; any other code does nothing. The message
	 * goes into the inflated layout's text view. The OK button of 42002, 42003, 42005 and 41004
	 * calls backToLogin, while both buttons of 42001 and 42004 only close the dialog. Only 42003
	 * and 42005 read json, so other codes work with a json that has no body.
	 */
	protected void process_errorcode(int error_code, JSONObject json) {
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogLayout = inflater.inflate(R.layout.wheel_text_centered,
					null);
			TextView tvInfo = (TextView) dialogLayout.findViewById(R.id.text);

			switch (error_code) {
			case 42001:
				if (tvInfo != null) {
					tvInfo.setText(getErrorCodeDesc(error_code));
				}

				// Only one error dialog is kept: the previous one is dismissed before a new one
				// replaces it.
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(
						BleFragmentActivity.this).setView(dialogLayout)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
									}
								}).show();
				break;
			case 42002:
				if (tvInfo != null) {
					tvInfo.setText(getErrorCodeDesc(error_code));
				}

				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(
						BleFragmentActivity.this).setView(dialogLayout)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										backToLogin();
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
									}
								}).show();
				break;
			case 42003: {
				if (tvInfo != null) {
					String error_desc = getErrorCodeDesc(error_code);
					// The bound user name is URL-decoded and, when longer than six characters, cut
					// to its first and last three with *** between, so "abcdefghi" becomes
					// "abc***ghi"; a name of six or fewer characters is shown whole. It then fills
					// the format slot in the error text.
					if (!json.getJSONObject("body").isNull("bind_username")) {
						String uri_username = (String) json
								.getJSONObject("body").get("bind_username");

						String username = Uri.decode(uri_username);
						int name_len = username.length();
						if (name_len > 6) {
							username = username.substring(0, 3) + "***"
									+ username.substring(name_len - 3);
						}
						error_desc = String.format(error_desc, username);
					}
					tvInfo.setText(error_desc);
				}

				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(
						BleFragmentActivity.this).setView(dialogLayout)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										backToLogin();
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
									}
								}).show();
				break;
			}
			case 42004:
				if (tvInfo != null) {
					tvInfo.setText(getErrorCodeDesc(error_code));
				}

				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				// 42004 uses the warning title instead of the info title, and neither button takes
				// any action.
				showingDialog = new AlertDialog.Builder(
						BleFragmentActivity.this).setView(dialogLayout)
						.setTitle(R.string.app_warning)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
									}
								}).show();
				break;
			case 42005: {
				if (tvInfo != null) {
					String error_desc = getErrorCodeDesc(error_code);
					if (!json.getJSONObject("body").isNull("bind_username")) {
						String uri_username = (String) json
								.getJSONObject("body").get("bind_username");

						String username = Uri.decode(uri_username);
						int name_len = username.length();
						if (name_len > 6) {
							username = username.substring(0, 3) + "***"
									+ username.substring(name_len - 3);
						}
						error_desc = String.format(error_desc, username);
					}
					tvInfo.setText(error_desc);
				}

				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(
						BleFragmentActivity.this).setView(dialogLayout)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										backToLogin();
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
									}
								}).show();
				break;
			}
			case 41004:
				if (tvInfo != null) {
					tvInfo.setText(getErrorCodeDesc(error_code));
				}

				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(
						BleFragmentActivity.this).setView(dialogLayout)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										backToLogin();
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
									}
								}).show();
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns at once when the body has no auth_flag. Otherwise it stores the flag as
	 * Gear_Auth_Flag, shows the error dialog for any non-zero flag, then runs the flag's action.
	 * auth_flag must be a JSON integer and error_code a string of digits; a non-numeric error_code
	 * is caught here.
	 */
	public void process_authflag(JSONObject json) {
		try {
			int auth_flag = 1;
			if (!json.getJSONObject("body").isNull("auth_flag")) {
				auth_flag = (Integer) json.getJSONObject("body")
						.get("auth_flag");
			} else {
				return;
			}

			int error_code = Integer.valueOf((String) json.get("error_code"));
			Log.w(TAG, "addUserInfo result : " + error_code);

			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"Gear_Auth_Flag", String.valueOf(auth_flag));

			if (auth_flag != 0) {
				process_errorcode(error_code, json);
			}

			doAuthFlagAction(auth_flag);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flag 0 does nothing, flag 2 sends a user disconnect, and flag 1 sends the disconnect request
	 * and then ends the process with System.exit; other values are ignored.
	 */
	protected void doAuthFlagAction(int auth_flag) {
		switch (auth_flag) {
		case 0:
			break;
		case 1:
			disconnect(true);
			System.exit(0);
			break;
		case 2:
			disconnect(true);
			break;
		}
	}

	/**
	 * setPersonalInfo, readDeviceInfo and clearDeviceAllData each send one bare command name to
	 * the service, with no parameters.
	 */
	protected void setPersonalInfo() {
		Intent intent = new Intent(BleFragmentActivity.this,
				BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "setpersonalinfo");
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	public void readDeviceInfo() {
		Intent intent = new Intent(BleFragmentActivity.this,
				BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "readDeviceInfo");
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	public void clearDeviceAllData() {
		Intent intent = new Intent(BleFragmentActivity.this,
				BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "clearDeviceAllData");
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	/**
	 * Multiplies distance divided by 1000 by the stored weight and RUNNINGCALORIEQUOTE; for 5000
	 * and weight 65 that is 5 * 65 = 325 times the quote. The final divide by 1 leaves the value
	 * unchanged, and a weight that fails to parse keeps 65.
	 */
	public static float calcDistanceCalorie(float distance) {
		float weight = Float.valueOf("65");
		try {
			weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Weight", "65"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (distance / 1000) * weight * CommonAttributes.RUNNINGCALORIEQUOTE
				/ 1;
	}

	/**
	 * Unit 1 multiplies the distance by KM2MILE; every other unit value returns the distance
	 * unchanged. A non-numeric DistanceUnit throws, because nothing here catches it.
	 */
	public static float getUnitDistance(float distance) {
		float ret_distance = 0.0f;
		
		int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"));
		
		if (unit == 1) {
			// British Unit, Miles
			ret_distance = distance * CommonAttributes.KM2MILE;
		} else {
			// International Units
			ret_distance = distance;
		}
		
		return ret_distance;
	}
}
