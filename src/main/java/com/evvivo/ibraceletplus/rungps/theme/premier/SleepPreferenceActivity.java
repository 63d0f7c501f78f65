/*
 * Shows and edits the automatic sleep window: the on switch plus the start and end times, all held
 * in one alarm object keyed by alarm id 1, the band address and the user id. The switch and both
 * time rows write into that object and call save immediately. save chooses between insert and
 * update, redraws both times and starts the service with setparams. The time dialog and the time
 * labels come from DrinkWaterActivity's static helpers.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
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

import me.imid.view.SwitchButton;

/**
 * 自动睡眠：开关和入睡、起床时间（可跨零点），存在 alarm_info 表（区间闹钟）。每次改动都保存，
 * 并发 setparams，服务从表里读出推给手环。
 */
public class SleepPreferenceActivity extends BleFragmentActivity implements View.OnClickListener {

	private TextView sleep_start_text, sleep_end_text;
	/**
	 * The band address without colons and the user id; together with the type and alarm id 1 they
	 * pick the one row that save writes.
	 */
	private String macId, uId;
	/**
	 * Only enable and the start and end pairs are edited here; save writes no other fields.
	 */
	private AlarmInfoItem alarm;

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
		String address = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress();
		// Strips the colons in the same way as the drink screen, and a null address becomes an
		// empty key.
		macId = address == null ? "" : address.replaceAll(":", "");
		uId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		// getItem(1) is null until the first save has inserted the sleep row.
		alarm = IBraceletplusSQLiteHelper.getAlarmInfo(iBraceletplusHelper, AlarmInfoItem.TYPE_SLEEP, macId, uId, "").getItem(1);
		if (alarm == null) {
			// 默认：关，22:00 到 7:00
			alarm = new AlarmInfoItem(1, 0, "sleep", "", 0, 0, 22, 0, 7, 0, 0, 0, 0, AlarmInfoItem.TYPE_SLEEP, 0, 0, 0, 0);
		}
		SwitchButton sleep_mode_switch = (SwitchButton) findViewById(R.id.sleep_mode_switch);
		// A stored value of 1 means on; any other value shows as off.
		sleep_mode_switch.setChecked(alarm.enable == 1);
		sleep_mode_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The switch saves right away, so flipping it also pushes the current times.
				alarm.enable = isChecked ? 1 : 0;
				save();
			}
		});
		sleep_start_text = (TextView) findViewById(R.id.sleep_start_text);
		sleep_end_text = (TextView) findViewById(R.id.sleep_end_text);
		findViewById(R.id.sleep_start_layout).setOnClickListener(this);
		findViewById(R.id.sleep_end_layout).setOnClickListener(this);
		refreshView();
	}

	private void refreshView() {
		// No check compares the two times, so an end earlier than the start, such as 22:00 to
		// 07:00, is shown and saved as it is.
		sleep_start_text.setText(DrinkWaterActivity.formatTime(this, alarm.starthour, alarm.startminute));
		sleep_end_text.setText(DrinkWaterActivity.formatTime(this, alarm.endhour, alarm.endminute));
	}

	@Override
	public void onClick(View v) {
		// One handler serves both rows. The start row sets begin to true, and any other clicked
		// view is treated as the end row.
		final boolean begin = v.getId() == R.id.sleep_start_layout;
		// The dialog is seeded with the stored hour and minute of whichever end was tapped.
		DrinkWaterActivity.pickTime(this, begin ? R.string.sleep_pref_start : R.string.sleep_pref_end,
				begin ? alarm.starthour : alarm.endhour, begin ? alarm.startminute : alarm.endminute,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// begin is captured as final, so the listener writes only the pair that
						// was tapped.
						if (begin) {
							alarm.starthour = hour;
							alarm.startminute = minute;
						} else {
							alarm.endhour = hour;
							alarm.endminute = minute;
						}
						save();
					}
				});
	}

	// 存进 alarm_info（第一次插入）
	private void save() {
		// The first save inserts and later saves update the same row. Only the interval fields and
		// enable go into it.
		if (IBraceletplusSQLiteHelper.getAlarmInfo(iBraceletplusHelper, AlarmInfoItem.TYPE_SLEEP, macId, uId, "").getItem(1) == null) {
			IBraceletplusSQLiteHelper.insertIntervalAlarmData(iBraceletplusHelper, 1, alarm.enable, alarm.name, alarm.starthour,
					alarm.startminute, alarm.endhour, alarm.endminute, 0, AlarmInfoItem.TYPE_SLEEP, macId, uId);
		} else {
			IBraceletplusSQLiteHelper.updateIntervalAlarmData(iBraceletplusHelper, 1, alarm.enable, alarm.name, alarm.starthour,
					alarm.startminute, alarm.endhour, alarm.endminute, 0, AlarmInfoItem.TYPE_SLEEP, macId, uId);
		}
		// Redraws after the write so the labels show the stored times.
		refreshView();
		Intent i = new Intent(this, BluetoothLeService.class);
		// The command is sent after the write, since the service reads the row from the table.
		i.putExtra("cmd", "setparams");
		startService(i);
	}
}
