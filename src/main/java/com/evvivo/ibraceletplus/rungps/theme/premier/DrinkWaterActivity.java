/*
 * Lets the user switch the drink-water reminder on or off and pick its first reminder time and its
 * interval. onCreate loads the row for alarm id 1, scoped to the current band address and user id,
 * or builds a default row that starts off. Each control edits the shared alarm object and calls
 * save at once; there is no separate save button. pickTime and formatTime are static so that the
 * sleep screen can reuse the same dialog and time label.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.BluetoothLeService;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.AlarmInfoItem;
import com.wangjie.wheelview.WheelView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.imid.view.SwitchButton;

/**
 * 喝水提醒：开关、第一次提醒的时间、提醒间隔。存在 alarm_info 表（喝水闹钟，间隔为 repeat_hour 小时
 * 加 repeat_times 分钟），每次改动后发 setparams，服务从表里读出推给手环。
 */
public class DrinkWaterActivity extends BleFragmentActivity implements View.OnClickListener {

	/**
	 * Labels for the first reminder time and the interval, redrawn from alarm by refreshView.
	 */
	private TextView drink_start_text, drink_interval_text;
	/**
	 * The band address without colons and the user id scope the row to one band and one user; save
	 * uses both of them for every write.
	 */
	private String macId, uId;
	/**
	 * In-memory copy of the row. Every control edits it, and save writes it whole.
	 */
	private AlarmInfoItem alarm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.drink_water);
		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String address = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress();
		// Removes the colons, so an address like AA:BB:CC becomes AABBCC. A null address becomes
		// an empty string, which is then used as the key.
		macId = address == null ? "" : address.replaceAll(":", "");
		uId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		// getItem(1) returns null when no drink row with alarm id 1 exists yet for this band and
		// user.
		alarm = IBraceletplusSQLiteHelper.getAlarmInfo(iBraceletplusHelper, AlarmInfoItem.TYPE_DRINK, macId, uId, "").getItem(1);
		if (alarm == null) {
			// 默认：关，9:00 开始，每 60 分钟
			alarm = new AlarmInfoItem(1, 0, "drink", "", 9, 0, 0, 0, 0, 0, 1, 0, 0, AlarmInfoItem.TYPE_DRINK, 0, 0, 0, 0);
		}
		SwitchButton drink_water_switch = (SwitchButton) findViewById(R.id.drink_water_switch);
		// The stored value is an int: 1 means on and 0 means off.
		drink_water_switch.setChecked(alarm.enable == 1);
		drink_water_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				alarm.enable = isChecked ? 1 : 0;
				save();
			}
		});
		drink_start_text = (TextView) findViewById(R.id.drink_start_text);
		drink_interval_text = (TextView) findViewById(R.id.drink_interval_text);
		findViewById(R.id.drink_start_layout).setOnClickListener(this);
		findViewById(R.id.drink_interval_layout).setOnClickListener(this);
		refreshView();
	}

	private void refreshView() {
		drink_start_text.setText(formatTime(this, alarm.hour, alarm.minute));
		// The interval in minutes is repeatHour*60 + repeatTimes. For example, 1 and 30 show as 90
		// followed by the minutes string.
		drink_interval_text.setText(alarm.repeatHour * 60 + alarm.repeatTimes + getResources().getString(R.string.min));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.drink_start_layout:
			pickTime(this, R.string.setting_notify_idle_begin, alarm.hour, alarm.minute, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hour, int minute) {
					alarm.hour = hour;
					alarm.minute = minute;
					save();
				}
			});
			break;
		case R.id.drink_interval_layout: {
			// 间隔 30～240 分钟，每格 30 分钟
			List<String> items = new ArrayList<String>();
			// Builds eight entries, "30" through "240", so that index i stands for (i+1)*30
			// minutes.
			for (int i = 1; i <= 8; i++)
				items.add(String.valueOf(i * 30));
			View wheel_view = LayoutInflater.from(this).inflate(R.layout.wheel_view, null);
			final WheelView wv = (WheelView) wheel_view.findViewById(R.id.wheel_view_wv);
			wv.setItems(items);
			// Maps the stored minutes back to a wheel index. For example, 90 gives 90/30 - 1 = 2,
			// which is the "90" entry.
			wv.setSeletion((alarm.repeatHour * 60 + alarm.repeatTimes) / 30 - 1);
			new AlertDialog.Builder(this).setView(wheel_view).setTitle(R.string.drink_water_interval)
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Splits the chosen minutes into whole hours and leftover minutes.
							// Index 2 gives 90, stored as 1 hour and 30 minutes; index 3 gives
							// 120, stored as 2 hours and 0 minutes.
							int minutes = (wv.getSeletedIndex() + 1) * 30;
							alarm.repeatHour = minutes / 60;
							alarm.repeatTimes = minutes % 60;
							save();
						}
					}).setNegativeButton(R.string.action_cancel, null).show();
			break;
		}
		}
	}

	// 选时间的对话框和时间显示，SleepPreferenceActivity 也用
	static void pickTime(Context context, int title, int hour, int minute, final TimePickerDialog.OnTimeSetListener listener) {
		View wheel_view = LayoutInflater.from(context).inflate(R.layout.wheel_time_view, null);
		final TimePicker timePicker = (TimePicker) wheel_view.findViewById(R.id.timePicker);
		// Keeps the picker's child fields from taking focus, so the values change by scrolling
		// rather than by typing.
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		// Shows 12- or 24-hour mode to match the system setting.
		timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		new AlertDialog.Builder(context).setView(wheel_view).setTitle(title)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener runs only on OK; Cancel leaves the caller's values
						// unchanged.
						listener.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
					}
				}).setNegativeButton(R.string.action_cancel, null).show();
	}

	static String formatTime(Context context, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		// Only the hour and minute are set on today's Calendar, so the other fields have no
		// effect. In 12-hour mode, 21:05 shows as 09:05 followed by the locale's PM marker.
		String format = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
		return new SimpleDateFormat(format, Locale.getDefault()).format(calendar.getTime());
	}

	/**
	 * 存进 alarm_info（第一次插入），刷新显示，再让服务用 setparams 把设置推给手环（setparams 不带参数，值从表里读）。
	 */
	private void save() {
		// Reads the table again on each save to choose between insert and update. The first save
		// creates the row, and later saves overwrite it under the same id, type, band and user.
		if (IBraceletplusSQLiteHelper.getAlarmInfo(iBraceletplusHelper, AlarmInfoItem.TYPE_DRINK, macId, uId, "").getItem(1) == null) {
			IBraceletplusSQLiteHelper.insertDrinkAlarmData(iBraceletplusHelper, 1, alarm.enable, alarm.name, "", alarm.hour, alarm.minute,
					alarm.repeatHour, alarm.repeatTimes, 0, AlarmInfoItem.TYPE_DRINK, macId, uId);
		} else {
			IBraceletplusSQLiteHelper.updateDrinkAlarmData(iBraceletplusHelper, 1, alarm.enable, alarm.name, "", alarm.hour, alarm.minute,
					alarm.repeatHour, alarm.repeatTimes, 0, AlarmInfoItem.TYPE_DRINK, macId, uId);
		}
		// Redraws after the write so the labels match what was stored.
		refreshView();
		// The service starts only after the row is written, because it reads the values from the
		// table.
		Intent i = new Intent(this, BluetoothLeService.class);
		i.putExtra("cmd", "setparams");
		startService(i);
	}
}
