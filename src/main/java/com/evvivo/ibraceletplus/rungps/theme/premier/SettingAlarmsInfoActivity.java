/*
 * Lists up to four alarm slots whose settings are stored as string key/value pairs through
 * IBraceletplusSQLiteHelper. onCreate binds four fixed rows and the buttons. LoadData then reads
 * the per-slot "AlarmsN" flags and builds one Alarm of key names for each occupied slot, and
 * initData hands each Alarm to refreshView, which formats the stored time and weekday set and
 * binds the enable switch. Adding or tapping a slot opens SettingAlarmsEditInfoActivity with
 * request code 1, and onActivityResult reloads everything when that screen returns. Toggling a
 * switch stores the value and starts BluetoothLeService; the sync button opens
 * SetPersonalInfoActivity only when a device address and a suitable connection state are stored.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.BluetoothLeService;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import me.imid.view.SwitchButton;

public class SettingAlarmsInfoActivity extends Activity {
	/**
	 * Static, so every instance of this activity shares it; each onCreate replaces it with a new
	 * helper on database "rungps.db" version 14.
	 */
	private static IBraceletplusSQLiteHelper iBraceletplusHelper;	
	private ListView lv;
	private ArrayList<Alarm> arrayList;
	private MyAdapter adapter;
	private LinearLayout add_arlarm_layout;
	/**
	 * Alarms1 to Alarms4 mirror the stored "AlarmsN" flags as LoadData reads them; they decide
	 * which rows are visible and which slot the add button takes next.
	 */
	private boolean Alarms1=false;
	private boolean Alarms2=false;
	private boolean Alarms3=false;
	private boolean Alarms4=false;
	/**
	 * These hold the key names, not the values, of the slot LoadData is building; each Alarm keeps
	 * references to them.
	 */
	private String clockEnable;
	private String clockHour;
	private String clockMinute;
	private String clockSmart;
	private String clockPeriod[]= new String[7];
	/**
	 * Fallbacks passed to getRunningData when a key has no stored value: alarm off, hour 7, minute
	 * 0, smart value "0", period entries 0 to 4 on and entries 5 and 6 off.
	 */
	private String clockEnableDefault;
	private String clockHourDefault;
	private String clockMinuteDefault;
	private String clockSmartDefault;
	private String clockPeriodDefault[]=new String[7];
	private SwitchButton switch_button1;
	private SwitchButton switch_button2;
	private SwitchButton switch_button3;
	private SwitchButton switch_button4;	
	private RelativeLayout alarm_rl1;
	private RelativeLayout alarm_rl2;
	private RelativeLayout alarm_rl3;
	private RelativeLayout alarm_rl4;
	private TextView time_text1;
	private TextView time_text2;
	private TextView time_text3;
	private TextView time_text4;
	private TextView period_text1;
	private TextView period_text2;
	private TextView period_text3;
	private TextView period_text4;
	/**
	 * Read once in onCreate, so a change to the system 12/24-hour setting shows only after the
	 * activity is created again.
	 */
	private boolean is24HourFormat = false;
	private SimpleDateFormat df12;
	private SimpleDateFormat df24;
	/**
	 * Label resource for each period index; index i matches clockPeriod[i] and
	 * clockPeriodDefault[i], and indices 0 to 4 are the entries the working-day test needs to be
	 * on.
	 */
	private int arrTitles[] = new int[] {
			R.string.setting_notify_alarm_period_1, // Monday
			R.string.setting_notify_alarm_period_2, // Thuesday
			R.string.setting_notify_alarm_period_3, // Wednsday
			R.string.setting_notify_alarm_period_4, // Thirsday
			R.string.setting_notify_alarm_period_5, // Friday
			R.string.setting_notify_alarm_period_6, // Saturday
			R.string.setting_notify_alarm_period_7 // Sunday																																
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.settingalarmsinfoactivity);		
		// Must come before LoadData, which reads every flag and value through this helper.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,"rungps.db", null,14);
		alarm_rl1=(RelativeLayout) findViewById(R.id.alarm_rl1);
		alarm_rl2=(RelativeLayout) findViewById(R.id.alarm_rl2);
		alarm_rl3=(RelativeLayout) findViewById(R.id.alarm_rl3);
		alarm_rl4=(RelativeLayout) findViewById(R.id.alarm_rl4);
		time_text1=(TextView) findViewById(R.id.time_text1);
		time_text2=(TextView) findViewById(R.id.time_text2);
		time_text3=(TextView) findViewById(R.id.time_text3);
		time_text4=(TextView) findViewById(R.id.time_text4);
		period_text1=(TextView) findViewById(R.id.period_text1);
		period_text2=(TextView) findViewById(R.id.period_text2);
		period_text3=(TextView) findViewById(R.id.period_text3);
		period_text4=(TextView) findViewById(R.id.period_text4);
		switch_button1=(SwitchButton) findViewById(R.id.switch_button1);
		switch_button2=(SwitchButton) findViewById(R.id.switch_button2);
		switch_button3=(SwitchButton) findViewById(R.id.switch_button3);
		switch_button4=(SwitchButton) findViewById(R.id.switch_button4);
		clockEnableDefault= "false";
		clockHourDefault= "7";
		clockMinuteDefault= "0";
		clockSmartDefault= "0";
		clockPeriodDefault[0]="true";
		clockPeriodDefault[1]="true";
		clockPeriodDefault[2]="true";
		clockPeriodDefault[3]="true";
		clockPeriodDefault[4]="true";
		clockPeriodDefault[5]="false";
		clockPeriodDefault[6]="false";
		is24HourFormat = android.text.format.DateFormat.is24HourFormat(this);
		// For hour 7, minute 0, df12 gives "07:00" followed by the default locale's AM marker and
		// df24 gives "07:00".
		df12 = new SimpleDateFormat("hh:mm a", Locale.getDefault());
		df24 = new SimpleDateFormat("HH:mm", Locale.getDefault());
		arrayList = new ArrayList<Alarm>();
		lv = (ListView) findViewById(R.id.lv);
		adapter = new MyAdapter(SettingAlarmsInfoActivity.this, arrayList);
		// Fills arrayList and the four fixed rows before the user can interact.
		LoadData(true);
		
		LinearLayout mLLback = (LinearLayout) findViewById(R.id.llBack);
		mLLback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});				
		add_arlarm_layout=(LinearLayout) findViewById(R.id.add_arlarm_layout);
		add_arlarm_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All four slot flags are set, so no free slot remains.
				if(Alarms1 && Alarms2 && Alarms3 && Alarms4){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.add_alarm_max), Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent();
					intent.putExtra("add","1");
					intent.setClass(SettingAlarmsInfoActivity.this,SettingAlarmsEditInfoActivity.class);
					// Takes the lowest free slot. Its flag is stored as "true" before the edit
					// screen opens, so the reload in onActivityResult shows the row whatever
					// result the edit screen returns.
					if(!Alarms1){
						intent.putExtra("alarm_id", 1);	
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Alarms1", String.valueOf(true));
					}else if(!Alarms2){
						intent.putExtra("alarm_id", 2);	
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Alarms2", String.valueOf(true));
					}else if(!Alarms3){
						intent.putExtra("alarm_id", 3);	
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Alarms3", String.valueOf(true));
					}else if(!Alarms4){
						intent.putExtra("alarm_id", 4);	
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Alarms4", String.valueOf(true));
					}				
					// Request code 1 is the only one onActivityResult reacts to.
					startActivityForResult(intent,1);	
				}
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes arrayList, which holds only occupied slots in ascending
				// order, so position 0 maps to slot 2 when slot 1 is free.
				int  alarmid= arrayList.get(position).alarmid;
				Intent intent = new Intent();
				intent.setClass(SettingAlarmsInfoActivity.this,SettingAlarmsEditInfoActivity.class);
				intent.putExtra("alarm_id", alarmid);
				intent.putExtra("add","0");
				startActivityForResult(intent,1);
			}
		});	
		LinearLayout llSync=(LinearLayout) findViewById(R.id.llSync);
		llSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state defaults to 0 when "cur_ble_state" has no stored value;
				// Integer.valueOf throws NumberFormatException if the stored text is not a number.
				String ble_state = String.valueOf(0);
    	        int stateDefaule = Integer.valueOf(ble_state);
    	        int state =stateDefaule;
    	        ble_state = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", ble_state);
    	        state = Integer.valueOf(ble_state);
				String address = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress();
				// Proceeds only with a known device address and a state other than 0 and 1. For
				// example, a stored state of "2" with an address opens the sync screen, while "1"
				// shows the error dialog.
				if(address!= null && state!= stateDefaule && state!=1){					
					Intent nextIntent = new Intent();
					nextIntent.setClass(SettingAlarmsInfoActivity.this, SetPersonalInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("info_type", 2);
					nextIntent.putExtras(bundle);					
					startActivity(nextIntent);
					// startActivity returns before the new screen runs, so this reload reflects
					// the stored data as it is at the click, not what the sync screen later
					// writes.
					LoadData(true);
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingAlarmsInfoActivity.this);
					builder.setTitle(R.string.app_info).setMessage(getResources().getString(R.string.app_device_error_not_available)).setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
								// The OK button only dismisses the dialog.
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
				}
			}
		});
	}
	/**
	 * Rebuilds arrayList from the four stored slot flags, shows or hides each fixed row, then
	 * calls initData to fill the visible rows.
	 */
	private void LoadData(boolean reload) {
		// Clearing first keeps a slot from appearing twice after repeated reloads.
		arrayList.clear();
		// Boolean.valueOf yields true only for "true" in any letter case, so a missing or
		// different value counts as a free slot.
		Alarms1 = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Alarms1", String.valueOf(false)));;
		Alarms2 = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Alarms2", String.valueOf(false)));;
		Alarms3 = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Alarms3", String.valueOf(false)));;
		Alarms4 = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Alarms4", String.valueOf(false)));;
		if(Alarms1){
			clockEnable= "Enable_Alarm_1_Clock";
			clockHour= "Enable_Alarm_1_Clock_Hour_1";
			clockMinute= "Enable_Alarm_1_Clock_Minute_1";
			clockSmart= "Enable_Alarm_1_Clock_Smart_Alarm_1";
			clockPeriod[0]="Enable_Alarm_1_Clock_Period_1";
			clockPeriod[1]="Enable_Alarm_1_Clock_Period_2";
			clockPeriod[2]="Enable_Alarm_1_Clock_Period_3";
			clockPeriod[3]="Enable_Alarm_1_Clock_Period_4";
			clockPeriod[4]="Enable_Alarm_1_Clock_Period_5";
			clockPeriod[5]="Enable_Alarm_1_Clock_Period_6";
			clockPeriod[6]="Enable_Alarm_1_Clock_Period_7";
			arrayList.add(new Alarm(1,clockEnable,clockHour,clockMinute,clockSmart,clockPeriod));
			alarm_rl1.setVisibility(View.VISIBLE);	
		}else{
			alarm_rl1.setVisibility(View.GONE);
		}
		if(Alarms2){
			// A fresh array is needed because each Alarm keeps a reference to the array it was
			// given; writing into the one slot 1 holds would replace slot 1's period keys with
			// slot 2's.
			clockPeriod= new String[7];
			clockEnable= "Enable_Alarm_2_Clock";
			clockHour= "Enable_Alarm_2_Clock_Hour_1";
			clockMinute= "Enable_Alarm_2_Clock_Minute_1";
			clockSmart= "Enable_Alarm_2_Clock_Smart_Alarm_1";
			clockPeriod[0]="Enable_Alarm_2_Clock_Period_1";
			clockPeriod[1]="Enable_Alarm_2_Clock_Period_2";
			clockPeriod[2]="Enable_Alarm_2_Clock_Period_3";
			clockPeriod[3]="Enable_Alarm_2_Clock_Period_4";
			clockPeriod[4]="Enable_Alarm_2_Clock_Period_5";
			clockPeriod[5]="Enable_Alarm_2_Clock_Period_6";
			clockPeriod[6]="Enable_Alarm_2_Clock_Period_7";
			arrayList.add(new Alarm(2,clockEnable,clockHour,clockMinute,clockSmart,clockPeriod));
			alarm_rl2.setVisibility(View.VISIBLE);
		}else{
			alarm_rl2.setVisibility(View.GONE);
		}
		if(Alarms3){
			clockPeriod= new String[7];
			clockEnable= "Enable_Alarm_3_Clock";
			clockHour= "Enable_Alarm_3_Clock_Hour_1";
			clockMinute= "Enable_Alarm_3_Clock_Minute_1";
			clockSmart= "Enable_Alarm_3_Clock_Smart_Alarm_1";
			clockPeriod[0]="Enable_Alarm_3_Clock_Period_1";
			clockPeriod[1]="Enable_Alarm_3_Clock_Period_2";
			clockPeriod[2]="Enable_Alarm_3_Clock_Period_3";
			clockPeriod[3]="Enable_Alarm_3_Clock_Period_4";
			clockPeriod[4]="Enable_Alarm_3_Clock_Period_5";
			clockPeriod[5]="Enable_Alarm_3_Clock_Period_6";
			clockPeriod[6]="Enable_Alarm_3_Clock_Period_7";
			arrayList.add(new Alarm(3,clockEnable,clockHour,clockMinute,clockSmart,clockPeriod));
			alarm_rl3.setVisibility(View.VISIBLE);
		}else{
			alarm_rl3.setVisibility(View.GONE);
		}			
		if(Alarms4){
			clockPeriod= new String[7];
			clockEnable= "Enable_Alarm_4_Clock";
			clockHour= "Enable_Alarm_4_Clock_Hour_1";
			clockMinute= "Enable_Alarm_4_Clock_Minute_1";
			clockSmart= "Enable_Alarm_4_Clock_Smart_Alarm_1";
			clockPeriod[0]="Enable_Alarm_4_Clock_Period_1";
			clockPeriod[1]="Enable_Alarm_4_Clock_Period_2";
			clockPeriod[2]="Enable_Alarm_4_Clock_Period_3";
			clockPeriod[3]="Enable_Alarm_4_Clock_Period_4";
			clockPeriod[4]="Enable_Alarm_4_Clock_Period_5";
			clockPeriod[5]="Enable_Alarm_4_Clock_Period_6";
			clockPeriod[6]="Enable_Alarm_4_Clock_Period_7";
			arrayList.add(new Alarm(4,clockEnable,clockHour,clockMinute,clockSmart,clockPeriod));
			alarm_rl4.setVisibility(View.VISIBLE);
		}else{
			alarm_rl4.setVisibility(View.GONE);
		}		
		initData();
	}	
	
    /**
     * Caches the three child views of a list row in the row's tag, so getView skips findViewById
     * on recycled rows.
     */
    private static class ViewHolder {
    	private TextView time_text;
    	private TextView period_text;
    	private SwitchButton switch_button;
    }
	/**
	 * Maps each Alarm to the fixed row views of its slot by alarmid; ids outside 1 to 4 are
	 * ignored.
	 */
	private void initData(){		
		for(int i = 0;i < arrayList.size(); i++){
			Alarm item = arrayList.get(i);
			switch(item.alarmid){
			case 1:refreshView(time_text1,period_text1,switch_button1,item,alarm_rl1,1);break;
			case 2:refreshView(time_text2,period_text2,switch_button2,item,alarm_rl2,2);break;
			case 3:refreshView(time_text3,period_text3,switch_button3,item,alarm_rl3,3);break;
			case 4:refreshView(time_text4,period_text4,switch_button4,item,alarm_rl4,4);break;
			}
		}
	}	
	/**
	 * Fills one fixed row from the stored values behind item's keys and wires its click and switch
	 * listeners; it runs again on each reload and replaces the earlier listeners.
	 */
	private void refreshView(TextView time_text,TextView period_text,SwitchButton switch_button,final Alarm item,RelativeLayout alarm_rl,final int alarmid){
		alarm_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingAlarmsInfoActivity.this,SettingAlarmsEditInfoActivity.class);
				intent.putExtra("alarm_id", alarmid);
				intent.putExtra("add","0");
				startActivityForResult(intent,1);
			}
		});
		// Missing keys fall back to hour 7 and minute 0.
		String _clockHour = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, item.clockHour, clockHourDefault);
		String _clockMinute = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, item.clockMinute, clockMinuteDefault);
		// With an empty stored value the row keeps its previous time text; a non-numeric value
		// makes Integer.valueOf throw NumberFormatException.
		if((_clockHour.length() > 0) && (_clockMinute.length() > 0)){
			int hour = Integer.valueOf(_clockHour);
			int minute = Integer.valueOf(_clockMinute);
			// Only hour and minute are set on today's calendar, and neither format shows the date
			// or seconds.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			
			String str = "";
			
			if (!is24HourFormat) {
				str = df12.format(calendar.getTime());
			} else {
				str = df24.format(calendar.getTime());
			}
			
			time_text.setText(str);
		}		
		String str="";
		// every_day stays true only if all seven entries are on. is_monday ends true only when
		// entries 0 to 4 are all on and entries 5 and 6 are both off: an off entry below 5 clears
		// it, and an on entry at 5 or 6 clears it.
		boolean every_day = true;
		boolean is_monday=true; 
		for (int i = 0; i < 7; i++) {
			boolean isOn = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,item.clockPeriod[i], clockPeriodDefault[i]));
			if (isOn) {
				str += getResources().getString(arrTitles[i]) + " ";
				if (is_monday) {
					if (i < 5) {
						is_monday = true;
					} else {
						is_monday = false;
					}
				}
			} else {
				every_day = false;
				if (i < 5) {
					is_monday = false;
				}
			}
		}
		// With the defaults (five on, two off), every_day is false and is_monday true, so the
		// working-day label shows. With all seven on, the every-day label wins. With only entries
		// 0 and 6 on, str holds those two labels, each followed by a space. With none on, str
		// stays empty.
		if (every_day) {
			period_text.setText(getResources().getString(R.string.setting_notify_alarm_period_every_day));
		}else if (is_monday) {
			period_text.setText(getResources().getString(R.string.setting_notify_alarm_period_working_day));
		}else{
			period_text.setText(str);
		}
		// The stored state is applied before this call's listener is attached below.
		Boolean isOn = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, item.clockEnable, clockEnableDefault));
		switch_button.setChecked(isOn);
		switch_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isOn) {
				// Stores the new state, then starts BluetoothLeService with the "cmd" extra
				// "setpersonalinfo".
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, item.clockEnable, String.valueOf(isOn));
				Intent cm = new Intent(SettingAlarmsInfoActivity.this, BluetoothLeService.class);
				Bundle bundle = new Bundle();
				bundle.putString("cmd", "setpersonalinfo");
				cm.putExtras(bundle);
				cm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(cm);
			}
		});
	}
	@SuppressLint("InflateParams")
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private ArrayList<Alarm> alarms;		
		
		private MyAdapter(Context context, ArrayList<Alarm> alarms) {
			mInflater=LayoutInflater.from(context);
			this.alarms = alarms;
		}

		public void setData(ArrayList<Alarm> alarms) {
			this.alarms = alarms;
		}
		@Override
		public int getCount() {
			return alarms.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Alarm.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			// Inflates only when no recycled view is offered; otherwise it reuses the cached
			// holder.
			if (convertView == null) {
				holder=new ViewHolder();  
          	    convertView = mInflater.inflate(R.layout.alarms_listitem, null);
          	    holder.time_text = (TextView) convertView.findViewById(R.id.time_text);
          	    holder.period_text = (TextView) convertView.findViewById(R.id.period_text);
          	    holder.switch_button = (SwitchButton) convertView.findViewById(R.id.switch_button);
          	    convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			final Alarm item = alarms.get(position);
			String _clockHour = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, item.clockHour, clockHourDefault);
			String _clockMinute = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, item.clockMinute, clockMinuteDefault);
			if((_clockHour.length() > 0) && (_clockMinute.length() > 0)){
				int hour = Integer.valueOf(_clockHour);
				int minute = Integer.valueOf(_clockMinute);
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				
				String str = "";
				
				if (!is24HourFormat) {
					str = df12.format(calendar.getTime());
				} else {
					str = df24.format(calendar.getTime());
				}
				
				holder.time_text.setText(str);
			}
			
			String str="";
			boolean every_day = true;
			boolean is_monday=true; 
			for (int i = 0; i < 7; i++) {
				// Same period rules as in refreshView: every-day label, then working-day label,
				// then the joined day names.
				boolean isOn = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,item.clockPeriod[i], clockPeriodDefault[i]));
				if (isOn) {
					str += getResources().getString(arrTitles[i]) + " ";
					if (is_monday == true) {
						if (i < 5) {
							is_monday = true;
						} else {
							is_monday = false;
						}
					}
				} else {
					every_day = false;
					if (i < 5) {
						is_monday = false;
					}
				}
			}
			if (every_day) {
				holder.period_text.setText(getResources().getString(R.string.setting_notify_alarm_period_every_day));
			}else if (is_monday) {
				holder.period_text.setText(getResources().getString(R.string.setting_notify_alarm_period_working_day));
			}else{
				holder.period_text.setText(str);
			}			
			// Overwrites the switch's view id with the row position.
			holder.switch_button.setId(position);
			Boolean isOn = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, item.clockEnable, clockEnableDefault));
			// The listener is replaced before setChecked, so a recycled row never keeps the
			// previous item's listener. Unlike the listener in refreshView, this one only stores
			// the value and starts no service.
			holder.switch_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@SuppressLint("ShowToast")
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isOn) {
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, item.clockEnable, String.valueOf(isOn));
				}
			});
			holder.switch_button.setChecked(isOn);
			return convertView;
		}	
	}
	/**
	 * One slot: its number from 1 to 4 and the stored key names for enable, hour, minute, smart
	 * value and the seven period entries. The values are read through the helper each time a row
	 * is drawn.
	 */
	private class Alarm{
		private int alarmid;
		private String clockEnable;
		private String clockHour;
		private String clockMinute;
		private String clockSmart;
		private String clockPeriod[];
		
		public Alarm(int alarmid,String clockEnable,String clockHour,String clockMinute,String clockSmart,String[] clockPeriod){
			this.alarmid = alarmid;
			this.clockEnable = clockEnable;
			this.clockHour = clockHour;
			this.clockMinute = clockMinute;
			this.clockSmart = clockSmart;
			// The array is stored by reference, not copied.
			this.clockPeriod = clockPeriod;
		}
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code for request 1, including a cancelled edit, triggers a reload.
		if (requestCode == 1) {
			LoadData(false);		
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
    @Override  
    protected void onDestroy() {  
        super.onDestroy();       
    }
}
