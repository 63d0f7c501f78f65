/*
 * Shows the record screen for the bound band and current user: activity, sleep and health charts,
 * plus step, distance, calorie and sleep totals, all read through the shared SQLite helper.
 * onCreateView reads the user id and band address. init then sets curDate to today, fills the
 * totals and averages in getChartData, wires every control in initUI, loads running sessions into
 * hmRhkii and lets refreshData rebuild the eight charts through newRefreshChartData. The calendar,
 * arrows, tabs and zoom icons change curDate, endTime or chart_period and then recompute.
 * getChartData must run before refreshData when the date moves, because the chart builder reads
 * the totals it writes. A receiver registered in initUI and unregistered in onDestroy reacts to
 * connection and device-version broadcasts.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.BleDeviceItem;
import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.HealthDataHistoryInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.HealthHistoryItem;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryKeyInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.ScreenShot;
import com.evvivo.ibraceletplus.rungps.utils.SleepHistoryItem;
import com.evvivo.ibraceletplus.rungps.utils.SportHistoryItem;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;
import com.evvivo.ibraceletplus.rungps.widget.newChartEntity;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Fragment that expects PremierMainActivity as its host: onCreateView casts getActivity() to that
 * type, and the code reaches the database helper through a static field of that class.
 */
public class PremierRecordFragment extends Fragment {

	protected static final String TAG = "PremierRecordFragment";

	public static final String ARG_ITEM_ID = "item_id";

	private DupChartView chartView;
	private View mRootView;

	LayoutInflater mInflater;
	/*头部日期*/
	private MaterialCalendarView widget ;
	private Animation loadImageAnimation;
	private RelativeLayout rl_date;
	private TextView date_text, Triangle_text;// 头部日期
	/**
	 * Selected day as yyyy-MM-dd. Every query range, title, slot index and total is worked out
	 * from it. The calendar and the previous and next arrows rewrite it.
	 */
	private String curDate; // 当前日期

	/*用户Id，当前固件连接的Mac地址*/
	private String uid = "";
	/**
	 * Band address with its colons removed, so 01:02:03:04:05:06 becomes 010203040506. It is empty
	 * when no address is stored. Together with uid it keys every history query, and refreshData
	 * reads it again on each call.
	 */
	private String macid = "";

	/**
	 * Lower bound of the week, month and year queries, taken from getStartTime by refreshData. The
	 * day period leaves it unchanged, so it keeps the value from the last non-day refresh.
	 */
	private String startPastTime;// 开始日期
	/**
	 * Upper bound of the week, month and total queries. Each navigation handler sets it equal to
	 * curDate, and getChartData and the chart builder read it.
	 */
	private String endTime;// 结束日期

	/* 每个图表布局 */
	private LinearLayout new_temperature,new_bloodpressure,new_bloodoxygen;

	/*温度，心率，血氧,血压的最新值，时间*/
	private String temperature, lastDataTime_temperature;
	private String heartRate, lastDataTime_heartRate;
	private String bloodoxygen,lastDataTime_bloodoxygen;
	private String bloodPressure, lastDataTime_bloodpressure;

	/*上次同步时间*/
	private String lastReadTime;

	/*历史记录展示数据的选择,年周月日，居中图标的切换*/
	private ImageView ivHistoryPrePage, ivHistoryNextPage;
	private LinearLayout ll_history_year, ll_history_month, ll_history_week, ll_history_day;
	private TextView tv_history_date, year_text, month_text, week_text, day_text;
	private View year_index, month_index, week_index, day_index;

	/**
	 * Zoom lets the activity charts go from 1 to 4 and the sleep charts from 1 to 3; the zoom
	 * handlers and changePeriodType enforce these limits.
	 */
	private int chart_period = 1;//1.天 2.周 3.月 4.年

	/*选择区域
	* 运动类型：活动，步数，卡路里，距离，睡眠（总的，浅，深，极浅,清醒）
	 */
	private int chart_activity_type = 0;

	/*运动类型或者睡眠类型*/
	private int chart_activity = 0;

	/**
	 * 改变视图时 需要的View对象 图表 布局 ChartView
	 */
	private LinearLayout layout_chart;
	/**
	 * Zoom in moves to a shorter period (lower chart_period) and zoom out to a longer one.
	 * changePeriodType swaps their icons to the disabled image at each end of the range.
	 */
	private ImageView ivZoomIn, ivZoomOut;

	/**
	 * Built by getMonthItemIndex with keys "1" to "12". Key "1" is the month eleven months before
	 * curDate's month and key "12" is curDate's month. Each value is the count of daily sleep rows
	 * in that month, stored as a string; getTotalyear parses and sums all twelve.
	 */
	private Map<String, String> indexMonthSleep;// value:总的天数
	/**
	 * Same layout as indexMonthSleep, but each value counts only the daily sport rows with
	 * non-zero steps. getTotalyear divides the yearly totals by the sum of these counts.
	 */
	private Map<String, String> indexMonthSport;// value:总的天数

	/*获取屏幕的宽，高，以及新建一个布局*/
	private int screenWidth; // 屏幕宽
	private int screenHeight; // 屏幕高
	/**
	 * Chart height in dp: 35 percent of the screen height in pixels divided by the density. The
	 * chart touch handler also uses it as the vertical drag distance that gives scrolling back to
	 * the ScrollView.
	 */
	private int chartHeight; // 图表高
	/*给图表加一个滚动的Scrollview*/
	ScrollView scrollView;


	/*获取用户的日期存储表，蓝牙状态，还有手机上的运动统计数据*/
	private IBraceletplusSQLiteHelper iBraceletplusHelper;

	/**
	 * Host activity, set in onCreateView. onDestroy unregisters the receiver through it, so it
	 * must be non-null by then.
	 */
	private PremierMainActivity mainActivity;

	/**
	 * The next three fields are the day, month and year formatted from curDate in initUI; they
	 * feed the day title built there.
	 */
	private String chart_day;
	private String chart_month;
	private String chart_year;

