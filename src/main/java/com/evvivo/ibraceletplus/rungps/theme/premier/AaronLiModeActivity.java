/*
 * Edits a daily time window (start and end as "HH:mm") and an on/off switch, stored as running
 * data under three "AaronLiModeActivity_*" keys. Two number pickers edit whichever row
 * `choose_layout` selects. Each picker change rewrites that row's text and recomputes the
 * "today/tomorrow" labels in `compare_day`. Saving stores the values, starts `BluetoothLeService`
 * with cmd "setparams" and shows a loading dialog. `receiver` closes that dialog and shows a
 * result alert when a success or error broadcast arrives.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.BluetoothLeService;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.LoadingDialog;

import me.imid.view.SwitchButton;

public class AaronLiModeActivity extends BleFragmentActivity implements
		View.OnClickListener {

	private SwitchButton AaronLi_mode_switch;
	private NumberPicker set_hour, set_min;
	private TextView start_day, start_time, end_day, end_time;
	private int starthour, endhour, startmin, endmin;
	/**
	 * Holds either "start_layout" or "end_layout". Initially the start row is the one the pickers
	 * edit.
	 */
	private String choose_layout = "start_layout";
	private LinearLayout start_layout, end_layout;
	/**
	 * Switch state held in memory. It is written to storage only when Save is pressed.
	 */
	private boolean swich_wurao;
	/**
	 * Non-null only while a save is waiting for its broadcast. The receiver ignores results when
	 * it is null, so a stray broadcast shows no alert.
	 */
	protected LoadingDialog operatingDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService=false;
		setContentView(R.layout.aaronlimodeactivity);
		((LinearLayout) findViewById(R.id.llBack)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.save_layout).setOnClickListener(
				AaronLiModeActivity.this);
		// `initView` must run first, because `initbg` and `initText` use the views it looks up.
		initView();
		initbg(choose_layout);
		initText();
		IntentFilter filter = new IntentFilter();
		filter.addAction("rungps.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS");
		filter.addAction("rungps.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR");
		registerReceiver(receiver, filter);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if(action.equals("rungps.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS")){
		        // Closes the pending dialog and reports success. No alert appears unless a save
		        // started the dialog.
		        if (operatingDialog != null) {
		            operatingDialog.hide();
		            operatingDialog.dismiss();
		            operatingDialog = null;
		            
		            new AlertDialog.Builder(AaronLiModeActivity.this)
		            .setTitle(R.string.app_info)
		            .setMessage(getResources().getString(R.string.action_save_aaronli_success))
		            .setPositiveButton(R.string.action_ok,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		        }
            }else if(action.equals("rungps.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR")){
                if (operatingDialog != null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    operatingDialog = null;
                    
                    new AlertDialog.Builder(AaronLiModeActivity.this)
                    .setTitle(R.string.app_info)
                    .setMessage(getResources().getString(R.string.action_save_aaronli_error))
                    .setPositiveButton(R.string.action_ok,new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            }
		}
	};
	
	@Override
	protected void onDestroy() {
		if (receiver != null)
        {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
	}

	/**
	 * Loads the stored window, or the defaults 22:00 and 07:00. For example, 22:00 gives 1320
	 * minutes and 07:00 gives 420. Because end < start, the end is labelled tomorrow. A stored
	 * value without a colon or with non-numeric parts throws while parsing.
	 */
	private void initText() {
		String start_time_text = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "AaronLiModeActivity_start_time", "22:00");
		start_time.setText(start_time_text);
		String end_time_text = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "AaronLiModeActivity_end_time", "07:00");
		end_time.setText(end_time_text);
		int start = Integer.parseInt(start_time_text.split(":")[0]) * 60
				+ Integer.parseInt(start_time_text.split(":")[1]);
		int end = Integer.parseInt(end_time_text.split(":")[0]) * 60
				+ Integer.parseInt(end_time_text.split(":")[1]);

		if (end < start) {
			end_day.setText(getResources().getString(
					R.string.AaronLi_mode_tomorrow));
			start_day
					.setText(getResources().getString(R.string.AaronLi_mode_today));
		} else {
			end_day.setText(getResources().getString(R.string.AaronLi_mode_today));
			start_day
					.setText(getResources().getString(R.string.AaronLi_mode_today));
		}
		// Pickers start on the start time because the start row is selected first. `setValue` does
		// not fire the change listeners, so the texts are not rewritten here.
		set_hour.setValue(Integer.parseInt(start_time_text.split(":")[0]));
		set_min.setValue(Integer.parseInt(start_time_text.split(":")[1]));

	}

	private void initView() {
		start_layout = (LinearLayout) findViewById(R.id.start_layout);
		start_layout.setOnClickListener(this);
		end_layout = (LinearLayout) findViewById(R.id.end_layout);
		end_layout.setOnClickListener(this);
		start_day = (TextView) findViewById(R.id.start_day);
		start_time = (TextView) findViewById(R.id.start_time);
		end_day = (TextView) findViewById(R.id.end_day);
		end_time = (TextView) findViewById(R.id.end_time);

		AaronLi_mode_switch = (SwitchButton) findViewById(R.id.AaronLi_mode_switch);
		// Seeding from the stored value means saving without touching the switch keeps the old
		// state. A stored value other than "true" (ignoring case) reads as false.
		swich_wurao = Boolean.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper,
						"AaronLiModeActivity_switch", String.valueOf(false)));
		AaronLi_mode_switch.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper,
						"AaronLiModeActivity_switch", String.valueOf(false))));
		AaronLi_mode_switch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						swich_wurao = isChecked;
					}
				});
		set_hour = (NumberPicker) findViewById(R.id.set_hour);
		set_min = (NumberPicker) findViewById(R.id.set_min);

		// Hours run from 0 to 23 and minutes from 0 to 59, so the text built from them always
		// parses back in `compare_day`.
		set_hour.setMaxValue(23);
		set_hour.setMinValue(0);
		set_min.setMinValue(0);
		set_min.setMaxValue(59);
		// Blocking descendant focus stops the picker's inner text field from taking focus, so
		// values change only by scrolling.
		set_hour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		set_min.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		set_hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				// Both pickers are read, not just `newVal`, so a change to either one yields the
				// full time. Padding turns hour 7 and minute 5 into "07:05", the same format that
				// `initText` reads and Save stores.
				int hour = set_hour.getValue();
				int min = set_min.getValue();
			    String hours, mins;

				if (hour < 10) {
				    hours = "0" + hour;
				} else {
                    hours = "" + hour;
				}
				
				if (min < 10) {
				    mins = "0" + min;
                } else {
                    mins = "" + min;
                }
				
				// Writes only to the selected row. The other row keeps its text.
				if ("start_layout".equals(choose_layout)) {
					start_time.setText(hours + ":" + mins);
				} else {
					end_time.setText(hours + ":" + mins);
				}

				compare_day();

			}
		});
		// Same as the hour listener, so both pickers update the selected row identically.
		set_min.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				int hour = set_hour.getValue();
				int min = set_min.getValue();
                String hours, mins;

                if (hour < 10) {
                    hours = "0" + hour;
                } else {
                    hours = "" + hour;
                }
                
                if (min < 10) {
                    mins = "0" + min;
                } else {
                    mins = "" + min;
                }
                
                if ("start_layout".equals(choose_layout)) {
                    start_time.setText(hours + ":" + mins);
                } else {
                    end_time.setText(hours + ":" + mins);
                }

				compare_day();

			}
		});
	}

	
	/**
	 * Compares the two shown times in minutes since midnight. For example, 23:30 (1410) to 00:15
	 * (15) marks the end tomorrow. Equal times, such as 08:00 to 08:00, count as the same day and
	 * both read today.
	 */
	protected void compare_day() {
		String start_time_text = start_time.getText().toString();
		String end_time_text = end_time.getText().toString();

		int start = Integer.parseInt(start_time_text.split(":")[0]) * 60
				+ Integer.parseInt(start_time_text.split(":")[1]);
		int end = Integer.parseInt(end_time_text.split(":")[0]) * 60
				+ Integer.parseInt(end_time_text.split(":")[1]);
		if (end < start) {
			end_day.setText(getResources().getString(
					R.string.AaronLi_mode_tomorrow));
			start_day
					.setText(getResources().getString(R.string.AaronLi_mode_today));
		} else {
			end_day.setText(getResources().getString(R.string.AaronLi_mode_today));
			start_day
					.setText(getResources().getString(R.string.AaronLi_mode_today));
		}

	}

	@Override
	public void onClick(View v) {
		// The texts are read before the switch, so Save stores exactly what is on screen.
		String start_time_text = start_time.getText().toString();
		String end_time_text = end_time.getText().toString();
		switch (v.getId()) {
		case R.id.start_layout:
			choose_layout = "start_layout";
			initbg(choose_layout);
			// Loads the chosen row's time into the pickers so that further scrolling continues
			// from it.
			set_hour.setValue(Integer.parseInt(start_time_text.split(":")[0]));
			set_min.setValue(Integer.parseInt(start_time_text.split(":")[1]));
			break;
		case R.id.end_layout:
			choose_layout = "end_layout";
			initbg(choose_layout);
			set_hour.setValue(Integer.parseInt(end_time_text.split(":")[0]));
			set_min.setValue(Integer.parseInt(end_time_text.split(":")[1]));
			break;

		case R.id.save_layout:
			// All three values are stored before the service is started with "setparams".
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"AaronLiModeActivity_switch", String.valueOf(swich_wurao));
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"AaronLiModeActivity_start_time", start_time_text);
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"AaronLiModeActivity_end_time", end_time_text);

			Intent bluetoothServiceIntent = new Intent(this,
					BluetoothLeService.class);
			Bundle b = new Bundle();
			b.putString("cmd", "setparams");
			bluetoothServiceIntent.putExtras(b);
			bluetoothServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startService(bluetoothServiceIntent);

			// The dialog is assigned within this click. The receiver runs on the main thread, so a
			// result cannot be handled before this assignment.
			operatingDialog = new LoadingDialog(AaronLiModeActivity.this);
			operatingDialog.setTips(getResources().getString(R.string.action_save_aaronli));
			// Outside taps do not close the dialog. It waits for one of the two broadcasts.
			operatingDialog.setCanceledOnTouchOutside(false);
			operatingDialog.show();
			break;
		}

	}

	/**
	 * Highlights the selected row and shows the other row on white with `alarm_text` colours. Any
	 * value other than "start_layout" highlights the end row.
	 */
	private void initbg(String choose_layout2) {
		if ("start_layout".equals(choose_layout2)) {
			start_layout.setBackgroundColor(getResources().getColor(
					R.color.AaronLi_mode_item_bg));
			start_day.setTextColor(getResources().getColor(
					R.color.setting_item_bg));
			start_time.setTextColor(getResources().getColor(
					R.color.setting_item_bg));
			end_layout.setBackgroundColor(getResources()
					.getColor(R.color.white));
			end_day.setTextColor(getResources().getColor(R.color.alarm_text));
			end_time.setTextColor(getResources().getColor(R.color.alarm_text));

		} else {
			end_layout.setBackgroundColor(getResources().getColor(
					R.color.AaronLi_mode_item_bg));
			end_day.setTextColor(getResources().getColor(R.color.setting_item_bg));
			end_time.setTextColor(getResources().getColor(R.color.setting_item_bg));
			start_layout.setBackgroundColor(getResources().getColor(
					R.color.white));
			start_day.setTextColor(getResources().getColor(R.color.alarm_text));
			start_time.setTextColor(getResources().getColor(R.color.alarm_text));

		}
	}

}
