/*
 * Edits one alarm's time, on switch and seven day toggles, keeping each as a string in
 * running-data storage under keys built from the alarm id. onCreate reads every value with a
 * default, the day buttons flip entries in period and recolor through showDay, and nothing is
 * written until the save button is pressed. Save writes all the keys, starts the service with
 * setpersonalinfo, sets RESULT_OK and closes; the back button closes without writing anything.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.BluetoothLeService;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;

import me.imid.view.SwitchButton;

/**
 * 编辑一个闹钟（alarm_id 1～4，add 为 "1" 时是新加的）：时间、重复的星期和开关，
 * 存到 SettingAlarmsInfoActivity 读取的 Enable_Alarm_N_Clock* 键，然后返回列表。
 */
public class SettingAlarmsEditInfoActivity extends Activity {

	/**
	 * The key prefix shared by every stored value of this alarm.
	 */
	private String key;
	/**
	 * Selected days, indexed 0 for Monday through 6 for Sunday, and saved as _Period_1 to
	 * _Period_7.
	 */
	private boolean[] period = new boolean[7];
	private TextView[] days = new TextView[7];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_alarms_edit_info);
		// Any extra other than the exact string "1", including a missing one, counts as editing an
		// existing alarm.
		boolean add = "1".equals(getIntent().getStringExtra("add"));
		// For example, alarm_id 2 gives Enable_Alarm_2_Clock, with the suffixes _Hour_1, _Minute_1
		// and _Period_N. A missing id falls back to 1.
		key = "Enable_Alarm_" + getIntent().getIntExtra("alarm_id", 1) + "_Clock";
		if (add)
			((TextView) findViewById(R.id.title_text)).setText(R.string.alarm_edit_title_add);

		// 默认值与列表一致：07:00，周一到周五；新加的闹钟默认打开
		final TimePicker timePicker = (TimePicker) findViewById(R.id.alarm_time_picker);
		timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
		timePicker.setCurrentHour(Integer.valueOf(get(key + "_Hour_1", "7")));
		timePicker.setCurrentMinute(Integer.valueOf(get(key + "_Minute_1", "0")));
		final SwitchButton enable = (SwitchButton) findViewById(R.id.alarm_enable_switch);
		// The default follows add, so a new alarm with no stored value starts on and an existing
		// one starts off. Boolean.valueOf is true only for "true", ignoring case.
		enable.setChecked(Boolean.valueOf(get(key, String.valueOf(add))));

		// This order fixes the day index: position 0 is Monday and position 6 is Sunday.
		int ids[] = { R.id.monday, R.id.tuesday, R.id.wendy, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday };
		int titles[] = { R.string.setting_notify_alarm_period_1, R.string.setting_notify_alarm_period_2,
				R.string.setting_notify_alarm_period_3, R.string.setting_notify_alarm_period_4,
				R.string.setting_notify_alarm_period_5, R.string.setting_notify_alarm_period_6,
				R.string.setting_notify_alarm_period_7 };
		for (int i = 0; i < 7; i++) {
			final int index = i;
			// With no stored value, indices 0 to 4 (Monday to Friday) default to true and the
			// weekend defaults to false.
			period[i] = Boolean.valueOf(get(key + "_Period_" + (i + 1), String.valueOf(i < 5)));
			days[i] = (TextView) findViewById(ids[i]);
			days[i].setText(titles[i]);
			days[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The toggle changes only the in-memory array until save is pressed.
					period[index] = !period[index];
					showDay(index);
				}
			});
			showDay(i);
		}

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.save_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears focus before reading so that a value still being typed into the picker is
				// committed.
				timePicker.clearFocus();
				set(key, String.valueOf(enable.isChecked()));
				set(key + "_Hour_1", String.valueOf(timePicker.getCurrentHour()));
				set(key + "_Minute_1", String.valueOf(timePicker.getCurrentMinute()));
				for (int i = 0; i < 7; i++)
					set(key + "_Period_" + (i + 1), String.valueOf(period[i]));
				// 和列表里的开关一样，改动后让服务把闹钟推给手环
				Intent cm = new Intent(SettingAlarmsEditInfoActivity.this, BluetoothLeService.class);
				// The command goes out only after every key is written, so the service sees the
				// new values.
				cm.putExtra("cmd", "setpersonalinfo");
				startService(cm);
				// RESULT_OK marks a saved edit for the calling screen; the back button leaves the
				// default canceled result.
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private void showDay(int i) {
		// Selected days show white text on the pressed background, and unselected days show the
		// alarm text color on the plain background.
		days[i].setTextColor(getResources().getColor(period[i] ? R.color.white : R.color.alarm_text));
		days[i].setBackground(getResources().getDrawable(period[i] ? R.drawable.clockperiod_bg_press : R.drawable.clockperiod_bg));
	}

	private String get(String name, String def) {
		// Goes through BleFragmentActivity's static helper, because this screen extends Activity
		// and has no helper of its own.
		return IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, name, def);
	}

	private void set(String name, String value) {
		IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, name, value);
	}
}