	/*蓝牙状态变化和获取到设备版本的广播*/
	BroadcastReceiver receiver_record = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// These action strings must match the two actions initUI adds to the IntentFilter.
			// When the intent carries no state extra, the state defaults to 0 and is handled as
			// disconnected.
			if (action.equals("rungpsBLESTATECHANGED_BROADCAST")) {
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
			} else if (action.equals("rungpsACTION_NOTIFY_GET_DEVICEVERSION")) {
				// A device version has arrived, so the health panels are shown or hidden again for
				// the new model string.
				initShowView();
			}
		}
	};

	/*上次移动的X值，Y值*/
	private float startX = 0;
	/**
	 * Touch start point shared by every chart's touch listener. It is overwritten on each
	 * ACTION_DOWN, so only the latest finger-down counts when deciding who keeps the gesture.
	 */
	private float startY = 0;

	/**
	 * Kept in step with the triangle glyph when the calendar is opened or collapsed.
	 */
	private boolean isShowCalendar=false;

	private ImageView ivChangeRecordType;

	/**
	 * Sleep averages in minutes per row with data. The day value divides by hourly rows; week and
	 * month divide by daily rows; year divides by the summed day counts in indexMonthSleep.
	 * getChartData and its helpers reset and refill them.
	 */
	private int Total_day_averageData;//总睡眠总平均值
	private int Deep_day_averageData;
	private int Total_week_averageData;
	private int Deep_week_averageData;
	private int Total_month_averageData;
	private int Deep_month_averageData;
	private int Total_year_averageData;
	private int Deep_year_averageData;

	/**
	 * Sleep totals in minutes (summed seconds divided by 60). Total is deep plus light plus
	 * extremely light; awake time is left out.
	 */
	private int Chart_Total_day;
	private int Chart_Total_week;
	private int Chart_Total_month;
	private int Chart_Total_year;
	private int Chart_Deep_day;
	private int Chart_Deep_week;
	private int Chart_Deep_month;
	private int Chart_Deep_year;

	/*
	* 活动的天，周，月，年统计数据
	*  */
	private int Chart_Dis;
	/**
	 * Step totals and the distance and calories derived from them through
	 * BleFragmentActivity.calcDistance and calcCalorie. The week, month and year values cover the
	 * same ranges as the week, month and year charts.
	 */
	private int Chart_Dis_year;
	private int Chart_Dis_month;
	private int Chart_Dis_week;
	private int Chart_Step;
	private int Chart_Step_year;
	private int Chart_Step_month;
	private int Chart_Step_week;
	private int Chart_Cal;
	private int Chart_Cal_year;
	private int Chart_Cal_month;
	private int Chart_Cal_week;
	/*年周月的数据*/
	private int step_year_total, step_month_total, step_week_total;
	private int dis_year_total, dis_month_total, dis_week_total;
	private int cal_year_total, cal_month_total, cal_week_total;

	/*
	* 平均数据
	*  */
	private int Steps_year_averageData;
	/**
	 * Activity averages. getChartData writes them first; the week, month and year branches of
	 * newRefreshChartData may write them again, adding running-session totals to the divided sum.
	 */
	private int Dis_year_averageData;
	private int Cal_year_averageData;
	private int Steps_day_averageData;
	private int Dis_day_averageData;
	private int Cal_day_averageData;
	private int Steps_week_averageData;
	private int Dis_week_averageData;
	private int Cal_week_averageData;
	private int Steps_month_averageData;
	private int Dis_month_averageData;
	private int Cal_month_averageData;

	/**
	 * Parses the yyyy-MM-dd HH:mm:ss keys of hmRhkii, which the chart builder needs to place each
	 * session into an hour, day or month slot.
	 */
	private SimpleDateFormat sdfYMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private SimpleDateFormat sdfYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private SimpleDateFormat sdfYM = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
	private SimpleDateFormat sdfY = new SimpleDateFormat("yyyy", Locale.getDefault());
	/**
	 * Running-session summaries keyed by their start time as yyyy-MM-dd HH:mm:ss. initSport loads
	 * them, and each chart period adds their step, distance and calorie totals into its slots on
	 * top of the band's own rows.
	 */
	private HashMap<String, RunningHistoryKeyInfoItem> hmRhkii = new HashMap<>();

	//图片的分享在 ScreenShot里面完成
	private ImageView share_image;

	private TextView tvTotalSteps;
	private TextView tvTotalDistance;
	private TextView tvTotalCalories;
	private TextView tvTotalSleep;
	private TextView tvTotalSleepExtremelyLight;
	private TextView tvTotalSleepLight;
	private TextView tvTotalSleepDeep;

	/**
	 * Sync panel whose clickability follows the connection state; onNotifyBleState null-checks it
	 * before each use.
	 */
	private LinearLayout llSyncBandData;

	@Override
	public void onDestroy() {
		// Undoes the registerReceiver call made in initUI. Because initUI can run more than once,
		// only one registration is removed here.
		mainActivity.unregisterReceiver(receiver_record);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment adds no options-menu items.
		setHasOptionsMenu(false);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A host of any other type throws ClassCastException here.
		mainActivity = (PremierMainActivity) getActivity();

		// Without a host there is no root view, so nothing below would work; returning null leaves
		// the fragment with no view.
		if(mainActivity==null)
			return null;

		// 加载布局
		mRootView = inflater.inflate(R.layout.fragment_record_premier, container, false);
		/*通过从数据库获得到的蓝牙连接状态，获取收集回来的数据 userid*/
		uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		/*当前的用户是否绑定了设备*/
		 macid="";
		// A device with no stored address leaves macid empty, so the queries below match rows
		// saved with an empty address.
		BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		if(bleDeviceInfo.getBleDeviceAddress()!=null)
			macid = bleDeviceInfo.getBleDeviceAddress().replaceAll(":", "");
		// init must run before the date header is set, because it assigns curDate. It also runs
		// initUI, which finds day_text and the other views that initCalendar's date listener
		// touches.
		init();
		/*
		分享按钮
		*/
		share_image = (ImageView) mRootView.findViewById(R.id.share_image);
		// The share button hands the whole host activity to ScreenShot, which takes the picture
		// and shares it.
		share_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScreenShot.share(mainActivity,"");
			}
		});
		/*点击下小三角形时候的动作*/
		rl_date = (RelativeLayout) mRootView.findViewById(R.id.rl_date);

		rl_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Visible means the calendar is open: it is collapsed with the up animation (flag
				// 1) and the glyph changes. Otherwise it is opened with flag 2.
				if (widget.getVisibility() == View.VISIBLE) {
					isShowCalendar = false;
					// 当前是显示状态,那就隐藏,改变箭头向下
					Triangle_text.setText("\u25b3"); // 下三角
					// 伸缩动画
					setLlDateVisible(1);
				} else {
					isShowCalendar = true;
					Triangle_text.setText("\u25bd"); // 上三角
					setLlDateVisible(2);
				}
			}
		});

		/*默认日期收缩起来*/
		date_text = (TextView) mRootView.findViewById(R.id.date_text);
		Triangle_text = (TextView) mRootView.findViewById(R.id.Triangle_text);
		// curDate is already set by init at this point, so the header shows today on first
		// display.
		date_text.setText(curDate);
		Triangle_text.setText("\u25b3");// 上三角

		// The calendar needs mRootView, and its listener needs the period views that initUI found.
		initCalendar();// 日历

		new_temperature = (LinearLayout) mRootView.findViewById(R.id.new_temperature);
		new_bloodpressure = (LinearLayout) mRootView.findViewById(R.id.new_bloodpressure);
		new_bloodoxygen = (LinearLayout) mRootView.findViewById(R.id.new_bloodoxygen);

		// Hides all three health panels, then shows those that match the stored device version.
		// The same method runs again on the device-version broadcast.
		initShowView();

		return mRootView;
	}


	private void initSport() {
		// Loads every running-session summary for the current band and user into hmRhkii. It runs
		// once, from init, so sessions stored afterwards are not in the map while this fragment
		// lives.
		hmRhkii = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos2(null, new ArrayList<>(), macid, uid).getAllItem();
	}


	private void initShowView() {

		// All three panels start hidden, so a missing or malformed version string leaves them all
		// hidden.
		new_temperature.setVisibility(View.GONE);
		new_bloodpressure.setVisibility(View.GONE);
		new_bloodoxygen.setVisibility(View.GONE);

		String model = mainActivity.getdeviceVersion();
		// The version must be exactly 12 characters. Characters 4 to 7 choose the model: "W4S_"
		// shows temperature, "W6S" shows blood pressure and adds blood oxygen for "W6SB", "W7S"
		// shows both, and a "W6_" prefix or any other value shows none.
		if(model!=null && model.length()==12){

			model = model.substring(4,8);
			if(model.equalsIgnoreCase("W4S_")){
				new_temperature.setVisibility(View.VISIBLE);
			}
			else if(model.startsWith("W6_")){
			}else if (model.startsWith("W6S")) {
				new_bloodpressure.setVisibility(View.VISIBLE);
				if (model.startsWith("W6SB")) {
					new_bloodoxygen.setVisibility(View.VISIBLE);
				}
			} else if (model.startsWith("W7S")) {
				new_bloodpressure.setVisibility(View.VISIBLE);
				new_bloodoxygen.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * onCreate执行完成后执行初始化日历
	 */
	private void initCalendar() {
		// The calendar starts on today, single selection, month layout, and stays hidden until the
		// header is tapped.
		widget = (MaterialCalendarView) mRootView.findViewById(R.id.calendarView);
		widget.setBackgroundColor(getResources().getColor(R.color.white));
		widget.setArrowColor(getResources().getColor(R.color.text_grey));
		// material-calendarview 1.4.3 has no header colour setter; its top bar is transparent and shows the white set above.
		widget.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
		widget.setSelectionColor(getResources().getColor(R.color.text_blue));
		widget.setTileHeight(90);
		widget.setSelectedDate(Calendar.getInstance().getTime());
		// Month mode is committed through the state builder; the earlier setters only change
		// colours, tile height and selection.
		widget.state().edit().setCalendarDisplayMode(CalendarMode.MONTHS).commit();
		widget.setVisibility(View.GONE);
		/*
		* 点击某一天的时候不需要日历，向上收缩即可
		*  */
		widget.setOnDateChangedListener(new OnDateSelectedListener() {
			@Override
			public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
				// Only a new selection acts, not a deselection. The picked day becomes curDate and
				// endTime, getChartData recomputes the totals for it, and then initUI runs again.
				// That run re-finds the views, re-attaches every listener, rebuilds the day title
				// and registers receiver_record once more.
				if (selected) {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					String dateS = format.format(date.getDate());
					curDate = dateS;
					endTime = dateS;
					getChartData();
					initUI();

					// A calendar pick always returns to the day period and highlights the day tab,
					// matching the day tab's own handler, and then refreshData draws the charts
					// for the new date.
					chart_period = 1;
					day_text.setTextColor(getResources().getColor(R.color.text_blue));
					week_text.setTextColor(getResources().getColor(R.color.text_grey));
					month_text.setTextColor(getResources().getColor(R.color.text_grey));
					year_text.setTextColor(getResources().getColor(R.color.text_grey));

					year_index.setBackgroundColor(getResources().getColor(R.color.transparent));
					month_index.setBackgroundColor(getResources().getColor(R.color.transparent));
					week_index.setBackgroundColor(getResources().getColor(R.color.transparent));
					day_index.setBackgroundColor(getResources().getColor(R.color.text_blue));
					refreshData();

					// The calendar is collapsed only when it is open, and the header then shows
					// the new curDate.
					if(widget.getVisibility()==View.VISIBLE){
						// 当前是显示状态,那就隐藏,改变箭头向下
						isShowCalendar = false;
						Triangle_text.setText("\u25b3"); // 下三角
						// 伸缩动画
						setLlDateVisible(1);
					}
					date_text.setText(curDate);
				}
			}
		});

	}

	/*向上，向下图标的变化*/
	public void setLlDateVisible(int flag) {
		// Flag 1 plays btn_up and hides the calendar in onAnimationEnd, so the widget stays
		// visible while the animation runs. Any other flag plays btn_down and makes it visible at
		// once.
		if (flag == 1) {
			loadImageAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.btn_up);
			widget.startAnimation(loadImageAnimation);
			loadImageAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					widget.setVisibility(View.GONE);
				}
			});
		} else {
			loadImageAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.btn_down);
			// Inverts whatever fill-after value the btn_down resource defines before the animation
			// starts.
			loadImageAnimation.setFillAfter(!loadImageAnimation.getFillAfter());
			widget.startAnimation(loadImageAnimation);
			widget.setVisibility(View.VISIBLE);
		}
	}


	private void init() {
		// 获取当前日期
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		// curDate and endTime both start as today, so every range initially ends today.
		curDate = dateFormat.format(date);
		endTime = dateFormat.format(Calendar.getInstance().getTime());

		// Totals are computed first, then the shared helper is taken, the views are wired and
		// sessions are loaded. refreshData comes last because it needs hmRhkii and the views that
		// initUI finds.
		getChartData();
		initDb();
		// 初始化
		initUI();
		initSport();
		refreshData();
	}

	private void initDb() {

		// Reuses the static helper held by PremierMainActivity instead of opening a database here.
		iBraceletplusHelper = PremierMainActivity.iBraceletplusHelper;
	}

	private void initUI() {
		/* 运动统计数据 */
		tvTotalSteps = (TextView) mRootView.findViewById(R.id.tvTotalSteps);
		tvTotalDistance = (TextView) mRootView.findViewById(R.id.tvTotalDistance);
		tvTotalCalories = (TextView) mRootView.findViewById(R.id.tvTotalCalories);
		tvTotalSleep = (TextView) mRootView.findViewById(R.id.tvTotalSleep);
		tvTotalSleepDeep = (TextView) mRootView.findViewById(R.id.tvTotalSleepDeep);
		tvTotalSleepLight = (TextView) mRootView.findViewById(R.id.tvTotalSleepLight);
		tvTotalSleepExtremelyLight = (TextView) mRootView.findViewById(R.id.tvTotalSleepExtremelyLight);

		/*获取手机屏幕的宽度和高度*/
		DisplayMetrics dm = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		Log.i("Main", "Width = " + screenWidth);
		Log.i("Main", "Height = " + screenHeight);

		float scaleDensity = getResources().getDisplayMetrics().density;
		// Example: a 1920-pixel-high screen at density 3 gives 1920 times 0.35, which is 672
		// pixels, divided by 3 for 224 dp.
		chartHeight = (int) ((screenHeight * 0.35) / scaleDensity);


		final LinearLayout llDailyCmdPanel = (LinearLayout) mRootView.findViewById(R.id.llDailyCmdPanel);
		final LinearLayout llSleepCmdPanel = (LinearLayout) mRootView.findViewById(R.id.llSleepCmdPanel);

		/*高亮图标*/
		final LinearLayout new_activity = (LinearLayout) mRootView.findViewById(R.id.new_activity);
		final LinearLayout new_step0 = (LinearLayout) mRootView.findViewById(R.id.new_step0);
		final LinearLayout new_calorie = (LinearLayout) mRootView.findViewById(R.id.new_calorie);
		final LinearLayout new_distance = (LinearLayout) mRootView.findViewById(R.id.new_distance);

		ivChangeRecordType = (ImageView) mRootView.findViewById(R.id.ivChangeRecordType);
		ivChangeRecordType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between activity mode (0) and sleep mode (1). Each switch resets to the
				// day period, sets chart_activity_type to 0 or 4, and recolours the four legend
				// tiles to that mode's chart colours.
				switch (chart_activity) {
					case 0:
						chart_activity = 1;
						chart_period = 1;
						chart_activity_type = 4;
						// updateMainActionUI calls changePeriodType, which calls refreshData, so
						// this one call rebuilds the title, the zoom icons and every chart.
						updateMainActionUI(chart_activity, chart_period, curDate);
						llDailyCmdPanel.setVisibility(View.GONE);
						llSleepCmdPanel.setVisibility(View.GONE);
						ivChangeRecordType.setImageResource(R.drawable.record_type_sleep);
						new_activity.setBackgroundResource(R.color.chart_TOTAL);
						new_step0.setBackgroundResource(R.color.chart_DEEP);
						new_calorie.setBackgroundResource(R.color.chart_LIGHT);
						new_distance.setBackgroundResource(R.color.chart_SLEEP_EXTREMELY_LIGHT);
						break;
					case 1:
						chart_activity = 0;
						chart_period = 1;
						chart_activity_type = 0;
						updateMainActionUI(chart_activity, chart_period, curDate);
						// Both command panels are hidden in either mode.
						llDailyCmdPanel.setVisibility(View.GONE);
						llSleepCmdPanel.setVisibility(View.GONE);
						ivChangeRecordType.setImageResource(R.drawable.record_type_activity);
						new_activity.setBackgroundResource(R.color.chart_ACTIVITY);
						new_step0.setBackgroundResource(R.color.chart_STEPS);
						new_calorie.setBackgroundResource(R.color.chart_CALORIES);
						new_distance.setBackgroundResource(R.color.chart_DISTANCE);
						break;
				}
			}
		});

		ivZoomIn = (ImageView) mRootView.findViewById(R.id.ivZoomIn);
		ivZoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zoom in stops at the day period in both modes. changePeriodType refreshes, and
				// updateMainActionUI calls it again, so each tap rebuilds the charts twice.
				switch (chart_activity) {
					case 0:
						if (chart_period > 1) {
							chart_period--;
							changePeriodType(chart_period);
							updateMainActionUI(chart_activity, chart_period, curDate);
						}
						break;
					case 1:
						if (chart_period > 1) {
							chart_period--;
							changePeriodType(chart_period);
							updateMainActionUI(chart_activity, chart_period, curDate);
						}
						break;
				}
			}
		});
		ivZoomOut = (ImageView) mRootView.findViewById(R.id.ivZoomOut);
		ivZoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Activity mode can zoom out to the year (4), while sleep mode stops at the month
				// (3), matching the disabled zoom-out icon that changePeriodType shows.
				switch (chart_activity) {
					case 0:
						if (chart_period < 4) {
							chart_period++;
							changePeriodType(chart_period);
							updateMainActionUI(chart_activity, chart_period, curDate);
						}
						break;
					case 1:
						if (chart_period < 3) {
							chart_period++;
							changePeriodType(chart_period);
							updateMainActionUI(chart_activity, chart_period, curDate);
						}
						break;
				}
			}
		});

		SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfMonth = new SimpleDateFormat("yyyy-MM");
		SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");

		// Parsing and formatting curDate again gives normalised day, month and year strings for
		// the title.
		Date now = sdfDay.parse(curDate, new ParsePosition(0));
		chart_day = sdfDay.format(now);
		chart_month = sdfMonth.format(now);
		chart_year = sdfYear.format(now);


		String[] fullDate = chart_day.split("-");
		tv_history_date = (TextView) mRootView.findViewById(R.id.tv_history_date);

		// The day title is built from the day, the month name and the year. getMonthDes takes a
		// zero-based month, so a month field of "03" gives index 2.
		String tmp = String.format(getResources().getString(R.string.chart_nav_day_format), fullDate[2], getResources().getString(SysUtils.getMonthDes(Integer.valueOf(fullDate[1]) - 1)), fullDate[0]);
		tv_history_date.setText(tmp);

		// Each initUI run returns to the day period, including the run that follows a calendar
		// pick.
		chart_period = 1;

		ivHistoryPrePage = (ImageView) mRootView.findViewById(R.id.ivHistoryPrePage);
		ivHistoryNextPage = (ImageView) mRootView.findViewById(R.id.ivHistoryNextPage);
		ivHistoryPrePage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Previous steps curDate back by one day, seven days, one month or one year
					// for the current period. Calendar.add clamps the day of month, so the 31st
					// moved back one month becomes the last day of a 30-day month.
					switch (chart_period) {
						case 1:// 日
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

							Date oDate = simpleDateFormat.parse(curDate);
							Calendar cal = Calendar.getInstance();
							cal.setTime(oDate);
							cal.add(Calendar.DATE, -1);
							Date preDate = cal.getTime();

							curDate = simpleDateFormat.format(preDate);
							break;
						case 2:// 周
							SimpleDateFormat simpleDateFormatW = new SimpleDateFormat("yyyy-MM-dd");
							Calendar calW = Calendar.getInstance();
							calW.setTime(simpleDateFormatW.parse(curDate));
							calW.add(Calendar.DATE, -7);
							curDate = simpleDateFormatW.format(calW.getTime());
							break;
						case 3:// 月
							SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd");

							Date oDate1 = simpleDateFormat1.parse(curDate);
							Calendar cal1 = Calendar.getInstance();
							cal1.setTime(oDate1);
							cal1.add(Calendar.MONTH, -1);
							Date preDate1 = cal1.getTime();

							curDate = simpleDateFormat1.format(preDate1);
							break;
						case 4:// 年
							SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");

							Date oDate2 = simpleDateFormat2.parse(curDate);
							Calendar cal2 = Calendar.getInstance();
							cal2.setTime(oDate2);
							cal2.add(Calendar.YEAR, -1);
							Date preDate2 = cal2.getTime();

							curDate = simpleDateFormat2.format(preDate2);
							break;
					}
					// Data is refreshed before the title so the title shows the date the charts
					// were built for; the totals and the ranges' end follow the new date, as for a
					// date picked on the calendar.
					endTime = curDate;
					getChartData();
					refreshData();
					updateMainActionUI(chart_activity, chart_period, curDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});

		ivHistoryNextPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

					// Now, used as the upper bound that the forward steps below are clamped to.
					Date tampDate = new Date();
					Calendar tempCal = Calendar.getInstance();
					tempCal.setTime(tampDate);

					switch (chart_period) {
						// The day step is not clamped; updateMainActionUI hides this arrow when
						// curDate is today, so it cannot be tapped past today from the day view.
						case 1:// 日
							Date oDate = simpleDateFormat.parse(curDate);
							Calendar cal = Calendar.getInstance();
							cal.setTime(oDate);
							cal.add(Calendar.DATE, 1);
							Date tempDate = cal.getTime();
							curDate = simpleDateFormat.format(tempDate);
							break;
						case 2:// 周
							Calendar calW = Calendar.getInstance();
							calW.setTime(simpleDateFormat.parse(curDate));
							calW.add(Calendar.DATE, 7);
							// The week step is clamped to today as the month and year steps are.
							curDate = simpleDateFormat.format(tempCal.getTimeInMillis() < calW.getTimeInMillis() ? tempCal.getTime() : calW.getTime());
							break;
						case 3:// 月
							Date oDate1 = simpleDateFormat.parse(curDate);
							Calendar cal1 = Calendar.getInstance();
							cal1.setTime(oDate1);
							cal1.add(Calendar.MONTH, 1);
							Date tempDate1 = cal1.getTime();

							// If one month ahead would pass now, curDate becomes today instead;
							// otherwise it moves one full month forward.
							if (tempCal.getTimeInMillis() < cal1.getTimeInMillis()) {
								curDate = simpleDateFormat.format(tempCal.getTime());
							} else {
								curDate = simpleDateFormat.format(tempDate1);
							}

							break;
						case 4:// 年
							Date oDate2 = simpleDateFormat.parse(curDate);
							Calendar cal2 = Calendar.getInstance();
							cal2.setTime(oDate2);
							cal2.add(Calendar.YEAR, 1);
							Date tempDate2 = cal2.getTime();

							// The same clamp for a year step: a step that would pass now lands on
							// today.
							if (tempCal.getTimeInMillis() < cal2.getTimeInMillis()) {
								curDate = simpleDateFormat.format(tempCal.getTime());
							} else {
								curDate = simpleDateFormat.format(tempDate2);
							}
							break;
					}
					endTime = curDate;
					getChartData();
					refreshData();
					updateMainActionUI(chart_activity, chart_period, curDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});


		// The four period tabs set chart_period, colour their text and underline, and redraw the
		// charts. They do not call updateMainActionUI, so the title and zoom icons keep their
		// previous state.
		ll_history_day = (LinearLayout) mRootView.findViewById(R.id.ll_history_day);
		ll_history_week = (LinearLayout) mRootView.findViewById(R.id.ll_history_week);
		ll_history_month = (LinearLayout) mRootView.findViewById(R.id.ll_history_month);
		ll_history_year = (LinearLayout) mRootView.findViewById(R.id.ll_history_year);
		ll_history_day.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chart_period = 1;
				day_text.setTextColor(getResources().getColor(R.color.text_blue));
				week_text.setTextColor(getResources().getColor(R.color.text_grey));
				month_text.setTextColor(getResources().getColor(R.color.text_grey));
				year_text.setTextColor(getResources().getColor(R.color.text_grey));

				year_index.setBackgroundColor(getResources().getColor(R.color.transparent));
				month_index.setBackgroundColor(getResources().getColor(R.color.transparent));
				week_index.setBackgroundColor(getResources().getColor(R.color.transparent));
				day_index.setBackgroundColor(getResources().getColor(R.color.text_blue));

				refreshData();
			}
		});

		ll_history_week.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chart_period = 2;
				day_text.setTextColor(getResources().getColor(R.color.text_grey));
				week_text.setTextColor(getResources().getColor(R.color.text_blue));
				month_text.setTextColor(getResources().getColor(R.color.text_grey));
				year_text.setTextColor(getResources().getColor(R.color.text_grey));

				year_index.setBackgroundColor(getResources().getColor(R.color.transparent));
				month_index.setBackgroundColor(getResources().getColor(R.color.transparent));
				week_index.setBackgroundColor(getResources().getColor(R.color.text_blue));
				day_index.setBackgroundColor(getResources().getColor(R.color.transparent));

				refreshData();
			}
		});

		ll_history_month.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chart_period = 3;
				day_text.setTextColor(getResources().getColor(R.color.text_grey));
				week_text.setTextColor(getResources().getColor(R.color.text_grey));
				month_text.setTextColor(getResources().getColor(R.color.text_blue));
				year_text.setTextColor(getResources().getColor(R.color.text_grey));

				year_index.setBackgroundColor(getResources().getColor(R.color.transparent));
				month_index.setBackgroundColor(getResources().getColor(R.color.text_blue));
				week_index.setBackgroundColor(getResources().getColor(R.color.transparent));
				day_index.setBackgroundColor(getResources().getColor(R.color.transparent));

				refreshData();
			}
		});

		ll_history_year.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chart_period = 4;
				day_text.setTextColor(getResources().getColor(R.color.text_grey));
				week_text.setTextColor(getResources().getColor(R.color.text_grey));
				month_text.setTextColor(getResources().getColor(R.color.text_grey));
				year_text.setTextColor(getResources().getColor(R.color.text_blue));

				year_index.setBackgroundColor(getResources().getColor(R.color.text_blue));
				month_index.setBackgroundColor(getResources().getColor(R.color.transparent));
				week_index.setBackgroundColor(getResources().getColor(R.color.transparent));
				day_index.setBackgroundColor(getResources().getColor(R.color.transparent));

				refreshData();
			}
		});

		// These are found after the tab listeners that use them, which works because those
		// listeners run only on a later click. initCalendar's listener also relies on them being
		// set first.
		day_text = (TextView) mRootView.findViewById(R.id.day_text);
		week_text = (TextView) mRootView.findViewById(R.id.week_text);
		month_text = (TextView) mRootView.findViewById(R.id.month_text);
		year_text = (TextView) mRootView.findViewById(R.id.year_text);

		year_index = mRootView.findViewById(R.id.year_index);
		month_index = mRootView.findViewById(R.id.month_index);
		week_index = mRootView.findViewById(R.id.week_index);
		day_index = mRootView.findViewById(R.id.day_index);

		// 居中图标的切换
		final LinearLayout ll_history_activity = (LinearLayout) mRootView.findViewById(R.id.ll_history_activity);
		final LinearLayout ll_history_step = (LinearLayout) mRootView.findViewById(R.id.ll_history_step);
		final LinearLayout ll_history_calorie = (LinearLayout) mRootView.findViewById(R.id.ll_history_calorie);
		final LinearLayout ll_history_distance = (LinearLayout) mRootView.findViewById(R.id.ll_history_distance);
		// The four activity tiles set chart_activity_type from 0 to 3 and highlight the tapped
		// tile. In newRefreshChartData that value only chooses which stored goal is passed to
		// setGoal.
		ll_history_activity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chart_activity_type = 0;
				ll_history_activity.setBackgroundResource(R.drawable.dup_sharp_chart_activity_selected);
				ll_history_step.setBackgroundResource(R.drawable.dup_sharp_chart_step_normal);
				ll_history_calorie.setBackgroundResource(R.drawable.dup_sharp_chart_calorie_normal);
				ll_history_distance.setBackgroundResource(R.drawable.dup_sharp_chart_distance_normal);
				refreshData();
			}
		});
		ll_history_step.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chart_activity_type = 1;
				ll_history_activity.setBackgroundResource(R.drawable.dup_sharp_chart_activity_normal);
				ll_history_step.setBackgroundResource(R.drawable.dup_sharp_chart_step_selected);
				ll_history_calorie.setBackgroundResource(R.drawable.dup_sharp_chart_calorie_normal);
				ll_history_distance.setBackgroundResource(R.drawable.dup_sharp_chart_distance_normal);
				refreshData();
			}
		});
		ll_history_calorie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chart_activity_type = 2;
				ll_history_activity.setBackgroundResource(R.drawable.dup_sharp_chart_activity_normal);
				ll_history_step.setBackgroundResource(R.drawable.dup_sharp_chart_step_normal);
				ll_history_calorie.setBackgroundResource(R.drawable.dup_sharp_chart_calorie_selected);
				ll_history_distance.setBackgroundResource(R.drawable.dup_sharp_chart_distance_normal);
				refreshData();
			}
		});
		ll_history_distance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chart_activity_type = 3;
				ll_history_activity.setBackgroundResource(R.drawable.dup_sharp_chart_activity_normal);
				ll_history_step.setBackgroundResource(R.drawable.dup_sharp_chart_step_normal);
				ll_history_calorie.setBackgroundResource(R.drawable.dup_sharp_chart_calorie_normal);
				ll_history_distance.setBackgroundResource(R.drawable.dup_sharp_chart_distance_selected);
				refreshData();
			}
		});

		// 居中图标的切换（sleep）
		final LinearLayout ll_history_sleep_total = (LinearLayout) mRootView.findViewById(R.id.ll_history_sleep_total);
		final LinearLayout ll_history_sleep_light = (LinearLayout) mRootView.findViewById(R.id.ll_history_sleep_light);
		final LinearLayout ll_history_sleep_deep = (LinearLayout) mRootView.findViewById(R.id.ll_history_sleep_deep);
		final LinearLayout ll_history_sleep_extremely_light = (LinearLayout) mRootView.findViewById(R.id.ll_history_sleep_extremely_light);
		final LinearLayout ll_history_sleep_awake = (LinearLayout) mRootView.findViewById(R.id.ll_history_sleep_awake);

		scrollView = (ScrollView) mRootView.findViewById(R.id.scrollView);

		// The sleep tiles set chart_activity_type to 4 for total, 6 for light, 5 for deep, 7 for
		// extremely light and 8 for awake. None of these is 1, 2 or 3, so the chart goal passed to
		// setGoal stays 0.
		ll_history_sleep_total.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chart_activity_type = 4;
				ll_history_sleep_total.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_total_selected);
				ll_history_sleep_light.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_light_normal);
				ll_history_sleep_deep.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_deep_normal);
				ll_history_sleep_extremely_light.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_extremelylight_normal);
				ll_history_sleep_awake.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
				refreshData();
			}
		});
		ll_history_sleep_light.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chart_activity_type = 6;
				ll_history_sleep_total.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_total_normal);
				ll_history_sleep_light.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_light_selected);
				ll_history_sleep_deep.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_deep_normal);
				ll_history_sleep_extremely_light.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_extremelylight_normal);
				ll_history_sleep_awake.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
				refreshData();
			}
		});
		ll_history_sleep_deep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chart_activity_type = 5;
				ll_history_sleep_total.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_total_normal);
				ll_history_sleep_light.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_light_normal);
				ll_history_sleep_deep.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_deep_selected);
				ll_history_sleep_extremely_light.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_extremelylight_normal);
				ll_history_sleep_awake.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
				refreshData();
			}
		});
		ll_history_sleep_extremely_light.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chart_activity_type = 7;
				ll_history_sleep_total.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_total_normal);
				ll_history_sleep_light.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_light_normal);
				ll_history_sleep_deep.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_deep_normal);
				ll_history_sleep_extremely_light.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_extremelylight_selected);
				ll_history_sleep_awake.setBackgroundResource(R.drawable.dup_sharp_radius_10_normal);
				refreshData();
			}
		});
		ll_history_sleep_awake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chart_activity_type = 8;
				ll_history_sleep_total.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_total_normal);
				ll_history_sleep_light.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_light_normal);
				ll_history_sleep_deep.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_deep_normal);
				ll_history_sleep_extremely_light.setBackgroundResource(R.drawable.dup_sharp_chart_sleep_extremelylight_normal);
				ll_history_sleep_awake.setBackgroundResource(R.drawable.dup_sharp_radius_10_selected);
				refreshData();
			}
		});


		// 设置蓝牙状态变化
		int ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(PremierMainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
		onNotifyBleState(ble_state);

		// 注册蓝牙状态变化和设备版本的广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("rungpsBLESTATECHANGED_BROADCAST");
		intentFilter.addAction("rungpsACTION_NOTIFY_GET_DEVICEVERSION");
		// Paired with the unregister call in onDestroy; each initUI run adds one more registration
		// of the same receiver.
		mainActivity.registerReceiver(receiver_record, intentFilter);
	}

	@SuppressWarnings("deprecation")
	public void onNotifyBleState(int state) {
		// The broadcast can arrive after the fragment is detached, so a null host ends the method
		// early.
		PremierMainActivity activity = (PremierMainActivity) getActivity();
		if(activity==null)
			return;

		Resources rs = activity.getResources();
		String message = rs.getString(R.string.state_disconnected);
		// 更改状态
		switch (state) {
			case 2:
				message = rs.getString(R.string.state_connected);
				if (llSyncBandData != null)
					llSyncBandData.setClickable(true);
				break;
			case 1:
				message = rs.getString(R.string.state_connecting);
				if (llSyncBandData != null)
					llSyncBandData.setClickable(false);
				break;

			case 3:
				message = rs.getString(R.string.state_connected_completed);
				if (llSyncBandData != null)
					llSyncBandData.setClickable(true);
				break;
			case 4:
				message = rs.getString(R.string.state_connected_failed);
				if (llSyncBandData != null)
					llSyncBandData.setClickable(true);
				break;
			case 5:
				message = rs.getString(R.string.state_send_data_failed);
				if (llSyncBandData != null)
					llSyncBandData.setClickable(true);
				break;
			case 0:
				message = rs.getString(R.string.state_disconnected);
				if (llSyncBandData != null)
					llSyncBandData.setClickable(false);
				break;

			default:
				break;
		}
	}


	public synchronized void refreshData() {

		// The day period leaves startPastTime as it was. Week uses 6 days before curDate, month 30
		// days before, and year the month 12 months before, as yyyy-MM.
		switch (chart_period) {
			case 1:
				break;
			case 2:
				startPastTime = getStartTime(1);
				break;
			case 3:
				startPastTime = getStartTime(2);
				break;
			case 4:
				startPastTime = getStartTime(3);
				break;
		}
		Log.i("startPastTime =",""+startPastTime);
		// The user and band are read again on each refresh, so a device bound after start-up is
		// queried without recreating the fragment.
		uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"userid","");
		macid = "";
		BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		if(bleDeviceInfo.getBleDeviceAddress()!=null)
			macid = bleDeviceInfo.getBleDeviceAddress().replaceAll(":", "");

		/*最新的数据: 14体温 1心率 18血氧 17血压*/
		temperature = IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(iBraceletplusHelper, 14, uid, macid);
		heartRate = IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(iBraceletplusHelper, 1, uid, macid);
		bloodoxygen = IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(iBraceletplusHelper, 18, uid, macid);
		bloodPressure = IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(iBraceletplusHelper, 17, uid, macid);

		// The times of the latest readings are formatted with the host activity; each chart copies
		// one of them into its entity.
		lastDataTime_temperature = IBraceletplusSQLiteHelper.GetHealthDataRecentInfoTime(iBraceletplusHelper,mainActivity, 14, uid, macid);
		lastDataTime_heartRate = IBraceletplusSQLiteHelper.GetHealthDataRecentInfoTime(iBraceletplusHelper,mainActivity, 1, uid, macid);
		lastDataTime_bloodoxygen = IBraceletplusSQLiteHelper.GetHealthDataRecentInfoTime(iBraceletplusHelper,mainActivity, 18, uid, macid);
		lastDataTime_bloodpressure = IBraceletplusSQLiteHelper.GetHealthDataRecentInfoTime(iBraceletplusHelper, mainActivity,17, uid, macid);

		/*刷新。。*/
		newRefreshChartData(chart_period, 9, curDate, 9, getResources().getString(R.string.heart_rate_history));
		newRefreshChartData(chart_period, 10, curDate, 10, getResources().getString(R.string.body_temperature));
		newRefreshChartData(chart_period, 12, curDate, 11, getResources().getString(R.string.bloodpressure));
		newRefreshChartData(chart_period, 13, curDate, 12, getResources().getString(R.string.bloodoxygen));


		// Type 4, total sleep, is the only sleep chart built here; the other sleep types have no
		// call in this method.
		newRefreshChartData(chart_period, 1, curDate, 1, getResources().getString(R.string.daily_step));
		newRefreshChartData(chart_period, 2, curDate, 2, getResources().getString(R.string.daily_calorie));
		newRefreshChartData(chart_period, 3, curDate, 3, getResources().getString(R.string.distance));
		newRefreshChartData(chart_period, 4, curDate, 4, getResources().getString(R.string.sleep_total));

		/* 处理scrollView 下子view 的touch事件*/
		scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						resetchatview(R.id.new_heart);
						resetchatview(R.id.new_temperature);
						resetchatview(R.id.new_bloodpressure);
						resetchatview(R.id.new_bloodoxygen);
						resetchatview(R.id.new_step0);
						resetchatview(R.id.new_calorie);
						resetchatview(R.id.new_distance);
						resetchatview(R.id.new_total);
						break;
					case MotionEvent.ACTION_MOVE:
						resetchatview(R.id.new_heart);
						resetchatview(R.id.new_temperature);
						resetchatview(R.id.new_bloodpressure);
						resetchatview(R.id.new_bloodoxygen);
						resetchatview(R.id.new_step0);
						resetchatview(R.id.new_calorie);
						resetchatview(R.id.new_distance);
						resetchatview(R.id.new_total);
					default:
						break;
				}
				// Returning false lets the ScrollView still handle the event and scroll.
				return false;
			}
		});
	}

	/**
	 * 找到布局下的第一个newDupChartView
	 * 将其参数设置为初始默认值
	 * @param viewId 将id = viewId 的布局下的参数设置为默认值
	 */
	private void resetchatview(int viewId) {
		// Expects child 0 to be a newDupChartView, which holds because newRefreshChartData removes
		// all views before adding the one chart. A touch position of -1 is the same value the
		// chart listener sets on ACTION_UP.
		LinearLayout example = (LinearLayout) mRootView.findViewById(viewId);
		newDupChartView chart = (newDupChartView) example.getChildAt(0);
		chart.setTouchPos(-1);
		chart.invalidate();
	}


	/** The week title: from getStartTime(1), six days before curDate, to the day in fullDate. */
	private String weekTitle(String[] fullDate) {
		// Example: for a curDate on the 10th, getStartTime(1) gives the 4th, so the title spans
		// the 4th to the 10th. Each end gets its own month name, so a week that crosses a month
		// shows both months.
		String[] weekStart = getStartTime(1).split("-");
		return String.format(getResources().getString(R.string.chart_nav_day_format), weekStart[2], getResources().getString(SysUtils.getMonthDes(Integer.valueOf(weekStart[1]) - 1)), weekStart[0])
				+ " - " + String.format(getResources().getString(R.string.chart_nav_day_format), fullDate[2], getResources().getString(SysUtils.getMonthDes(Integer.valueOf(fullDate[1]) - 1)), fullDate[0]);
	}

	//更新文字信息的显示
	private void updateMainActionUI(int action2, int period, String curDate) {
		// Splits curDate into year, month and day. changePeriodType runs first, which also
		// refreshes the charts. The title and the next arrow are then set for the mode and period;
		// modes 2 and 3 change nothing.
		String[] fullDate = curDate.split("-");
		String tmp;
		changePeriodType(period);
		switch (action2) {
			case 0:
				switch (period) {
					case 1:// 日
						tmp = String.format(getResources().getString(R.string.chart_nav_day_format), fullDate[2], getResources().getString(SysUtils.getMonthDes(Integer.valueOf(fullDate[1]) - 1)), fullDate[0]);
						tv_history_date.setText(tmp);
						// The next arrow is hidden only when curDate is exactly today; any earlier
						// day shows it.
						if (!new SimpleDateFormat("yyyy-MM-dd").format(new Date()).equalsIgnoreCase(curDate)) {
							ivHistoryNextPage.setVisibility(View.VISIBLE);
						} else {
							ivHistoryNextPage.setVisibility(View.INVISIBLE);
						}
						break;
					case 2:// 周
						tv_history_date.setText(weekTitle(fullDate));
						ivHistoryNextPage.setVisibility(new SimpleDateFormat("yyyy-MM-dd").format(new Date()).equalsIgnoreCase(curDate) ? View.INVISIBLE : View.VISIBLE);
						break;
					case 3:// 月
						tmp = String.format(getResources().getString(R.string.chart_nav_month_format),

								getResources().getString(SysUtils.getMonthDes(Integer.valueOf(fullDate[1]) - 1)), fullDate[0]);
						tv_history_date.setText(tmp);
						// Cutting the last three characters turns yyyy-MM-dd into yyyy-MM, so the
						// arrow is hidden for any day in the current month; cutting six leaves
						// yyyy for the year check.
						if (!new SimpleDateFormat("yyyy-MM").format(new Date()).equalsIgnoreCase(curDate.substring(0, curDate.length() - 3))) {
							ivHistoryNextPage.setVisibility(View.VISIBLE);
						} else {
							ivHistoryNextPage.setVisibility(View.INVISIBLE);
						}
						break;
					case 4:// 年
						tmp = String.format(getResources().getString(R.string.chart_nav_year_format), fullDate[0]);
						tv_history_date.setText(tmp);
						if (!new SimpleDateFormat("yyyy").format(new Date()).equalsIgnoreCase(curDate.substring(0, curDate.length() - 6))) {
							ivHistoryNextPage.setVisibility(View.VISIBLE);
						} else {
							ivHistoryNextPage.setVisibility(View.INVISIBLE);
						}
						break;
				}
				break;
			case 1:
				switch (period) {
					case 1:// 日
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						// 上一天的时间
						Date preDate = simpleDateFormat.parse(curDate, new ParsePosition(
								0));
						Calendar cal = Calendar.getInstance();
						// 当前时间前去一天
						cal.setTime(preDate);
						// The sleep day title names the previous day and curDate, matching the
						// sleep window that runs from 11:59 of the day before to 11:59 of curDate.
						// Adding one day back restores curDate for the second half.
						cal.add(Calendar.DAY_OF_YEAR, -1);
						int preMonth = cal.get(Calendar.MONTH);
						int preDay = cal.get(Calendar.DAY_OF_MONTH);
						// 当前时间
						cal.add(Calendar.DAY_OF_YEAR, 1);
						int curMonth = cal.get(Calendar.MONTH);
						int curDay = cal.get(Calendar.DAY_OF_MONTH);

						// 替换成月
						tmp = String.format(getResources().getString(R.string.chart_nav_day_sleep_format),

								getResources().getString(SysUtils.getMonthDes(preMonth)),

								preDay, getResources().getString(SysUtils.getMonthDes(curMonth)),
								curDay);

						tv_history_date.setText(tmp);

						if (!simpleDateFormat.format(new Date()).equalsIgnoreCase(curDate)) {
							ivHistoryNextPage.setVisibility(View.VISIBLE);
						} else {
							ivHistoryNextPage.setVisibility(View.INVISIBLE);
						}

						break;
					case 2:// 周
						tv_history_date.setText(weekTitle(fullDate));
						ivHistoryNextPage.setVisibility(new SimpleDateFormat("yyyy-MM-dd").format(new Date()).equalsIgnoreCase(curDate) ? View.INVISIBLE : View.VISIBLE);
						break;
					case 3:// 月
						// 替换成月
						tmp = String.format(getResources().getString(R.string.chart_nav_month_format),
								getResources().getString(SysUtils.getMonthDes(Integer.valueOf(fullDate[1]) - 1)), fullDate[0]);
						tv_history_date.setText(tmp);
						if (!new SimpleDateFormat("yyyy-MM").format(new Date()).equalsIgnoreCase(curDate.substring(0, curDate.length() - 3))) {
							ivHistoryNextPage.setVisibility(View.VISIBLE);
						} else {
							ivHistoryNextPage.setVisibility(View.INVISIBLE);
						}
						break;
					case 4:// 年
						tmp = String.format(getResources().getString(R.string.chart_nav_year_format), fullDate[0]);
						tv_history_date.setText(tmp);
						if (!new SimpleDateFormat("yyyy").format(new Date()).equalsIgnoreCase(curDate.substring(0, curDate.length() - 6))) {
							ivHistoryNextPage.setVisibility(View.VISIBLE);
						} else {
							ivHistoryNextPage.setVisibility(View.INVISIBLE);
						}
						break;
				}
				break;
			case 2:
				break;
			case 3:
				break;
		}
	}

	/**
	 * 当期间类型改变时，需要改变的信息.
	 */
	public void changePeriodType(int periodType) {

		// Sets the zoom icons for the new period, then refreshes the charts.
		switch (periodType) {
			// Day: zoom in is disabled in both modes. Week: both icons are enabled. Month: zoom
			// out is disabled only for sleep. Year: zoom out is disabled. Every case ends by
			// redrawing the charts.
			case 1:
				switch (chart_activity) {
					case 0:
						ivZoomIn.setImageResource(R.drawable.zoomin_disable);
						ivZoomOut.setImageResource(R.drawable.zoomout_selector);
						break;
					case 1:
						ivZoomIn.setImageResource(R.drawable.zoomin_disable);
						ivZoomOut.setImageResource(R.drawable.zoomout_selector);
						break;
				}
				refreshData();
				break;
			case 2:
				ivZoomIn.setImageResource(R.drawable.zoomin_selector);
				ivZoomOut.setImageResource(R.drawable.zoomout_selector);
				refreshData();
				break;
			case 3:
				switch (chart_activity) {
					case 0:
						ivZoomIn.setImageResource(R.drawable.zoomin_selector);
						ivZoomOut.setImageResource(R.drawable.zoomout_selector);
						break;
					case 1:
						ivZoomIn.setImageResource(R.drawable.zoomin_selector);
						ivZoomOut.setImageResource(R.drawable.zoomout_disable);
						break;
				}
				refreshData();
				break;
			case 4:
				switch (chart_activity) {
					case 0:
						ivZoomIn.setImageResource(R.drawable.zoomin_selector);
						ivZoomOut.setImageResource(R.drawable.zoomout_disable);
						break;
					case 1:
						ivZoomIn.setImageResource(R.drawable.zoomin_selector);
						ivZoomOut.setImageResource(R.drawable.zoomout_disable);
						break;
				}
				refreshData();
				break;
		}

	}

	private void setHealthHistoryDay(int type, String nextDay, HashMap<String, HealthHistoryItem> mapHealth, newChartEntity hDupChartEntity, String lastDataTime) {
		// 获取健康数据，按一天的分钟分布
		HealthHistoryItem mHealthHistoryItem[] = new HealthHistoryItem[1440];

		// One slot per minute of curDate: rows from curDate up to nextDay are read with a
		// "%Y-%m-%d %H:%M" time, and the slot is hour times 60 plus minute. For example 08:30
		// gives 510. A later row for the same minute overwrites an earlier one.
		ArrayList<HealthHistoryItem> arrayList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo(uid, macid, type, curDate, nextDay, "%Y-%m-%d %H:%M");
		for (int i = 0; i < arrayList.size(); i++) {
			HealthHistoryItem bleRecord = arrayList.get(i);
			String dayHourMinute = bleRecord.getTime();
			String s = dayHourMinute.split(" ")[1];
			String[] split = s.split(":");
			int index = Integer.valueOf(split[0]) * 60 + Integer.valueOf(split[1]);

			mHealthHistoryItem[index] = bleRecord;

		}
		// 根据index重新规划
		for (int i = 0; i < mHealthHistoryItem.length; i++) {
			// Every one of the 1440 keys is written with "true", empty minutes included, so the
			// chart view receives the full day and can tell empty minutes from readings.
			mapHealth.put(i + ",true", mHealthHistoryItem[i]);
		}

		hDupChartEntity.lastDataTime = lastDataTime;


		HealthDataHistoryInfoItem healthDataHistoryLastInfo = IBraceletplusSQLiteHelper.getHealthDataHistoryLastInfo(uid, macid, type, curDate, nextDay);


		// The latest reading in the day window replaces the value from the latest overall reading;
		// any fractional part is dropped by the int cast. Type 17 shows two numbers, value and
		// shrinkvalue, for example 120/80.
		hDupChartEntity.lastDataValue = (int) healthDataHistoryLastInfo.value + "";
		if (type == 17) {
			hDupChartEntity.lastDataValue = (int) healthDataHistoryLastInfo.value + "/"
					+ (int) healthDataHistoryLastInfo.shrinkvalue;
		}
	}

	/**
	 * Week buckets by day: rows from startPastTime up to the day after endTime are read per day. A
	 * row whose day of month equals the day j days before curDate goes to slot 7 minus j, so
	 * curDate lands in slot 7 and six days earlier in slot 1. Unmatched rows fall into slot 0.
	 */
	private void setHealthHistoryWeek(int scale, int type, HashMap<String, HealthHistoryItem> mapHealth, newChartEntity hDupChartEntity, String lastDataTime) {
		// 获取健康数据，按天分布

		HealthHistoryItem mHealthHistoryItem[] = new HealthHistoryItem[scale];

		String dataTime;
		// 时间格式

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		Calendar calendar = Calendar.getInstance();

		try {
			// If endTime does not parse, the calendar stays at now and the range ends tomorrow.
			calendar.setTime(simpleDateFormat.parse(endTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		calendar.add(Calendar.DAY_OF_YEAR, +1);
		Date dayEnd = calendar.getTime();
		dataTime = simpleDateFormat.format(dayEnd);

		ArrayList<HealthHistoryItem> arrayList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo(uid, macid, type, startPastTime, dataTime, "%Y-%m-%d");

		for (int i = 0; i < arrayList.size(); i++) {
			HealthHistoryItem bleRecord = arrayList.get(i);
			String dayTime = bleRecord.getTime();
			String[] fullDate = dayTime.split("-");

			int day = Integer.valueOf(fullDate[2]);
			int index = 0;
			for (int j = 0; j < 7; j++) {
				if (day == Integer.parseInt(getDayTime(j))) {
					index = 7 - j;
				}
			}
			mHealthHistoryItem[index] = bleRecord;

		}

		for (int i = 0; i < mHealthHistoryItem.length; i++) {
			// Keys are the slot number plus one; every fifth key is marked "true", for example
			// "5,true", and the others "false". The sport and sleep maps use the same key scheme.
			if ((i + 1) % 5 == 0) {
				mapHealth.put((i + 1) + ",true", mHealthHistoryItem[i]);
			} else {
				mapHealth.put((i + 1) + ",false", mHealthHistoryItem[i]);
			}
		}

		hDupChartEntity.lastDataTime = lastDataTime;
	}

	/**
	 * Month buckets: a row's "MM-dd" text is compared with each of the 31 days ending at curDate.
	 * Day j back goes to slot 31 minus j, so curDate is slot 31 and 30 days back is slot 1.
	 * Comparing with the month included keeps days of different months apart.
	 */
	private void setHealthHistoryMonth(int scale, int type, HashMap<String, HealthHistoryItem> mapHealth, newChartEntity hDupChartEntity, String lastDataTime) {
		// 获取健康数据，按天分布

		HealthHistoryItem mHealthHistoryItem[] = new HealthHistoryItem[scale];

		String dataTime;

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(simpleDateFormat.parse(endTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		calendar.add(Calendar.DAY_OF_YEAR, +1);
		Date dayEnd = calendar.getTime();
		dataTime = simpleDateFormat.format(dayEnd);

		ArrayList<HealthHistoryItem> arrayList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo(uid, macid, type, startPastTime, dataTime, "%Y-%m-%d");

		for (int i = 0; i < arrayList.size(); i++) {
			HealthHistoryItem bleRecord = arrayList.get(i);
			String dayTime = bleRecord.getTime();
			String day = dayTime.substring(5, dayTime.length());

			int index = 0;
			for (int j = 0; j < 31; j++) {
				if (day.equals(getMonthDayTime(j))) {
					index = 31 - j;
				}
			}

			mHealthHistoryItem[index] = bleRecord;

		}

		for (int i = 0; i < mHealthHistoryItem.length; i++) {
			if ((i + 1) % 5 == 0) {
				mapHealth.put((i + 1) + ",true", mHealthHistoryItem[i]);
			} else {
				mapHealth.put((i + 1) + ",false", mHealthHistoryItem[i]);
			}
		}

		hDupChartEntity.lastDataTime = lastDataTime;
	}

	/**
	 * Year buckets: rows from startTime up to the month after curDate's month are read per month.
	 * A row's month equal to the month i before curDate's goes to slot 12 minus i, so the current
	 * month is 12 and eleven months earlier is 1.
	 */
	private void setHealthHistoryYear(int scale, int type, HashMap<String, HealthHistoryItem> mapHealth, newChartEntity hDupChartEntity, String lastDataTime, String startTime) {
		// 获取健康数据，按月分布
		HealthHistoryItem mHealthHistoryItem[] = new HealthHistoryItem[scale];

		String dataTime;
		Calendar calendar = Calendar.getInstance();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");

		try {
			// Only the yyyy-MM prefix of curDate is parsed, so the next month is counted from its
			// first day.
			calendar.setTime(simpleDateFormat.parse(curDate.substring(0, 7)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// 获取当前月的下一个月
		calendar.add(Calendar.MONTH, +1);
		Date dayEnd = calendar.getTime();
		dataTime = simpleDateFormat.format(dayEnd);
		// 获取数据库中对应类型的数据
		ArrayList<HealthHistoryItem> arrayList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo(uid, macid, type, startTime, dataTime, "%Y-%m");

		for (int i = 0; i < arrayList.size(); i++) {
			HealthHistoryItem bleRecord = arrayList.get(i);
			String dayTime = bleRecord.getTime();
			String[] fullDate = dayTime.split("-");

			int month = Integer.valueOf(fullDate[1]);
			int index = 0;
			for (int j = 0; j < 12; j++) {
				if (month == Integer.parseInt(getMonthTime(j))) {
					index = 12 - j;
				}
			}
			mHealthHistoryItem[index] = bleRecord;
		}


		for (int i = 0; i < mHealthHistoryItem.length; i++) {
			if ((i + 1) % 5 == 0) {
				mapHealth.put((i + 1) + ",true", mHealthHistoryItem[i]);
			} else {
				mapHealth.put((i + 1) + ",false", mHealthHistoryItem[i]);
			}
		}

		hDupChartEntity.lastDataTime = lastDataTime;
	}


	/**
	 * 从数据库获取数据，刷新图表数据.
	 *
	 * @param chartperiod  期间类型.
	 * @param chartCmdType 查询类型.
	 * @param theDay       执行日.
	 */
	@SuppressWarnings("deprecation")
	private void newRefreshChartData(int chartperiod, int chartCmdType, String theDay, int titleid, String titleval) {

		// titleid picks the container and a solid background; the gradient's two colours are
		// equal. An unknown titleid leaves layout_chart set to the previous call's container and
		// adds no background.
		GradientDrawable gradientDrawable = null;
		switch (titleid) {

			case 0:
				layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_activity);
				break;
			case 1:
				layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_step0);
				gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
						this.getResources().getColor(R.color.record_step), this.getResources().getColor(R.color.record_step)});
				break;
			case 2:
				layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_calorie);
				gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
						this.getResources().getColor(R.color.record_cal), this.getResources().getColor(R.color.record_cal)});
				break;
			case 3:
				layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_distance);
				gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
						this.getResources().getColor(R.color.record_distance), this.getResources().getColor(R.color.record_distance)});
				break;
			case 4:
				layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_total);
				gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
						this.getResources().getColor(R.color.record_sleep), this.getResources().getColor(R.color.record_sleep)});
				break;
			case 5:
				layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_deep);
				gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
						this.getResources().getColor(R.color.himove_record_top_gradient), this.getResources().getColor(R.color.himove_record_buttom_gradient)});
				break;
			case 9:
				layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_heart);
				gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
						this.getResources().getColor(R.color.record_heart), this.getResources().getColor(R.color.record_heart)});
				break;
			case 10:
				layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_temperature);
				gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
						this.getResources().getColor(R.color.record_temperature), this.getResources().getColor(R.color.record_temperature)});
				break;
			case 11:
				layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_bloodpressure);
				gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
						this.getResources().getColor(R.color.record_bloodpressure), this.getResources().getColor(R.color.record_bloodpressure)});
				break;
			case 12:
				layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_bloodoxygen);
				gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
						this.getResources().getColor(R.color.record_bloodoxygen), this.getResources().getColor(R.color.record_bloodoxygen)});
				break;

		}
		/*控制chart的背景色*/
		if (gradientDrawable != null) {
			layout_chart.setBackgroundDrawable(gradientDrawable);
		}
		/*设置图表的宽高，居中*/
		android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		/*
		hDupChartEntity 包含如下信息
		activity类型 period展示数据的为 天周月年
 		*/
		newChartEntity hDupChartEntity = new newChartEntity(titleval);
		hDupChartEntity.title = titleval;
		List<String> hList = new ArrayList<String>();
		List<String> wList = new ArrayList<String>();
		HashMap<String, SportHistoryItem> map = new HashMap<String, SportHistoryItem>();
		HashMap<String, SleepHistoryItem> mapSleep = new HashMap<String, SleepHistoryItem>();
		HashMap<String, HealthHistoryItem> mapHealth = new HashMap<String, HealthHistoryItem>();
		HashMap<String, SportHistoryItem> mapSleepDay = new HashMap<String, SportHistoryItem>();
		/*chartPeriodType 用以判断是今天还是周月还是年*/
		hDupChartEntity.chartPeriodType = chartperiod;
		/*chartActivityType 用以判断是总睡眠还是是睡眠活动*/
		hDupChartEntity.chartActivityType = chartCmdType;
		hDupChartEntity.startX = 20;
		hDupChartEntity.startY = 35;
		hDupChartEntity.theDay = theDay;
		// Takes the container's current height, which is 0 before the first layout pass.
		hDupChartEntity.C_height = layout_chart.getHeight(); // 让折线图的图表高度和总图表高度一致

		// Returning here leaves the container with its previous chart, because removeAllViews runs
		// only further down.
		if(mainActivity==null)
			return ;

		hDupChartEntity.lastDataTime = lastReadTime;
		hDupChartEntity.lastDataValue = "0";
		// The stored DistanceUnit value, default 0, is also what the day branch below uses to
		// choose 24-hour or 12-hour axis labels.
		hDupChartEntity.measureUnite = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"DistanceUnit","0"));

		/*
		chartActivityType:
		0:活动
		1：步数
		2：卡路里
		3：距离
		4：睡眠（总）
		5：睡眠（深度）
		9：心率
		10：体温
		12：血压
		13：血氧
		*/
		switch (chartperiod) {
			case 1: {//天
				// The day axis labels hold "x,label,major": padding at -1 and 25, hours 0 to 24 in
				// between, and major ticks at 0, 12 and 24. Sleep types shift each hour by 12 so
				// the axis starts at noon: i=0 gives 12 and i=12 gives 0.
				hDupChartEntity.scale = 6;
				hDupChartEntity.scale2 = 1;  // 设置网格化显示的几等分
				hDupChartEntity.row_height = chartHeight;
				hDupChartEntity.row_weight = 15;
				hDupChartEntity.padding_weight = 8;
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);

				int time_Unit = hDupChartEntity.measureUnite; // 0: 24小时制, 1: 12小时制
				switch (time_Unit) {
					case 0:
						switch (hDupChartEntity.chartActivityType) {
							case 0: // 活动
							case 1: // 步数
							case 2: // 卡路里
							case 3: // 距离
							case 9: // 心率
							case 10: // 体温
								/*血压和血氧*/
							case 12:
							case 13:
								hList.add("-1,-1" + "" + ",0");
								for (int i = 0; i <= 24; i++) {
									hList.add(i + "," + i + "," + (i % 12 == 0 ? 1 : 0));
								}
								hList.add("25,25" + "" + ",0");
								break;
							case 4: // 睡眠（总）
							case 5: // 睡眠（深睡）
							case 6: // 睡眠（浅睡）
							case 7: // 睡眠（极浅）
							case 8: // 睡眠（清醒）
							case 11:
								hList.add("-1,-1" + "" + ",0");
								for (int i = 0; i <= 24; i++) {
									int result20 = i % 12 == 0 ? 1 : 0;
									int cut_x2 = (i + 12) % 24;
									hList.add(cut_x2 + "," + cut_x2 + "," + result20);
								}
								hList.add("25,25" + "" + ",0");
								break;
						}
						break;
					case 1:
						String am = getResources()
								.getString(R.string.time_duration_am);
						String pm = getResources()
								.getString(R.string.time_duration_pm);
						switch (hDupChartEntity.chartActivityType) {
							case 0: // 活动
							case 1: // 步数
							case 2: // 卡路里
							case 3: // 距离
							case 9: // 心率
							case 10: // 体温
								/*血压和血氧*/
							case 12:
							case 13:
								hList.add("-1,-1" + am + ",0");
								for (int i = 0; i <= 24; i++) {
									String result = i < 12 ? am : pm;
									int result2 = i % 12 == 0 ? 1 : 0;
									// 12-hour labels: i=0 gives 12, i=1 to 12 give i, i=13 gives
									// (1+13) mod 13 = 1, and i=24 gives (1+24) mod 13 = 12. The
									// suffix is am for i below 12.
									int cut_x = i == 0 ? 12 : ((i / 13) + i) % 13;
									hList.add(i + "," + cut_x + result + "," + result2);
								}
								hList.add("25,25" + pm + ",0");
								break;
							case 4: // 睡眠（总）
							case 5: // 睡眠（深睡）
							case 6: // 睡眠（浅睡）
							case 7: // 睡眠（极浅）
							case 8: // 睡眠（清醒）
							case 11:
								hList.add("-1,-1" + pm + ",0");
								for (int i = 0; i <= 24; i++) {
									String result21 = i < 12 ? am : pm;
									int result20 = i % 12 == 0 ? 1 : 0;
									int cut_x2 = (i + 12) % 24;
									// Shifted sleep labels: cut values 1 to 23 show their value
									// mod 12, and 0 or 12 shows 12. For example i=3 gives cut 15
									// and label 3.
									int label = cut_x2 >= 1 && cut_x2 <= 23 ? cut_x2 % 12 : 12;
									if (cut_x2 % 12 == 0) {
										label = 12;
									}
									hList.add(cut_x2 + "," + label + result21 + "," + result20);
								}
								hList.add("25,25" + pm + ",0");
								break;
						}
						break;
				}
				// 影响x轴的横坐标的显示

				hDupChartEntity.hList = hList;

				//---------	X轴按小时分类		------------------

				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date oDateHour = simpleDateFormat.parse(curDate, new ParsePosition(0));
				// The end of the day window is exactly 24 hours after curDate's midnight,
				// formatted back to yyyy-MM-dd for the query.
				Date nDateHour = new Date(oDateHour.getTime() + 86400000L);
				String endDate = new SimpleDateFormat("yyyy-MM-dd").format(nDateHour);

				// Hourly sport rows for curDate. Each key's text after the space is read as the
				// hour, and that hour goes into slot hour+1, so 00 is slot 1 and 23 is slot 24;
				// the other slots stay zero.
				HashMap<String, SportHistoryItem> hmShi = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_hour", uid, macid, 1, curDate, endDate).getAlHistoryItem();
				Set<Entry<String, SportHistoryItem>> entrySet = hmShi.entrySet();
				Iterator<Entry<String, SportHistoryItem>> iterator = entrySet.iterator();

				// Daily goals, defaulting to 10000 steps, 10000 distance and 500 calories when
				// nothing is stored.
				int goal_step = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_step",String.valueOf(10000)));
				int goal_distance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_distance",String.valueOf(10000)));
				int goal_calorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_calorie",String.valueOf(500)));

				int steps[] = new int[27];
				int distances[] = new int[27];
				int calories[] = new int[27];
				int stepGoalRates[] = new int[27];
				int distanceGoalRates[] = new int[27];
				int calorieGoalRates[] = new int[27];
				int stepRates[] = new int[27];
				int distanceRates[] = new int[27];
				int calorieRates[] = new int[27];
				// The maxima start at 1 so the rate divisions below never divide by zero when
				// there is no data.
				int maxStep = 1;
				int maxCalorie = 1;
				int maxDistance = 1;
				int allstep = 0;

				while (iterator.hasNext()) {

					Entry<String, SportHistoryItem> next = iterator.next();
					String key = next.getKey();
					SportHistoryItem value = next.getValue();
					int step = value.getStep();
					allstep += step;
					if(step>maxStep)
						maxStep = step;
					int distance = BleFragmentActivity.calcDistance(step);
					if(distance>maxDistance)
						maxDistance = distance;
					int calorie = BleFragmentActivity.calcCalorie(step);
					if(calorie>maxCalorie)
						maxCalorie = calorie;
					String[] keys = key.split(" ");
					int hour = Integer.valueOf(keys[1]);

					int index = hour + 1;

					steps[index] = step;
					distances[index] = distance;
					calories[index] = calorie;
					stepGoalRates[index] = step * 100/ goal_step;
					try {
						// A stored distance goal of 0 would throw ArithmeticException here; the
						// catch sets the rate to 0.
						distanceGoalRates[index] = distance * 100 / goal_distance;
					}catch (Exception e){
						distanceGoalRates[index] = 0;
					}

					calorieGoalRates[index] = calorie * 100 /goal_calorie;
					stepRates[index] = step *100/maxStep;
					distanceRates[index] = distance *100/maxDistance;
					calorieRates[index] = calorie *100/maxCalorie;


				}

				//---------	设置日		------------------
				/*获取当前日期的总步数*/
				int totalStepByDay = 0;
				float totalDisTanceByDay = 0;
				float totalCalorieByDay = 0;

				Calendar calendarHealth = Calendar.getInstance();

				/*keylist是YMDHMS*/
				for (String keylist : hmRhkii.keySet()) {
					/*日期为当前*/
					if (keylist.startsWith(curDate)) {
						RunningHistoryKeyInfoItem item = hmRhkii.get(keylist);
						try {
							calendarHealth.setTime(sdfYMDHMS.parse(keylist));
							int healthHour = calendarHealth.get(Calendar.HOUR_OF_DAY) + 1;

							int totalstep = item.totalstep;
							int totaldistance = item.totaldistance;
							int totalcalories = item.totalcalories;

							steps[healthHour] += totalstep;
							if (steps[healthHour] > maxStep) {
								maxStep = steps[healthHour];
							}
							totalStepByDay += totalstep;
							distances[healthHour] += totaldistance;
							if (distances[healthHour] > maxDistance) {
								maxDistance = distances[healthHour];
							}
							totalDisTanceByDay += totaldistance;
							calories[healthHour] += totalcalories;
							if (calories[healthHour] > maxCalorie) {
								maxCalorie = calories[healthHour];
							}
							totalCalorieByDay += totalcalories;
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
				// Builds the 27 x keys "1" to "27" with every fifth marked "true". Each key
				// indexes both wList and the sport map.
				for (int i = 0; i < 27; i++) {
					String xStr = "";
					if ((i + 1) % 5 == 0) {
						xStr = (i + 1) + ",true";
					} else {
						xStr = (i + 1) + ",false";
					}
					wList.add(xStr);

					int mapStep = steps[i];
					int mapDistance = distances[i];
					int mapCalorie = calories[i];
					int mapStepGoalRate = stepGoalRates[i];
					int distanceGoalRate = distanceGoalRates[i];
					int mapCalorieGoalRate = calorieGoalRates[i];
					int mapStepRate = stepRates[i];
					int distanceRate = distanceRates[i];
					int mapCalorieRate = calorieRates[i];



					// Negative values are clamped to 0 before they reach the chart.
					if (mapStep < 0) {
						mapStep = 0;
					}
					if (mapDistance < 0) {
						mapDistance = 0;
					}
					if (mapCalorie < 0) {
						mapCalorie = 0;
					}
					if (mapStepGoalRate < 0) {
						mapStepGoalRate = 0;
					}
					if (distanceGoalRate < 0) {
						distanceGoalRate = 0;
					}
					if (mapCalorieGoalRate < 0) {
						mapCalorieGoalRate = 0;
					}

					if (mapStepRate < 0) {
						mapStepRate = 0;
					}
					if (distanceRate < 0) {
						distanceRate = 0;
					}
					if (mapCalorieRate < 0) {
						mapCalorieRate = 0;
					}
					SportHistoryItem sportHistoryItem = new SportHistoryItem(mapStep, mapDistance, mapCalorie, "");

					sportHistoryItem.setStepGoalRate(mapStepGoalRate);
					sportHistoryItem.setDistanceGoalRate(distanceGoalRate);
					sportHistoryItem.setCalorieGoalRate(mapCalorieGoalRate);

					sportHistoryItem.setStepRate(mapStepRate);
					sportHistoryItem.setDistanceRate(distanceRate);
					sportHistoryItem.setCalorieRate(mapCalorieRate);


					map.put(xStr, sportHistoryItem);
				}

				//---------	日	睡眠--------

				switch (chartCmdType) {
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						// sleep时,时间取前一天的11:59到当天的11:59
						SimpleDateFormat simpleDateFormatSleep = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						c.setTime(simpleDateFormat.parse(curDate, new ParsePosition(0)));
						c.add(Calendar.DAY_OF_YEAR, -1);
						c.set(Calendar.HOUR_OF_DAY, 11);
						c.set(Calendar.MINUTE, 59);
						c.set(Calendar.SECOND, 0);
						c.set(Calendar.MILLISECOND, 0);
						String sleepStart = simpleDateFormatSleep.format(c.getTime());
						c.add(Calendar.DAY_OF_YEAR, 1);
						String sleepEnd = simpleDateFormatSleep.format(c.getTime());
						// Only sleep types 4 to 8 fill mapSleepDay; the other charts keep the
						// empty map built above.
						mapSleepDay = IBraceletplusSQLiteHelper.getSportHistory(BleFragmentActivity.iBraceletplusHelper, "sport_history", uid, macid, 1024, sleepStart, sleepEnd).getAlHistoryItem();
						break;
					default:
						break;
				}

				// Chart type maps to database type: 9 to 1, 13 to 18, 10 to 14 and 12 to 17. The
				// helper also overrides lastDataTime and lastDataValue.
				if (chartCmdType == 9) {
					setHealthHistoryDay(1, endDate, mapHealth, hDupChartEntity, lastDataTime_heartRate);
				}
				if (chartCmdType == 13) {
					setHealthHistoryDay(18, endDate, mapHealth, hDupChartEntity, lastDataTime_bloodoxygen);
				}
				if (chartCmdType == 10) {
					setHealthHistoryDay(14, endDate, mapHealth, hDupChartEntity, lastDataTime_temperature);
				}
				if (chartCmdType == 12) {
					setHealthHistoryDay(17, endDate, mapHealth, hDupChartEntity, lastDataTime_bloodpressure);
				}

				/*根据chartActivityType的类型取到对应的数值*/
				int chartGoal = 0;

				switch (hDupChartEntity.chartActivityType) {
					case 1:// 步数
						// The y range is 1.3 times the highest hour, with a floor of 100: a peak
						// hour of 2000 steps gives 2600.
						chartGoal = maxStep < 100 ? 100 : (int) (maxStep * 1.3);
						hDupChartEntity.chartGoal = chartGoal + "";

						/*将最新的数据保存到 lastDataValue，这个值需要和页面对应*/
						hDupChartEntity.lastDataValue = (allstep + totalStepByDay) + "";
						hDupChartEntity.averageData = Steps_day_averageData + "";
						break;
					case 2:// 卡路里
						chartGoal = maxCalorie < 10 ? 10 : (int) (maxCalorie * 1.3);
						hDupChartEntity.chartGoal = chartGoal + "";
						hDupChartEntity.lastDataValue = (BleFragmentActivity.calcCalorie(allstep) + totalCalorieByDay) + "";
						hDupChartEntity.averageData = Cal_day_averageData + "";
						break;
					case 3:// 距离
						// Distance keeps a floor of 1000 and is divided by 1000 with integer
						// division: a peak of 2500 gives 3250, shown as "3".
						chartGoal = maxDistance < 1000 ? 1000 : (int) (maxDistance * 1.3);
						hDupChartEntity.chartGoal = chartGoal / 1000 + "";
						hDupChartEntity.lastDataValue = (BleFragmentActivity.calcDistance(allstep) + BleFragmentActivity.getUnitDistance(totalDisTanceByDay)) + "";
						hDupChartEntity.averageData = Dis_day_averageData + "";
						break;
					case 4:// 总睡眠
						hDupChartEntity.chartGoal = "";
						hDupChartEntity.lastDataValue = Chart_Total_day + "";
						hDupChartEntity.averageData = Total_day_averageData + "";
						break;
					case 5:// 深度睡眠
						hDupChartEntity.chartGoal = "60";
						hDupChartEntity.lastDataValue = Chart_Deep_day + "";
						hDupChartEntity.averageData = Deep_day_averageData + "";
						break;
					case 9:// 心率
						hDupChartEntity.chartGoal = "220";
						hDupChartEntity.averageData = "";
						break;
					case 10:// 体温
						hDupChartEntity.chartGoal = "40";
						hDupChartEntity.averageData = "";
						break;
					case 11:
						hDupChartEntity.chartGoal = "60";
						hDupChartEntity.lastDataValue = 0 + "";
						hDupChartEntity.averageData = 0 + "";
						break;
					case 12:// 血压
						hDupChartEntity.chartGoal = "220";
						hDupChartEntity.averageData = "";
						break;
					case 13:// 血氧
						hDupChartEntity.chartGoal = "100";
						hDupChartEntity.averageData = "";
						break;

				}

				break;
			}
			case 2: {//周
				// Week axis: a padding label for seven days back, then six days back to curDate as
				// major ticks, then curDate's day plus one. That last value can exceed the month
				// length, for example 32 after the 31st, because it is only a label.
				hDupChartEntity.scale = 7;
				hDupChartEntity.scale2 = 1;
				hDupChartEntity.row_height = chartHeight;
				hDupChartEntity.row_weight = 13;
				hDupChartEntity.padding_weight = 8; // 设置网格化显示的几等分
				int hTopday = Integer.parseInt(getDayTime(0)) + 1;

				hList.add(Integer.parseInt(getDayTime(7)) + "," + Integer.parseInt(getDayTime(7)) + "," + 0);

				for (int i = 6; i >= 0; i--) {
					// index为要显示的那个天
					int index = Integer.parseInt(getDayTime(i));
					hList.add(index + "," + index + "," + 1);
				}
				hList.add(hTopday + "," + hTopday + "," + 0);
				// 影响x轴的横坐标的显示
				hDupChartEntity.hList = hList;

				// Daily sport rows from startPastTime to endTime, placed by matching their day of
				// month with the last seven days: j days back goes to slot 7 minus j. Rows that
				// match none go to slot 0.
				HashMap<String, SportHistoryItem> hmShiWeek = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_day", uid, macid, 1, startPastTime, endTime).getAlHistoryItem();
				Set<Entry<String, SportHistoryItem>> entrySetWeek = hmShiWeek.entrySet();
				Iterator<Entry<String, SportHistoryItem>> iterator2 = entrySetWeek.iterator();

				int goal_step_week = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_step",String.valueOf(10000)));
				int goal_distance_week = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_distance",String.valueOf(10000)));
				int goal_calorie_week = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_calorie",String.valueOf(500)));

				int steps[] = new int[9];
				int distances[] = new int[9];
				int calories[] = new int[9];
				int stepGoalRates[] = new int[9];
				int distanceGoalRates[] = new int[9];
				int calorieGoalRates[] = new int[9];
				int stepRates[] = new int[9];
				int distanceRates[] = new int[9];
				int calorieRates[] = new int[9];
				int maxStep = 1;
				int maxCalorie = 1;
				int maxDistance = 1;

				while (iterator2.hasNext()) {

					Entry<String, SportHistoryItem> next = iterator2.next();
					String key = next.getKey();
					SportHistoryItem value = next.getValue();
					int step = value.getStep();
					int distance = BleFragmentActivity.calcDistance(step);
					int calorie = BleFragmentActivity.calcCalorie(step);
					if(step>maxStep)
						maxStep = step;
					if(distance>maxDistance)
						maxDistance = distance;
					if(calorie>maxCalorie)
						maxCalorie = calorie;
					String[] keys = key.split("-");
					int day = Integer.valueOf(keys[2]);

					int index = 0;
					for (int i = 0; i < 7; i++) {
						if (day == Integer.parseInt(getDayTime(i))) {
							index = 7 - i;
						}
					}

					steps[index] = step;
					distances[index] = distance;
					calories[index] = calorie;
					stepGoalRates[index] = step * 100/ goal_step_week;
					try {
						distanceGoalRates[index] = distance * 100 / goal_distance_week;
					}catch (Exception e){
						distanceGoalRates[index] = 0;
					}
					calorieGoalRates[index] = calorie * 100 /goal_calorie_week;
					stepRates[index] = step *100/maxStep;
					distanceRates[index] = distance *100/maxDistance;
					calorieRates[index] = calorie *100/maxCalorie;

				}

				//---------	周表格数据		------------------

				// keylist是YMDHMS，这里取YMD
				int stepCountWeek = 0;
				int distanceCountWeek = 0;
				int calorieCountWeek = 0;
				/*获取当前周的总步数,卡路里，距离*/
				int totalStepByDay = 0;
				float totalDisTanceByDay = 0;
				float totalCalorieByDay = 0;
				Calendar calendarHealthWeek = Calendar.getInstance();
				try {
					/*参数一转化为Date的日历*/
					Date dateCurDate = sdfYMD.parse(curDate);
					Iterator<String> iterator1Week = hmRhkii.keySet().iterator();
					while (iterator1Week.hasNext()) {
						String keylist = iterator1Week.next();

						// 记录距当前日期的天数: the day i days before curDate goes to slot 7 - i, as for the steps
						int healthHourWeek = (int) Math.floor((sdfYMDHMS.parse(keylist).getTime() - dateCurDate.getTime()) / 86400000.0) + 7;
						// Only the week's days, slots 1 to 7, count; runs before or after it are skipped.
						if (healthHourWeek >= 1 && healthHourWeek < 8) {

							// Sessions from the six days before curDate up to curDate land in
							// slots 1 to 7, using the floored day difference plus 7.
							RunningHistoryKeyInfoItem item = hmRhkii.get(keylist);

							calendarHealthWeek.setTime(sdfYMDHMS.parse(keylist));

							int totalstep = item.totalstep;
							int totaldistance = item.totaldistance;
							int totalcalories = item.totalcalories;

							steps[healthHourWeek] += totalstep;
							if (steps[healthHourWeek] > maxStep) {
								maxStep = steps[healthHourWeek];
							}
							totalStepByDay += totalstep;
							distances[healthHourWeek] += totaldistance;
							if (distances[healthHourWeek] > maxDistance) {
								maxDistance = distances[healthHourWeek];
							}
							totalDisTanceByDay += totaldistance;
							calories[healthHourWeek] += totalcalories;
							if (calories[healthHourWeek] > maxCalorie) {
								maxCalorie = calories[healthHourWeek];
							}
							totalCalorieByDay += totalcalories;

						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Nine slots, 0 to 8. Slots with a positive value are counted here and become the
				// divisors of the averages below.
				for (int i = 0; i < 9; i++) {
					String xStr = "";
					if ((i + 1) % 5 == 0) {
						xStr = (i + 1) + ",true";
					} else {
						xStr = (i + 1) + ",false";
					}
					wList.add(xStr);

					int mapStep = steps[i];
					int mapDistance = distances[i];
					int mapCalorie = calories[i];
					int mapStepGoalRate = stepGoalRates[i];
					int distanceGoalRate = distanceGoalRates[i];
					int mapCalorieGoalRate = calorieGoalRates[i];
					int mapStepRate = stepRates[i];
					int distanceRate = distanceRates[i];
					int mapCalorieRate = calorieRates[i];

					if (mapStep < 0) {
						mapStep = 0;
					}
					if (mapDistance < 0) {
						mapDistance = 0;
					}
					if (mapCalorie < 0) {
						mapCalorie = 0;
					}
					if (mapStepGoalRate < 0) {
						mapStepGoalRate = 0;
					}
					if (distanceGoalRate < 0) {
						distanceGoalRate = 0;
					}
					if (mapCalorieGoalRate < 0) {
						mapCalorieGoalRate = 0;
					}

					if (mapStepRate < 0) {
						mapStepRate = 0;
					}
					if (distanceRate < 0) {
						distanceRate = 0;
					}
					if (mapCalorieRate < 0) {
						mapCalorieRate = 0;
					}

					SportHistoryItem sportHistoryItem = new SportHistoryItem(mapStep, mapDistance, mapCalorie, "");

					sportHistoryItem.setStepGoalRate(mapStepGoalRate);
					sportHistoryItem.setDistanceGoalRate(distanceGoalRate);
					sportHistoryItem.setCalorieGoalRate(mapCalorieGoalRate);

					sportHistoryItem.setStepRate(mapStepRate);
					sportHistoryItem.setDistanceRate(distanceRate);
					sportHistoryItem.setCalorieRate(mapCalorieRate);

					map.put(xStr, sportHistoryItem);

					if (mapStep > 0) {
						stepCountWeek++;
					}
					if (mapDistance > 0) {
						distanceCountWeek++;
					}
					if (mapCalorie > 0) {
						calorieCountWeek++;
					}

				}

				// 计算步数,卡路里,公里数的平均数
				if (stepCountWeek > 0) {
					// Overwrites the getTotalweek averages whenever any slot has data: the week's
					// band total plus session totals, divided by the number of slots with data.
					// For example 21000 plus 1000 steps over 4 days gives 5500.
					Steps_week_averageData = (Chart_Step_week + totalStepByDay) / stepCountWeek;// 计算步数的周平均数
				}

				if (distanceCountWeek > 0) {
					Dis_week_averageData = (int) ((Chart_Dis_week + BleFragmentActivity.getUnitDistance(totalDisTanceByDay)) / distanceCountWeek);// 计算公里数的周平均数
				}

				if (calorieCountWeek > 0) {
					Cal_week_averageData = (int) ((Chart_Cal_week + totalCalorieByDay) / calorieCountWeek);// 计算卡路里的周平均数
				}


				//---------	week	睡眠--------

				int sleepGoal = 3600;

				if (chartCmdType == 4) {

					// Only the total-sleep chart loads daily sleep. The maxima pass runs fully
					// before the rate pass, so each rate is relative to the week's largest value
					// for that stage; the starting value of 1 prevents division by zero.
					HashMap<String, SleepHistoryItem> sleepHourMapWeek = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_day", uid, macid, startPastTime, endTime).getAlHistoryItem();
					Set<Entry<String, SleepHistoryItem>> sleepEntrySetWeek = sleepHourMapWeek.entrySet();

					// 取睡眠最大值
					int sleepAwakeMax1 = 1;
					int sleepExtremelyLightMax1 = 1;
					int sleepLightMax1 = 1;
					int sleepDeepMax1 = 1;

					for (Entry<String, SleepHistoryItem> sleepEntry : sleepEntrySetWeek) {
						SleepHistoryItem sleepHistoryItem = sleepEntry.getValue();
						if(sleepHistoryItem.getmAwake()>sleepAwakeMax1)
							sleepAwakeMax1 = sleepHistoryItem.getmAwake();
						if(sleepHistoryItem.getmExtremelyLight()>sleepExtremelyLightMax1)
							sleepExtremelyLightMax1 = sleepHistoryItem.getmExtremelyLight();
						if(sleepHistoryItem.getmLight()>sleepLightMax1)
							sleepLightMax1 = sleepHistoryItem.getmLight();
						if(sleepHistoryItem.getmDeep()>sleepDeepMax1)
							sleepDeepMax1 = sleepHistoryItem.getmDeep();
					}

					SleepHistoryItem[] stItems1 = new SleepHistoryItem[9];

					for (Entry<String, SleepHistoryItem> sleepNext : sleepEntrySetWeek) {
						String sleepKey = sleepNext.getKey();
						SleepHistoryItem sleepHistoryItem = sleepNext.getValue();

						if (sleepHistoryItem.getmExtremelyLight() + sleepHistoryItem.getmLight() + sleepHistoryItem.getmDeep() > sleepGoal) {
							sleepGoal = sleepHistoryItem.getmExtremelyLight() + sleepHistoryItem.getmLight() + sleepHistoryItem.getmDeep();
						}

						String[] sleepKeys = sleepKey.split("-");

						int sleepDay = Integer.valueOf(sleepKeys[2]);
						int sleepIndex = 0;
						for (int i = 0; i < 7; i++) {
							if (sleepDay == Integer.parseInt(getDayTime(i))) {
								sleepIndex = 7 - i;
							}
						}


						if (sleepAwakeMax1 <= 0) {
							sleepHistoryItem.setmAwakeRate(0);
						} else {
							sleepHistoryItem.setmAwakeRate(sleepHistoryItem.getmAwake() * 100 / sleepAwakeMax1);
						}
						if (sleepExtremelyLightMax1 <= 0) {
							sleepHistoryItem.setmExtremelyLightRate(0);
						} else {
							sleepHistoryItem.setmExtremelyLightRate(sleepHistoryItem.getmExtremelyLight() * 100 / sleepExtremelyLightMax1);
						}
						if (sleepLightMax1 <= 0) {
							sleepHistoryItem.setmLightRate(0);
						} else {
							sleepHistoryItem.setmLightRate(sleepHistoryItem.getmLight() * 100 / sleepLightMax1);
						}
						if (sleepDeepMax1 <= 0) {
							sleepHistoryItem.setmDeepRate(0);
						} else {
							sleepHistoryItem.setmDeepRate(sleepHistoryItem.getmDeep() * 100 / sleepDeepMax1);
						}

						stItems1[sleepIndex] = sleepHistoryItem;

					}
					for (int i = 0; i < stItems1.length; i++) {
						if ((i + 1) % 5 == 0) {
							mapSleep.put((i + 1) + ",true", stItems1[i]);
						} else {
							mapSleep.put((i + 1) + ",false", stItems1[i]);
						}
					}
				}

				if (chartCmdType == 9) {
					setHealthHistoryWeek(9, 1, mapHealth, hDupChartEntity, lastDataTime_heartRate);
				}
				if (chartCmdType == 13) {
					setHealthHistoryWeek(9, 18, mapHealth, hDupChartEntity, lastDataTime_bloodoxygen);
				}
				if (chartCmdType == 10) {
					setHealthHistoryWeek(9, 14, mapHealth, hDupChartEntity, lastDataTime_temperature);
				}
				if (chartCmdType == 12) {
					setHealthHistoryWeek(9, 17, mapHealth, hDupChartEntity, lastDataTime_bloodpressure);
				}

				int chartGoal = 0;
				switch (hDupChartEntity.chartActivityType) {
					case 1:// 步数
						chartGoal = maxStep < 100 ? 100 : (int) (maxStep * 1.3);
						hDupChartEntity.chartGoal = chartGoal + "";
						hDupChartEntity.lastDataValue = (Chart_Step_week + totalStepByDay) + "";
						hDupChartEntity.averageData = Steps_week_averageData + "";
						break;
					case 2:// 卡路里
						chartGoal = maxCalorie < 10 ? 10 : (int) (maxCalorie * 1.3);
						hDupChartEntity.chartGoal = chartGoal + "";
						hDupChartEntity.lastDataValue = (Chart_Cal_week + totalCalorieByDay) + "";
						hDupChartEntity.averageData = Cal_week_averageData + "";
						break;
					case 3:// 距离
						// Week distance uses twice the peak instead of 1.3 times: a peak of 3000
						// gives 6000, shown as "6".
						chartGoal = maxDistance < 1000 ? 1000 : maxDistance * 2;
						hDupChartEntity.chartGoal = chartGoal / 1000 + "";
						hDupChartEntity.lastDataValue = (Chart_Dis_week + BleFragmentActivity.getUnitDistance(totalDisTanceByDay)) + "";
						hDupChartEntity.averageData = Dis_week_averageData + "";
						break;
					case 4:// 总睡眠
						hDupChartEntity.chartGoal = "" + sleepGoal;
						hDupChartEntity.lastDataValue = Chart_Total_week + "";
						hDupChartEntity.averageData = Total_week_averageData + "";
						break;
					case 5:// 深睡眠
						hDupChartEntity.chartGoal = "" + sleepGoal;
						hDupChartEntity.lastDataValue = Chart_Deep_day + "";
						hDupChartEntity.averageData = Deep_week_averageData + "";
						break;
					case 9:// 心率
						hDupChartEntity.chartGoal = "220";
						hDupChartEntity.lastDataValue = heartRate;
						hDupChartEntity.averageData = "";
						break;
					case 10:// 体温
						hDupChartEntity.chartGoal = "40";
						hDupChartEntity.lastDataValue = temperature;
						hDupChartEntity.averageData = "";
						break;
					case 11:
						hDupChartEntity.chartGoal = "60";
						hDupChartEntity.lastDataValue = 0 + "";
						hDupChartEntity.averageData = 0 + "";
						break;
					case 12:// 血压
						hDupChartEntity.chartGoal = "220";
						hDupChartEntity.lastDataValue = bloodPressure;
						hDupChartEntity.averageData = "";
						break;
					case 13:// 血氧
						hDupChartEntity.chartGoal = "100";
						hDupChartEntity.lastDataValue = bloodoxygen;
						hDupChartEntity.averageData = "";
						break;
				}

				break;
			}
			case 3: {//月
				// Month axis: labels for each day from 31 days back to curDate, with major ticks
				// every seventh day and 30 days back, plus a padding label for the day after
				// curDate.
				hDupChartEntity.scale = 7;
				hDupChartEntity.scale2 = 1;
				hDupChartEntity.row_height = chartHeight;
				hDupChartEntity.row_weight = 13;
				hDupChartEntity.padding_weight = 8;
				int mTopday = Integer.parseInt(getDayTime(0)) + 1;
				for (int i = 31; i >= 0; i--) {
					// index为要显示的那个天
					int index = Integer.parseInt(getDayTime(i));
					if (i % 7 == 0 || i == 30) {
						hList.add(index + "," + index + "," + 1);
					} else {
						hList.add(index + "," + index + "," + 0);
					}
				}
				hList.add(mTopday + "," + mTopday + "," + 0);
				// 影响x轴的横坐标的显示
				hDupChartEntity.hList = hList;

				// Daily sport rows from 30 days before curDate to endTime are matched by "MM-dd"
				// against the last 31 days: day j back goes to slot 31 minus j. Rows that match
				// none go to slot 0.
				HashMap<String, SportHistoryItem> hmShiMonth = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_day", uid, macid, 1, startPastTime, endTime).getAlHistoryItem();

				int goal_step_month = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_step",String.valueOf(10000)));
				int goal_distance_month = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_distance",String.valueOf(10000)));
				int goal_calorie_month = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_calorie",String.valueOf(500)));

				Set<Entry<String, SportHistoryItem>> entrySetMonth = hmShiMonth.entrySet();
				Iterator<Entry<String, SportHistoryItem>> iterator2Month = entrySetMonth.iterator();

				int steps1[] = new int[33];
				int distances1[] = new int[33];
				int calories1[] = new int[33];
				int stepGoalRates1[] = new int[33];
				int distanceGoalRates1[] = new int[33];
				int calorieGoalRates1[] = new int[33];
				int stepRates1[] = new int[33];
				int distanceRates1[] = new int[33];
				int calorieRates1[] = new int[33];
				int maxStep1 = 1;
				int maxDistance1 = 1;
				int maxCalorie1 = 1;

				while (iterator2Month.hasNext()) {

					Entry<String, SportHistoryItem> next = iterator2Month.next();
					String key = next.getKey();
					SportHistoryItem value = next.getValue();
					int step = value.getStep();
					int distance = BleFragmentActivity.calcDistance(step);
					int calorie = BleFragmentActivity.calcCalorie(step);
					if(step>maxStep1)
						maxStep1 = step;
					if(distance>maxDistance1)
						maxDistance1 = distance;
					if(calorie>maxCalorie1)
						maxCalorie1 = calorie;
					String[] keys = key.split("-");

					String day = key.substring(5, key.length());

					Integer.valueOf(keys[2]);
					int index = 0;
					for (int i = 0; i < 31; i++) {
						if (day.equals(getMonthDayTime(i))) {
							index = 31 - i;
						}
					}

					steps1[index] = step;
					distances1[index] = distance;
					calories1[index] = calorie;
					stepGoalRates1[index] = step * 100/ goal_step_month;
					try {
						distanceGoalRates1[index] = distance * 100 / goal_distance_month;
					}catch (Exception e){
						distanceGoalRates1[index] = 0;
					}
					calorieGoalRates1[index] = calorie * 100 /goal_calorie_month;
					stepRates1[index] = step *100/maxStep1;
					distanceRates1[index] = distance *100/maxDistance1;
					calorieRates1[index] = calorie *100/maxCalorie1;
				}

				//---------	月表格数据		------------------

				// keylist是YMDHMS，这里取YMD
				int stepCountMonth = 0;
				int distanceCountMonth = 0;
				int calorieCountMonth = 0;
				/*获取当前月的总步数*/
				int totalStepByDay = 0;
				float totalDisTanceByDay = 0;
				float totalCalorieByDay = 0;
				Calendar calendarHealthMonth = Calendar.getInstance();
				try {
					Date dateCurDate = sdfYMD.parse(curDate);
					int healthHourMonth;
					Iterator<String> iterator1Month = hmRhkii.keySet().iterator();
					while (iterator1Month.hasNext()) {
						String keylist = iterator1Month.next();
						// The floored day difference plus 31 places a session on curDate at 31, 31
						// days earlier at 0 and the day after curDate at 32. Only results from 0
						// to 32 are used.
						int x0 = (int) Math.floor((sdfYMDHMS.parse(keylist).getTime() - dateCurDate.getTime()) / 86400000.0);
						healthHourMonth = x0 + 31;/*得到当前时间距离统计开始时间的天数区间*/
						if (healthHourMonth >= 0 && healthHourMonth < 33) {
							RunningHistoryKeyInfoItem item = hmRhkii.get(keylist);
							try {
								calendarHealthMonth.setTime(sdfYMDHMS.parse(keylist));

								int totalstep = item.totalstep;
								int totaldistance = item.totaldistance;
								int totalcalories = item.totalcalories;
								steps1[healthHourMonth] += totalstep;
								if (steps1[healthHourMonth] > maxStep1) {
									maxStep1 = steps1[healthHourMonth];
								}
								totalStepByDay += totalstep;
								distances1[healthHourMonth] += totaldistance;
								if (distances1[healthHourMonth] > maxDistance1) {
									maxDistance1 = distances1[healthHourMonth];
								}

								totalDisTanceByDay += totaldistance;
								calories1[healthHourMonth] += totalcalories;
								if (calories1[healthHourMonth] > maxCalorie1) {
									maxCalorie1 = calories1[healthHourMonth];
								}
								totalCalorieByDay += totalcalories;
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}


				// Thirty-three slots, 0 to 32; slots with positive values are counted and become
				// the divisors of the month averages.
				for (int i = 0; i < 33; i++) {
					String xStr = "";
					if ((i + 1) % 5 == 0) {
						xStr = (i + 1) + ",true";
					} else {
						xStr = (i + 1) + ",false";
					}
					wList.add(xStr);

					int mapStep = steps1[i];
					int mapDistance = distances1[i];
					int mapCalorie = calories1[i];
					int mapStepGoalRate = stepGoalRates1[i];
					int distanceGoalRate = distanceGoalRates1[i];
					int mapCalorieGoalRate = calorieGoalRates1[i];
					int mapStepRate = stepRates1[i];
					int distanceRate = distanceRates1[i];
					int mapCalorieRate = calorieRates1[i];

					if (mapStep < 0) {
						mapStep = 0;
					}
					if (mapDistance < 0) {
						mapDistance = 0;
					}
					if (mapCalorie < 0) {
						mapCalorie = 0;
					}
					if (mapStepGoalRate < 0) {
						mapStepGoalRate = 0;
					}
					if (distanceGoalRate < 0) {
						distanceGoalRate = 0;
					}
					if (mapCalorieGoalRate < 0) {
						mapCalorieGoalRate = 0;
					}

					if (mapStepRate < 0) {
						mapStepRate = 0;
					}
					if (distanceRate < 0) {
						distanceRate = 0;
					}
					if (mapCalorieRate < 0) {
						mapCalorieRate = 0;
					}
					SportHistoryItem sportHistoryItem = new SportHistoryItem(mapStep, mapDistance, mapCalorie, "");

					sportHistoryItem.setStepGoalRate(mapStepGoalRate);
					sportHistoryItem.setDistanceGoalRate(distanceGoalRate);
					sportHistoryItem.setCalorieGoalRate(mapCalorieGoalRate);

					sportHistoryItem.setStepRate(mapStepRate);
					sportHistoryItem.setDistanceRate(distanceRate);
					sportHistoryItem.setCalorieRate(mapCalorieRate);

					map.put(xStr, sportHistoryItem);


					if (mapStep > 0) {
						stepCountMonth++;
					}
					if (mapDistance > 0) {
						distanceCountMonth++;
					}
					if (mapCalorie > 0) {
						calorieCountMonth++;
					}
				}

				// 计算步数,卡路里,公里数的平均数
				if (stepCountMonth > 0) {
					Steps_month_averageData = (Chart_Step_month + totalStepByDay) / stepCountMonth;// 计算步数的月平均数
				}

				if (distanceCountMonth > 0) {
					Dis_month_averageData = (int) ((Chart_Dis_month + BleFragmentActivity.getUnitDistance(totalDisTanceByDay)) / distanceCountMonth);// 计算公里数的月平均数
				}

				if (calorieCountMonth > 0) {
					Cal_month_averageData = (int) ((Chart_Cal_month + totalCalorieByDay) / calorieCountMonth);// 计算卡路里的月平均数
				}


				//---------	month	睡眠--------

				int sleepGoal = 3600;

				if (chartCmdType == 4) {

					// Daily sleep rows over the month range; rates are relative to each stage's
					// largest value in the range, and rows go to the slot found by their "MM-dd"
					// match.
					HashMap<String, SleepHistoryItem> sleepHourMapMonth = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_day", uid, macid, startPastTime, endTime).getAlHistoryItem();
					Set<Entry<String, SleepHistoryItem>> sleepEntrySetMonth = sleepHourMapMonth.entrySet();

					// 取睡眠最大值
					int sleepAwakeMax2 = 1;
					int sleepExtremelyLightMax2 = 1;
					int sleepLightMax2 = 1;
					int sleepDeepMax2 = 1;

					for (Entry<String, SleepHistoryItem> sleepEntry : sleepEntrySetMonth) {
						SleepHistoryItem sleepHistoryItem = sleepEntry.getValue();

						if(sleepHistoryItem.getmAwake()>sleepAwakeMax2)
							sleepAwakeMax2 = sleepHistoryItem.getmAwake();
						if(sleepHistoryItem.getmExtremelyLight()>sleepExtremelyLightMax2)
							sleepExtremelyLightMax2 = sleepHistoryItem.getmExtremelyLight();
						if(sleepHistoryItem.getmLight()>sleepLightMax2)
							sleepLightMax2 = sleepHistoryItem.getmLight();
						if(sleepHistoryItem.getmDeep()>sleepDeepMax2)
							sleepDeepMax2 = sleepHistoryItem.getmDeep();
					}

					SleepHistoryItem[] stItems2 = new SleepHistoryItem[33];

					for (Entry<String, SleepHistoryItem> sleepNext : sleepEntrySetMonth) {
						String sleepKey = sleepNext.getKey();
						SleepHistoryItem sleepHistoryItem = sleepNext.getValue();

						if (sleepHistoryItem.getmExtremelyLight() + sleepHistoryItem.getmLight() + sleepHistoryItem.getmDeep() > sleepGoal) {
							sleepGoal = sleepHistoryItem.getmExtremelyLight() + sleepHistoryItem.getmLight() + sleepHistoryItem.getmDeep();
						}

						String[] sleepKeys = sleepKey.split("-");

						String sleepDay = sleepKey.substring(5, sleepKey.length());

						Integer.valueOf(sleepKeys[2]);
						int sleepIndex = 0;
						for (int i = 0; i < 31; i++) {
							if (sleepDay.equals(getMonthDayTime(i))) {
								sleepIndex = 31 - i;
							}
						}


						if (sleepAwakeMax2 <= 0) {
							sleepHistoryItem.setmAwakeRate(0);
						} else {
							sleepHistoryItem.setmAwakeRate(sleepHistoryItem.getmAwake() * 100 / sleepAwakeMax2);
						}
						if (sleepExtremelyLightMax2 <= 0) {
							sleepHistoryItem.setmExtremelyLightRate(0);
						} else {
							sleepHistoryItem.setmExtremelyLightRate(sleepHistoryItem.getmExtremelyLight() * 100 / sleepExtremelyLightMax2);
						}
						if (sleepLightMax2 <= 0) {
							sleepHistoryItem.setmLightRate(0);
						} else {
							sleepHistoryItem.setmLightRate(sleepHistoryItem.getmLight() * 100 / sleepLightMax2);
						}
						if (sleepDeepMax2 <= 0) {
							sleepHistoryItem.setmDeepRate(0);
						} else {
							sleepHistoryItem.setmDeepRate(sleepHistoryItem.getmDeep() * 100 / sleepDeepMax2);
						}


						stItems2[sleepIndex] = sleepHistoryItem;

					}

					for (int i = 0; i < stItems2.length; i++) {
						if ((i + 1) % 5 == 0) {
							mapSleep.put((i + 1) + ",true", stItems2[i]);
						} else {
							mapSleep.put((i + 1) + ",false", stItems2[i]);
						}
					}

				}


				if (chartCmdType == 9) {
					setHealthHistoryMonth(33, 1, mapHealth, hDupChartEntity, lastDataTime_heartRate);
				}
				if (chartCmdType == 13) {
					setHealthHistoryMonth(33, 18, mapHealth, hDupChartEntity, lastDataTime_bloodoxygen);
				}
				if (chartCmdType == 10) {
					setHealthHistoryMonth(33, 14, mapHealth, hDupChartEntity, lastDataTime_temperature);
				}
				if (chartCmdType == 12) {
					setHealthHistoryMonth(33, 17, mapHealth, hDupChartEntity, lastDataTime_bloodpressure);
				}

				int chartGoal = 0;
				switch (hDupChartEntity.chartActivityType) {
					case 1:// 步数
						chartGoal = maxStep1 < 100 ? 100 : (int) (maxStep1 * 1.3);
						hDupChartEntity.chartGoal = chartGoal + "";
						hDupChartEntity.lastDataValue = (Chart_Step_month + totalStepByDay) + "";
						hDupChartEntity.averageData = Steps_month_averageData + "";
						break;
					case 2:// 卡路里
						chartGoal = maxCalorie1 < 10 ? 10 : (int) (maxCalorie1 * 1.3);
						hDupChartEntity.chartGoal = chartGoal + "";
						hDupChartEntity.lastDataValue = (Chart_Cal_month + totalCalorieByDay) + "";
						hDupChartEntity.averageData = Cal_month_averageData + "";
						break;
					case 3:// 距离
						chartGoal = maxDistance1 < 1000 ? 1000 : maxDistance1 * 2;
						hDupChartEntity.chartGoal = chartGoal / 1000 + "";
						hDupChartEntity.lastDataValue = (Chart_Dis_month + BleFragmentActivity.getUnitDistance(totalDisTanceByDay)) + "";
						hDupChartEntity.averageData = Dis_month_averageData + "";
						break;
					case 4:// 总睡眠
						hDupChartEntity.chartGoal = "" + sleepGoal;
						hDupChartEntity.lastDataValue = Chart_Total_month + "";
						hDupChartEntity.averageData = Total_month_averageData + "";
						break;
					case 5:// 深睡眠
						hDupChartEntity.chartGoal = "" + sleepGoal;
						hDupChartEntity.lastDataValue = Chart_Deep_day + "";
						hDupChartEntity.averageData = Deep_month_averageData + "";
						break;
					case 9:// 心率
						hDupChartEntity.chartGoal = "220";
						hDupChartEntity.lastDataValue = heartRate;
						hDupChartEntity.averageData = "";
						break;
					case 10:// 体温
						hDupChartEntity.chartGoal = "40";
						hDupChartEntity.lastDataValue = temperature;
						hDupChartEntity.averageData = "";
						break;
					case 11:
						hDupChartEntity.chartGoal = "60";
						hDupChartEntity.lastDataValue = 0 + "";
						hDupChartEntity.averageData = 0 + "";
						break;
					case 12:// 血压
						hDupChartEntity.chartGoal = "220";
						hDupChartEntity.lastDataValue = bloodPressure;
						hDupChartEntity.averageData = "";
						break;
					case 13:// 血氧
						hDupChartEntity.chartGoal = "100";
						hDupChartEntity.lastDataValue = bloodoxygen;
						hDupChartEntity.averageData = "";
						break;
				}

				break;
			}
			case 4: {//年
				// Year axis: thirteen month labels from twelve months back to curDate's month,
				// with every third one as a major tick showing a localised month name, plus a
				// padding label for the next month number. In December that label is 13.
				hDupChartEntity.scale = 3;
				hDupChartEntity.scale2 = 1;
				hDupChartEntity.row_height = chartHeight;
				hDupChartEntity.row_weight = 13;
				hDupChartEntity.padding_weight = 8;

				int hTopmonth = Integer.parseInt(getMonthTime(0)) + 1;
				for (int i = 12; i >= 0; i--) {
					// index为要显示的那个月
					int index = Integer.parseInt(getMonthTime(i));

					if (i % 3 == 0) {
						hList.add(index + "," + getMonthTime2(i) + "," + 1);
					} else {
						hList.add(index + "," + getMonthTime2(i) + "," + 0);
					}
				}
				hList.add(hTopmonth + "," + hTopmonth + "," + 0);
				// 影响x轴的横坐标的显示
				hDupChartEntity.hList = hList;

				SimpleDateFormat dateFormatD = new SimpleDateFormat("yyyy");

				ParsePosition pos2 = new ParsePosition(0);
				Date dateTopDay = dateFormatD.parse(curDate, pos2);

				String maxYear = dateFormatD.format(dateTopDay) + "-01";

				Calendar cBottom = Calendar.getInstance();
				cBottom.setTime(dateTopDay);

				String minYear = dateFormatD.format(cBottom.getTime()) + "-12";

				Calendar startD = Calendar.getInstance();
				SimpleDateFormat dateFormatStart = new SimpleDateFormat("yyyy-MM");

				try {
					// endYear is curDate's month as yyyy-MM and startYear is eleven months
					// earlier, so the monthly query covers twelve months including the current
					// one.
					startD.setTime(dateFormatStart.parse(curDate.substring(0, 7)));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				String endYear = dateFormatStart.format(startD.getTime());
				startD.add(Calendar.MONTH, -11);
				String startYear = dateFormatStart.format(startD.getTime());

				HashMap<String, SportHistoryItem> hmShiYearTemp = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_month", uid, macid, 1, startYear, endYear).getAlHistoryItem();
				Set<Entry<String, SportHistoryItem>> entrySetYearTemp = hmShiYearTemp.entrySet();
				Iterator<Entry<String, SportHistoryItem>> iterator2YearTemp = entrySetYearTemp.iterator();
				/*按月统计的目标为每日目标的30倍*/
				int goal_step_year = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_step",String.valueOf(10000)))*30;
				int goal_distance_year = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_distance",String.valueOf(10000)))*30;
				int goal_calorie_year = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_calorie",String.valueOf(500)))*30;


				int steps2[] = new int[14];
				int distances2[] = new int[14];
				int calories2[] = new int[14];
				int stepGoalRates2[] = new int[14];
				int distanceGoalRates2[] = new int[14];
				int calorieGoalRates2[] = new int[14];
				int stepRates2[] = new int[14];
				int distanceRates2[] = new int[14];
				int calorieRates2[] = new int[14];
				int maxCalorie2 = 1;
				int maxStep2 = 1;
				int maxDistance2 = 1;


				//---------	年	sport--------
				while (iterator2YearTemp.hasNext()) {

					Entry<String, SportHistoryItem> next = iterator2YearTemp.next();
					String key = next.getKey();
					SportHistoryItem value = next.getValue();
					int step = value.getStep();
					int distance = BleFragmentActivity.calcDistance(step);
					int calorie = BleFragmentActivity.calcCalorie(step);
					if(step>maxStep2)
						maxStep2 = step;
					if(distance>maxDistance2)
						maxDistance2 = distance;
					if(calorie>maxCalorie2)
						maxCalorie2 = calorie;


					String[] keys = key.split("-");

					// A row's month equal to the month i before curDate's goes to slot 12 minus i,
					// so the current month is 12 and the earliest month in the query is 1. Because
					// the query spans twelve months, no two rows share a slot.
					int month = Integer.valueOf(keys[1]);

					int index = 0;

					for (int i = 0; i < 12; i++) {
						if (month == Integer.parseInt(getMonthTime(i))) {
							index = 12 - i;
							Integer.parseInt(indexMonthSport.get("" + index));
						}
					}

					steps2[index] = step;
					distances2[index] = distance;
					calories2[index] = calorie;
					stepGoalRates2[index] = step * 100/ goal_step_year;
					try {
						distanceGoalRates2[index] = distance * 100 / goal_distance_year;
					}catch (Exception e){
						distanceGoalRates2[index] = 0;
					}
					calorieGoalRates2[index] = calorie * 100 /goal_calorie_year;
					stepRates2[index] = step *100/maxStep2;
					distanceRates2[index] = distance *100/maxDistance2;
					calorieRates2[index] = calorie *100/maxCalorie2;
				}

				// keylist是YMD
				int stepCountYear = 0;
				int distanceCountYear = 0;
				int calorieCountYear = 0;
				/*从当前时间向前推移12个月的活动总量统计*/
				int totalStepByDay = 0;
				float totalDisTanceByDay = 0;
				float totalCalorieByDay = 0;
				Calendar calendarHealthYear = Calendar.getInstance();
				try {
					calendarHealthYear.setTime(sdfYMD.parse(curDate));
					int curYear = calendarHealthYear.get(Calendar.YEAR);
					int curMonth = calendarHealthYear.get(Calendar.MONTH);
					Iterator<String> iterator1Year = hmRhkii.keySet().iterator();
					while (iterator1Year.hasNext()) {
						String keylist = iterator1Year.next();

						calendarHealthYear.setTime(sdfYMDHMS.parse(keylist));
						/*得到当前时间距离统计开始时间的月区间*/
						int healthHourYear = 12 + ((calendarHealthYear.get(Calendar.YEAR) - curYear) * 12 + (calendarHealthYear.get(Calendar.MONTH) - curMonth));
						if (healthHourYear >= 0 && healthHourYear < 14) {

							RunningHistoryKeyInfoItem item = hmRhkii.get(keylist);

							calendarHealthYear.setTime(sdfYMDHMS.parse(keylist));

							int totalstep = item.totalstep;
							int totaldistance = item.totaldistance;
							int totalcalories = item.totalcalories;

							steps2[healthHourYear] += totalstep;
							if (steps2[healthHourYear] > maxStep2) {
								maxStep2 = steps2[healthHourYear];
							}
							totalStepByDay += totalstep;
							distances2[healthHourYear] += totaldistance;
							if (distances2[healthHourYear] > maxDistance2) {
								maxDistance2 = distances2[healthHourYear];
							}
							totalDisTanceByDay += totaldistance;
							calories2[healthHourYear] += totalcalories;
							if (calories2[healthHourYear] > maxCalorie2) {
								maxCalorie2 = calories2[healthHourYear];
							}
							totalCalorieByDay += totalcalories;

						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Fourteen slots, 0 to 13. Here the averages divide by the number of month slots
				// with data, so they are per month, while getTotalyear divides by day counts.
				for (int i = 0; i < 14; i++) {
					String xStr = "";
					if ((i + 1) % 5 == 0) {
						xStr = (i + 1) + ",true";
					} else {
						xStr = (i + 1) + ",false";
					}
					wList.add(xStr);

					int mapStep = steps2[i];
					int mapDistance = distances2[i];
					int mapCalorie = calories2[i];
					int mapStepGoalRate = stepGoalRates2[i];
					int distanceGoalRate = distanceGoalRates2[i];
					int mapCalorieGoalRate = calorieGoalRates2[i];
					int mapStepRate = stepRates2[i];
					int distanceRate = distanceRates2[i];
					int mapCalorieRate = calorieRates2[i];

					if (mapStep < 0) {
						mapStep = 0;
					}
					if (mapDistance < 0) {
						mapDistance = 0;
					}
					if (mapCalorie < 0) {
						mapCalorie = 0;
					}
					if (mapStepGoalRate < 0) {
						mapStepGoalRate = 0;
					}
					if (distanceGoalRate < 0) {
						distanceGoalRate = 0;
					}
					if (mapCalorieGoalRate < 0) {
						mapCalorieGoalRate = 0;
					}

					if (mapStepRate < 0) {
						mapStepRate = 0;
					}
					if (distanceRate < 0) {
						distanceRate = 0;
					}
					if (mapCalorieRate < 0) {
						mapCalorieRate = 0;
					}
					SportHistoryItem sportHistoryItem = new SportHistoryItem(mapStep, mapDistance, mapCalorie, "");

					sportHistoryItem.setStepGoalRate(mapStepGoalRate);
					sportHistoryItem.setDistanceGoalRate(distanceGoalRate);
					sportHistoryItem.setCalorieGoalRate(mapCalorieGoalRate);

					sportHistoryItem.setStepRate(mapStepRate);
					sportHistoryItem.setDistanceRate(distanceRate);
					sportHistoryItem.setCalorieRate(mapCalorieRate);

					map.put(xStr, sportHistoryItem);


					if (mapStep > 0) {
						stepCountYear++;
					}
					if (mapDistance > 0) {
						distanceCountYear++;
					}
					if (mapCalorie > 0) {
						calorieCountYear++;
					}
				}

				// 计算步数,卡路里,公里数的平均数
				if (stepCountYear > 0) {
					Steps_year_averageData = (Chart_Step_year + totalStepByDay) / stepCountYear;
				}

				if (distanceCountYear > 0) {
					Dis_year_averageData = (int) ((Chart_Dis_year + BleFragmentActivity.getUnitDistance(totalDisTanceByDay)) / distanceCountYear);
				}

				if (calorieCountYear > 0) {
					Cal_year_averageData = (int) ((Chart_Cal_year + totalCalorieByDay) / calorieCountYear);
				}


				//---------	年	睡眠--------

				int sleepGoal = 3600;

				if (chartCmdType == 4) {

					// Monthly sleep rows over the same twelve months as the sport query; rates and
					// slots follow the same rules as the week and month branches.
					HashMap<String, SleepHistoryItem> sleepHourMapYear = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_month", uid, macid, startYear, endYear).getAlHistoryItem();
					Set<Entry<String, SleepHistoryItem>> sleepEntrySetYear = sleepHourMapYear.entrySet();

					// 取睡眠最大值
					int sleepAwakeMax3 = 1;
					int sleepExtremelyLightMax3 = 1;
					int sleepLightMax3 = 1;
					int sleepDeepMax3 = 1;
					for (Entry<String, SleepHistoryItem> sleepEntry : sleepEntrySetYear) {
						SleepHistoryItem sleepHistoryItem = sleepEntry.getValue();

						if(sleepHistoryItem.getmAwake()>sleepAwakeMax3)
							sleepAwakeMax3 = sleepHistoryItem.getmAwake();
						if(sleepHistoryItem.getmExtremelyLight()>sleepExtremelyLightMax3)
							sleepExtremelyLightMax3 = sleepHistoryItem.getmExtremelyLight();
						if(sleepHistoryItem.getmLight()>sleepLightMax3)
							sleepLightMax3 = sleepHistoryItem.getmLight();
						if(sleepHistoryItem.getmDeep()>sleepDeepMax3)
							sleepDeepMax3 = sleepHistoryItem.getmDeep();
					}

					SleepHistoryItem[] stItems3 = new SleepHistoryItem[14];

					for (Entry<String, SleepHistoryItem> sleepNext : sleepEntrySetYear) {
						String sleepKey = sleepNext.getKey();
						SleepHistoryItem sleepHistoryItem = sleepNext.getValue();

						if (sleepHistoryItem.getmExtremelyLight() + sleepHistoryItem.getmLight() + sleepHistoryItem.getmDeep() > sleepGoal) {
							sleepGoal = sleepHistoryItem.getmExtremelyLight() + sleepHistoryItem.getmLight() + sleepHistoryItem.getmDeep();
						}

						String[] sleepKeys = sleepKey.split("-");

						int sleepMonth = Integer.valueOf(sleepKeys[1]);
						int sleepIndex = 0;
						for (int i = 0; i < 12; i++) {
							if (sleepMonth == Integer.parseInt(getMonthTime(i))) {
								sleepIndex = 12 - i;
								Integer.parseInt(indexMonthSleep.get("" + sleepIndex));
							}
						}


						if (sleepAwakeMax3 <= 0) {
							sleepHistoryItem.setmAwakeRate(0);
						} else {
							sleepHistoryItem.setmAwakeRate(sleepHistoryItem.getmAwake() * 100 / sleepAwakeMax3);
						}
						if (sleepExtremelyLightMax3 <= 0) {
							sleepHistoryItem.setmExtremelyLightRate(0);
						} else {
							sleepHistoryItem.setmExtremelyLightRate(sleepHistoryItem.getmExtremelyLight() * 100 / sleepExtremelyLightMax3);
						}
						if (sleepLightMax3 <= 0) {
							sleepHistoryItem.setmLightRate(0);
						} else {
							sleepHistoryItem.setmLightRate(sleepHistoryItem.getmLight() * 100 / sleepLightMax3);
						}
						if (sleepDeepMax3 <= 0) {
							sleepHistoryItem.setmDeepRate(0);
						} else {
							sleepHistoryItem.setmDeepRate(sleepHistoryItem.getmDeep() * 100 / sleepDeepMax3);
						}


						stItems3[sleepIndex] = sleepHistoryItem;

					}
					for (int i = 0; i < stItems3.length; i++) {
						if ((i + 1) % 5 == 0) {
							mapSleep.put((i + 1) + ",true", stItems3[i]);
						} else {
							mapSleep.put((i + 1) + ",false", stItems3[i]);
						}
					}

				}


				// Health charts pass startYear explicitly because startPastTime in year mode is a
				// yyyy-MM value taken 12 months back rather than 11.
				if (chartCmdType == 9) {
					setHealthHistoryYear(14, 1, mapHealth, hDupChartEntity, lastDataTime_heartRate, startYear);
				}
				if (chartCmdType == 13) {
					setHealthHistoryYear(14, 18, mapHealth, hDupChartEntity, lastDataTime_bloodoxygen, startYear);
				}
				if (chartCmdType == 10) {
					setHealthHistoryYear(14, 14, mapHealth, hDupChartEntity, lastDataTime_temperature, startYear);
				}
				if (chartCmdType == 12) {
					setHealthHistoryYear(14, 17, mapHealth, hDupChartEntity, lastDataTime_bloodpressure, startYear);
				}

				int chartGoal = 0;
				switch (hDupChartEntity.chartActivityType) {
					case 1:// 步数
						chartGoal = maxStep2 < 100 ? 100 : (int) (maxStep2 * 1.3);
						hDupChartEntity.chartGoal = chartGoal + "";
						hDupChartEntity.lastDataValue = (Chart_Step_year + totalStepByDay) + "";
						hDupChartEntity.averageData = Steps_year_averageData + "";
						break;
					case 2:// 卡路里
						chartGoal = maxCalorie2 < 10 ? 10 : (int) (maxCalorie2 * 1.3);
						hDupChartEntity.chartGoal = chartGoal + "";
						hDupChartEntity.lastDataValue = (Chart_Cal_year + totalCalorieByDay) + "";
						hDupChartEntity.averageData = Cal_year_averageData + "";
						break;
					case 3:// 距离
						chartGoal = maxDistance2 < 1000 ? 1000 : maxDistance2 * 2;
						hDupChartEntity.chartGoal = chartGoal / 1000 + "";
						hDupChartEntity.lastDataValue = (Chart_Dis_year + BleFragmentActivity.getUnitDistance(totalDisTanceByDay)) + "";
						hDupChartEntity.averageData = Dis_year_averageData + "";
						break;
					case 4:// 总睡眠
						hDupChartEntity.chartGoal = "" + sleepGoal;
						hDupChartEntity.lastDataValue = Chart_Total_year + "";
						hDupChartEntity.averageData = Total_year_averageData + "";
						break;
					case 5:// 深度睡眠
						hDupChartEntity.chartGoal = "" + sleepGoal;
						hDupChartEntity.lastDataValue = Chart_Deep_day + "";
						hDupChartEntity.averageData = Deep_year_averageData + "";
						break;
					case 9:// 心率
						hDupChartEntity.chartGoal = "220";
						hDupChartEntity.lastDataValue = heartRate;
						hDupChartEntity.averageData = "";
						break;
					case 10:// 体温
						hDupChartEntity.chartGoal = "40";
						hDupChartEntity.lastDataValue = temperature;
						hDupChartEntity.averageData = "";
						break;
					case 11:
						hDupChartEntity.chartGoal = "60";
						hDupChartEntity.lastDataValue = 0 + "";
						hDupChartEntity.averageData = 0 + "";
						break;
					case 12:// 血压
						hDupChartEntity.chartGoal = "220";
						hDupChartEntity.lastDataValue = bloodPressure;
						hDupChartEntity.averageData = "";
						break;
					case 13:// 血氧
						hDupChartEntity.chartGoal = "100";
						hDupChartEntity.lastDataValue = bloodoxygen;
						hDupChartEntity.averageData = "";
						break;
				}

				break;
			}
		}
		// The filled lists and maps are attached in one place, whichever period branch ran.
		hDupChartEntity.wList = wList;
		hDupChartEntity.map = map;
		hDupChartEntity.mapSleep = mapSleep;
		hDupChartEntity.mapHealth = mapHealth;
		hDupChartEntity.mapSleepDay = mapSleepDay;

		// A new chart view is built on every refresh and replaces the old one below.
		final newDupChartView chartView = new newDupChartView(mainActivity, hDupChartEntity);

		/*心率，体温，血压，血氧，步数，卡路里，距离，睡眠图表设置touch事件*/
		if (hDupChartEntity.chartActivityType == 9
				|| hDupChartEntity.chartActivityType == 13
				|| hDupChartEntity.chartActivityType == 10
				|| hDupChartEntity.chartActivityType == 12
				|| hDupChartEntity.chartActivityType == 1
				|| hDupChartEntity.chartActivityType == 2
				|| hDupChartEntity.chartActivityType == 3
				|| (hDupChartEntity.chartActivityType == 4 && hDupChartEntity.chartPeriodType != 1)
				|| hDupChartEntity.chartActivityType == 5
				) {
			chartView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					float x = event.getX();
					switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							// Lifting the finger lets the ScrollView intercept again and clears
							// the marker.
							scrollView.requestDisallowInterceptTouchEvent(false);
							chartView.setTouchPos(-1);
							chartView.invalidate();
							break;
						case MotionEvent.ACTION_DOWN:
							chartView.setTouchPos(-1);
							chartView.invalidate();
							/*初始化手指按下时的X，Y轴坐标*/
							startX = event.getX();
							startY = event.getY();
							chartView.setTouchPos(x);
							chartView.invalidate();
							break;
						case MotionEvent.ACTION_MOVE:
							chartView.setTouchPos(x);
							chartView.invalidate();
							/*如果X轴移动得超过150告诉父View禁用自己拦截的touch事件，可以传送到图表的touch-obj中进行处理*/
							if (Math.abs(event.getX() -startX) > 150) {
								scrollView.requestDisallowInterceptTouchEvent(true);
							}
							/*如果Y轴移动的距离超过了图表的高度，解除禁用，可以自由滚动*/
							if (Math.abs(event.getY()- startY)  > chartHeight) {
								scrollView.requestDisallowInterceptTouchEvent(false);
							}
							break;
					}
					// Returning true keeps this chart receiving the rest of the gesture after
					// ACTION_DOWN.
					return true;
				}
			});
		}
		// Clearing the container keeps exactly one chart in it, which resetchatview relies on when
		// it reads child 0.
		layout_chart.removeAllViews();
		int mGoal = 0;

		// The goal follows the tile chosen with chart_activity_type, not this chart's own type, so
		// all eight charts built in one refresh get the same goal. Any value other than 1, 2 or 3
		// gives 0.
		switch (chart_activity_type) {
			case 1:
				mGoal = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_step",String.valueOf(10000)));
				break;
			case 2:
				mGoal = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_calorie",String.valueOf(500)));
				break;
			case 3:
				mGoal = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_distance",String.valueOf(10000)));
				break;
		}

		chartView.setGoal(mGoal);
		layout_chart.addView(chartView, layoutParams);
	}


	/**
	 * Start of a range ending at curDate: type 1 goes 6 days back, type 2 goes 30 days back, both
	 * as yyyy-MM-dd, and type 3 goes 12 months back as yyyy-MM. Any other type returns null. If
	 * curDate does not parse, the dates are counted from now.
	 */
	public String getStartTime(int type) {
		SimpleDateFormat dateFormatDay = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateFormatMonth = new SimpleDateFormat("yyyy-MM");

		String startTime = null;

		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(dateFormatDay.parse(curDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// 开始结束使用.
		switch (type) {
			case 1:// 一周
				calendar.add(Calendar.DATE, -6);// 减少6天
				startTime = dateFormatDay.format(calendar.getTime());
				break;
			case 2:// 一月
				calendar.add(Calendar.DATE, -30);// 减少30天
				startTime = dateFormatDay.format(calendar.getTime());
				break;
			case 3:// 一年
				calendar.add(Calendar.MONTH, -12);// 减少12个月
				startTime = dateFormatMonth.format(calendar.getTime());
				break;
			default:
				break;
		}
		return startTime;
	}


	/**
	 * Day of month, two digits, of curDate minus position days. Example: from the 3rd, position 5
	 * gives 29 when the previous month has 31 days.
	 */
	private String getDayTime(int position) {

		Calendar calendar = Calendar.getInstance();

		/*date转化为固定格式的字符串*/
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			calendar.setTime(simpleDateFormat.parse(curDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		calendar.add(Calendar.DATE, -position);
		/*将X天前的日期转化为固定格式的字符串，这里需要的是字符串中的天*/
		String dayBegin = simpleDateFormat.format(calendar.getTime());
		String[] fullTime = dayBegin.split("-");
		return fullTime[2];
	}

	/**
	 * Like getDayTime, but returns "MM-dd" so days from different months stay distinct when the
	 * last 31 days are matched.
	 */
	private String getMonthDayTime(int position) {

		Calendar calendar = Calendar.getInstance();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		try {
			calendar.setTime(simpleDateFormat.parse(curDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		calendar.add(Calendar.DATE, -position);
		String dayBegin = simpleDateFormat.format(calendar.getTime());
		String day = dayBegin.substring(5, dayBegin.length());

		return day;
	}


	/**
	 * Two-digit month of curDate's month minus position months. Only the yyyy-MM prefix is parsed,
	 * so the day of month cannot shift the result.
	 */
	private String getMonthTime(int position) {

		Calendar calendar = Calendar.getInstance();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");

		try {
			calendar.setTime(simpleDateFormat.parse(curDate.substring(0, 7)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		calendar.add(Calendar.MONTH, -position);
		String dayBegin = simpleDateFormat.format(calendar.getTime());
		String[] fullTime = dayBegin.split("-");
		return fullTime[1];
	}

	/**
	 * Same month as getMonthTime, turned into its localised short name; the month strings "01" to
	 * "12" each map to one resource.
	 */
	private String getMonthTime2(int position) {

		Calendar calendar = Calendar.getInstance();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");

		try {
			calendar.setTime(simpleDateFormat.parse(curDate.substring(0, 7)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		calendar.add(Calendar.MONTH, -position);
		String dayBegin = simpleDateFormat.format(calendar.getTime());
		String[] fullTime = dayBegin.split("-");
		String time = fullTime[1];

		if (time.equals("01")) {
			time = getResources().getString(R.string.Jan);
		} else if (time.equals("02")) {
			time = getResources().getString(R.string.Feb);
		} else if (time.equals("03")) {
			time = getResources().getString(R.string.Mar);
		} else if (time.equals("04")) {
			time = getResources().getString(R.string.Apr);
		} else if (time.equals("05")) {
			time = getResources().getString(R.string.May);
		} else if (time.equals("06")) {
			time = getResources().getString(R.string.Jun);
		} else if (time.equals("07")) {
			time = getResources().getString(R.string.Jul);
		} else if (time.equals("08")) {
			time = getResources().getString(R.string.Aug);
		} else if (time.equals("09")) {
			time = getResources().getString(R.string.Sep);
		} else if (time.equals("10")) {
			time = getResources().getString(R.string.Oct);
		} else if (time.equals("11")) {
			time = getResources().getString(R.string.Nov);
		} else if (time.equals("12")) {
			time = getResources().getString(R.string.Dec);
		}
		return time;
	}


	private void getChartData() {

		// Every total and average is reset first, so values from the previous date never carry
		// over into the new sums.
		Chart_Step = 0;
		Chart_Dis = 0;
		Chart_Cal = 0;

		Chart_Total_day = 0;
		Chart_Deep_day = 0;

		Chart_Total_week = 0;
		Chart_Deep_week = 0;

		Chart_Total_month = 0;
		Chart_Deep_month = 0;

		Chart_Total_year = 0;
		Chart_Deep_year = 0;

		Chart_Step_week = 0;
		Chart_Step_month = 0;
		Chart_Step_year = 0;

		Chart_Cal_week = 0;
		Chart_Cal_month = 0;
		Chart_Cal_year = 0;

		Chart_Dis_week = 0;
		Chart_Dis_month = 0;
		Chart_Dis_year = 0;

		Steps_day_averageData = 0;// 计算步数的日平均数
		Dis_day_averageData = 0;// 计算公里数的日平均数
		Cal_day_averageData = 0;// 计算卡路里的日平均数

		step_week_total = 0; // 周平均数总和
		dis_week_total = 0;
		cal_week_total = 0;

		step_month_total = 0; // 月平均数总和
		dis_month_total = 0;
		cal_month_total = 0;

		step_year_total = 0; // 年平均数总和
		dis_year_total = 0;
		cal_year_total = 0;

		Steps_week_averageData = 0;// 计算步数的周平均数
		Dis_week_averageData = 0;// 计算公里数的周平均数
		Cal_week_averageData = 0;// 计算卡路里的周平均数

		Steps_month_averageData = 0;// 计算步数的月平均数
		Dis_month_averageData = 0;// 计算公里数的月平均数
		Cal_month_averageData = 0;// 计算卡路里的月平均数

		Steps_year_averageData = 0;// 计算步数的年平均数
		Dis_year_averageData = 0;// 计算公里数的年平均数
		Cal_year_averageData = 0;// 计算卡路里的年平均数

		Total_day_averageData = 0;// 计算总睡眠的日平均数
		Deep_day_averageData = 0;// 计算深睡眠的日平均数

		Total_week_averageData = 0;// 计算总睡眠的周平均数
		Deep_week_averageData = 0;// 计算深睡眠的周平均数

		Total_month_averageData = 0;// 计算总睡眠的月平均数
		Deep_month_averageData = 0;// 计算深睡眠的月平均数

		Total_year_averageData = 0;// 计算总睡眠的年平均数
		Deep_year_averageData = 0;// 计算深睡眠的年平均数

		String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"userid", "");
		IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper).getAllItems().entrySet().iterator();
		/*最后读手环数据的时间*/
		long lastReadBandDataTime = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", userId, macid), String.valueOf(0)));

		if (lastReadBandDataTime == 0) {
			lastReadBandDataTime = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", String.valueOf(0)));
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfsort = new SimpleDateFormat(getResources().getString(R.string.time_sort), Locale.getDefault());
		// 年-月-日
		String day = sdf.format(lastReadBandDataTime);
		// A read time of 0 is shown as "--"; otherwise it is formatted with the pattern from the
		// time_sort resource.
		if (lastReadBandDataTime == 0) {
			lastReadTime = "--";
		} else {
			lastReadTime = sdfsort.format(lastReadBandDataTime);
		}


		// Chart_Step and the distance and calories derived from it come from the day of the last
		// band read, not from curDate.
		SportHistoryItem sportHistoryItem = IBraceletplusSQLiteHelper.getSportHistoryByDate(iBraceletplusHelper, userId, macid, day, 1); // 获取当日的总步数

		Chart_Step = sportHistoryItem.getStep();

		Chart_Dis = BleFragmentActivity.calcDistance(Chart_Step);

		Chart_Cal = BleFragmentActivity.calcCalorie(Chart_Step);

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Date oDate = simpleDateFormat.parse(curDate, new ParsePosition(0));
		c.setTime(oDate);
		c.add(Calendar.DAY_OF_YEAR, -1);
		c.set(Calendar.HOUR_OF_DAY, 11);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		String startTime = simpleDateFormat2.format(c.getTime());
		c.add(Calendar.DAY_OF_YEAR, 1);
		// This local endTime shadows the field, so the field stays equal to curDate for
		// getTotalweek and getTotalmonth.
		String endTime = simpleDateFormat2.format(c.getTime());
		// Hourly sleep rows in the 11:59 window. Seconds are summed and divided by 60, and the
		// averages divide by the number of hourly rows: three rows totalling 10800 seconds give
		// 180 minutes and an average of 60.
		HashMap<String, SleepHistoryItem> sleepHourMap = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_hour", userId, macid, startTime, endTime).getAlHistoryItem();
		Set<Entry<String, SleepHistoryItem>> sleepEntrySet = sleepHourMap.entrySet();
		Iterator<Entry<String, SleepHistoryItem>> sleepIterator = sleepEntrySet.iterator();
		int sleep_day = 0;
		while (sleepIterator.hasNext()) {

			Entry<String, SleepHistoryItem> sleepNext = sleepIterator.next();
			SleepHistoryItem sleepHistoryItem = sleepNext.getValue();

			int sleepTotalTime = sleepHistoryItem.getmDeep() + sleepHistoryItem.getmLight() + sleepHistoryItem.getmExtremelyLight();
			Chart_Total_day += sleepTotalTime;

			int sleepDeepTime = sleepHistoryItem.getmDeep(); // 深度
			Chart_Deep_day += sleepDeepTime;
			sleep_day++;

		}
		// 秒转化为分钟
		Chart_Deep_day = (Chart_Deep_day / 60);
		Chart_Total_day = (Chart_Total_day / 60);

		if (sleep_day == 0) {
			Total_day_averageData = 0;
			Deep_day_averageData = 0;

		} else {
			Total_day_averageData = (Chart_Total_day / sleep_day); // 计算睡眠平均值
			Deep_day_averageData = (Chart_Deep_day / sleep_day);
		}

		/*步数,活动数了一天24小时数值规则*/
		ParsePosition pos = new ParsePosition(0);
		Date dateCur = simpleDateFormat.parse(curDate, pos);
		Date dateNext = new Date(dateCur.getTime() + 86400000L);
		String nextDay = new SimpleDateFormat("yyyy-MM-dd").format(dateNext);
		// Hourly sport rows for curDate. The averages divide by hours with non-zero steps: 6000
		// steps over three active hours give 2000.
		HashMap<String, SportHistoryItem> sportTempMap = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_hour", userId, macid, 1, curDate, nextDay).getAlHistoryItem();
		Set<Entry<String, SportHistoryItem>> entrySetDay = sportTempMap.entrySet();
		Iterator<Entry<String, SportHistoryItem>> iteratorDay = entrySetDay.iterator();

		int stepActiveTimes = 0; // 计算数
		int stepActiveTotal = 0; // 总步数

		while (iteratorDay.hasNext()) {

			Entry<String, SportHistoryItem> next = iteratorDay.next();
			SportHistoryItem value = next.getValue();
			int step = value.getStep();
			if (step != 0) {
				stepActiveTimes++;
			}

			stepActiveTotal += step;

		}

		if (stepActiveTimes == 0) {
			Steps_day_averageData = 0; // 平均步数
			Dis_day_averageData = 0;
			Cal_day_averageData = 0;

		} else {
			Steps_day_averageData = (stepActiveTotal / stepActiveTimes);
			Dis_day_averageData = (BleFragmentActivity.calcDistance(stepActiveTotal) / stepActiveTimes);
			Cal_day_averageData = (BleFragmentActivity.calcCalorie(stepActiveTotal) / stepActiveTimes);
		}

		// 初始化月睡眠和运动统计生成的天数的索引
		getMonthItemIndex(userId, macid);

		// 获取周总数据
		getTotalweek(userId, macid);

		// 获取月总数据
		getTotalmonth(userId, macid);

		// 获取年总数据
		getTotalyear(userId, macid);

	}

	/**
	 * Week totals over getStartTime(1) to the endTime field, the same seven days as the week
	 * chart. Sleep is summed in minutes and averaged per daily row. Distance and calories are
	 * derived from the summed steps and averaged over days with steps.
	 */
	private void getTotalweek(String uid, String macid) {// 周数据(1周)

		int sleep_week = 0; // 获取有数据的天数(week)
		HashMap<String, SleepHistoryItem> sleepTempMap = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_day", uid, macid, getStartTime(1), endTime).getAlHistoryItem();
		Set<Entry<String, SleepHistoryItem>> entrySetWeek = sleepTempMap.entrySet();
		Iterator<Entry<String, SleepHistoryItem>> iteratorWeek = entrySetWeek.iterator();

		while (iteratorWeek.hasNext()) {

			SleepHistoryItem sleepHistoryItem = iteratorWeek.next().getValue();

			int sleepTotalTime = sleepHistoryItem.getmDeep() + sleepHistoryItem.getmLight() + sleepHistoryItem.getmExtremelyLight();

			Chart_Total_week += sleepTotalTime;

			int sleepDeepTime = sleepHistoryItem.getmDeep(); // 深度
			Chart_Deep_week += sleepDeepTime;
			sleep_week++;

		}


		// 秒转化为分钟
		Chart_Total_week = (Chart_Total_week / 60);
		Chart_Deep_week = (Chart_Deep_week / 60);

		if (sleep_week == 0) {
			Total_week_averageData = 0;
			Deep_week_averageData = 0;
		} else {
			Total_week_averageData = (Chart_Total_week / sleep_week); // 计算睡眠平均值
			Deep_week_averageData = (Chart_Deep_week / sleep_week);
		}

		int sportWeekCount = 0;

		HashMap<String, SportHistoryItem> sportHistoryMap = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_day", uid, macid, 1, getStartTime(1), endTime).getAlHistoryItem();
		Set<Entry<String, SportHistoryItem>> entrySetWeek2 = sportHistoryMap.entrySet();
		Iterator<Entry<String, SportHistoryItem>> iteratorWeek2 = entrySetWeek2.iterator();

		while (iteratorWeek2.hasNext()) {
			Entry<String, SportHistoryItem> next = iteratorWeek2.next();
			SportHistoryItem value = next.getValue();

			int step = value.getStep();

			Chart_Step_week += step;
			if (step != 0) {
				sportWeekCount++;
			}
		}
		Chart_Cal_week = (BleFragmentActivity.calcCalorie(Chart_Step_week));
		Chart_Dis_week = (BleFragmentActivity.calcDistance(Chart_Step_week));

		if (sportWeekCount == 0) {
			Steps_week_averageData = 0; // 平均步数
			Cal_week_averageData = 0;
			Dis_week_averageData = 0;
		} else {
			Steps_week_averageData = (Chart_Step_week / sportWeekCount);
			Cal_week_averageData = (Chart_Cal_week / sportWeekCount);
			Dis_week_averageData = (Chart_Dis_week / sportWeekCount);
		}

	}

	/**
	 * Month totals over getStartTime(2) to endTime, 31 days ending at curDate, with the same rules
	 * as the week: sleep averaged per daily row, activity per day with steps.
	 */
	private void getTotalmonth(String uid, String macid) {// 月总睡眠

		int sleep_month = 0; // 获取有数据的天数(month)
		HashMap<String, SleepHistoryItem> sleepTempMap = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_day", uid, macid, getStartTime(2), endTime).getAlHistoryItem();
		Set<Entry<String, SleepHistoryItem>> entrySetMonth = sleepTempMap.entrySet();
		Iterator<Entry<String, SleepHistoryItem>> iteratorMonth = entrySetMonth.iterator();

		while (iteratorMonth.hasNext()) {
			SleepHistoryItem sleepHistoryItem = iteratorMonth.next().getValue();

			int sleepTotalTime = sleepHistoryItem.getmDeep() + sleepHistoryItem.getmLight() + sleepHistoryItem.getmExtremelyLight();

			Chart_Total_month += sleepTotalTime;

			int sleepDeepTime = sleepHistoryItem.getmDeep();// 深度
			Chart_Deep_month += sleepDeepTime;
			sleep_month++;

		}
		// 秒转化为分钟
		Chart_Deep_month = (Chart_Deep_month / 60);
		Chart_Total_month = (Chart_Total_month / 60);

		if (sleep_month == 0) {
			Total_month_averageData = 0;
			Deep_month_averageData = 0;
		} else {
			Total_month_averageData = (Chart_Total_month / sleep_month); // 计算睡眠平均值
			Deep_month_averageData = (Chart_Deep_month / sleep_month);
		}

		int sportMonthCount = 0;

		HashMap<String, SportHistoryItem> sportTempMap = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_day", uid, macid, 1, getStartTime(2), endTime).getAlHistoryItem();
		Set<Entry<String, SportHistoryItem>> entrySetMonth2 = sportTempMap.entrySet();
		Iterator<Entry<String, SportHistoryItem>> iteratorMonth2 = entrySetMonth2.iterator();

		while (iteratorMonth2.hasNext()) {
			Entry<String, SportHistoryItem> next = iteratorMonth2.next();
			SportHistoryItem value = next.getValue();
			int step = value.getStep();

			Chart_Step_month += step;
			if (step != 0) {
				sportMonthCount++;
			}
		}
		Chart_Cal_month = (BleFragmentActivity.calcCalorie(Chart_Step_month));
		Chart_Dis_month = (BleFragmentActivity.calcDistance(Chart_Step_month));

		if (sportMonthCount == 0) {
			Steps_month_averageData = 0; // 平均步数
			Cal_month_averageData = 0;
			Dis_month_averageData = 0;
		} else {
			Steps_month_averageData = (Chart_Step_month / sportMonthCount); // 计算平均步数
			Cal_month_averageData = (Chart_Cal_month / sportMonthCount);
			Dis_month_averageData = (Chart_Dis_month / sportMonthCount);
		}
	}

	/**
	 * Year totals over the 11 months before curDate's month through that month, as the year chart.
	 */
	private void getTotalyear(String uid, String macid) {// 年总睡眠
		SimpleDateFormat dateFormatD = new SimpleDateFormat("yyyy");
		ParsePosition position = new ParsePosition(0);
		Date dateYearStart = dateFormatD.parse(curDate, position);

		String startTime = dateFormatD.format(dateYearStart) + "-01";
		Calendar cBottom = Calendar.getInstance();
		cBottom.setTime(dateYearStart);
		String endTime = dateFormatD.format(cBottom.getTime()) + "-12";

		Calendar startD = Calendar.getInstance();
		SimpleDateFormat dateFormatStart = new SimpleDateFormat("yyyy-MM");
		// Parsing yyyy-MM from the full date reads only its prefix. Going back 11 months gives the
		// first of the twelve months, so a curDate in March starts the range in April of the
		// previous year.
		startD.setTime(dateFormatStart.parse(curDate, new ParsePosition(0)));
		startD.add(Calendar.MONTH, -11);
		String startYear = dateFormatStart.format(startD.getTime());

		String endYear = curDate.substring(0, 7);

		HashMap<String, SleepHistoryItem> sleepTempMap = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_month", uid, macid, startYear, endYear).getAlHistoryItem();
		Set<Entry<String, SleepHistoryItem>> entrySetYear = sleepTempMap.entrySet();
		Iterator<Entry<String, SleepHistoryItem>> iteratorYear = entrySetYear.iterator();

		while (iteratorYear.hasNext()) {
			SleepHistoryItem sleepHistoryItem = iteratorYear.next().getValue();

			int sleepTotalTime = sleepHistoryItem.getmDeep() + sleepHistoryItem.getmLight() + sleepHistoryItem.getmExtremelyLight();

			Chart_Total_year += sleepTotalTime;

			int sleepDeepTime = sleepHistoryItem.getmDeep();// 深度
			Chart_Deep_year += sleepDeepTime;

		}

		// 秒转化为分钟
		Chart_Total_year = (Chart_Total_year / 60);
		Chart_Deep_year = (Chart_Deep_year / 60);

		// indexMonthSleep must already be built by getMonthItemIndex. The divisor is the number of
		// daily sleep rows across the twelve months, not the number of months, so 60 days
		// totalling 27000 minutes give 450.
		int sleepIndexCount = (Integer.parseInt(indexMonthSleep.get("1")) + Integer.parseInt(indexMonthSleep.get("2")) + Integer.parseInt(indexMonthSleep
				.get("3")) + Integer.parseInt(indexMonthSleep.get("4")) + Integer.parseInt(indexMonthSleep.get("5")) + Integer.parseInt(indexMonthSleep
				.get("6")) + Integer.parseInt(indexMonthSleep.get("7")) + Integer.parseInt(indexMonthSleep.get("8")) + Integer.parseInt(indexMonthSleep
				.get("9")) + Integer.parseInt(indexMonthSleep.get("10")) + Integer.parseInt(indexMonthSleep.get("11")) + Integer.parseInt(indexMonthSleep
				.get("12")));

		if (sleepIndexCount == 0) {
			Total_year_averageData = 0;
			Deep_year_averageData = 0;
		} else {
			Total_year_averageData = (Chart_Total_year / sleepIndexCount); // 计算睡眠平均值
			Deep_year_averageData = (Chart_Deep_year / sleepIndexCount);
		}

		HashMap<String, SportHistoryItem> sportTempMap = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_month", uid, macid, 1, startYear, endYear).getAlHistoryItem();
		Set<Entry<String, SportHistoryItem>> entrySetYear2 = sportTempMap.entrySet();
		Iterator<Entry<String, SportHistoryItem>> iteratorYear2 = entrySetYear2.iterator();

		while (iteratorYear2.hasNext()) {
			Entry<String, SportHistoryItem> next = iteratorYear2.next();
			SportHistoryItem value = next.getValue();

			int step = value.getStep();

			Chart_Step_year += step;

		}

		// Divides by the days with steps counted in indexMonthSport, so these yearly figures are
		// per active day.
		int sportIndexCount = (Integer.parseInt(indexMonthSport.get("1")) + Integer.parseInt(indexMonthSport.get("2")) + Integer.parseInt(indexMonthSport
				.get("3")) + Integer.parseInt(indexMonthSport.get("4")) + Integer.parseInt(indexMonthSport.get("5")) + Integer.parseInt(indexMonthSport
				.get("6")) + Integer.parseInt(indexMonthSport.get("7")) + Integer.parseInt(indexMonthSport.get("8")) + Integer.parseInt(indexMonthSport
				.get("9")) + Integer.parseInt(indexMonthSport.get("10")) + Integer.parseInt(indexMonthSport.get("11")) + Integer.parseInt(indexMonthSport
				.get("12")));
		Chart_Cal_year = (BleFragmentActivity.calcCalorie(Chart_Step_year));
		Chart_Dis_year = (BleFragmentActivity.calcDistance(Chart_Step_year));

		if (sportIndexCount == 0) {
			Steps_year_averageData = 0; // 平均步数
			Dis_year_averageData = 0;
			Cal_year_averageData = 0;
		} else {
			Steps_year_averageData = (Chart_Step_year / sportIndexCount); // 计算平均步数
			Dis_year_averageData = (Chart_Dis_year / sportIndexCount);
			Cal_year_averageData = (Chart_Cal_year / sportIndexCount);
		}
	}

	private void getMonthItemIndex(String uid, String macid) {
		// Both maps are replaced on each call. Key k counts days in the month 12 minus k months
		// before curDate's month: key "1" is eleven months back and key "12" is curDate's own
		// month.
		indexMonthSport = new HashMap<String, String>();
		indexMonthSleep = new HashMap<String, String>();

		String monthStart = getStartMonthDay(11);
		String monthEnd = getEndMonthDay(10);
		String startIndex = getMonthIndex(uid, macid, monthStart, monthEnd);
		indexMonthSport.put("1", startIndex);


		String monthStart2 = getStartMonthDay(10);
		String monthEnd2 = getEndMonthDay(9);
		String startIndex2 = getMonthIndex(uid, macid, monthStart2, monthEnd2);
		indexMonthSport.put("2", startIndex2);

		String monthStart3 = getStartMonthDay(9);
		String monthEnd3 = getEndMonthDay(8);
		String startIndex3 = getMonthIndex(uid, macid, monthStart3, monthEnd3);
		indexMonthSport.put("3", startIndex3);

		String monthStart4 = getStartMonthDay(8);
		String monthEnd4 = getEndMonthDay(7);
		String startIndex4 = getMonthIndex(uid, macid, monthStart4, monthEnd4);
		indexMonthSport.put("4", startIndex4);

		String monthStart5 = getStartMonthDay(7);
		String monthEnd5 = getEndMonthDay(6);
		String startIndex5 = getMonthIndex(uid, macid, monthStart5, monthEnd5);
		indexMonthSport.put("5", startIndex5);

		String monthStart6 = getStartMonthDay(6);
		String monthEnd6 = getEndMonthDay(5);
		String startIndex6 = getMonthIndex(uid, macid, monthStart6, monthEnd6);
		indexMonthSport.put("6", startIndex6);

		String monthStart7 = getStartMonthDay(5);
		String monthEnd7 = getEndMonthDay(4);
		String startIndex7 = getMonthIndex(uid, macid, monthStart7, monthEnd7);
		indexMonthSport.put("7", startIndex7);

		String monthStart8 = getStartMonthDay(4);
		String monthEnd8 = getEndMonthDay(3);
		String startIndex8 = getMonthIndex(uid, macid, monthStart8, monthEnd8);
		indexMonthSport.put("8", startIndex8);

		String monthStart9 = getStartMonthDay(3);
		String monthEnd9 = getEndMonthDay(2);
		String startIndex9 = getMonthIndex(uid, macid, monthStart9, monthEnd9);
		indexMonthSport.put("9", startIndex9);

		String monthStart10 = getStartMonthDay(2);
		String monthEnd10 = getEndMonthDay(1);
		String startIndex10 = getMonthIndex(uid, macid, monthStart10, monthEnd10);
		indexMonthSport.put("10", startIndex10);

		String monthStart11 = getStartMonthDay(1);
		String monthEnd11 = getEndMonthDay(0);
		String startIndex11 = getMonthIndex(uid, macid, monthStart11, monthEnd11);
		indexMonthSport.put("11", startIndex11);

		String monthStart12 = getStartMonthDay(0);
		// getEndMonthDay(-1) is the last day of curDate's month, so the "12" window covers the
		// whole current month, days after curDate included.
		String monthEnd12 = getEndMonthDay(-1);
		String startIndex12 = getMonthIndex(uid, macid, monthStart12, monthEnd12);
		indexMonthSport.put("12", startIndex12);


		// sleep
		String monthStartSleep = getStartMonthDay(11);
		String monthEndSleep = getEndMonthDay(10);
		String startIndexSleep = getMonthindexSleep(uid, macid, monthStartSleep, monthEndSleep);
		indexMonthSleep.put("1", startIndexSleep);

		String monthStartSleep2 = getStartMonthDay(10);
		String monthEndSleep2 = getEndMonthDay(9);
		String startIndexSleep2 = getMonthindexSleep(uid, macid, monthStartSleep2, monthEndSleep2);
		indexMonthSleep.put("2", startIndexSleep2);

		String monthStartSleep3 = getStartMonthDay(9);
		String monthEndSleep3 = getEndMonthDay(8);
		String startIndexSleep3 = getMonthindexSleep(uid, macid, monthStartSleep3, monthEndSleep3);
		indexMonthSleep.put("3", startIndexSleep3);

		String monthStartSleep4 = getStartMonthDay(8);
		String monthEndSleep4 = getEndMonthDay(7);
		String startIndexSleep4 = getMonthindexSleep(uid, macid, monthStartSleep4, monthEndSleep4);
		indexMonthSleep.put("4", startIndexSleep4);

		String monthStartSleep5 = getStartMonthDay(7);
		String monthEndSleep5 = getEndMonthDay(6);
		String startIndexSleep5 = getMonthindexSleep(uid, macid, monthStartSleep5, monthEndSleep5);
		indexMonthSleep.put("5", startIndexSleep5);

		String monthStartSleep6 = getStartMonthDay(6);
		String monthEndSleep6 = getEndMonthDay(5);
		String startIndexSleep6 = getMonthindexSleep(uid, macid, monthStartSleep6, monthEndSleep6);
		indexMonthSleep.put("6", startIndexSleep6);

		String monthStartSleep7 = getStartMonthDay(5);
		String monthEndSleep7 = getEndMonthDay(4);
		String startIndexSleep7 = getMonthindexSleep(uid, macid, monthStartSleep7, monthEndSleep7);
		indexMonthSleep.put("7", startIndexSleep7);

		String monthStartSleep8 = getStartMonthDay(4);
		String monthEndSleep8 = getEndMonthDay(3);
		String startIndexSleep8 = getMonthindexSleep(uid, macid, monthStartSleep8, monthEndSleep8);
		indexMonthSleep.put("8", startIndexSleep8);

		String monthStartSleep9 = getStartMonthDay(3);
		String monthEndSleep9 = getEndMonthDay(2);
		String startIndexSleep9 = getMonthindexSleep(uid, macid, monthStartSleep9, monthEndSleep9);
		indexMonthSleep.put("9", startIndexSleep9);

		String monthStartSleep10 = getStartMonthDay(2);
		String monthEndSleep10 = getEndMonthDay(1);
		String startIndexSleep10 = getMonthindexSleep(uid, macid, monthStartSleep10, monthEndSleep10);
		indexMonthSleep.put("10", startIndexSleep10);

		String monthStartSleep11 = getStartMonthDay(1);
		String monthEndSleep11 = getEndMonthDay(0);
		String startIndexSleep11 = getMonthindexSleep(uid, macid, monthStartSleep11, monthEndSleep11);
		indexMonthSleep.put("11", startIndexSleep11);

		String monthStartSleep12 = getStartMonthDay(0);
		String monthEndSleep12 = getEndMonthDay(-1);
		String startIndexSleep12 = getMonthindexSleep(uid, macid, monthStartSleep12, monthEndSleep12);
		indexMonthSleep.put("12", startIndexSleep12);

	}

	/**
	 * First day of the month position months before curDate's month; position counts from
	 * curDate.
	 */
	private String getStartMonthDay(int position) {

		// Example: position 2 from a curDate in May gives the 1st of March.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		calendar.setTime(simpleDateFormat.parse(curDate, new ParsePosition(0)));
		calendar.add(Calendar.MONTH, -position);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		String startDate = simpleDateFormat.format(calendar.getTime());

		return startDate;
	}

	private String getEndMonthDay(int position) {

		// Last day of the month position+1 months before curDate's month: it takes the 1st of the
		// month position back and steps one day earlier, so position -1 gives the last day of
		// curDate's own month.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		calendar.setTime(simpleDateFormat.parse(curDate, new ParsePosition(0)));
		calendar.add(Calendar.MONTH, -position);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.DATE, -1);
		String endDate = simpleDateFormat.format(calendar.getTime());

		return endDate;
	}

	private String getMonthIndex(String uid, String macid, String startTime, String endTime) {

		int sportCount = 0;

		// Counts the daily sport rows in the range with non-zero steps and returns the count as a
		// string for the index maps.
		HashMap<String, SportHistoryItem> sportHourMap = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_day", uid, macid, 1, startTime, endTime).getAlHistoryItem();
		Set<Entry<String, SportHistoryItem>> entrySetYear3 = sportHourMap.entrySet();
		Iterator<Entry<String, SportHistoryItem>> iteratorYear3 = entrySetYear3.iterator();

		while (iteratorYear3.hasNext()) {

			Entry<String, SportHistoryItem> next = iteratorYear3.next();
			SportHistoryItem value = next.getValue();
			int step = value.getStep();
			if (step != 0) {
				sportCount++;
			}
		}
		return String.valueOf(sportCount);
	}

	private String getMonthindexSleep(String uid, String macid, String startTime, String endTime) {

		int sleepCount = 0;

		// Counts every daily sleep row in the range, whatever its values, and returns the count as
		// a string.
		HashMap<String, SleepHistoryItem> sleepHourMap = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper,
				"sleep_history_statistic_day", uid, macid, startTime, endTime).getAlHistoryItem();
		Set<Entry<String, SleepHistoryItem>> entrySetYear3 = sleepHourMap.entrySet();
		Iterator<Entry<String, SleepHistoryItem>> iteratorYear3 = entrySetYear3.iterator();

		while (iteratorYear3.hasNext()) {

			iteratorYear3.next();// 每天的睡眠情况
			sleepCount++;
		}
		return String.valueOf(sleepCount);
	}

}
