/*
 * Records a GPS workout on a Google map. The Baidu location client is asked for a fix every two
 * seconds, and MyLocationListener converts gcj02 coordinates to WGS84 where chosen, saves the
 * position and hands it to onReceiveLocationChange. That method filters jitter, adds whole metres
 * to the run, stores each accepted point and redraws the route and marker. A Runnable reposted on
 * calcDataHandler ticks once a second to advance elapsed time and, once enough distance exists,
 * pace and calories. onCreate starts a run at once through InitLocationBaidu and doRunning, which
 * insert a key-info row under running_id; the slide view pauses, and complete, back or the exit
 * dialogs either update that row as closed or delete it when the run is 100 m or shorter.
 */
package com.evvivo.ibraceletplus.rungps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.utils.DistanceUtil;
import com.evvivo.ibraceletplus.rungps.utils.GPSUtil;
import com.evvivo.ibraceletplus.rungps.utils.PollingUtils;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryKeyInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryKeyInfos;
import com.evvivo.ibraceletplus.rungps.utils.ScreenShot;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;
import com.evvivo.ibraceletplus.rungps.widget.SlideUnlockView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as click listener for its own views and for the GPS prompt dialog, and as the slide
 * view's unlock listener, which pauses the run.
 */
public class RunningGMapActivity extends Activity implements OnClickListener,
		SlideUnlockView.OnUnLockListener {
	/**
	 * All three patterns group thousands and keep two decimals, so 1234.5 shows as 1,234.50 in an
	 * English locale.
	 */
	DecimalFormat radiusFmt = new DecimalFormat(",##0.00");
	DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
	DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");
	private String TAG = "mytest";
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	private TextView tvGpsSignal;
	private TextView tv_distance;
	private TextView tv_running_times;
	private ImageView iv_back;
	private ImageView iv_type;
	private TextView times;
	private TextView tvDistance;
	private TextView tv_cal;
	private TextView tv_speed;
	private TextView tv_speedunit;
	private TextView tv_record_time;
	private LinearLayout ll_history_record;
	private RadioButton radio_record;
	private RadioButton radio_share;
	private Button bt_continue;
	private Button bt_complete;
	private LinearLayout llStartRunning;
	private LinearLayout ll_running_data;
	private View ll_background0;
	private LinearLayout ll_background;
	private RelativeLayout rl_continue_complete;
    private RelativeLayout rl_record_share;
	private SlideUnlockView slideUnlockView;
	private MapFragment gmapView;
	private GoogleMap mGoogleMap;
	/**
	 * Route line width in pixels, set in init from RUNNING_PATH_WIDTH scaled by screen density.
	 */
	private int pathWidth;
	/**
	 * Accepted points of the current route in order; the polyline is rebuilt from the whole list
	 * on each accepted fix.
	 */
	private ArrayList<LatLng> pts;
	/**
	 * Replaced in onCreate by the intent's "mode" extra; init picks walking_xh for 0, running_xh
	 * for 1, bycicle_xh for 2 and climbing_xh for 3.
	 */
	private int currentMode = 1;
	/**
	 * Latest position: first the one saved by an earlier fix and read in onCreate, then every fix
	 * passed to onReceiveLocationChange, whether accepted or not.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Where the iv_type button recentres: the map's first centre, then the last marker drawn.
	 */
	private double latitude_reset;
	private double longitude_reset;
	/**
	 * Non-null while the one-second tick chain is active; every start checks it so only one chain
	 * starts, and setting it to null stops the reposting.
	 */
	private Thread calcDataThread;
	private TextView tv_speed_unit;
	private TextView tv_total_dis_unit;
	private TextView tv_total_distance_unit;
	/**
	 * Set true by doRunning; while true, onPause and onResume swap the polling service, and while
	 * false each fix clears the route after drawing it.
	 */
	protected boolean bRunning = false;
	private float density;
	private LocationClient mLocationClient;
	private MyLocationListener mMyLocationListener;
	private Dialog dialog;
	private Dialog dialograssi;
	/**
	 * Elapsed seconds, one per tick, so time while paused is not counted.
	 */
	private long running_totaltime;
	private Integer distanceUnit;
	/**
	 * Body weight read in init, 65 when none is stored.
	 */
	private Float weight;
	/**
	 * Whole metres of the current run; fractions wait in running_distanceRemainder.
	 */
	private int running_totaldistance;
	private double running_distanceRemainder;
	private int running_totalstep;
	private int running_totalcalories;
	/**
	 * Average pace in seconds per kilometre, whichever unit is displayed.
	 */
	private int running_pace;
	private int running_closed;
	private String macid;
	private String uid;
	/**
	 * True while a run is in progress; it decides whether back asks for confirmation before
	 * leaving.
	 */
	private Boolean isStart = false;
	/**
	 * Set when a run is completed; onKeyDown then calls resetRunning instead of the default key
	 * handling.
	 */
	private Boolean isShare = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialised before the layout is inflated and before DistanceUtil is used by
		// onReceiveLocationChange.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_dup_gmapsport_record);
		// getExtras() must be non-null; a missing "mode" key yields 0.
		currentMode = getIntent().getExtras().getInt("mode");

		// The helper must exist before the saved position is read; both values are stored as
		// strings and parsed, with "0.0" when nothing is saved yet.
		initDb();
		// 读取上次保存的位置信息
		latitude = Double.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "latitude", "0.0"));
		longitude = Double.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "longitude", "0.0"));

		// Client and listener are created before init and InitLocationBaidu, because init's
		// receiver and InitLocationBaidu's doRunning call into mLocationClient.
		mLocationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener); // 注册监听函数
		// init must run first: InitLocationBaidu uses the views and the pts list that init
		// creates.
		init();
		InitLocationBaidu();
	}

	/**
	 * Configures the client for device sensors only, gcj02 results, a fix every 2000 ms and
	 * address data that the listener reads for province and city code, then starts a run
	 * immediately, leaving the screen as pressing llStartRunning would.
	 */
	private void InitLocationBaidu() {
		LocationClientOption option = new LocationClientOption();
		{
			option.setOpenGps(true); // 打开gps
			option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors); // 设置定位模式
			option.setCoorType("gcj02"); // 返回的定位结果为gcj02经纬度
			option.setScanSpan(2000); // 设置发起定位请求的间隔时间为2000ms
			option.setOpenGps(true); // 使用gps
			option.setIsNeedAddress(true);
			option.setIgnoreKillProcess(true);
			mLocationClient.setLocOption(option);

			// OpenGps starts the client and shows the prompt when GPS is off; doRunning then calls
			// start again and creates the run record.
			OpenGps();
			isStart = true;
			doRunning(true);
			tv_speedunit.setText(getResources().getString(
					R.string.running_start_speed));
			ll_background.setVisibility(View.GONE);
			ll_background0.setAlpha(0.0f);
			llStartRunning.setVisibility(View.GONE);
			slideUnlockView.setVisibility(View.VISIBLE);
			ll_running_data.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads user, device, weight and unit settings, binds views and listeners, requests the map,
	 * registers the receiver and starts the polling service. macid and uid are set before
	 * getRunningTimes, whose query filters on them, and tv_distance is bound before it because
	 * getRunningTimes writes into it.
	 */
	private void init() {
		// 获取用户ID,设备mac地址
		uid = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "userid", "");
		// macid stays empty when no device address is stored; colons are stripped, so AA:BB:CC
		// becomes AABBCC.
		macid = "";
		BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(iBraceletplusHelper);
		if (bleDeviceInfo.getBleDeviceAddress() != null) {
			macid = bleDeviceInfo.getBleDeviceAddress().replaceAll(":", "");
		}
		// 获取用户体重
		weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Weight", "65")); // 默认65Kg

		// 获取用户的单位运动距离设置
		distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"DistanceUnit", "0"));
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		tvGpsSignal = (TextView) findViewById(R.id.tvGpsSignal);
		tvGpsSignal.setText(getResources().getString(
				R.string.running_gps_signal_unknown));
		tv_speedunit = (TextView) findViewById(R.id.tv_speedunit);
		tv_record_time = (TextView) findViewById(R.id.tv_record_time);
		tv_running_times = (TextView) findViewById(R.id.tv_running_times);
		tv_running_times.setText("" + getRunningTimes());
		tv_speed = (TextView) findViewById(R.id.tv_speed);
		ll_history_record = (LinearLayout) findViewById(R.id.ll_history_record);
		tvDistance = (TextView) findViewById(R.id.tv_running_distance);
		radio_record = (RadioButton) findViewById(R.id.radio_record);
		radio_share = (RadioButton) findViewById(R.id.radio_share);
		bt_continue = (Button) findViewById(R.id.bt_continue);
		bt_complete = (Button) findViewById(R.id.bt_complete);
		ll_running_data = (LinearLayout) findViewById(R.id.ll_running_data);
		ll_background0 = (View) findViewById(R.id.ll_background0);
		ll_background = (LinearLayout) findViewById(R.id.ll_background);
		llStartRunning = (LinearLayout) findViewById(R.id.llStartRunning);
		rl_continue_complete = (RelativeLayout) findViewById(R.id.rl_continue_complete);
		rl_record_share = (RelativeLayout) findViewById(R.id.rl_record_share);
		tv_speed_unit = (TextView) findViewById(R.id.tv_speed_unit);
		tv_total_dis_unit = (TextView) findViewById(R.id.tv_total_dis_unit);
		tv_total_distance_unit = (TextView) findViewById(R.id.tv_total_distance_unit);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_type = (ImageView) findViewById(R.id.iv_type);
		iv_back.setOnClickListener(this);
		iv_type.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recentres at zoom 16 on the last marker, or on the first centre before any
				// marker.
				CameraUpdate center = CameraUpdateFactory.newLatLngZoom(
						new LatLng(latitude_reset, longitude_reset), 16);
				mGoogleMap.moveCamera(center);
			}
		});
		// Any other mode value keeps the layout's default icon.
		switch (currentMode) {
		case 0:
			iv_type.setImageResource(R.drawable.walking_xh);
			break;

		case 2:
			iv_type.setImageResource(R.drawable.bycicle_xh);
			break;

		case 1:
			iv_type.setImageResource(R.drawable.running_xh);
			break;

		case 3:
			iv_type.setImageResource(R.drawable.climbing_xh);
			break;
		}

		density = getResources().getDisplayMetrics().density; // 屏幕分辨率密度
		// Example: a width of 4 at density 2.0 gives 8 pixels; the cast drops any fraction.
		pathWidth = (int) (CommonAttributes.RUNNING_PATH_WIDTH * density); // 地图路线宽度
		times = (TextView) findViewById(R.id.tv_time);
		tv_speed.setText("00'00\"");
		tv_cal = (TextView) findViewById(R.id.tv_cal);
		slideUnlockView = (SlideUnlockView) findViewById(R.id.slideUnlockView);
		// 开始跑步
		llStartRunning.setOnClickListener(this);
		// 继续跑步
		bt_continue.setOnClickListener(this);
		// 完成跑步
		bt_complete.setOnClickListener(this);
		// 跑步记录
		radio_record.setOnClickListener(this);
		// 跑步分享
		radio_share.setOnClickListener(this);
		// 历史记录
		ll_history_record.setOnClickListener(this);
		pts = new ArrayList<LatLng>();
		gmapView = (MapFragment) getFragmentManager().findFragmentById(
				R.id.gmapView);

		// The map arrives asynchronously. Until onMapReady runs, mGoogleMap is null: a first fix
		// is left for the next one, and clicks that use the map would throw.
		gmapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// Centres on whatever latitude and longitude hold now: the saved position, a fix
				// that arrived first, or 0,0 when neither exists.
				LatLng center = new LatLng(latitude, longitude);
				latitude_reset = latitude;
				longitude_reset = longitude;
				CameraUpdate centerMap = CameraUpdateFactory.newLatLngZoom(
						center, 16);
				mGoogleMap = googleMap;
				// 设置缩放控件是否可用。
				mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
				// 禁用“我的位置”按钮。
				mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
				mGoogleMap.moveCamera(centerMap);
			}
		});

		// The receiver registered here is unregistered in onDestroy.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("ACTION_NOTIFY_LOCATIONCLIENT_STATE");
		registerReceiver(receiver, myIntentFilter);
		slideUnlockView.setOnUnLockListener(this);
		// 开启位置信息
		startLocation(true);

		// Only 0 and 1 set unit labels; any other value keeps the layout's text.
		switch (distanceUnit) { // 0公里 1英里
		case 0:
			tv_speed_unit.setText(R.string.item_history_speed);
			tv_total_dis_unit.setText(R.string.item_history_distanceUnit);
			tv_total_distance_unit.setText(R.string.item_history_distanceUnit);
			break;
		case 1:
			tv_speed_unit.setText(R.string.item_history_speed_mail);
			tv_total_dis_unit.setText(R.string.distance_unit_mile);
			tv_total_distance_unit.setText(R.string.distance_unit_mile);
			break;
		}

	}

	/**
	 * During a run, stops the polling service that onPause started once the screen is back in the
	 * foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (bRunning) {
			System.out.println("Stop polling service...");
			PollingUtils.stopPollingService(this,
					BluetoothLeService.class,
					"AM.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
		}

	}

	/**
	 * During a run, starts the polling service with 2 instead of the 1 that startLocation passes
	 * while the activity is in the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (bRunning) {
			System.out.println("Start polling service...");
			PollingUtils.startPollingService(
					this,
					2,
					BluetoothLeService.class,
					"AM.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
		}

	}

	/**
	 * Opens rungps.db at schema version 14; every record this activity reads or writes goes
	 * through this helper except uid and DistanceUnit, read through BleFragmentActivity's helper.
	 */
	protected void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(
				RunningGMapActivity.this, "rungps.db",
				null, 14);
	}

	// 每秒更新运动时间，距离足够时更新配速和卡路里
	private Handler calcDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				double now = 0;
				// A second is added on every tick even before any fix, so timing starts with the
				// run rather than with the first point.
				++running_totaltime;
				times.setText(SysUtils.getTime(running_totaltime));
				// Pace and calories wait for more than 30 m and more than 10 s, so the first
				// values shown are based on some distance.
				if (running_totaldistance > 30 && running_totaltime > 10) {
					switch (distanceUnit) { // 0公里 1英里
					case 0:
						// This is long arithmetic, so pace is truncated to whole seconds: 600 s
						// over 2000 m gives 600000 / 2000 = 300, shown as 05'00".
						now = running_totaltime * 1000 / running_totaldistance;
						// 配速单位为秒/公里
						if (now < 3600) {
							tv_speed.setText(String.format("%1$02d'%2$02d\"",
									(int) (now / 60.0), (int) (now % 60.0)));
						} else {
							// At an hour or more per unit the hours are shown too: 3725 gives 01H
							// 02'05".
							tv_speed.setText(String.format(
									"%1$02dH %2$02d'%3$02d\"",
									(int) (now / 3600.0),
									(int) ((now % 3600) / 60.0),
									(int) (now % 60)));
						}
						break;
					case 1:
						// Multiplying by KM2MILE makes the divisor a double, so the mile pace
						// keeps its fraction until the casts in the format truncate it.
						now = running_totaltime * 1000 / (running_totaldistance
								* CommonAttributes.KM2MILE);
						// 配速单位为秒/英里
						if (now < 3600) {
							tv_speed.setText(String.format("%1$02d'%2$02d\"",
									(int) (now / 60.0), (int) (now % 60.0)));
						} else {
							tv_speed.setText(String.format(
									"%1$02dH %2$02d'%3$02d\"",
									(int) (now / 3600.0),
									(int) ((now % 3600) / 60.0),
									(int) (now % 60)));
						}
						break;
					}
					// Stored in seconds per kilometre even when miles are shown.
					running_pace = (int) (running_totaltime * 1000 / running_totaldistance);
					// Calories come from distance alone through
					// BleFragmentActivity.calcDistanceCalorie and are shown with two decimals.
					double caloriresult = BleFragmentActivity
							.calcDistanceCalorie(running_totaldistance);
					tv_cal.setText(caloriesFmt.format(caloriresult));
					// DecimalFormat("0") rounds half-even before parsing: 123.5 becomes 124, 122.5
					// becomes 122.
					running_totalcalories = Integer
							.parseInt(new DecimalFormat("0")
									.format(caloriresult));

				}

			}
		}
	};
	/**
	 * Each run sends one tick and reposts itself on the handler one second later. Stopping
	 * depends on calcDataThread being null or on removeCallbacks; interrupt() alone has no effect
	 * on a posted Runnable.
	 */
	Runnable scaningBand = new Runnable() {

		@Override
		public void run() {
			// what 1 is the only code handleMessage acts on.
			Message msg = new Message();
			msg.what = 1;
			calcDataHandler.sendMessage(msg);
			// The handler was created on the main thread, so the repost runs on the UI thread.
			// That is where the handler's TextView updates happen.
			// a finished Thread's run() does nothing on the JVM, so the Runnable itself is reposted
			if (calcDataThread != null)
				calcDataHandler.postDelayed(this, 1000);
		}
	};
	/**
	 * Region key taken from a fix's address: the province string for the special case, the city
	 * code otherwise; it keeps its value when a fix has no address.
	 */
	private String adressID = "";
	
	/**
	 * Time in milliseconds of the last accepted point.
	 */
	private long lastTimestamp = 0;
	/**
	 * Last accepted point; null makes the next fix count as the first point of a route.
	 */
	public LatLng lastPt = null;

	/**
	 * Key of the current run's record, the start time in milliseconds as text, set in doRunning.
	 */
	private String running_id = "";

	/**
	 * Filters one fix, stores it as a detail row, extends the route and moves the camera. The
	 * first fix of a route is kept only once the map is ready and its radius is under 25; later
	 * fixes are dropped when closer than 5 m to lastPt or faster than 50 m/s, and otherwise add
	 * their distance.
	 */
	private void onReceiveLocationChange(double latitude, double longitude,
			float direction, double altitude, int locationType,
			int satelliteNumber, float radius, float speed) {
		this.latitude = latitude;
		this.longitude = longitude;


		// Accuracy radius bands: under 10 strong, from 10 up to 25 medium, 25 or more weak.
		if (radius < 10) {
			tvGpsSignal.setText(getResources().getString(R.string.running_gps_signal_strong));
		} else if (radius < 25) {
			tvGpsSignal.setText(getResources().getString(R.string.running_gps_signal_medium));
		} else {
			tvGpsSignal.setText(getResources().getString(R.string.running_gps_signal_weak));
		}
		Log.i(TAG, String.format("location baidu sdk [%1$f, %2$f]", latitude,
				longitude));

		// A fix at exactly 0,0 updates the fields and signal label but is neither drawn nor
		// stored.
		if (this.latitude == 0 && this.longitude == 0) {
			return;
		}

		LatLng pt = new LatLng(latitude, longitude);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String log = String
				.format("receive gps at time: [%1$s], [%2$f, %3$f, %4$d, %5$f, %6$d, %7$f]",
						format.format(new Date()), pt.longitude, pt.latitude,
						locationType, radius, satelliteNumber, speed);

		Calendar c = Calendar.getInstance();
		long timestamp = c.getTimeInMillis();
		// Distances use DistanceUtil from the Baidu SDK, so both points are rebuilt as Baidu
		// LatLng values.
		com.baidu.mapapi.model.LatLng pt_b = new com.baidu.mapapi.model.LatLng(this.latitude, this.longitude);
		if(lastPt != null)
		{
			Log.i(TAG, "lastPt不为空");
			
			double distance = DistanceUtil.getDistance(pt_b, new com.baidu.mapapi.model.LatLng(lastPt.latitude, lastPt.longitude));
			// Whole seconds: two fixes in the same second give 0, and the double division below
			// then yields Infinity, so any move of 5 m or more is dropped.
			long duration = (timestamp - lastTimestamp) / 1000;
			
			// Moves under 5 m are ignored without updating lastPt, so slow drift adds up until it
			// is 5 m from the last accepted point.
			if(distance < 5)
				return;
			
			// Example: 12 m in 2 s is 6 m/s and passes; 150 m in 2 s is 75 m/s and is dropped.
			if((distance / (double)duration) > 50)// 每秒移动超过50米视为干扰数据
				return;


			// running_totaldistance is an int, so the fraction of each leg is carried in
			// running_distanceRemainder until it adds up to whole metres.
			running_distanceRemainder += distance;
			// Example: with 0.6 carried and a 3.7 m leg the sum is 4.3, so 4 m are added and 0.3
			// is carried.
			int wholeMeters = (int) running_distanceRemainder;
			running_totaldistance += wholeMeters;
			running_distanceRemainder -= wholeMeters;
			// tv_distance shows this run in kilometres whatever the unit, replacing the total that
			// getRunningTimes wrote there.
			tv_distance.setText(distanceFmt.format(running_totaldistance * 1.0 / 1000));
			switch (distanceUnit) { // 0公里 1英里
			case 0:
				tvDistance.setText(distanceFmt.format(running_totaldistance
						* 1.0 / 1000));
				break;
			case 1:
				tvDistance.setText(distanceFmt.format(running_totaldistance
						* CommonAttributes.KM2MILE * 1.0 / 1000));
				break;
			}
			
		}
		else
		{
			// Without the map the first fix is skipped and lastPt stays null, so the next fix is
			// tried as first again.
			if (mGoogleMap == null)
				return;
			// 25 is the same bound that marks the signal as weak.
			if(radius >= 25) {
				// 精度不足的首个定位点只显示位置，不记录
				mGoogleMap.clear();
				CameraUpdate startCenter = CameraUpdateFactory
						.newLatLngZoom(pt, 16);
				mGoogleMap.moveCamera(startCenter);
				BitmapDescriptor startBitmap = BitmapDescriptorFactory
						.fromResource(R.drawable.gps_qidian);
				MarkerOptions startMarkerOptions = new MarkerOptions().position(pt).icon(
						startBitmap);
				latitude_reset = pt.latitude;
				longitude_reset = pt.longitude;
				mGoogleMap.addMarker(startMarkerOptions);
				return;
			}
		}

		// Reached by a first fix with radius under 25 and by every later fix that passed the
		// filters; each becomes a detail row under running_id.
		IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfo(
				iBraceletplusHelper, running_id, pt.latitude, pt.longitude,
				direction, altitude, locationType, radius, satelliteNumber,
				speed, macid, uid);
		
		pts.add(pt);
		// clear removes every marker and line, so the whole polyline and the marker are drawn
		// again for each accepted point.
		mGoogleMap.clear();
		// A single point gets only the marker; above 20000 points no line is drawn.
		if (pts.size() >= 2 && pts.size() <= 20000) {
			PolylineOptions polylineOpt = new PolylineOptions().addAll(pts)
					.color(getResources().getColor(R.color.map_route_color))
					.width(pathWidth);
			mGoogleMap.addPolyline(polylineOpt);
		}

		// Only accepted points move lastPt and lastTimestamp, which the filters compare against.
		lastPt = pt;
		lastTimestamp = timestamp;

		Log.i(TAG, String.format("accept location baidu sdk [%1$f, %2$f]",
				latitude, longitude));
		CameraUpdate center = CameraUpdateFactory
				.newLatLngZoom(pt, 16);
		mGoogleMap.moveCamera(center);
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.gps_qidian);
		MarkerOptions markerOptions1 = new MarkerOptions().position(pt).icon(
				bitmap);
		latitude_reset = pt.latitude;
		longitude_reset = pt.longitude;
		mGoogleMap.addMarker(markerOptions1);

		// Outside a run each fix is drawn alone and the route restarts from the next fix.
		if (!bRunning) {
			pts.clear();
			lastPt = null;
		}
	}

	/**
	 * Handles clicks from the activity's views and from the dialog built by showTip(1).
	 */
	@Override
	public void onClick(View v) {
		SimpleDateFormat timeFormat;
		String tip1 = "";
		switch (v.getId()) {
		case R.id.iv_back:
			// default sits before case 3 but only catches modes other than 0, 2 and 3.
			switch (currentMode) {
			case 0:
				tip1 =getResources().getString(R.string.exit_walking_prompt);
				break;

			case 2:
				tip1 = getResources().getString(R.string.exit_bycicle_prompt);
				break;

			default:
				tip1 = getResources().getString(R.string.exit_running_prompt);
				break;

			case 3:
				tip1 =getResources().getString(R.string.exit_climbing_prompt);
				break;
			}
			// Before a run starts, back simply closes; during one, the user confirms first.
			if(isStart){
				new AlertDialog.Builder(this)
				.setTitle(R.string.app_info)
				.setMessage(tip1)
				.setPositiveButton(R.string.action_ok,
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Above 100 m the ticker stops and the record is updated
										// as closed; otherwise a second dialog offers to go on,
										// which does nothing, or to end and delete the record.
										if (running_totaldistance > 100) {// 100米以下跑步不存数据
											
											if (calcDataThread != null) {
												calcDataThread.interrupt();
												calcDataThread = null;
											}
											running_closed = 1;// 0：未结束，非0：已结束
											IBraceletplusSQLiteHelper
													.updateRunningHistoryKeyinfo(
															iBraceletplusHelper,
															running_id,
															currentMode,
															running_totaltime,
															running_totaldistance,
															running_totalstep,
															running_totalcalories,
															running_pace,
															running_closed,
															macid, uid);
											isStart = !isStart;
											// Result code 2 goes back to the caller on both the
											// save and the delete paths.
											setResult(2);
											finish();
										}else {
											new AlertDialog.Builder(RunningGMapActivity.this)
											.setTitle(R.string.app_info)
											.setMessage(
													getResources().getString(
															R.string.running_activity_tip))
											.setNegativeButton(
													R.string.running_continue,
													new android.content.DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
														}
													})
											.setPositiveButton(
													R.string.running_over,
													new android.content.DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog,
																int whichButton) {
															if (calcDataThread != null) {
																calcDataThread.interrupt();
																calcDataThread = null;
															}
															running_closed = 1;// 0：未结束，非0：已结束
															IBraceletplusSQLiteHelper
															.DeleteRunningHistoryKeyinfo(
																	iBraceletplusHelper,
																	running_id);
															isStart = !isStart;
															setResult(2);
															finish();
														}
													}).show();
										}
									}
								})
						.setNegativeButton(R.string.action_cancel,
								null).show();
			}else{
				finish();
			}

			break;
		case R.id.ll_history_record:
			startActivity(new Intent(RunningGMapActivity.this,
					RunningHistoryActivity.class));
			break;
		case R.id.radio_record:
			startActivity(new Intent(RunningGMapActivity.this,
					RunningHistoryActivity.class));
			break;
		case R.id.radio_share:
			// Needs the map to be ready; the snapshot arrives asynchronously and is shared with
			// the status bar height taken from the visible frame's top.
			mGoogleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
				@Override
				public void onSnapshotReady(Bitmap snapshot) {
					// 就是Bitmap形式的截图
					Rect frame = new Rect();
					getWindow().getDecorView()
							.getWindowVisibleDisplayFrame(frame);
					int statusBarHeight = frame.top;
					ScreenShot.shareWithBitmap2(
							RunningGMapActivity.this, snapshot, "",
							statusBarHeight);
				}
			});
			break;
		case R.id.bt_complete:// 完成跑步,保存跑步记录
			// More than 100 m updates the record as closed, refreshes the run count, stops the
			// client and finishes; otherwise the dialog lets the user resume or delete the record.
			if (running_totaldistance > 100) {// 100米以下跑步不存数据
				isStart = false;
				isShare = true;
				if (calcDataThread != null) {
					calcDataThread.interrupt();
					calcDataThread = null;
				}
				timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				tv_record_time.setVisibility(View.VISIBLE);
				tv_record_time.setAlpha(0.5f);
				tv_record_time.setText(timeFormat.format(new Date()));
				tv_speedunit.setText(getResources().getString(R.string.running_start_midspeed));
				running_closed = 1;// 0：未结束，非0：已结束
				Log.i(TAG, "更新数据：" + running_id + "---" + currentMode + "---"
						+ running_totaltime + "---" + running_totaldistance
						+ "---" + running_totalstep + "---"
						+ running_totalcalories + "---" + running_pace + "---"
						+ running_closed + "---" + macid + "---" + uid);
				IBraceletplusSQLiteHelper.updateRunningHistoryKeyinfo(
						iBraceletplusHelper, running_id, currentMode,
						running_totaltime, running_totaldistance,
						running_totalstep, running_totalcalories,
						running_pace, running_closed, macid, uid);
				// 刷新跑步次数
				tv_running_times.setText(getRunningTimes()+"");
				mLocationClient.stop();
				finish();
			} else {
				new AlertDialog.Builder(RunningGMapActivity.this)
						.setTitle(R.string.app_info)
						.setMessage(
								getResources().getString(
										R.string.running_activity_tip))
						.setNegativeButton(
								R.string.running_continue,
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Resuming undoes setUnLocked: the slider returns, a
										// ticker thread starts if none exists and the client
										// restarts.
										rl_continue_complete
												.setVisibility(View.GONE);
										slideUnlockView
												.setVisibility(View.VISIBLE);

										if (calcDataThread == null) {
											calcDataThread = new Thread(
													scaningBand);
											calcDataThread.start();
                                        }
										mLocationClient.start();
									}
								})
						.setPositiveButton(
								R.string.running_over,
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										isStart = false;
										isShare = true;
										if (calcDataThread != null) {
											calcDataThread.interrupt();
											calcDataThread = null;
										}
										running_closed = 1;// 0：未结束，非0：已结束
										IBraceletplusSQLiteHelper
										.DeleteRunningHistoryKeyinfo(
												iBraceletplusHelper,
												running_id);
										mLocationClient.stop();
										finish();
									}
								}).show();
			}
			break;
		// Same steps as the continue button in the short-run dialog.
		case R.id.bt_continue:// 继续跑步
			rl_continue_complete.setVisibility(View.GONE);
			slideUnlockView.setVisibility(View.VISIBLE);
			if (calcDataThread == null) {
				calcDataThread = new Thread(scaningBand);
				calcDataThread.start();
			}
			mLocationClient.start();
			break;
		// doRunning creates a fresh record and running_id before the idle overlay is hidden.
		case R.id.llStartRunning:// 开始跑步
			isStart = true;
			doRunning(true);// 开始跑步.
			tv_speedunit.setText(getResources().getString(R.string.running_start_speed));
			ll_background.setVisibility(View.GONE);
			ll_background0.setAlpha(0.0f);
			llStartRunning.setVisibility(View.GONE);
			slideUnlockView.setVisibility(View.VISIBLE);
			ll_running_data.setVisibility(View.VISIBLE);
			break;
		// Both ids belong to the dialog from showTip(1), which makes this activity their listener
		// and sets dialog before either can be clicked.
		case R.id.tv_opengps:
			dialog.dismiss();
			Intent viewIntent = new Intent();
			viewIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(viewIntent);
			break;
		case R.id.tv_canclegps:
			dialog.dismiss();
			break;
		}
	}

	/**
	 * Unlocking the slider pauses the run: the tick chain and client stop, removeCallbacks drops
	 * any tick already posted, and the continue and complete buttons appear. The slider is reset
	 * so it can be slid again.
	 */
	@Override
	public void setUnLocked(boolean slideUnBoolean) {
		if (slideUnBoolean) {
			slideUnlockView.setVisibility(View.GONE);
			rl_continue_complete.setVisibility(View.VISIBLE);
			if (calcDataThread != null) {
				calcDataThread.interrupt();
				calcDataThread = null;
				calcDataHandler.removeCallbacks(scaningBand);
			}
			slideUnlockView.reset();
			mLocationClient.stop();

		}
	}

	/**
	 * 启动跑步
	 */
	private void doRunning(Boolean isStart) {
		mLocationClient.start();
		SimpleDateFormat timeFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date();
		String startTime = timeFormat.format(curDate);
		if (isStart) {
			running_totaltime = 0;
			running_totaldistance = 0;
			running_distanceRemainder = 0;
			pts.clear();
			Log.i("doRunning",
					String.format("start running at time: [%1$s]", startTime));

			running_totaltime = 0;// 总时间(秒)
			running_totaldistance = 0;// 总距离(米)
			running_totalstep = 0;// 总步数
			running_totalcalories = 0;// 总卡路里(大卡)
			running_pace = 0;// 平均配速(秒/公里)
			running_closed = 0;// 0：未结束，非0：已结束

			// Detail rows inserted by later fixes carry this id, linking them to the run.
			running_id = String.valueOf(curDate.getTime());
			Log.i("mytest", "建立数据");
			IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(
					iBraceletplusHelper, running_id, startTime, currentMode,
					running_totaltime, 1000, running_totalstep,
					running_totalcalories, running_pace, running_closed, macid,
					uid);
			

			// The null check keeps a second tick chain from starting while one is active.
			if (calcDataThread == null) {
				calcDataThread = new Thread(scaningBand);
				calcDataThread.start();
			}

			bRunning = isStart;

		}
	}

	/**
	 * 重置跑步界面和数据
	 */
	private void resetRunning() {
		ll_running_data.setVisibility(View.GONE);
		ll_background0.setAlpha(0.5f);
		ll_background.setVisibility(View.VISIBLE);
		ll_running_data.setVisibility(View.GONE);
		llStartRunning.setVisibility(View.VISIBLE);
		rl_record_share.setVisibility(View.GONE);
		tv_record_time.setVisibility(View.GONE);
		running_totaltime = 0;// 总时间(秒)
		running_totaldistance = 0;// 总距离(米)
		running_totalstep = 0;// 总步数
		running_totalcalories = 0;// 总卡路里(大卡)
		running_pace = 0;// 平均配速(秒/公里)
		running_closed = 0;// 0：未结束，非0：已结束
		tvDistance.setText("0.0");
		tv_speed.setText("00'00\"");
		tv_cal.setText("0.0");
		times.setText("00:00:00");
	}

	/**
	 * Sum of stored run distances, rebuilt from zero by each getRunningTimes call.
	 */
	private float totaldis = 0;

	/**
	 * 获取已记录的次数
	 */
	private String getRunningTimes() {
		totaldis = 0;
		ArrayList<Integer> statelist = new ArrayList<Integer>();
		statelist.add(0);
		statelist.add(1);
		RunningHistoryKeyInfos info = IBraceletplusSQLiteHelper
				.getRunningHistoryKeyinfos2(iBraceletplusHelper,
						statelist, macid, uid);
		List<RunningHistoryKeyInfoItem> iteminfos = new ArrayList<RunningHistoryKeyInfoItem>();
		HashMap<String, RunningHistoryKeyInfoItem> map = info.getAllItem();
		map.entrySet().iterator();

		Object[] keys = map.keySet().toArray();
		Arrays.sort(keys);

		for (Object k : keys) {
			String sk = (String) k;
			RunningHistoryKeyInfoItem item = map.get((String) sk);
			iteminfos.add(0, item);
			totaldis += item.getHeadDistance();
		}
		tv_distance.setText("" + totaldis);
		return "" + iteminfos.size();

	}

	/**
	 * 开始定位，GPS未开启时提示打开
	 */
	private void OpenGps() {
		if (SysUtils.gpsIsOpen(RunningGMapActivity.this)) {
			Log.i(TAG, "opengps true");
			mLocationClient.start();
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 1000);

		} else {
			mLocationClient.start();
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 1000);
			showTip(1);// GPS未开启

		}
	}

	@Override
	protected void onRestart() {
		Log.i(TAG, "onrestart");
		super.onRestart();
	}

	/**
	 * 弹出底部提示窗口：0 信号提示，1 打开GPS提示
	 */
	private void showTip(int i) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.pop_opengps, null);
		TextView tv_openGps = (TextView) view.findViewById(R.id.tv_opengps);
		TextView tv_cancleGps = (TextView) view.findViewById(R.id.tv_canclegps);
		TextView tv_rassi_content = (TextView) view
				.findViewById(R.id.tv_rassi_content);
		switch (i) {
		case 0:
			tv_rassi_content.setText(getResources().getString(R.string.running_start_rssi));
			tv_openGps.setText(getResources().getString(R.string.running_continue));
			dialograssi = new Dialog(this, R.style.Dialog_FS);
			dialograssi.setTitle("");
			dialograssi.setContentView(view);
			Window window = dialograssi.getWindow();
			Display disp = getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams lp = window.getAttributes();
			// Example: on a 1920 px high display the dialog is 384 px high.
			lp.height = (int) (disp.getHeight() * 0.2);
			lp.width = (int) (disp.getWidth());
			window.setAttributes(lp);
			window.setGravity(Gravity.BOTTOM);
			tv_openGps.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialograssi.dismiss();
				}
			});
			tv_cancleGps.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialograssi.dismiss();

				}
			});
			dialograssi.show();
			break;

		case 1:
			tv_rassi_content.setText(this.getString(R.string.pop_content));
			tv_openGps.setText(this.getString(R.string.pop_open));
			Log.i(TAG, "opengps false");
			tv_openGps.setOnClickListener(this);
			tv_cancleGps.setOnClickListener(this);
			dialog = new Dialog(this, R.style.Dialog_FS);
			dialog.setTitle("");
			dialog.setContentView(view);
			Window window1 = dialog.getWindow();
			Display disp1 = getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams lp1 = window1.getAttributes();
			lp1.height = (int) (disp1.getHeight() * 0.2);
			lp1.width = (int) (disp1.getWidth());
			window1.setAttributes(lp1);
			window1.setGravity(Gravity.BOTTOM);
			dialog.show();
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String tip1 = "";
		
		// Only cycling has its own wording here; walking and climbing get the running prompt.
		switch (currentMode) {
		case 2:
			tip1 = getResources().getString(R.string.exit_bycicle_prompt);
			break;

		default:
			tip1 = getResources().getString(R.string.exit_running_prompt);
			break;
		}
		// The back key while a run is active opens the exit prompt, and the key is then consumed.
		if(isStart && keyCode == KeyEvent.KEYCODE_BACK){
			new AlertDialog.Builder(this)
			.setTitle(R.string.app_info)
			.setMessage(tip1)
			.setPositiveButton(R.string.action_ok,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (running_totaldistance > 100) {// 100米以下跑步不存数据
										
										if (calcDataThread != null) {
											calcDataThread.interrupt();
											calcDataThread = null;
										}
										running_closed = 1;// 0：未结束，非0：已结束
										IBraceletplusSQLiteHelper
												.updateRunningHistoryKeyinfo(
														iBraceletplusHelper,
														running_id,
														currentMode,
														running_totaltime,
														running_totaldistance,
														running_totalstep,
														running_totalcalories,
														running_pace,
														running_closed,
														macid, uid);
										isStart = !isStart;
										setResult(2);
										finish();
									}else {
										new AlertDialog.Builder(RunningGMapActivity.this)
										.setTitle(R.string.app_info)
										.setMessage(
												getResources().getString(
														R.string.running_activity_tip))
										.setNegativeButton(
												R.string.running_continue,
												new android.content.DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
												
												
													}
												})
										.setPositiveButton(
												R.string.running_over,
												new android.content.DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int whichButton) {
														
														if (calcDataThread != null) {
															calcDataThread.interrupt();
															calcDataThread = null;
														}
														running_closed = 1;// 0：未结束，非0：已结束
														isStart = !isStart;
														IBraceletplusSQLiteHelper
														.DeleteRunningHistoryKeyinfo(
																iBraceletplusHelper,
																running_id);
														setResult(2);
														finish();

													}
												}).show();
									}
									
								}
							})
					.setNegativeButton(R.string.action_cancel,
							null).show();
			return true;
		}
		if (isShare) {
			resetRunning();
			isShare = false;
			return false;
		} 
		else{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		// The posted tick is cancelled before the thread reference is dropped, so no tick touches
		// views after destruction; polling and the broadcast are then stopped, the receiver from
		// init unregistered and the client stopped.
		calcDataHandler.removeCallbacks(scaningBand);
		if (calcDataThread != null) {
			calcDataThread.interrupt();
			calcDataThread = null;
		}
		startLocation(false);
		unregisterReceiver(receiver);
		mLocationClient.stop();
		super.onDestroy();
	}

