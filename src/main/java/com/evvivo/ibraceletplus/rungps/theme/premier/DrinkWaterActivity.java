package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.BluetoothLeService;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.wangjie.wheelview.WheelView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.imid.view.SwitchButton;

/**
 * 喝水提醒：开关、开始和结束时间、提醒间隔（分钟）。每次改动都写入 running_data 的
 * Enable_Alarm_Drink* 键，并发 setparams 让服务推给手环。
 */
public class DrinkWaterActivity extends BleFragmentActivity implements View.OnClickListener {

	private TextView drink_start_text, drink_end_text, drink_interval_text;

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
		SwitchButton drink_water_switch = (SwitchButton) findViewById(R.id.drink_water_switch);
		drink_water_switch.setChecked(Boolean.valueOf(get("Enable_Alarm_Drink", "false")));
		drink_water_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				save("Enable_Alarm_Drink", String.valueOf(isChecked));
			}
		});
		drink_start_text = (TextView) findViewById(R.id.drink_start_text);
		drink_end_text = (TextView) findViewById(R.id.drink_end_text);
		drink_interval_text = (TextView) findViewById(R.id.drink_interval_text);
		findViewById(R.id.drink_start_layout).setOnClickListener(this);
		findViewById(R.id.drink_end_layout).setOnClickListener(this);
		findViewById(R.id.drink_interval_layout).setOnClickListener(this);
		refreshView();
	}

	private void refreshView() {
		drink_start_text.setText(formatTime(getInt("Enable_Alarm_Drink_Begin_Hour", 9), getInt("Enable_Alarm_Drink_Begin_Minute", 0)));
		drink_end_text.setText(formatTime(getInt("Enable_Alarm_Drink_End_Hour", 18), getInt("Enable_Alarm_Drink_End_Minute", 0)));
		drink_interval_text.setText(getInt("Enable_Alarm_Drink_Minutes", 60) + getResources().getString(R.string.min));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.drink_start_layout:
			pickTime(true);
			break;
		case R.id.drink_end_layout:
			pickTime(false);
			break;
		case R.id.drink_interval_layout: {
			// 间隔 30～240 分钟，每格 30 分钟
			List<String> items = new ArrayList<String>();
			for (int i = 1; i <= 8; i++)
				items.add(String.valueOf(i * 30));
			View wheel_view = LayoutInflater.from(this).inflate(R.layout.wheel_view, null);
			final WheelView wv = (WheelView) wheel_view.findViewById(R.id.wheel_view_wv);
			wv.setItems(items);
			wv.setSeletion(getInt("Enable_Alarm_Drink_Minutes", 60) / 30 - 1);
			new AlertDialog.Builder(this).setView(wheel_view).setTitle(R.string.drink_water_interval)
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							save("Enable_Alarm_Drink_Minutes", String.valueOf((wv.getSeletedIndex() + 1) * 30));
						}
					}).setNegativeButton(R.string.action_cancel, null).show();
			break;
		}
		}
	}

	private void pickTime(final boolean begin) {
		final String zone = begin ? "Enable_Alarm_Drink_Begin" : "Enable_Alarm_Drink_End";
		View wheel_view = LayoutInflater.from(this).inflate(R.layout.wheel_time_view, null);
		final TimePicker timePicker = (TimePicker) wheel_view.findViewById(R.id.timePicker);
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
		timePicker.setCurrentHour(getInt(zone + "_Hour", begin ? 9 : 18));
		timePicker.setCurrentMinute(getInt(zone + "_Minute", 0));
		new AlertDialog.Builder(this).setView(wheel_view).setTitle(begin ? R.string.screens_start_time : R.string.screens_end_time)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int picked = timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();
						int other = begin ? getInt("Enable_Alarm_Drink_End_Hour", 18) * 60 + getInt("Enable_Alarm_Drink_End_Minute", 0)
								: getInt("Enable_Alarm_Drink_Begin_Hour", 9) * 60 + getInt("Enable_Alarm_Drink_Begin_Minute", 0);
						// 开始时间必须早于结束时间
						if (begin ? picked >= other : picked <= other) {
							Toast.makeText(DrinkWaterActivity.this, R.string.idle_settime_error, Toast.LENGTH_SHORT).show();
							return;
						}
						set(zone + "_Hour", String.valueOf(timePicker.getCurrentHour()));
						save(zone + "_Minute", String.valueOf(timePicker.getCurrentMinute()));
					}
				}).setNegativeButton(R.string.action_cancel, null).show();
	}

	private String formatTime(int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		String format = android.text.format.DateFormat.is24HourFormat(this) ? "HH:mm" : "hh:mm a";
		return new SimpleDateFormat(format, Locale.getDefault()).format(calendar.getTime());
	}

	private int getInt(String key, int def) {
		return Integer.valueOf(get(key, String.valueOf(def)));
	}

	private String get(String key, String def) {
		return IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key, def);
	}

	private void set(String key, String value) {
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, key, value);
	}

	/**
	 * 存一个键，刷新显示，再让服务用 setparams 把设置推给手环（setparams 不带参数，值从 running_data 读）。
	 */
	private void save(String key, String value) {
		set(key, value);
		refreshView();
		Intent i = new Intent(this, BluetoothLeService.class);
		i.putExtra("cmd", "setparams");
		startService(i);
	}
}
