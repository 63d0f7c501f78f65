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

import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.BluetoothLeService;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import me.imid.view.SwitchButton;

/**
 * 自动睡眠：开关（running_data 的 Sleeping_Mode）和入睡、起床时间（Sleeping_Mode_Begin/End_Hour/Minute，
 * 可跨零点）。每次改动都保存，并发 setparams 让服务推给手环。
 */
public class SleepPreferenceActivity extends BleFragmentActivity implements View.OnClickListener {

	private TextView sleep_start_text, sleep_end_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.sleep_preference);
		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		SwitchButton sleep_mode_switch = (SwitchButton) findViewById(R.id.sleep_mode_switch);
		sleep_mode_switch.setChecked(Boolean.valueOf(get("Sleeping_Mode", "false")));
		sleep_mode_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				save("Sleeping_Mode", String.valueOf(isChecked));
			}
		});
		sleep_start_text = (TextView) findViewById(R.id.sleep_start_text);
		sleep_end_text = (TextView) findViewById(R.id.sleep_end_text);
		findViewById(R.id.sleep_start_layout).setOnClickListener(this);
		findViewById(R.id.sleep_end_layout).setOnClickListener(this);
		refreshView();
	}

	private void refreshView() {
		sleep_start_text.setText(formatTime(getInt("Sleeping_Mode_Begin_Hour", 22), getInt("Sleeping_Mode_Begin_Minute", 0)));
		sleep_end_text.setText(formatTime(getInt("Sleeping_Mode_End_Hour", 7), getInt("Sleeping_Mode_End_Minute", 0)));
	}

	@Override
	public void onClick(View v) {
		final boolean begin = v.getId() == R.id.sleep_start_layout;
		final String zone = begin ? "Sleeping_Mode_Begin" : "Sleeping_Mode_End";
		View wheel_view = LayoutInflater.from(this).inflate(R.layout.wheel_time_view, null);
		final TimePicker timePicker = (TimePicker) wheel_view.findViewById(R.id.timePicker);
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
		timePicker.setCurrentHour(getInt(zone + "_Hour", begin ? 22 : 7));
		timePicker.setCurrentMinute(getInt(zone + "_Minute", 0));
		new AlertDialog.Builder(this).setView(wheel_view).setTitle(begin ? R.string.sleep_pref_start : R.string.sleep_pref_end)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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

	private void save(String key, String value) {
		set(key, value);
		refreshView();
		Intent i = new Intent(this, BluetoothLeService.class);
		i.putExtra("cmd", "setparams");
		startService(i);
	}
}