/**
 * 开启或关闭定位轮询服务，并广播定位命令
 */
	public void startLocation(boolean bStart) {

		// Starts the polling service with 1 or stops it, and either way broadcasts
		// AM.ACTION_START_LOCATION with cmd "startLocation" and the start flag.
		if (bStart) {
			System.out.println("Start polling service...");
			PollingUtils.startPollingService(this, 1,
					BluetoothLeService.class,
					"AM.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
		} else {
			System.out.println("Stop polling service...");
			PollingUtils.stopPollingService(this,
					BluetoothLeService.class,
					"AM.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
		}

		Intent intent = new Intent();
		intent.setAction("AM.ACTION_START_LOCATION");
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "startLocation");
		bundle.putBoolean("start", bStart);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendBroadcast(intent);

	}
	
	/**
	 * Acts on ACTION_NOTIFY_LOCATIONCLIENT_STATE by its "type" extra: "startLocation" starts or
	 * stops the client outright, "requestLocationUpdate" only when the client is not already in
	 * that state; other types are ignored.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("ACTION_NOTIFY_LOCATIONCLIENT_STATE")) {
				Bundle bundle = intent.getExtras();
								String strCmd = bundle.getString("type");
								boolean start = bundle.getBoolean("start");
								if("startLocation".equals(strCmd)){
									if (start) {
										mLocationClient.start();
									} else {
										mLocationClient.stop();
									}
								}else if("requestLocationUpdate".equals(strCmd)){
									if (start) {
										if (mLocationClient != null
												&& !mLocationClient.isStarted()) {
											mLocationClient.start();
										}
									} else {
										if (mLocationClient != null
												&& mLocationClient.isStarted()) {
											mLocationClient.stop();
										}
									}
								}
			}
		}
	};
	/**
	 * Called by the location client for each fix; it decides whether to convert gcj02 to WGS84,
	 * saves the position for the next onCreate and forwards the fix to onReceiveLocationChange.
	 */
	class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			if (CommonAttributes.SAVE_LOG == 1) {
				Log.i("test", "latitude =" + lat + "longitude=" + lng
						+ "  getAddrStr" + location.getAddrStr() + "  getCity"
						+ location.getCity() + "  getCityCode"
						+ location.getCityCode() + "  getAddress"
						+ location.getAddress() + " getDirection"
						+ location.getDirection() + "  getProvince"
						+ location.getProvince() + "  location.getLocationWhere()"
						+ location.getLocationWhere() + "   adressID" + adressID);
			}

			Log.i("testG", location.getLocationWhere() + "  addr="
					+ location.getAddrStr() + "  " + location.getCity() + "  "
					+ location.getCityCode() + "  " + location.getAddress()
					+ " " + location.getDirection() + "  "
					+ location.getProvince() + "   " + adressID);

			// A fix with no address text or province leaves adressID as it was; the province is
			// kept when it is 台湾省, the city code otherwise.
			if (location.getAddrStr() == null // 非精确位置,有时坐标地址反显不到位
					|| (location.getAddrStr().length() <= 0 )
					|| location.getProvince() == null) {
			} else if (location.getProvince().equalsIgnoreCase("台湾省")) { // 台湾省居然显示省，而不是市
				adressID = location.getProvince();
			} else if (location.getCityCode() != null) {
				adressID = location.getCityCode();
			}


		// When getLocationWhere() is 1, only fixes whose adressID matches the province string or
		// one of the two listed city codes are converted; for any other value every fix is
		// converted.
		if (location.getLocationWhere() == 1) { // 国内只对台湾地区转换坐标，国外一律转换
				// 特殊处理 台湾 的GPS
			if (adressID.equalsIgnoreCase("台湾省")// 台湾各城市代码
					|| adressID.equalsIgnoreCase("2912")
					|| adressID.equalsIgnoreCase("2911")) {
				// 将gcj02坐标转换为WGS84坐标
				double[] result = null;
				// Index 0 holds the converted latitude and index 1 the longitude.
				result = GPSUtil.gcj02_To_Gps84(lat, lng);
				lat = result[0];
				lng = result[1];
			}
		} else {

				double[] result = null;
				result = GPSUtil.gcj02_To_Gps84(lat, lng);
				lat = result[0];
				lng = result[1];
		}

			// Saved before any filtering, so the next onCreate starts from the latest fix even
			// when onReceiveLocationChange rejects it.
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"latitude", String.valueOf(lat));
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"longitude", String.valueOf(lng));

			onReceiveLocationChange(lat, lng, location.getDirection(),
					location.getAltitude(), location.getLocType(),
					location.getSatelliteNumber(), location.getRadius(),
					location.getSpeed());
		}
	}
}
