/*
 * Edits a reminder for sitting too long: an on/off switch, a repeat interval in minutes, a daily
 * start and end time, and a set of seven day toggles. Init reads every setting from the
 * running-data store through IBraceletplusSQLiteHelper, falling back to a default per key, and
 * puts it into fields and views. The dialogs and toggles change only those fields. saveData writes
 * them back, and it runs only when the sync row is tapped while a device is available, just before
 * SetPersonalInfoActivity opens. Leaving through the back row calls finish without saving, so any
 * edits are dropped.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.wangjie.wheelview.WheelView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import me.imid.view.SwitchButton;

/**
 * 久坐提醒
 * 
 */
public class SitLongAlarmActivity extends Activity implements OnClickListener {

	/**
	 * Follows the switch through its listener. It is stored as "true" or "false" under
	 * Enable_Alarm_Idle, and only by saveData.
	 */
	private boolean swich_longsit;
	private LinearLayout idle_start_layout;
	private TextView idle_start_text;
	private int starthour;
	private int startmin;
	protected TimePicker timePicker;
	private LinearLayout idle_end_layout;
	private TextView idle_end_text;
	private int endhour;
	private int endmin;
	private SwitchButton idle_state_WiperSwitch;
	// 时间
	private LinearLayout idle_time_layout;
	private TextView idle_time_text;
	/**
	 * Interval in minutes, from 10 to 240 once picked in the wheel dialog. The stored default is
	 * 30.
	 */
	private int idle_time;
	/**
	 * Store keys for the seven day toggles. Index i here matches notSync_period[i],
	 * clockPeriodDefault[i] and the i-th TextView wired in Init, from monday at 0 to sunday at 6.
	 */
	private String[] clockPeriod = new String[7];
	private String[] clockPeriodDefault = new String[7];
	/**
	 * The current on or off state of each day. Clicks flip it, and saveData writes it under
	 * clockPeriod[i].
	 */
	private boolean[] notSync_period = new boolean[7];
	/**
	 * TextView分别表示星期一到星期天
	 */
	private TextView monday, tuesday, wendy, thursday, friday, saturday, sunday;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sitlongalarmactivity);
		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		Init();
	}

	/**
	 * Wires every control on the screen. The hour and minute fields must be loaded before the two
	 * initTime calls, because initTime formats those fields and not the stored values.
	 */
	private void Init() {
		idle_state_WiperSwitch = (SwitchButton)findViewById(R.id.idle_state_WiperSwitch);
		swich_longsit = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				   BleFragmentActivity.iBraceletplusHelper, "Enable_Alarm_Idle", "false") );
		// The stored state is applied before the listener is attached, so this first setChecked
		// does not pass through onCheckedChanged.
		idle_state_WiperSwitch.setChecked(swich_longsit);
		idle_state_WiperSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {       
		    @Override  
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
		        swich_longsit = isChecked;
		    }  
		});	
		
		
		idle_time_layout = (LinearLayout) findViewById(R.id.idle_time_layout);
		idle_time_layout.setOnClickListener(this);
		idle_time_text = (TextView) findViewById(R.id.idle_time_text);
		// Stored values are parsed with Integer.valueOf, so a stored string that is not a number
		// throws NumberFormatException here.
		idle_time = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,"Enable_Alarm_Idle_Minutes","30"));
		idle_time_text.setText(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,"Enable_Alarm_Idle_Minutes","30")+getResources().getString(R.string.min));
		
		
		idle_start_layout = (LinearLayout) findViewById(R.id.idle_start_layout);
		idle_start_layout.setOnClickListener(this);
		idle_start_text = (TextView) findViewById(R.id.idle_start_text);
		
		idle_end_layout = (LinearLayout) findViewById(R.id.idle_end_layout);
		idle_end_layout.setOnClickListener(this);
		idle_end_text = (TextView) findViewById(R.id.idle_end_text);
		
		starthour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,"Enable_Alarm_Idle_Begin_Hour","9"));
		
		startmin = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,"Enable_Alarm_Idle_Begin_Minute","0"));
		
		endhour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,"Enable_Alarm_Idle_End_Hour","18"));
	
		endmin = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "Enable_Alarm_Idle_END_Minute", "0"));
		initTime(idle_start_text, "Enable_Alarm_Idle_Begin_Hour", "9");
		initTime(idle_end_text, "Enable_Alarm_Idle_End_Hour", "18");
		
		clockPeriod[0] = "Enable_Alarm_Idle_Period_1";
		clockPeriod[1] = "Enable_Alarm_Idle_Period_2";
		clockPeriod[2] = "Enable_Alarm_Idle_Period_3";
		clockPeriod[3] = "Enable_Alarm_Idle_Period_4";
		clockPeriod[4] = "Enable_Alarm_Idle_Period_5";
		clockPeriod[5] = "Enable_Alarm_Idle_Period_6";
		clockPeriod[6] = "Enable_Alarm_Idle_Period_7";

		// With no stored value, indexes 0 to 4 (monday to friday) start enabled and 5 and 6
		// (saturday, sunday) start disabled.
		clockPeriodDefault[0] = "true";
		clockPeriodDefault[1] = "true";
		clockPeriodDefault[2] = "true";
		clockPeriodDefault[3] = "true";
		clockPeriodDefault[4] = "true";
		clockPeriodDefault[5] = "false";
		clockPeriodDefault[6] = "false";

		monday = (TextView) findViewById(R.id.monday);
		tuesday = (TextView) findViewById(R.id.tuesday);
		wendy = (TextView) findViewById(R.id.wendy);
		thursday = (TextView) findViewById(R.id.thursday);
		friday = (TextView) findViewById(R.id.friday);
		saturday = (TextView) findViewById(R.id.saturday);
		sunday = (TextView) findViewById(R.id.sunday);
		
		TextView textViewClick = null;
		// Using the array as a loop over a final index lets each click listener keep its own day
		// index. textViewClickNew exists for the same reason, since textViewClick is reassigned on
		// every pass.
		for (final int index : new int[] { 0, 1, 2, 3, 4, 5, 6 }) {
			switch (index) {
			case 0:
				textViewClick = monday;
				break;
	
			case 1:
				textViewClick = tuesday;
				break;
	
			case 2:
				textViewClick = wendy;
				break;
	
			case 3:
				textViewClick = thursday;
				break;
	
			case 4:
				textViewClick = friday;
				break;
	
			case 5:
				textViewClick = saturday;
				break;
	
			case 6:
				textViewClick = sunday;
				break;
			}
	
			final TextView textViewClickNew = textViewClick;
			
			final String periodKeyword = clockPeriod[index];
			final String periodDefaultValue = clockPeriodDefault[index];
			notSync_period[index] = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					BleFragmentActivity.iBraceletplusHelper, periodKeyword, periodDefaultValue));
			// A day stored as enabled starts with white text on the pressed background. Otherwise
			// it shows the alarm_text colour on the plain background, the same two looks the click
			// listener switches between.
			if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					BleFragmentActivity.iBraceletplusHelper, periodKeyword, periodDefaultValue))) {
					textViewClick.setTextColor(getResources().getColor(R.color.white));
					textViewClick.setBackground(getResources().getDrawable(R.drawable.clockperiod_bg_press));
				
			} else {
					textViewClick.setTextColor(getResources().getColor(R.color.alarm_text));
					textViewClick.setBackground(getResources().getDrawable(R.drawable.clockperiod_bg));
			}
			// 点击设置,设置选中与不选中背景
			textViewClick.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (notSync_period[index]) {
						notSync_period[index] = false;
						textViewClickNew.setTextColor(getResources().getColor(R.color.alarm_text));
						textViewClickNew.setBackground(getResources().getDrawable(R.drawable.clockperiod_bg));
					} else {
						notSync_period[index] = true;
						textViewClickNew.setTextColor(getResources().getColor(R.color.white));
						textViewClickNew.setBackground(getResources().getDrawable(R.drawable.clockperiod_bg_press));
					}
				}
			});
		}
	
		// 保存并打开同步页面
		LinearLayout llSync = (LinearLayout) findViewById(R.id.llSync);
		llSync.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				// If the state key is missing, the state is read as 0. A null device address, or a
				// state of 0 or 1, shows an info dialog whose OK button does nothing, and nothing
				// is saved.
				int bleState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						BleFragmentActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
				if(IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper)
						.getBleDeviceAddress()==null||bleState==0||bleState==1){
					new AlertDialog.Builder(SitLongAlarmActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(getResources().getString(R.string.app_device_error_not_available))
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}

					}).show();
				}else{
				// Saving comes before the next screen starts. The Bundle passes info_type 3 to
				// SetPersonalInfoActivity.
				saveData();
				Intent intent = new Intent();
				intent.setClass(SitLongAlarmActivity.this, SetPersonalInfoActivity.class);
		        Bundle bundle = new Bundle();
		        bundle.putInt("info_type", 3);
		        intent.putExtras(bundle);
				startActivity(intent);
			}}
		});
	}

	@SuppressLint("InflateParams")
	@Override
	public void onClick(View v) {
		// The two time rows share idle_time_set and differ in the store key, the default hour, the
		// text view and the dialog title.
		switch (v.getId()) {
		case R.id.idle_end_layout:
			idle_time_set(idle_end_layout, "Enable_Alarm_Idle_End_Hour", "18",idle_end_text,R.string.setting_notify_idle_end);
			break;
		case R.id.idle_start_layout:
			idle_time_set(idle_start_layout, "Enable_Alarm_Idle_Begin_Hour", "9",idle_start_text,R.string.setting_notify_idle_begin);
			break;
		case R.id.idle_time_layout:{
			// The wheel lists "10" to "240", so the index is the minutes minus 10. For example, 30
			// minutes is index 20, and choosing index 20 gives back 20 + 10 = 30.
			String[] items = new String[231];
			for(int i = 0 ;i<231;i++){
				items[i] = String.valueOf(i + 10);
			}
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View wheel_view = inflater.inflate(R.layout.wheel_view, null);
			final WheelView wv = (WheelView) wheel_view.findViewById(R.id.wheel_view_wv);
			wv.setItems(Arrays.asList(items));
			// The selection comes from the in-memory idle_time, which may hold a value picked
			// earlier in this visit.
			wv.setSeletion(idle_time-10);
			Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					BleFragmentActivity.iBraceletplusHelper,"Enable_Alarm_Idle_Minutes","30")).intValue();
			wv.setOnWheelViewListener(new WheelView.OnWheelViewListener(){
				@Override
				public void onSelected(int position,String text) {

				}
				
			});
			
			// Cancel leaves idle_time and its label unchanged.
			new AlertDialog.Builder(this)
			.setView(wheel_view)
			.setTitle(getResources().getString(R.string.setting_notify_idle_time))
			.setPositiveButton(getResources().getString(R.string.action_ok),
			new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the in-memory value and the label change here. The store is written
						// later by saveData.
						idle_time = wv.getSeletedIndex() + 10;
						idle_time_text.setText(idle_time + getResources().getString(R.string.min));
					} 	
			}).setNegativeButton(getResources().getString(R.string.action_cancel), null).show();	
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Shows a time picker for the start or the end of the window, chosen by zone. It writes the
	 * picked time into starthour/startmin or endhour/endmin and then refreshes text, and the check
	 * against the other end of the window decides whether the pick is kept.
	 */
	private void idle_time_set(LinearLayout layout, final String zone, final String def,final TextView text,int aim) {
		LayoutInflater inflater = (LayoutInflater) layout.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View wheel_view = inflater.inflate(R.layout.wheel_time_view, null);
		// 时间选择器
		timePicker = (TimePicker) wheel_view.findViewById(R.id.timePicker);
		// 去焦点，使更改不了数字
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		// 设置监听
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			}
		});
		// The picker opens at the stored time, not at the in-memory fields. A time picked earlier
		// in this visit but not yet saved is therefore not what the dialog first shows.
		timePicker.setCurrentHour(Integer.valueOf(
				IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, zone, def)));
		if ("Enable_Alarm_Idle_Begin_Hour".equalsIgnoreCase(zone)) {
			timePicker.setCurrentMinute(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					BleFragmentActivity.iBraceletplusHelper, "Enable_Alarm_Idle_Begin_Minute", "0")));;
		} else {
			timePicker.setCurrentMinute(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					BleFragmentActivity.iBraceletplusHelper, "Enable_Alarm_Idle_END_Minute", "0")));
		}
		// 判断系统是24小时还是12小时
		boolean is24h = android.text.format.DateFormat.is24HourFormat(this);
		// The picker shows 12-hour or 24-hour time, following the system setting.
		if (is24h) {
			timePicker.setIs24HourView(true);
		} else {
			timePicker.setIs24HourView(false);
		}
		new AlertDialog.Builder(this)
				.setView(wheel_view)
				.setTitle(aim)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						timePicker.setIs24HourView(true);
						// getCurrentHour gives hour of day from 0 to 23, so hour and minute
						// combine into minutes since midnight below.
						int hour = timePicker.getCurrentHour();
						timePicker.setIs24HourView(false);
						int minute = timePicker.getCurrentMinute();

						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
			
						// For example, with the window at 09:00 to 18:00 the end is 18*60+0 =
						// 1080. Picking 18:30 as the start gives 1110, which is 1080 or more, so
						// it is rejected. Picking 08:00 gives 480 and is accepted.
						int starttimes = hour*60+minute;
						// A start time is checked against the current end time, which may have been
						// picked earlier in this visit, because nothing is written until sync. A
						// start equal to or after that end shows a toast and keeps the old value.
						if ("Enable_Alarm_Idle_Begin_Hour".equalsIgnoreCase(zone)) {
							int endtimes = endhour*60+endmin;
							if(starttimes>=endtimes){
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.idle_settime_error), Toast.LENGTH_SHORT).show();
								return;
							}
							
							starthour = hour;
							startmin = minute;
						} else {
							// An end time is checked the same way, against the current start time.
							// An end equal to or before the start is rejected.
								int endtimes = hour*60+minute;
								int start = starthour*60+startmin;
								if(start>=endtimes){
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.idle_settime_error), Toast.LENGTH_SHORT).show();
									return;
								}
								
								endhour = hour;
								endmin = minute;
						}
						
						// This refresh is reached only after the new value has been stored in the
						// fields, because both rejected cases return first.
						initTime(text, zone, def);
					} 	
				}).setNegativeButton(R.string.action_cancel, null).show();	
	}
	
	// 设置时间文本
	private void initTime(TextView view, String zone, String def) {
		boolean is24h = android.text.format.DateFormat.is24HourFormat(this);
		SimpleDateFormat sdf12 = new SimpleDateFormat("hh:mm a", Locale.getDefault());
		SimpleDateFormat sdf24 = new SimpleDateFormat("HH:mm", Locale.getDefault());
		String time = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, zone, def);
		// Calendar.getInstance supplies today's date, and only the hour and minute are replaced.
		// The formatters below read only those.
		Calendar calendar = Calendar.getInstance();
		if ("Enable_Alarm_Idle_Begin_Hour".equalsIgnoreCase(zone)) {
			calendar.set(Calendar.HOUR_OF_DAY, starthour);
			calendar.set(Calendar.MINUTE, startmin);
			
		} else {
			calendar.set(Calendar.HOUR_OF_DAY, endhour);
			calendar.set(Calendar.MINUTE, endmin);
		}
		String result = null;
		Integer.valueOf(time).intValue();
		Integer.valueOf("0").intValue();
		// In 12-hour mode the hour 18 with minute 0 formats as "06:00" plus the locale's PM
		// marker. In 24-hour mode it formats as "18:00".
		if (!is24h) {
			result = sdf12.format(calendar.getTime());
		} else {
			result = sdf24.format(calendar.getTime());
		}
		view.setText(result);
	}
    //点击保存
	private void saveData() {
		IBraceletplusSQLiteHelper.addRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"Enable_Alarm_Idle",String.valueOf(swich_longsit));
		IBraceletplusSQLiteHelper.addRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"Enable_Alarm_Idle_Minutes",String.valueOf(idle_time));
		IBraceletplusSQLiteHelper.addRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"Enable_Alarm_Idle_Begin_Hour",String.valueOf(starthour));
		IBraceletplusSQLiteHelper.addRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"Enable_Alarm_Idle_Begin_Minute",String.valueOf(startmin));
		IBraceletplusSQLiteHelper.addRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"Enable_Alarm_Idle_End_Hour",String.valueOf(endhour));
		IBraceletplusSQLiteHelper.addRunningData(
				BleFragmentActivity.iBraceletplusHelper, 
				"Enable_Alarm_Idle_END_Minute", String.valueOf(endmin));
		
		// All seven days are written every time, whether or not they changed, using the key at the
		// same index in clockPeriod.
		for (int i = 0; i < notSync_period.length; i++) {
			IBraceletplusSQLiteHelper.addRunningData(
					BleFragmentActivity.iBraceletplusHelper, clockPeriod[i], String.valueOf(notSync_period[i]));
		}
	}

}
