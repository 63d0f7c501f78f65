/*
 * Builds the sport home screen. It shows the total distance and the number of stored workout
 * records for the current user and bound device, details of the two records with the largest keys,
 * and a picker for the workout mode that is handed to the running screen. getRunningTimes reads
 * the records through the SQLite helper, fills both history slots through setHistory and sets the
 * total. It runs when the view is created and again on every resume, so the screen reflects
 * records added elsewhere. currentMode is shared by the picker dialog and jumpToRunning, and
 * item1/item2 link the visible slots to the detail screen.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.BleDeviceItem;
import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.CommonAttributes;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.RunningActivity;
import com.evvivo.ibraceletplus.rungps.RunningDetailActivity;
import com.evvivo.ibraceletplus.rungps.RunningGMapActivity;
import com.evvivo.ibraceletplus.rungps.RunningGMapDetailActivity;
import com.evvivo.ibraceletplus.rungps.RunningHistoryActivity;
import com.evvivo.ibraceletplus.rungps.utils.DateUtil;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryKeyInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryKeyInfos;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import me.imid.view.PullScrollView;

public class PremierSportFragment extends Fragment implements View.OnClickListener {

	/**
	 * The two history slots. Each is paired with item1/item2 below, which getRunningTimes sets to
	 * the record it shows or to null when the slot is hidden.
	 */
	private LinearLayout history_1_ll, history_2_ll;
	private RunningHistoryKeyInfoItem item1;
	private RunningHistoryKeyInfoItem item2;

	/**
	 * Per-slot icon views. The type icon is set from the record's type code, and the device and
	 * GPS badges are toggled by the second switch in setHistory.
	 */
	private ImageView ivType, ivType2;
	private ImageView tv_device, tv_deviceGps;
	private ImageView tv_device2, tv_deviceGps2;

	private TextView tvStartRunning;
	private LinearLayout ll_history_record;
	private LinearLayout ll_running_type;
	private ImageView iv_main_running_type;
	private TextView tv_main_running_type;
	private TextView tv_running_times;
	private TextView tv_distance;

	private TextView distance_unit;

	private TextView sport_title;

	private TextView tv_speed_unit, tv_speed_unit2;

	private TextView tv_date, tv_speed, tv_cal, tv_total_time;
	private TextView tv_date2, tv_speed2, tv_cal2, tv_total_time2;

	private TextView tipsTxt;
	private ImageView arrowImg;

	// 下拉选择跑步类型
	private int currentMode = 1;
	/**
	 * Picker views are looked up again from a freshly inflated layout each time the picker opens,
	 * so they are null until the first jumpToSelectRunningType call.
	 */
	private LinearLayout ll_type_running;
	private LinearLayout ll_type_bycicle;
	private LinearLayout ll_type_climbing;
	private LinearLayout ll_type_walking;
	private TextView tv_select_running;
	private TextView tv_select_bycicle;
	private TextView tv_select_climbing;
	private TextView tv_select_walking;
	private ImageView iv_select_running;
	private ImageView iv_select_bycicle;
	private ImageView iv_select_climbing;
	private ImageView iv_select_walking;
	/**
	 * Holds the most recent picker dialog. refreshSelect_view dismisses it, so any row tap closes
	 * the picker.
	 */
	private Dialog dialog;
	private View running_select_view;

	/**
	 * Read from the stored "DistanceUnit" setting. Values other than 0 and 1 leave the
	 * unit-dependent titles and speed labels at their layout defaults.
	 */
	private int unit = 0; // 表示距离公制还是英制单位 0:公制 1:英制
	/**
	 * Defaults to 65 when no weight is stored. It is used unchanged in the calorie formula for
	 * both unit systems.
	 */
	private float weight; // 用户体重，用于计算卡路里

	/**
	 * Both formats give two decimals with grouping, so 12345.678 becomes "12,345.68" and 0.5
	 * becomes "0.50".
	 */
	DecimalFormat distanceFmt = new DecimalFormat(",##0.00"); // 距离格式化
	DecimalFormat caloriesFmt = new DecimalFormat(",##0.00"); // 卡路里格式化

	/**
	 * Filled by casting the host activity, which throws ClassCastException unless the fragment is
	 * hosted by a PremierMainActivity.
	 */
	private PremierMainActivity mainActivity;

	private PullScrollView PullScrollView;
	private Handler handler;
	private TextView process_tv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Every view used by getRunningTimes and setHistory is bound here before the first
	 * getRunningTimes call, because that call writes into them straight away.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		if (mainActivity == null) {
			mainActivity = (PremierMainActivity) getActivity();
		}

		final View view = inflater.inflate(R.layout.fragment_sport_premier, container, false);
		// Integer.valueOf throws NumberFormatException if the stored setting is not an integer
		// string.
		unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));

		// 获取用户体重
		weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", "65"));
		// 开始跑步
		tvStartRunning = (TextView) view.findViewById(R.id.tvStartRunning);
		// 历史纪录
		ll_history_record = (LinearLayout) view.findViewById(R.id.ll_history_record);
		ll_running_type = (LinearLayout) view.findViewById(R.id.ll_running_type);
		iv_main_running_type = (ImageView) view.findViewById(R.id.iv_main_running_type);
		tv_main_running_type = (TextView) view.findViewById(R.id.tv_main_running_type);
		tv_running_times = (TextView) view.findViewById(R.id.tv_running_times);
		tv_distance = (TextView) view.findViewById(R.id.tv_distance);

		sport_title = (TextView) view.findViewById(R.id.sport_title);

		distance_unit = (TextView) view.findViewById(R.id.distance_unit);

		tv_date = (TextView) view.findViewById(R.id.tv_date);
		tv_date2 = (TextView) view.findViewById(R.id.tv_date2);
		tv_speed = (TextView) view.findViewById(R.id.tv_speed);
		tv_speed2 = (TextView) view.findViewById(R.id.tv_speed2);
		tv_speed_unit = (TextView) view.findViewById(R.id.tv_speed_unit);
		tv_speed_unit2 = (TextView) view.findViewById(R.id.tv_speed_unit2);
		tv_cal = (TextView) view.findViewById(R.id.tv_cal);
		tv_cal2 = (TextView) view.findViewById(R.id.tv_cal2);
		tv_total_time = (TextView) view.findViewById(R.id.tv_total_time);
		tv_total_time2 = (TextView) view.findViewById(R.id.tv_total_time2);
		ivType = (ImageView) view.findViewById(R.id.ivType);
		ivType2 = (ImageView) view.findViewById(R.id.ivType2);
		tv_device = (ImageView) view.findViewById(R.id.tv_device);
		tv_deviceGps = (ImageView) view.findViewById(R.id.tv_deviceGps);
		tv_device2 = (ImageView) view.findViewById(R.id.tv_device2);
		tv_deviceGps2 = (ImageView) view.findViewById(R.id.tv_deviceGps2);
		// The GPS badges start hidden. setHistory shows them only for the type codes that call for
		// it.
		tv_deviceGps.setVisibility(View.GONE);
		tv_deviceGps2.setVisibility(View.GONE);
		history_1_ll = (LinearLayout) view.findViewById(R.id.history_1_ll);
		history_2_ll = (LinearLayout) view.findViewById(R.id.history_2_ll);
		ll_running_type = (LinearLayout) view.findViewById(R.id.ll_running_type);
		tvStartRunning.setOnClickListener(this);
		ll_history_record.setOnClickListener(this);
		ll_running_type.setOnClickListener(this);
		history_1_ll.setOnClickListener(this);
		history_2_ll.setOnClickListener(this);
		// The record count is padded with one space on each side. getRunningTimes also fills the
		// history slots and the total distance as a side effect.
		tv_running_times.setText(" " + getRunningTimes() + " ");
		// The title and both speed labels follow the unit setting. setHistory may set the speed
		// label again for each slot it fills.
		if (unit == 0) {
			sport_title.setText(this.getResources().getString(R.string.sport_sum_distance) + " (" + getResources().getString(R.string.distance_unit_km) + ")");
			tv_speed_unit.setText(R.string.item_history_speed);
			tv_speed_unit2.setText(R.string.item_history_speed);

		} else if (unit == 1) {
			sport_title.setText(this.getResources().getString(R.string.sport_sum_distance) + " (" + getResources().getString(R.string.distance_unit_mile) + ")");
			tv_speed_unit.setText(R.string.item_history_speed_mail);
			tv_speed_unit2.setText(R.string.item_history_speed_mail);

		}

		handler = new Handler();

		arrowImg = (ImageView) view.findViewById(R.id.head_arrowImageView);
		tipsTxt = (TextView) view.findViewById(R.id.head_tipsTextView);
		process_tv = (TextView) view.findViewById(R.id.process_tv);
		PullScrollView = (PullScrollView) view.findViewById(R.id.PullScrollView);
		// The header arrow and tips views are handed to the scroll view, and pulling is then
		// turned off with setNopull(true).
		PullScrollView.setParameter(arrowImg, tipsTxt);
		PullScrollView.setNopull(true);

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Loads every record for the stored user id and the bound device, orders them, fills up to two
	 * slots and the total distance, and returns the record count as a string.
	 */
	private String getRunningTimes() {
		String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
		BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String macAddr = "";
		// With no stored device address, the query uses an empty string. Otherwise the colons are
		// removed before the query. The returned device item itself must not be null.
		if (bleDeviceInfo.getBleDeviceAddress() != null) {
			macAddr = bleDeviceInfo.getBleDeviceAddress().replaceAll(":", "");
		}
		float totalRunningDistance = 0;
		ArrayList<Integer> array = new ArrayList<Integer>();
		RunningHistoryKeyInfos infos = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos2(BleFragmentActivity.iBraceletplusHelper, array, macAddr, uid);
		// 对历史记录排序
		List<RunningHistoryKeyInfoItem> historys = new ArrayList<RunningHistoryKeyInfoItem>();
		// Keys are sorted as strings in ascending order, then each record is inserted at index 0.
		// That reverses the order, so for keys "a", "b", "c" the list becomes c, b, a and index 0
		// holds the largest key.
		HashMap<String, RunningHistoryKeyInfoItem> items2 = infos.getAllItem();
		Object[] toArray = items2.keySet().toArray();
		Arrays.sort(toArray);// 对所有日期按照升序排序
		for (Object key : toArray) {
			RunningHistoryKeyInfoItem runningInfo = null;
			runningInfo = items2.get((String) key);
			historys.add(0, runningInfo);
			// Distances are summed in raw units and divided by 1000 only when shown. For example,
			// 2500 + 3700 gives 6200, which is shown as "6.20".
			totalRunningDistance += runningInfo.totaldistance;
		}
		// A history slot with no record is hidden and its item is cleared, so the click handlers
		// cannot open a record that is no longer listed.
		if (historys.size() == 0) {
			tv_deviceGps.setVisibility(View.GONE);
			tv_deviceGps2.setVisibility(View.GONE);
			history_1_ll.setVisibility(View.INVISIBLE);
			history_2_ll.setVisibility(View.INVISIBLE);
			item1 = null;
			item2 = null;
		} else if (historys.size() == 1) {
			// With exactly one record, only the first slot is filled and the second stays
			// invisible.
			RunningHistoryKeyInfoItem runningInfo = historys.get(0);
			setHistory(runningInfo, ivType, tv_date, tv_speed, tv_speed_unit, tv_cal, tv_total_time, tv_device, tv_deviceGps);
			item1 = runningInfo;
			history_1_ll.setVisibility(View.VISIBLE);
			history_2_ll.setVisibility(View.INVISIBLE);
			item2 = null;
		} else {
			RunningHistoryKeyInfoItem runningInfo = historys.get(0);
			setHistory(runningInfo, ivType, tv_date, tv_speed, tv_speed_unit, tv_cal, tv_total_time, tv_device, tv_deviceGps);
			item1 = runningInfo;
			history_1_ll.setVisibility(View.VISIBLE);
			history_2_ll.setVisibility(View.VISIBLE);
			// With two or more records, only the first two in list order are shown. Any others
			// count only toward the total distance and the returned count.
			RunningHistoryKeyInfoItem runningInfo2 = historys.get(1);
			setHistory(runningInfo2, ivType2, tv_date2, tv_speed2, tv_speed_unit2, tv_cal2, tv_total_time2, tv_device2, tv_deviceGps2);
			item2 = runningInfo2;
		}

		// This value remains only when unit is neither 0 nor 1. Both branches below overwrite it.
		tv_distance.setText(distanceFmt.format(totalRunningDistance * 1.0 / 1000));// 总距离
																					// 浮点型
																					// 换算成千米单位，保留两位小数
		if (unit == 0) {
			tv_distance.setText(distanceFmt.format(totalRunningDistance * 1.0 / 1000));
			distance_unit.setText(getResources().getString(R.string.item_history_distanceUnit));
		} else if (unit == 1) {
			// For imperial units, the distance is scaled by KM2MILE before the division by 1000,
			// and the unit label switches to miles.
			tv_distance.setText(distanceFmt.format(totalRunningDistance * 1.0 * CommonAttributes.KM2MILE / 1000));// 英制单位进行换算
			distance_unit.setText(getResources().getString(R.string.distance_unit_mile));
		}

		// The count covers every loaded record, not just the two that are shown. For example, five
		// records return "5".
		return "" + historys.size();
	}

	/**
	 * Fills one history slot. The caller passes in that slot's views, so the same code serves both
	 * slots.
	 */
	private void setHistory(RunningHistoryKeyInfoItem runningInfo, ImageView ivType, TextView tv_date, TextView tv_speed, TextView tv_speed_unit, TextView tv_cal, TextView tv_total_time, ImageView device,
			ImageView deviceGps) {
		// Several type codes share an icon. A code with no case, such as 11, leaves the icon's
		// background as it was, which may still be the icon of a record shown earlier in this
		// slot.
		switch (runningInfo.type) {
		case 0: // 步行
		case 4: // 步行
		case 35: // 步行
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_walking_w));
			break;
		case 1: // 跑步
		case 5: // 跑步
		case 36: // 跑步
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_running_w));
			break;
		case 2: // 骑行
		case 6: // 骑行
		case 37: // 骑行
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_bycicle_w));
			break;
		case 3: // 爬山
		case 12: // 爬山
		case 38: // 爬山
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_climbing_w));
			break;
		case 7: // 跳舞
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_dancing_w));
			break;
		case 8: // 篮球
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_basketball_w));
			break;
		case 9: // 足球
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_football_w));
			break;
		case 10: // 瑜伽
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_yoga_w));
			break;
		case 14: // 游泳
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_swim_w));
			break;
		case 17: // 跳绳
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_ropeskipping_w));
			break;
		case 20: // 乒乓
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_pingpong_w));
			break;
		case 21: // 羽毛球
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_badminton_w));
			break;
		case 22: // 跑步机
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_treadmill_w));
			break;
		case 23: // 健身
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_fitness_w));
			break;
		case 24: // 动感单车
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_spinning_bike_w));
			break;
		case 25: // 网球
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_tennis_w));
			break;
		case 26: // 排球
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_volleyball_w));
			break;
		case 27: // 保龄球
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_bowling_w));
			break;
		case 28: // 滑雪
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_ski_w));
			break;
		case 29: // 滑板
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_skate_w));
			break;
		case 30: // 攀岩
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_rock_climbing_w));
			break;
		case 31: // 定位支撑
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_flat_panel_support_w));
			break;
		case 32: // 有氧健身
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_aerobics_w));
			break;
		case 33: // 琉球摇摆
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_ryukyu_w));
			break;
		case 34: // 棒球
			ivType.setBackground(this.getResources().getDrawable(R.drawable.icon_baseball_w));
			break;
		default:
			break;
		}
		// 设备与GPS标识
		switch (runningInfo.type) {
		// Types 0 to 3 show neither badge, types 4, 5, 6 and 12 show both, and every other code
		// shows only the device badge.
		case 0:
		case 1:
		case 2:
		case 3:
			device.setVisibility(View.GONE);
			deviceGps.setVisibility(View.GONE);
			break;
		case 4:
		case 5:
		case 6:
		case 12:
			device.setVisibility(View.VISIBLE);
			deviceGps.setVisibility(View.VISIBLE);
			break;
		default:
			device.setVisibility(View.VISIBLE);
			deviceGps.setVisibility(View.GONE);
			break;
		}
		ivType.setVisibility(View.VISIBLE);
		// When app_Language is "0", days 01, 02 and 03 get "st", "nd" and "rd". Every other day,
		// including 21 to 23, uses the item_history_date string. Characters 8-9 are taken as the
		// day and characters 10-15 are appended, so starttime must have at least 16 characters or
		// substring throws.
		if (getString(R.string.app_Language).equalsIgnoreCase("0")) {
			// 英文
			if (runningInfo.starttime.substring(8, 10).equalsIgnoreCase("01")) {
				tv_date.setText(runningInfo.starttime.substring(8, 10) + "st" + runningInfo.starttime.substring(10, 16));
			} else if (runningInfo.starttime.substring(8, 10).equalsIgnoreCase("02")) {
				tv_date.setText(runningInfo.starttime.substring(8, 10) + "nd" + runningInfo.starttime.substring(10, 16));
			} else if (runningInfo.starttime.substring(8, 10).equalsIgnoreCase("03")) {
				tv_date.setText(runningInfo.starttime.substring(8, 10) + "rd" + runningInfo.starttime.substring(10, 16));
			} else {
				tv_date.setText(runningInfo.starttime.substring(8, 10) + getString(R.string.item_history_date) + runningInfo.starttime.substring(10, 16));
			}
		} else {
			tv_date.setText(runningInfo.starttime.substring(8, 10) + getString(R.string.item_history_date) + runningInfo.starttime.substring(10, 16));
		}
		if (unit == 0) {
			// 公制计算
			if (runningInfo.totaldistance != 0) {
				// The pace in seconds per 1000 distance units. totaltime and totaldistance are
				// whole numbers, so the division truncates before the result becomes a double. For
				// example, 1500 and 5000 give 300, shown as 05'00". A value of an hour or more,
				// such as 3725, is shown as 01H 02'05".
				double speed = 1000 * runningInfo.totaltime / runningInfo.totaldistance;// 根据运动距离和运动时长计算运动速度
				if (speed < 60 * 60) {
					tv_speed.setText(String.format("%1$02d'%2$02d\"", (int) (speed / 60), (int) (speed % 60)));// 设置运动速度，以传入配速的秒数作为规范传入进来
				} else {
					tv_speed.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (speed / 60 / 60), (int) (speed % 3600 / 60), (int) (speed % 60)));// 设置运动速度，以传入配速的秒数作为规范传入进来
				}
				tv_speed_unit.setText(R.string.item_history_speed);
			} else {
				// With zero distance the pace would divide by zero, so a fixed zero pace is shown
				// and the unit label keeps whatever it already held.
				tv_speed.setText("00'00\"");
			}
		} else if (unit == 1) {
			// 英制
			if (runningInfo.totaldistance != 0) {
				// Same pace calculation, with the distance first scaled by KM2MILE so the pace is
				// per mile. The hour and minute split works as in the metric branch.
				double speed = 1000 * runningInfo.totaltime / (runningInfo.totaldistance * CommonAttributes.KM2MILE);// 根据运动距离和运动时长计算运动速度
				if (speed < 60 * 60) {
					tv_speed.setText(String.format("%1$02d'%2$02d\"", (int) (speed / 60), (int) (speed % 60)));// 设置运动速度，以传入配速的秒数作为规范传入进来
				} else {
					tv_speed.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (speed / 60 / 60), (int) (speed % 3600 / 60), (int) (speed % 60)));// 设置运动速度，以传入配速的秒数作为规范传入进来
				}
				tv_speed_unit.setText(R.string.item_history_speed_mail);
			} else {
				tv_speed.setText("00'00\"");
			}
		}
		// Calories are the distance divided by 1000, times weight, times RUNNINGCALORIEQUOTE. For
		// example, 5000 with a weight of 65 gives 325 times that factor, formatted to two
		// decimals.
		double calories = runningInfo.totaldistance * 1.0 / 1000 * weight * CommonAttributes.RUNNINGCALORIEQUOTE / 1.0;
		tv_cal.setText(caloriesFmt.format(calories));// 设置运动消耗的卡路里
		tv_total_time.setText(DateUtil.getTime(runningInfo.totaltime));
	}

	/**
	 * Routes taps from the start button, the history entry, the mode row and both history slots.
	 * Other ids are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvStartRunning: // 开始跑步
			jumpToRunning();
			break;
		case R.id.ll_history_record: // 历史记录跳转
			// Passes the history screen the total distance and unit exactly as currently shown,
			// including the chosen unit and formatting.
			Intent intent4 = new Intent(getActivity(), RunningHistoryActivity.class);
			intent4.putExtra("tv_distance", tv_distance.getText().toString());
			intent4.putExtra("distance_unit", distance_unit.getText().toString());
			startActivity(intent4);
			break;
		case R.id.ll_running_type: // 选择跑步类型
			jumpToSelectRunningType();
			break;
		case R.id.history_1_ll: // 历史纪录1
			// item1 or item2 is null while its slot is hidden. The detail launcher returns at once
			// in that case.
			startActivityRunningHistoryDetail(item1);
			break;
		case R.id.history_2_ll: // 历史纪录2
			startActivityRunningHistoryDetail(item2);
			break;
		default:
			break;
		}
	}

	/**
	 * Inflates a new picker on each open. The rows map walking to 0, running to 1, cycling to 2
	 * and climbing to 3, and each tap stores its code in currentMode, then refreshes and closes
	 * the picker.
	 */
	private void jumpToSelectRunningType() {
		running_select_view = this.getActivity().getLayoutInflater().inflate(R.layout.running_type_select, null);
		ll_type_running = (LinearLayout) running_select_view.findViewById(R.id.ll_type_running);
		ll_type_bycicle = (LinearLayout) running_select_view.findViewById(R.id.ll_type_bycicle);
		ll_type_climbing = (LinearLayout) running_select_view.findViewById(R.id.ll_type_climbing);
		ll_type_walking = (LinearLayout) running_select_view.findViewById(R.id.ll_type_walking);
		tv_select_running = (TextView) running_select_view.findViewById(R.id.tv_select_running);
		iv_select_running = (ImageView) running_select_view.findViewById(R.id.iv_select_running);
		tv_select_bycicle = (TextView) running_select_view.findViewById(R.id.tv_select_bycicle);
		iv_select_bycicle = (ImageView) running_select_view.findViewById(R.id.iv_select_bycicle);
		tv_select_climbing = (TextView) running_select_view.findViewById(R.id.tv_select_climbing);
		iv_select_climbing = (ImageView) running_select_view.findViewById(R.id.iv_select_climbing);
		tv_select_walking = (TextView) running_select_view.findViewById(R.id.tv_select_walking);
		iv_select_walking = (ImageView) running_select_view.findViewById(R.id.iv_select_walking);
		// Marks the current mode before the new dialog exists. At this point dialog still refers
		// to the previous picker, or is null on the first open.
		refreshSelect_view();
		ll_type_running.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentMode = 1;
				refreshSelect_view();
			}
		});
		ll_type_bycicle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentMode = 2;
				refreshSelect_view();
			}
		});

		ll_type_climbing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentMode = 3;
				refreshSelect_view();
			}
		});

		ll_type_walking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentMode = 0;
				refreshSelect_view();
			}
		});
		dialog = new Dialog(PremierSportFragment.this.getActivity());
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// requestWindowFeature has to be called before setContentView, or the dialog throws when
		// the feature is requested.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(running_select_view);
		dialog.show();
	}

	/**
	 * Each of the four rows is drawn blue if it matches currentMode and grey otherwise. The main
	 * type icon and label change only for the matching mode, so a value outside 0 to 3 leaves them
	 * unchanged. Dismissing the dialog last closes the picker after any choice.
	 */
	private void refreshSelect_view() {
		if (currentMode == 1) {
			iv_select_running.setImageResource(R.drawable.gps_running_blue);
			tv_select_running.setTextColor(this.getResources().getColor(R.color.text_blue));
			iv_main_running_type.setImageResource(R.drawable.icon_running);
			tv_main_running_type.setText(this.getResources().getString(R.string.running_type_running));
		} else {
			iv_select_running.setImageResource(R.drawable.gps_running_grey);
			tv_select_running.setTextColor(this.getResources().getColor(R.color.text_grey_9));
		}
		if (currentMode == 2) {
			iv_select_bycicle.setImageResource(R.drawable.gps_bycicle_blue);
			tv_select_bycicle.setTextColor(this.getResources().getColor(R.color.text_blue));
			iv_main_running_type.setImageResource(R.drawable.icon_bycicle);
			tv_main_running_type.setText(this.getResources().getString(R.string.running_type_bycicle));
		} else {
			iv_select_bycicle.setImageResource(R.drawable.gps_bycicle_grey);
			tv_select_bycicle.setTextColor(this.getResources().getColor(R.color.text_grey_9));
		}
		if (currentMode == 3) {
			iv_select_climbing.setImageResource(R.drawable.gps_climbing_blue);
			tv_select_climbing.setTextColor(this.getResources().getColor(R.color.text_blue));
			iv_main_running_type.setImageResource(R.drawable.icon_climbing);
			tv_main_running_type.setText(this.getResources().getString(R.string.running_type_climbing));
		} else {
			iv_select_climbing.setImageResource(R.drawable.gps_climbing_grey);
			tv_select_climbing.setTextColor(this.getResources().getColor(R.color.text_grey_9));
		}
		if (currentMode == 0) {
			iv_select_walking.setImageResource(R.drawable.gps_walking_blue);
			tv_select_walking.setTextColor(this.getResources().getColor(R.color.text_blue));
			iv_main_running_type.setImageResource(R.drawable.icon_walking);
			tv_main_running_type.setText(this.getResources().getString(R.string.running_type_walking));
		} else {
			iv_select_walking.setImageResource(R.drawable.gps_walking_grey);
			tv_select_walking.setTextColor(this.getResources().getColor(R.color.text_grey_9));
		}
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Opens the detail screen for one record and copies all of its key fields into the extras. A
	 * null record does nothing.
	 */
	private void startActivityRunningHistoryDetail(RunningHistoryKeyInfoItem item) {
		if (item == null) {
			return;
		}
		Intent intent = new Intent(getActivity(), RunningDetailActivity.class);
		String macId = IBraceletplusSQLiteHelper.getRunningData(null, "addr", "2");
		// The map-based detail screen is chosen only when Google Play services report SUCCESS, the
		// locale country is not "CN" and the stored "addr" value is not "1". Otherwise the plain
		// detail screen opens.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(PremierSportFragment.this.getActivity()) == ConnectionResult.SUCCESS && (!PremierSportFragment.this.getResources().getConfiguration().locale.getCountry().equals("CN")) && (!macId.equals(String.valueOf(1)))) {
			intent = new Intent(getActivity(), RunningGMapDetailActivity.class);
		}
		// 用Bundle携带数据
		Bundle bundle = new Bundle();
		bundle.putString("running_id", item.running_id);
		bundle.putString("starttime", item.starttime);
		bundle.putLong("totaltime", item.totaltime);
		bundle.putLong("totaldistance", item.totaldistance);
		bundle.putLong("pace", item.pace);
		bundle.putInt("totalstep", item.totalstep);
		bundle.putInt("type", item.type);
		bundle.putString("uid", item.uid);
		bundle.putString("macid", item.macid);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recounts and redraws the records on every resume. It skips this while the views are
		// still unbound.
		if (tv_distance != null && tv_running_times != null)
			tv_running_times.setText(" " + getRunningTimes() + " ");
	}

	/**
	 * Starts a workout with the same screen choice as the detail launcher and passes currentMode
	 * as "mode". The mode is 1 unless the picker has changed it.
	 */
	private void jumpToRunning() {
		Intent intent = new Intent(getActivity(), RunningActivity.class);
		String macId = IBraceletplusSQLiteHelper.getRunningData(null, "addr", "2");
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(PremierSportFragment.this.getActivity()) == ConnectionResult.SUCCESS && (!PremierSportFragment.this.getResources().getConfiguration().locale.getCountry().equals("CN")) && (!macId.equals(String.valueOf(1)))) {
			intent = new Intent(getActivity(), RunningGMapActivity.class);
		}
		// 用Bundle携带数据
		Bundle bundle = new Bundle();
		bundle.putInt("mode", currentMode);
		intent.putExtras(bundle);
		startActivity(intent);
	}

}
