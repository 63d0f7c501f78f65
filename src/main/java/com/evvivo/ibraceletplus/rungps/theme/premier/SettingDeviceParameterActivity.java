/*
 * An Android screen that shows the paired bracelet's settings and sends changes to the device. On
 * creation, initView loads each switch from the stored key/value running data and attaches
 * listeners. Those listeners save the new value and, for some switches, start BluetoothLeService
 * with a command bundle. Clicks on the option rows either open another settings activity (gated on
 * a known device address and connection state) or confirm a factory restore or full data clear.
 * The clear flow shares the handler, the timeout runnable and curProgressDlg with a broadcast
 * receiver that ends the wait on a success or error notification.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.BleDeviceItem;
import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.BluetoothLeService;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.Constants;

import me.imid.view.SwitchButton;

public class SettingDeviceParameterActivity extends BleFragmentActivity implements View.OnClickListener {

	protected String fwProjectCode;
	protected String fwVer;
	protected String hwVer;
	/**
	 * Set from the "firmwareVer" extra when a firmware-version broadcast is handled.
	 */
	protected String newServerFwVer;

	/**
	 * Created while the activity is constructed, so posted runnables run on that thread's looper,
	 * which is the one that builds and updates the views here.
	 */
	private Handler handler = new Handler();

	/**
	 * Stays null until the first confirmed clear-all-data, which is why the receiver checks it
	 * before hiding it.
	 */
	private ProgressDialog curProgressDlg = null;

	/**
	 * Timeout for clear-all-data, posted 10 seconds ahead in ClearAllData just before
	 * curProgressDlg is assigned. It only runs if neither a success nor an error broadcast removed
	 * it first; it then hides the wait dialog and shows the timeout toast.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			curProgressDlg.hide();
			Toast.makeText(
					SettingDeviceParameterActivity.this,
					getResources().getString(
							R.string.main_action_clear_all_data_timeout_tips),
					Toast.LENGTH_SHORT).show();
		}
	};

	private SwitchButton anti_lost_switch;
	private SwitchButton turnthewrist_switch;
	private SwitchButton control_music_switch;
	private SwitchButton control_camera_switch;
	private SwitchButton new_call_switch;
	private SwitchButton control_heart_test;
	private SwitchButton control_temperature;
	private SwitchButton control_bloodPressure;

	private LinearLayout auto_sleep_layout;
	private LinearLayout heart_test_layout;
	private LinearLayout alarm_set_layout;
	private LinearLayout drink_water_layout;
	private LinearLayout alarm_sit_long_layout;
	private LinearLayout aaronli_mode_layout;
	private LinearLayout add_exercise_layout;

	private TextView restore_text;
	private TextView clear_alldata_text;

	private RelativeLayout heart_RelativeLayout;
	private RelativeLayout temprature_RelativeLayout;
	private RelativeLayout bloodPressure_RelativeLayout;

	/**
	 * Looks up the firmware string stored per device under "device_fw_" plus the device address
	 * with every colon removed. If the stored device has no address, the key is plain
	 * "device_fw_". When nothing is stored, the default is deviceVersion, an empty string.
	 */
	public String getdeviceVersion() {
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(iBraceletplusHelper);
		String Address = "";
		if (bleDeviceItem.getBleDeviceAddress() != null)
			Address = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		return IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"device_fw_" + Address, deviceVersion);
	}
	private String deviceVersion = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView adds content, so this call has
		// to stay above it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.bStopService = false;
		setContentView(R.layout.setting_device_activity);

		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
				llBack.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// Views and their listeners are set up before the receiver is registered, so a broadcast
		// handled by the receiver can already reach fields such as curProgressDlg and the layouts.
		initView();

		IntentFilter choiceFilter = new IntentFilter();
		choiceFilter.addAction("rungpsACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
		choiceFilter.addAction("rungpsACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS");
		choiceFilter.addAction("rungpsACTION_NOTIFY_BLE_CLEAR_DATA_ERROR");
		// Registered for the activity's whole life and paired with unregisterReceiver in
		// onDestroy.
		this.registerReceiver(receiver, choiceFilter);
	}

	BroadcastReceiver receiver = new  BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String widgetCmd = intent.getAction();
			// The firmware branch reads the server version and the current fwVer, skipping the
			// first nine characters of each. Each remaining char is widened to int, so
			// String.valueOf appends its numeric code rather than the character itself. The parse
			// results fall back to 0 on NumberFormatException, and the branch ends by refreshing
			// the visible rows.
			if (widgetCmd.equals("rungps.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage")) {
				int nResultCode = intent.getIntExtra("errorCode", 0);
				newServerFwVer = intent.getStringExtra("firmwareVer");
				// version digits start after the 9-character prefix
				char[] ArrayOne = newServerFwVer.toCharArray();
				String strNewFwVersion = "";
				for (int i = 9; i < ArrayOne.length; i++) {
					int strTemp = ArrayOne[i];
					strNewFwVersion += String.valueOf(strTemp);
				}
				String strFwUrl= intent.getStringExtra("url");
				// fwVer is not assigned in this class, so this line needs it set to a non-null
				// string before such a broadcast arrives.
				char[] ArrayTwo = fwVer.toCharArray();
				String strCurrentFwVersion = "";
				for (int i = 9; i < ArrayTwo.length; i++) {
					int strTemp = ArrayTwo[i];
					strCurrentFwVersion += String.valueOf(strTemp);
				}
				int lNewFwVersion = 0;
				int lCurrentFwVersion =0;

				try {
					lNewFwVersion = Integer.valueOf(strNewFwVersion);
				} catch (NumberFormatException nf) {
					nf.printStackTrace();
				}

				try {
					lCurrentFwVersion = Integer.valueOf(strCurrentFwVersion);
				} catch (NumberFormatException nf) {
					nf.printStackTrace();
				}

				initShowView();
			}else if (widgetCmd.equals("rungpsACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS")) {
				// Cancelling the pending timeout first keeps the timeout toast from appearing
				// after the clear has already finished.
				handler.removeCallbacks(runnable);
				if (curProgressDlg != null) {
					curProgressDlg.hide();
				}
			} else if (widgetCmd.equals("rungpsACTION_NOTIFY_BLE_CLEAR_DATA_ERROR")) {
				// Same cleanup as on success, followed by an error toast.
				handler.removeCallbacks(runnable);
				if (curProgressDlg != null) {
					curProgressDlg.hide();
				}
				Toast.makeText(SettingDeviceParameterActivity.this, getResources().getString(R.string.main_action_clear_all_data_error_tips), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Each switch follows the same pattern: read the stored string, with "false" as the default
	 * except for music and camera control, which default to "true". The switch is checked only
	 * when Boolean.valueOf sees "true", ignoring case. setChecked runs before the listener is
	 * attached, so loading the stored value does not write it back or send a device command.
	 */
	private void initView() {
		anti_lost_switch = (SwitchButton) findViewById(R.id.anti_lost_switch);
		String anti_lost = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Enable_Anti_Lost", String.valueOf(false));

		anti_lost_switch.setChecked(Boolean.valueOf(anti_lost));
		anti_lost_switch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						IBraceletplusSQLiteHelper.addRunningData(
								iBraceletplusHelper, "Enable_Anti_Lost",
								String.valueOf(isChecked));

						// Anti-lost and turn-the-wrist changes are pushed at once with the
						// "setparams" command, after the new value has been stored.
						setparamToDevice();
					}
				});

		turnthewrist_switch = (SwitchButton) findViewById(R.id.turnthewrist_switch);
		String turnwrist = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Turnthewrist_switch", String.valueOf(false));

		turnthewrist_switch.setChecked(Boolean.valueOf(turnwrist));
		turnthewrist_switch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						IBraceletplusSQLiteHelper.addRunningData(
								iBraceletplusHelper, "Turnthewrist_switch",
								String.valueOf(isChecked));
						setparamToDevice();
					}
				});

		control_music_switch = (SwitchButton) findViewById(R.id.control_music_switch);
		String enable_view_music = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Enable_Remote_Control_Music",
				String.valueOf(true));
		control_music_switch.setChecked(Boolean.valueOf(enable_view_music));
		control_music_switch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Music, camera and new-call switches only store their value; no service
						// command is started from these listeners.
						IBraceletplusSQLiteHelper.addRunningData(
								iBraceletplusHelper,
								"Enable_Remote_Control_Music",
								String.valueOf(isChecked));
					}
				});

		control_camera_switch = (SwitchButton) findViewById(R.id.control_camera_switch);
		String enable_view_camera = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Enable_Remote_Control_Camera",
				String.valueOf(true));
		control_camera_switch.setChecked(Boolean.valueOf(enable_view_camera));
		control_camera_switch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						IBraceletplusSQLiteHelper.addRunningData(
								iBraceletplusHelper,
								"Enable_Remote_Control_Camera",
								String.valueOf(isChecked));
					}
				});

		new_call_switch = (SwitchButton) findViewById(R.id.new_call_switch);
		String enable_new_call = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Enable_New_Call", String.valueOf(false));
		new_call_switch.setChecked(Boolean.valueOf(enable_new_call));
		new_call_switch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						IBraceletplusSQLiteHelper.addRunningData(
								iBraceletplusHelper, "Enable_New_Call",
								String.valueOf(isChecked));
					}
				});

		control_heart_test = (SwitchButton) findViewById(R.id.control_heart_test);
		String control_heart_test_value = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Auto_Heartrate", String.valueOf(false));
		control_heart_test.setChecked(Boolean.valueOf(control_heart_test_value));
		control_heart_test
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						IBraceletplusSQLiteHelper.addRunningData( iBraceletplusHelper, "Auto_Heartrate", String.valueOf(isChecked));
						// The heart-rate, temperature and blood-pressure switches all send
						// "sendFF" with operation flag 0 after saving their own key.
						setparamToDeviceFF(0);
					}
				});

		control_temperature = (SwitchButton) findViewById(R.id.control_temperature);
		String control_temperature_value = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Auto_Temprature", String.valueOf(false));
		control_temperature.setChecked(Boolean.valueOf(control_temperature_value));
		control_temperature
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						IBraceletplusSQLiteHelper.addRunningData( iBraceletplusHelper, "Auto_Temprature", String.valueOf(isChecked));
						setparamToDeviceFF(0);
					}
				});

		control_bloodPressure = (SwitchButton) findViewById(R.id.control_bloodPressure);
		String control_bloodPressure_value = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Auto_Bloodpressure", String.valueOf(false));
		control_bloodPressure.setChecked(Boolean.valueOf(control_bloodPressure_value));
		control_bloodPressure
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						IBraceletplusSQLiteHelper.addRunningData( iBraceletplusHelper, "Auto_Bloodpressure", String.valueOf(isChecked));
						setparamToDeviceFF(0);
					}
				});

		auto_sleep_layout = (LinearLayout) findViewById(R.id.auto_sleep_layout);
		heart_test_layout = (LinearLayout) findViewById(R.id.heart_test_layout);
		auto_sleep_layout.setOnClickListener(this);
		heart_test_layout.setOnClickListener(this);

		restore_text = (TextView) findViewById(R.id.restore_text);
		clear_alldata_text = (TextView) findViewById(R.id.clear_alldata_text);
		restore_text.setOnClickListener(this);
		clear_alldata_text.setOnClickListener(this);

		heart_RelativeLayout = (RelativeLayout)findViewById(R.id.heart_RelativeLayout);
		temprature_RelativeLayout = (RelativeLayout)findViewById(R.id.temprature_RelativeLayout);
		bloodPressure_RelativeLayout = (RelativeLayout)findViewById(R.id.bloodPressure_RelativeLayout);

		alarm_set_layout = (LinearLayout) findViewById(R.id.alarm_set_layout);
		drink_water_layout = (LinearLayout) findViewById(R.id.drink_water_layout);
		alarm_sit_long_layout = (LinearLayout)findViewById(R.id.alarm_sit_long_layout);
		aaronli_mode_layout = (LinearLayout)findViewById(R.id.aaronli_mode_layout);
		add_exercise_layout = (LinearLayout)findViewById(R.id.add_exercise_layout);
		alarm_set_layout.setOnClickListener(this);
		drink_water_layout.setOnClickListener(this);
		aaronli_mode_layout.setOnClickListener(this);
		alarm_sit_long_layout.setOnClickListener(this);
		add_exercise_layout.setOnClickListener(this);

		// Runs at the end of setup, after add_exercise_layout has been looked up, because
		// initShowView reads it.
		initShowView();
	}

	/**
	 * Heart always shows and temperature and blood pressure are always hidden. The exercise row is
	 * only ever made visible here, never hidden, and only when the stored firmware string is
	 * exactly 12 characters and Constants.bExercise accepts characters 4 to 7. For example,
	 * "ABCD1234WXYZ" passes "1234".
	 */
	private void initShowView() {
		heart_RelativeLayout.setVisibility(View.VISIBLE);
		temprature_RelativeLayout.setVisibility(View.GONE);
		bloodPressure_RelativeLayout.setVisibility(View.GONE);

		String valueString = getdeviceVersion();
		if ((null != valueString) && (12 == valueString.length())) {
			String szActualVer = valueString.substring(4, 8);
			if (Constants.bExercise(szActualVer)) {
				add_exercise_layout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The stored connection state must parse as an int, or Integer.valueOf throws
		// NumberFormatException before any click is handled; a missing value defaults to 0.
		String sz = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"cur_ble_state", String.valueOf(0));
		int cur_state = Integer.valueOf(sz);
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(iBraceletplusHelper);
		switch (v.getId()) {

		case R.id.alarm_set_layout:
		case R.id.push_layout:
		case R.id.drink_water_layout:
		case R.id.alarm_sit_long_layout:
		case R.id.aaronli_mode_layout:
		case R.id.add_exercise_layout:
		case R.id.setdevice_layout:
			// these pages need a bound device that is not in state 0 or 1
			if (bleDeviceItem.getBleDeviceAddress() != null
					&& cur_state != 0 && cur_state != 1) {
				break;
			}
			ShowAlertDialog(R.string.app_device_error_not_available);
			return;
		// Auto sleep, heart test, restore and clear-all-data are not gated and reach the second
		// switch regardless of connection state.
		default:
			break;
		}

		// The second switch only dispatches; every gated id has already either passed the check or
		// returned.
		Intent it = new Intent();
		switch (v.getId()) {
		case R.id.auto_sleep_layout:
			it.setClass(this, SleepPreferenceActivity.class);
			startActivity(it);
			break;

		case R.id.heart_test_layout:
			it.setClass(this, HeartTestMode.class);
			startActivity(it);
			break;

		case R.id.alarm_set_layout:
			it.setClass(this, SettingAlarmsInfoActivity.class);
			startActivity(it);
			break;

		case R.id.drink_water_layout:
			it.setClass(this, DrinkWaterActivity.class);
			startActivity(it);
			break;

		case R.id.alarm_sit_long_layout:
			it.setClass(this, SitLongAlarmActivity.class);
			startActivity(it);
			break;

		case R.id.aaronli_mode_layout:
			it.setClass(this, AaronLiModeActivity.class);
			startActivity(it);
			break;

		case R.id.add_exercise_layout:
			it.setClass(this, AddExerciseActivity.class);
			startActivity(it);
			break;

		case R.id.restore_text:
			RestoreFactory();
			break;

		case R.id.clear_alldata_text:
			ClearAllData();
			break;
		}
	}

	/**
	 * Shows an informational dialog with the given string resource; its single OK button only
	 * closes it.
	 */
	private void ShowAlertDialog(int i) {
		new AlertDialog.Builder(SettingDeviceParameterActivity.this)
				.setTitle(R.string.app_info)
				.setMessage(getResources().getString(i))
				.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}
						}).show();
	}

	/**
	 * Factory restore runs only after confirmation, by sending "sendFF" with operation flag 3;
	 * Cancel passes a null listener, so it just closes the dialog.
	 */
	private void RestoreFactory() {
		new AlertDialog.Builder(SettingDeviceParameterActivity.this)
				.setTitle(R.string.app_info)
				.setMessage(
						getResources().getString(R.string.restore_factory_settings_confirm))
				.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setparamToDeviceFF(3);
							}
						}).setNegativeButton(R.string.action_cancel, null)
				.show();
	}

	/**
	 * On confirmation the steps run in order: arm the 10000 ms timeout, show a
	 * non-cancellable-looking indeterminate wait dialog, then ask the device to clear its data.
	 * The dialog is assigned before clearDeviceAllData is called, so a quick success or error
	 * broadcast finds it set.
	 */
	private void ClearAllData() {
		new AlertDialog.Builder(SettingDeviceParameterActivity.this)
				.setTitle(R.string.app_info)
				.setMessage(getResources().getString(
						R.string.main_action_clear_all_data_confirm))
				.setPositiveButton(R.string.action_delete,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								handler.postDelayed(runnable, 10 * 1000);
								curProgressDlg = ProgressDialog.show(
										SettingDeviceParameterActivity.this,
										"",
										getResources()
												.getString(
														R.string.main_action_clear_all_data_tips),
										true);
								clearDeviceAllData();
							}
						}).setNegativeButton(R.string.action_cancel, null)
				.show();
	}

	@Override
	public void onDestroy() {
		// Unregistering before super.onDestroy matches the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Starts BluetoothLeService with "cmd" set to "setparams"; the bundle carries no values, so
	 * the service has to take the settings from its own source.
	 */
	protected void setparamToDevice() {
		Intent i = new Intent(SettingDeviceParameterActivity.this,
				BluetoothLeService.class);
		Bundle b = new Bundle();
		b.putString("cmd", "setparams");
		i.putExtras(b);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startService(i);
	}

	/**
	 * Starts BluetoothLeService with "cmd" set to "sendFF" and the given OperationFlag. Callers
	 * here pass 0 from the auto-measurement switches and 3 from factory restore.
	 */
	protected void setparamToDeviceFF(int operationFlag) {
		Intent i = new Intent(SettingDeviceParameterActivity.this,
				BluetoothLeService.class);
		Bundle b = new Bundle();
		b.putString("cmd", "sendFF");
		b.putInt("OperationFlag", operationFlag);
		i.putExtras(b);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startService(i);
	}
}
