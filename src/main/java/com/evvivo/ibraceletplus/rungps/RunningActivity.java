/*
 * Records a GPS-tracked workout on a Baidu map. The activity starts a run as soon as it is
 * created, counts elapsed seconds through a handler tick that reposts itself, and turns each
 * location fix into distance, pace, calories and a drawn route. Fixes go from the Baidu
 * LocationClient through MyLocationListener into onReceiveLocationChange, which filters them, adds
 * up whole meters and stores each accepted point under the current running_id. The one-second tick
 * in calcDataHandler reads those totals to refresh time, pace and calories. A summary row is
 * inserted when the run starts; when the run ends it is closed with the final totals, or deleted
 * if 100 meters or less were covered.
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
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;
import com.evvivo.ibraceletplus.rungps.utils.PollingUtils;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryKeyInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryKeyInfos;
import com.evvivo.ibraceletplus.rungps.utils.ScreenShot;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;
import com.evvivo.ibraceletplus.rungps.widget.SlideUnlockView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for every button, including the two inside the GPS prompt built by
 * showTip(1), and as the slide control's unlock listener, which pauses the run.
 */
public class RunningActivity extends Activity implements View.OnClickListener, SlideUnlockView.OnUnLockListener {


    /**
     * Created in onCreate, configured in InitLocationBaidu and then started and stopped from many
     * places: doRunning, the continue paths, the broadcast receiver, the slide pause, completion
     * and onDestroy.
     */
    private LocationClient mLocationClient;
    private MyLocationListener mMyLocationListener;

    /**
     * Set to true by doRunning(true). It decides whether onPause and onResume switch the polling
     * service, and whether onReceiveLocationChange keeps the route after drawing a fix.
     */
    protected boolean bRunning = false;

    private MapView mapView;
    private BaiduMap mBaiduMap;

    private LinearLayout ll_running_data;
    private View ll_background0;
    private LinearLayout ll_background;
    private LinearLayout llStartRunning;
    private RelativeLayout rl_continue_complete;
    /**
     * The pattern ",##0.00" groups thousands and keeps two decimals, so 1234.5 is shown as
     * "1,234.50". DecimalFormat rounds half-even by default.
     */
    DecimalFormat radiusFmt = new DecimalFormat(",##0.00");
    DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
    DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");

    private String TAG = "mytest";

    /**
     * Built during construction on the main thread, so it is bound to the main looper and
     * handleMessage may update views. Each message with what == 1 adds exactly one second to
     * running_totaltime.
     */
    private Handler calcDataHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                running_totaltime = running_totaltime + 1;
                times.setText(SysUtils.getTime(running_totaltime));

                // The 30 m floor keeps the divisor below nonzero. Together with the 10 s floor, it
                // leaves the speed and calorie views at their initial text until there is enough
                // data.
                if (running_totaldistance > 30 && running_totaltime > 10) {
                    switch (distanceUnit) {
                        case 0:
                            // Seconds per kilometer. The operands are long and int, so the
                            // division is integral before it widens to double. Example: 601 s over
                            // 2000 m gives 601000 / 2000 = 300, shown as 05'00".
                            double speedD0 = running_totaltime * 1000 / running_totaldistance;
                            if (speedD0 < 3600) {
                                tv_speed.setText(String.format("%1$02d'%2$02d\"", (int) (speedD0 / 60), (int) (speedD0 % 60)));
                            } else {
                                // Paces of an hour or more get an hour field. Example: 3725 s per
                                // unit gives 3725 / 3600 = 1, (3725 % 3600) / 60 = 2 and 3725 % 60
                                // = 5, shown as 01H 02'05".
                                tv_speed.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (speedD0 / 3600),
                                        (int) ((speedD0 % 3600) / 60), (int) (speedD0 % 60)));
                            }
                            break;
                        case 1:
                            // The same pace, but with the distance scaled by
                            // CommonAttributes.KM2MILE before dividing, so it matches the mile
                            // labels set in init.
                            double speedD1 = ((running_totaltime) * 1000) / (running_totaldistance * CommonAttributes.KM2MILE);
                            if (speedD1 < 3600) {
                                tv_speed.setText(String.format("%1$02d'%2$02d\"", (int) (speedD1 / 60), (int) (speedD1 % 60)));
                            } else {
                                tv_speed.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (speedD1 / 3600),
                                        (int) ((speedD1 % 3600) / 60), (int) (speedD1 % 60)));
                            }
                            break;
                    }

                    // The stored pace is always seconds per kilometer, whatever distanceUnit is.
                    // Example: 600 s over 2000 m gives 300.
                    running_pace = (int) (running_totaltime * 1000 / running_totaldistance);
                    // Calories depend on distance alone here. The value is recomputed on every
                    // tick once the thresholds are met.
                    double cal = BleFragmentActivity.calcDistanceCalorie(running_totaldistance);
                    tv_cal.setText("" + caloriesFmt.format(cal));
                    // A pattern without grouping is needed because Integer.parseInt rejects the
                    // comma that caloriesFmt inserts. Example: 1234.56 becomes "1235" here, but
                    // "1,234.56" for display.
                    DecimalFormat df1 = new DecimalFormat("0");
                    running_totalcalories = Integer.parseInt(df1.format(cal));
                }

            }
        }
    };

    private TextView times;
    private TextView tv_speed;
    private TextView tv_cal;
    private ImageView iv_back;

    /**
     * Each run sends one tick and reposts itself after 1000 ms while calcDataThread is set, so the
     * ticks continue through the handler, not through the thread's own loop. onDestroy removes the
     * reposted callback from the handler.
     */
    Runnable scaningBand = new Runnable() {
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            calcDataHandler.sendMessage(msg);
            // The delay is 1000 ms to match the one-second increment of running_totaltime.
            // a finished Thread's run() does nothing on the JVM, so the Runnable itself is reposted
            if (calcDataThread != null)
                calcDataHandler.postDelayed(this, 1000);
        }
    };

    /**
     * This thread only runs scaningBand once. Its non-null value is what keeps the tick reposting,
     * and every pause or stop path interrupts it and sets it to null so that the next run of
     * scaningBand stops.
     */
    private Thread calcDataThread;
    /**
     * running_totaltime is in seconds, from the tick. running_totaldistance is in whole meters,
     * from accepted fixes.
     */
    private long running_totaltime;
    private int running_totaldistance;
    private double running_distanceRemainder;
    private int running_pace;
    private int running_totalstep;
    private int running_totalcalories;
    private String macid;
    private String uid;
    private Float weight;
    private Integer distanceUnit;
    /**
     * 0 while the summary row is open and 1 once the run is completed or abandoned.
     * getRunningTimes counts rows in both states.
     */
    private int running_closed;
    private ImageView iv_type;

    private ImageView iv_start_run;

    private ImageView iv_start_walk;

    private ImageView iv_start_bicycle;

    private SlideUnlockView slideUnlockView;


    private LinearLayout ll_history_record;

    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    private Button bt_continue;
    private Button bt_complete;
    private RadioButton radio_share;
    private RadioButton radio_record;
    private float density;
    private int pathWidth;
    /**
     * The accepted points in Baidu-converted coordinates, drawn as the route polyline. It is
     * cleared when a run starts, and after every fix while bRunning is false.
     */
    private ArrayList<LatLng> pts;

    /**
     * latitude and longitude hold the latest raw fix. The _reset pair is where a tap on iv_type
     * recenters the map: the stored start position at first, then each marker placed by
     * onReceiveLocationChange.
     */
    private double latitude;
    private double longitude;
    private double latitude_reset;
    private double longitude_reset;
    private TextView tv_speedunit;
    private TextView tv_speed_unit;
    private TextView tv_total_dis_unit;
    private TextView tv_total_distance_unit;
    private Dialog dialograssi;

    /**
     * The GPS prompt from showTip(1). onClick dismisses it through tv_opengps and tv_canclegps,
     * which exist only in that prompt, so it is set before either can be clicked.
     */
    private Dialog dialog;

    private TextView tv_record_time;
    private TextView tvGpsSignal;


    /**
     * lastPt is the last accepted point and lastTimestamp its wall-clock time in ms. A null lastPt
     * means no start point has been fixed yet, which sends the next fix through the accuracy check
     * for a start point.
     */
    public LatLng lastPt = null;
    private long lastTimestamp = 0;
    /**
     * The run's start time in epoch milliseconds, as a string. It keys both the summary row and
     * every detail row of the run.
     */
    private String running_id = "";
    private TextView tv_running_times;
    private TextView tv_distance;
    private TextView tvDistance;
    /**
     * isStart is true while a run is active and makes back presses ask for confirmation. isShare
     * makes the next key press call resetRunning.
     */
    private Boolean isStart = false;
    private Boolean isShare = false;
    // 0-走路 1-跑步 2-骑车 3-登山
    private int currentMode = 1;
    private RelativeLayout rl_record_share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Baidu SDK has to be initialized before setContentView inflates the layout that holds
        // the MapView.
        SDKInitializer.initialize(getApplicationContext());

        setContentView(R.layout.activity_dup_sport_record);
        Bundle bundle = getIntent().getExtras();
        // The caller must pass extras. A missing "mode" key reads as 0, the walking mode.
        currentMode = bundle.getInt("mode");

        // This is the last fix that MyLocationListener stored, so the map opens where the previous
        // session ended. The default "0.0" is used when nothing has been stored yet.
        latitude = Double.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "latitude", "0.0"));
        longitude = Double.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "longitude", "0.0"));

        mLocationClient = new LocationClient(getApplicationContext()); //声明LocationClient类
        mMyLocationListener = new MyLocationListener();
        // The listener is registered before the client is first started in OpenGps, so the first
        // fix reaches onReceiveLocationChange.
        mLocationClient.registerLocationListener(mMyLocationListener);

        // The order matters. init reads the helper created by initDb. InitLocationBaidu uses views
        // bound in init and calls doRunning, which clears pts, and pts is created in init.
        initDb();
        init();
        InitLocationBaidu();

    }

    /**
     * Configures the client for a fix every 2 s from the device's GPS only, then starts a run at
     * once and switches the screen to the running layout.
     */
    private void InitLocationBaidu() {
        LocationClientOption option = new LocationClientOption();

        option.setOpenGps(true);
        //可选，默认false,设置是否使用gps
        option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
        //可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        option.setCoorType("gcj02");
        //可选，默认gcj02，设置返回的定位结果坐标系，如果配合百度地图使用，建议设置为bd09ll;
        int span = 2000;
        // Fixes arrive about every 2 s, and this is the time interval the jump filter in
        // onReceiveLocationChange usually divides by.
        option.setScanSpan(span);
        //可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
        option.setOpenGps(true);
        //可选，默认false,设置是否使用gps
        option.setIsNeedAddress(false);
        //可选，默认false，设置是否需要地址信息，默认不需要
        option.setIgnoreKillProcess(true);
        //可选，默认true，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认不杀死

        mLocationClient.setLocOption(option);

        // OpenGps starts the client and only prompts the user when GPS is off. The run below
        // starts either way.
        OpenGps();
        isStart = true;

        // This runs the same sequence as a click on llStartRunning: new counters, a new
        // running_id, a summary row and the tick.
        doRunning(isStart);

        String start = getResources().getString(R.string.running_start_speed);
        tv_speedunit.setText(start);
        ll_background.setVisibility(View.GONE);
        ll_background0.setAlpha(0);
        llStartRunning.setVisibility(View.GONE);
        slideUnlockView.setVisibility(View.VISIBLE);
        ll_running_data.setVisibility(View.VISIBLE);

    }

    /**
     * Loads user and device identity and units, binds views and listeners, centers the map on the
     * stored position, registers the state receiver and starts the polling service.
     */
    private void init() {

        uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
        macid = "";
        BleDeviceItem bleDevice = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        // macid stays "" when no device address is stored. It is still used to filter and tag
        // rows.
        if (bleDevice.getBleDeviceAddress() != null) {
            macid = bleDevice.getBleDeviceAddress();
        }
        String weightString = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "65");
        weight = Float.valueOf(weightString);

        // 获取跑步单位
        distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
        tv_distance = (TextView) findViewById(R.id.tv_distance);

        tvGpsSignal = (TextView) findViewById(R.id.tvGpsSignal);
        tvGpsSignal.setText(getResources().getString(R.string.running_gps_signal_unknown));
        //切换速度单位
        tv_speedunit = (TextView) findViewById(R.id.tv_speedunit);
        tv_record_time = (TextView) findViewById(R.id.tv_record_time);
        tv_running_times = (TextView) findViewById(R.id.tv_running_times);
        // This call must stay after macid, uid and tv_distance are set, because getRunningTimes
        // filters by the first two and writes into tv_distance.
        tv_running_times.setText("" + getRunningTimes());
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
        // Recenters the map on the last marker without changing the zoom.
        iv_type.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LatLng latLen = new LatLng(latitude_reset, longitude_reset);
                Log.i(TAG, "lat : " + latitude + " , long :" + longitude + ", latitude_reset :" + latitude_reset + " , longitude_reset :" + longitude_reset);
                MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(latLen);
                mBaiduMap.animateMapStatus(msu);
            }
        });
        // Modes outside 0 to 3 keep the icon from the layout.
        switch (currentMode) {
            case 0:
                iv_type.setImageResource(R.drawable.walking_xh);
                break;
            case 1:
                iv_type.setImageResource(R.drawable.running_xh);
                break;
            case 2:
                iv_type.setImageResource(R.drawable.bycicle_xh);
                break;
            case 3:
                iv_type.setImageResource(R.drawable.climbing_xh);
                break;
        }
        density = getResources().getDisplayMetrics().density;
        // Converts the route width to pixels. For example, a screen density of 3.0 triples the
        // width from CommonAttributes.
        pathWidth = (int) (CommonAttributes.RUNNING_PATH_WIDTH * density);

        times = (TextView) findViewById(R.id.tv_time);
        tv_speed = (TextView) findViewById(R.id.tv_speed);
        tv_speed.setText("00'00\"");
        tv_cal = (TextView) findViewById(R.id.tv_cal);
        slideUnlockView = (SlideUnlockView) findViewById(R.id.slideUnlockView);

        llStartRunning.setOnClickListener(this);
        bt_continue.setOnClickListener(this);
        bt_complete.setOnClickListener(this);
        radio_record.setOnClickListener(this);
        radio_share.setOnClickListener(this);
        ll_history_record.setOnClickListener(this);

        mapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mapView.getMap();
        mapView.showZoomControls(false);

        Log.i(TAG, "lat : " + latitude + " , long :" + longitude);
        LatLng latLen = new LatLng(latitude, longitude);
        // The recenter target starts at the stored position, before any fix has arrived.
        latitude_reset = latitude;
        longitude_reset = longitude;
        pts = new ArrayList<LatLng>();
        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(latLen, 18.0f);
        mBaiduMap.animateMapStatus(msu);
        // Registered once here and unregistered in onDestroy, so init must run exactly once per
        // instance.
        IntentFilter intentFiter = new IntentFilter();
        intentFiter.addAction("ACTION_NOTIFY_LOCATIONCLIENT_STATE");
        registerReceiver(receiver, intentFiter);

        slideUnlockView.setOnUnLockListener(this);
        // Starts the polling service and broadcasts the start command. The SDK client itself is
        // started later, in OpenGps and doRunning.
        startLocation(true);

        switch (distanceUnit) {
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
     * The polling service only runs while the activity is in the background during a run. onCreate
     * has already set bRunning through doRunning, so the first onResume also stops the polling
     * that init started.
     */
    public void onResume() {
        super.onResume();
        if (bRunning) {
            System.out.println("Stop polling service...");
            PollingUtils.stopPollingService(RunningActivity.this,
                    RunningActivity.class, "AM.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
        }
    }

    /**
     * While a run is active, the polling service is handed the location updates when the activity
     * leaves the foreground.
     */
    protected void onPause() {
        super.onPause();

        if (bRunning) {
            System.out.println("Start polling service...");
            PollingUtils.startPollingService(RunningActivity.this, 2,
                    RunningActivity.class, "AM.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
        }
    }


    protected void initDb() {

        // The helper must exist before init and the location listener use it, which is why
        // onCreate calls this first.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "rungps.db",
                null, 14);
    }


    /**
     * Every fix updates the signal text. The fix is then converted to Baidu coordinates, screened
     * by the jump filter, added to the distance, stored as a detail row, appended to the route and
     * drawn with a marker.
     */
    private void onReceiveLocationChange(double latitude, double longitude, float direction,
                                         double altitude, int locType, int satellietNumber, float radius, float speed) {
        this.latitude = latitude;
        this.longitude = longitude;

        // The accuracy radius picks the label: below 10 is strong, below 25 is medium, and
        // anything else is weak. Example: a radius of 12 gives medium.
        if (radius < 10) {
            String gps_strong = getResources().getString(R.string.running_gps_signal_strong);
            tvGpsSignal.setText(gps_strong);
        } else if (radius < 25) {
            String gps_middle = getResources().getString(R.string.running_gps_signal_medium);
            tvGpsSignal.setText(gps_middle);
        } else {
            String gps_weak = getResources().getString(R.string.running_gps_signal_weak);
            tvGpsSignal.setText(gps_weak);
        }
        Log.i(TAG, String.format("location baidu sdk [%1$f, %2$f]", this.latitude, this.longitude));
        // A 0,0 fix counts as no fix. It is dropped after the signal label is set, so the label
        // still changes.
        if (this.latitude == 0 && this.longitude == 0) {
            return;
        }

        LatLng sourceLatLng = new LatLng(latitude, longitude);
        CoordinateConverter converter = new CoordinateConverter();
        // The client asks for gcj02 coordinates, so the fix is converted from COMMON into the
        // map's own system before it is drawn or measured.
        converter.from(CoordinateConverter.CoordType.COMMON);
        converter.coord(sourceLatLng);
        LatLng desLatLng = converter.convert();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date();
        String strDate = sdf.format(curDate);
        String strLog = String.format("receive gps at time: [%1$s], [%2$f, %3$f, %4$d, %5$f, %6$d, %7$f]",
                strDate, desLatLng.longitude, desLatLng.latitude, locType, radius, satellietNumber, speed);

        long latestTimestamp = Calendar.getInstance().getTimeInMillis();
        if (lastPt != null) {
            Log.i(TAG, "lastPt不为空");
            // DistanceUtil returns the distance in meters between the new converted point and the
            // last accepted one.
            double distance = DistanceUtil.getDistance(desLatLng, lastPt);

            double maxSpeedByDistance = 50;
            // The millisecond difference is divided as a long, so 2500 ms becomes 2.0 s. A fix
            // arriving within a second of the last accepted one gets 0, and any nonzero distance
            // then divides to infinity and is dropped.
            double timeInterval = (latestTimestamp - lastTimestamp) / 1000;

            // Fixes implying more than 50 m/s are discarded without updating lastPt or
            // lastTimestamp. Example: 120 m over 2.0 s is 60 m/s, so it is rejected, and the next
            // fix is measured from the same old point over a longer interval.
            if ((distance / timeInterval) > maxSpeedByDistance) {
                return;
            }
            // running_totaldistance is an int, so the fraction of each segment is carried in
            // running_distanceRemainder until it adds up to whole meters.
            running_distanceRemainder += distance;
            // Example: segments of 3.4 m and 2.8 m. First the remainder is 3.4, 3 m is added and
            // 0.4 is kept. Then it is 3.2, another 3 m is added and 0.2 is kept.
            int wholeMeters = (int) running_distanceRemainder;
            running_totaldistance += wholeMeters;
            running_distanceRemainder -= wholeMeters;

            // total dis
            tv_distance.setText(distanceFmt.format(1.0 * running_totaldistance / 1000));
            switch (distanceUnit) {
                case 0:
                    tvDistance.setText(distanceFmt.format(1.0 * running_totaldistance / 1000));
                    break;
                case 1:
                    tvDistance.setText(distanceFmt.format(1.0 * (running_totaldistance * CommonAttributes.KM2MILE) / 1000));
                    break;
            }
        } else {
            // The first fix only becomes the start point if its radius is below 25. Otherwise the
            // map is recentered with a marker and nothing is recorded, so the next fix is checked
            // again.
            if (radius >= 25) {
                // 起点定位,判定GPS准确性
                mBaiduMap.clear();
                MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(desLatLng);
                mBaiduMap.animateMapStatus(msu);
                BitmapDescriptor iconQiDian = BitmapDescriptorFactory.fromResource(R.drawable.gps_qidian);
                OverlayOptions optionQiDian = new MarkerOptions().position(desLatLng).icon(iconQiDian);
                latitude_reset = desLatLng.latitude;
                longitude_reset = desLatLng.longitude;
                mBaiduMap.addOverlay(optionQiDian);
                return;
            }
        }


        // The detail row keeps the raw client coordinates. Only the map, the route and the
        // distance use the converted point.
        IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfo(iBraceletplusHelper, running_id, sourceLatLng.latitude, sourceLatLng.longitude, direction, altitude, locType,
                radius, satellietNumber, speed, macid, uid);
        pts.add(desLatLng);
        // clear removes every overlay, so the route and the marker are redrawn from pts on each
        // fix.
        mBaiduMap.clear();

        // At least two points are needed for a line. Beyond 20000 points no route is drawn at all,
        // although points are still stored.
        if ((pts.size() >= 2) && (pts.size() <= 20000)) {
            OverlayOptions ooPolyline = new PolylineOptions().points(pts).color(getResources().getColor(R.color.map_route_color)).width(pathWidth);
            mBaiduMap.addOverlay(ooPolyline);
        }
        // Only accepted fixes move the reference point used by the distance and the jump filter.
        lastPt = desLatLng;
        lastTimestamp = latestTimestamp;

        Log.i(TAG, String.format("accept location baidu sdk [%1$f, %2$f]", this.latitude, this.longitude));

        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(desLatLng);
        mBaiduMap.animateMapStatus(msu);
        BitmapDescriptor iconQiDian = BitmapDescriptorFactory.fromResource(R.drawable.gps_qidian);
        OverlayOptions optionQiDian = new MarkerOptions().position(desLatLng).icon(iconQiDian);
        latitude_reset = desLatLng.latitude;
        longitude_reset = desLatLng.longitude;
        mBaiduMap.addOverlay(optionQiDian);

        // When no run is active, the route is discarded after it is drawn and the next fix starts
        // over as a start point.
        if (!bRunning) {
            pts.clear();
            lastPt = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Click routing for the start, continue and complete buttons, the back arrow, the GPS
        // prompt buttons, sharing and history.
        switch (v.getId()) {
            // Starts a fresh run with a new running_id and summary row, just as InitLocationBaidu
            // does on creation.
            case R.id.llStartRunning:
                isStart = true;
                doRunning(isStart);

                tv_speedunit.setText(getResources().getString(R.string.running_start_speed));
                ll_background.setVisibility(View.GONE);
                ll_background0.setAlpha(0);
                llStartRunning.setVisibility(View.GONE);
                slideUnlockView.setVisibility(View.VISIBLE);
                ll_running_data.setVisibility(View.VISIBLE);
                break;
            case R.id.bt_continue:
                rl_continue_complete.setVisibility(View.GONE);
                slideUnlockView.setVisibility(View.VISIBLE);
                // Restarts the tick only if a pause has cleared it, so repeated taps cannot start
                // a second reposting loop.
                if (calcDataThread == null) {
                    calcDataThread = new Thread(scaningBand);
                    calcDataThread.start();
                }
                // lastPt survives a pause, so the first fix after resuming is measured from the
                // last point before the pause, over the whole paused interval.
                mLocationClient.start();
                break;
            case R.id.bt_complete:
                // Runs of more than 100 m are saved and closed. Shorter runs get a dialog to keep
                // going or to discard the run.
                if (running_totaldistance > 100) {
                    isStart = false;

                    isShare = true;

                    // Setting the thread to null stops the tick from reposting. Once finish leads
                    // to onDestroy, any tick still pending is removed there.
                    if (calcDataThread != null) {
                        calcDataThread.interrupt();
                        calcDataThread = null;
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date curDate = new Date();
                    String strDate = sdf.format(curDate);
                    tv_record_time.setVisibility(View.VISIBLE);
                    tv_record_time.setAlpha((float) 0.5);
                    tv_record_time.setText(strDate);
                    String mid_speed = getResources().getString(R.string.running_start_midspeed);
                    tv_speedunit.setText(mid_speed);

                    running_closed = 1;

                    Log.i("mytest", "更新数据：" + running_id + "---" + currentMode + "---" + running_totaltime + "---" + running_totaldistance
                            + "---" + running_totalstep + "---" + running_totalcalories + "---" + running_pace + "---" + running_closed + "---" + macid + "---" + uid);
                    // Overwrites the summary row inserted by doRunning with the final totals and
                    // running_closed = 1.
                    IBraceletplusSQLiteHelper.updateRunningHistoryKeyinfo(iBraceletplusHelper, running_id, currentMode, running_totaltime, running_totaldistance,
                            running_totalstep, running_totalcalories, running_pace, running_closed, macid, uid);

                    tv_running_times.setText("" + getRunningTimes());
                    mLocationClient.stop();
                    finish();
                } else {
                    // A short run can be continued, which does the same as bt_continue, or ended,
                    // which deletes its summary row.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_info)//提示框标题
                            .setMessage(getResources().getString(R.string.running_activity_tip))//提示内容
                            .setNegativeButton(R.string.running_continue, new DialogInterface.OnClickListener()//响应事件
                            {
                                public void onClick(DialogInterface dialog, int which) {
                                    ll_background.setAlpha(0);
                                    rl_continue_complete.setVisibility(View.GONE);
                                    slideUnlockView.setVisibility(View.VISIBLE);
                                    if (calcDataThread == null) {
                                        calcDataThread = new Thread(scaningBand);
                                        calcDataThread.start();
                                    }
                                    mLocationClient.start();
                                }
                            }).setPositiveButton(R.string.running_over, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            isStart = false;
                            isShare = true;

                            if (calcDataThread != null) {
                                calcDataThread.interrupt();
                                calcDataThread = null;
                            }
                            running_closed = 1;
                            // Only the summary row is deleted by running_id.
                            IBraceletplusSQLiteHelper.DeleteRunningHistoryKeyinfo(iBraceletplusHelper, running_id);

                            mLocationClient.stop();
                            finish();

                        }
                    })
                            .show();
                }
                break;
            // The exit prompt text depends on the mode, with running as the default.
            case R.id.iv_back:
                int message = 0;
                switch (currentMode) {
                    case 0:
                        message = R.string.exit_walking_prompt;
                        break;
                    case 1:
                        message = R.string.exit_running_prompt;
                        break;
                    case 2:
                        message = R.string.exit_bycicle_prompt;
                        break;
                    case 3:
                        message = R.string.exit_climbing_prompt;
                        break;
                    default:
                        message = R.string.exit_running_prompt;
                        break;
                }

                // During a run the user must confirm, and the same 100 m rule decides between
                // saving and discarding. If no run is active, the screen just closes.
                if (isStart) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_info)//提示框标题
                            .setMessage(message)//提示内容
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (running_totaldistance > 100) {
                                        if (calcDataThread != null) {
                                            calcDataThread.interrupt();
                                            calcDataThread = null;
                                        }
                                        running_closed = 1;
                                        IBraceletplusSQLiteHelper.updateRunningHistoryKeyinfo(iBraceletplusHelper, running_id, currentMode, running_totaltime, running_totaldistance,
                                                running_totalstep, running_totalcalories, running_pace, running_closed, macid, uid);
                                        // This turns isStart back to false. Result code 2 is
                                        // returned to the caller whether the run was saved or
                                        // discarded.
                                        isStart = !isStart;
                                        setResult(2);
                                        finish();
                                    } else {
                                        new AlertDialog.Builder(RunningActivity.this)
                                                .setTitle(R.string.app_info)//提示框标题
                                                .setMessage(getResources().getString(R.string.running_activity_tip))//提示内容
                                                .setNegativeButton(R.string.running_continue, new DialogInterface.OnClickListener()//响应事件
                                                {
                                                    // Choosing to continue only closes the dialog. The
                                                    // tick and the client were never stopped, so the run
                                                    // goes on.
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                }).setPositiveButton(R.string.running_over, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                if (calcDataThread != null) {
                                                    calcDataThread.interrupt();
                                                    calcDataThread = null;
                                                }
                                                running_closed = 1;
                                                IBraceletplusSQLiteHelper.DeleteRunningHistoryKeyinfo(iBraceletplusHelper, running_id);
                                                isStart = !isStart;
                                                setResult(2);
                                                finish();

                                            }
                                        })
                                                .show();
                                    }

                                }
                            }).setNegativeButton(R.string.action_cancel, null)
                            .show();
                } else {
                    finish();
                }
                break;
            // Opens the system location settings from the GPS prompt. The new-task flag lets the
            // settings screen start on its own task.
            case R.id.tv_opengps:
                dialog.dismiss();
                Intent gpsIntent = new Intent();
                gpsIntent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                gpsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(gpsIntent);
                break;
            case R.id.tv_canclegps:
                dialog.dismiss();
                break;

            case R.id.radio_record:
                Intent intent = new Intent(RunningActivity.this, RunningHistoryActivity.class);
                startActivity(intent);
                break;
            case R.id.radio_share:
                // The snapshot arrives asynchronously in the callback, so the share happens after
                // this click returns.
                mBaiduMap.snapshot(new BaiduMap.SnapshotReadyCallback() {
                    /**
                     * 截图回调接口
                     *
                     * @param bitmap 位图
                     */
                    public void onSnapshotReady(Bitmap bitmap) {

                        Rect frame = new Rect();
                        RunningActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                        // The top of the visible display frame is the status bar height, and it is
                        // passed along with the map bitmap.
                        int statusBarHeight = frame.top;
                       ScreenShot.shareWithBitmap2(RunningActivity.this, bitmap, "", statusBarHeight);


                    }
                });

                break;
            case R.id.ll_history_record:
                Intent intent2 = new Intent(RunningActivity.this, RunningHistoryActivity.class);
                startActivity(intent2);
                break;

        }
    }

    /**
     * A completed slide pauses the run: it swaps the slider for the continue and complete buttons,
     * stops the tick and the client, and resets the slider for the next pause.
     */
    @Override
    public void setUnLocked(boolean isUnlocked) {
        if (isUnlocked == true) {
            slideUnlockView.setVisibility(View.GONE);
            rl_continue_complete.setVisibility(View.VISIBLE);
            if (calcDataThread != null) {
                calcDataThread.interrupt();
                calcDataThread = null;
                // Removing the pending callback stops the tick at once. Without it, one more tick
                // would still run and add a second before seeing the null thread.
                calcDataHandler.removeCallbacks(scaningBand);
            }
            slideUnlockView.reset();
            mLocationClient.stop();

        }
    }

    /*************************************************************************
     * 跑步功能
     *************************************************************************/
    private void doRunning(Boolean run) {
        mLocationClient.start();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date();
        String strDate = sdf.format(curDate);
        if (run) {
            running_totaltime = 0;
            running_totaldistance = 0;
            // Clearing the carried fraction keeps a leftover from an earlier run out of the new
            // distance.
            running_distanceRemainder = 0;

            pts.clear();
            Log.i("doRunning", String.format("start running at time: [%1$s]", strDate));
            running_totaltime = 0;
            running_totaldistance = 0;
            running_totalstep = 0;
            running_totalcalories = 0;
            running_pace = 0;
            running_closed = 0;
            // Epoch milliseconds make the id unique per start, as long as two runs do not start in
            // the same millisecond.
            running_id = String.valueOf(curDate.getTime());

            Log.i("mytest", "建立数据");
            IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper, running_id, strDate, currentMode, running_totaltime,
                    1000, running_totalstep, running_totalcalories, running_pace, running_closed, macid, uid);

            // This guard keeps the reposting loop to one. A second loop would make the time
            // advance two seconds per second.
            if (calcDataThread == null) {
                calcDataThread = new Thread(scaningBand);
                calcDataThread.start();
            }
            bRunning = run;
        }
    }

    /**
     * Puts the start screen back and zeroes the counters and their views. onKeyDown calls it after
     * a completed run.
     */
    private void resetRunning() {
        ll_running_data.setVisibility(View.GONE);
        ll_background0.setAlpha(0.5f);
        ll_background.setVisibility(View.VISIBLE);
        ll_running_data.setVisibility(View.GONE);
        llStartRunning.setVisibility(View.VISIBLE);
        rl_record_share.setVisibility(View.GONE);
        tv_record_time.setVisibility(View.GONE);
        running_totaltime = 0;
        running_totaldistance = 0;
        running_totalstep = 0;
        running_totalcalories = 0;
        running_pace = 0;
        running_closed = 0;

        tvDistance.setText("0.0");
        tv_speed.setText("00'00\"");
        tv_cal.setText("0.0");
        times.setText("00:00:00");

    }

    private float totaldis = 0;

    /**
     * Counts the summary rows for this device and user, open or closed, and shows the sum of their
     * getHeadDistance values in tv_distance. The count is returned as text.
     */
    private String getRunningTimes() {
        totaldis = 0;
        ArrayList<Integer> closeList = new ArrayList<Integer>();
        closeList.add(0);
        closeList.add(1);
        RunningHistoryKeyInfos runningHistoryInfos = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos2(iBraceletplusHelper, closeList, macid, uid);

        List<RunningHistoryKeyInfoItem> items = new ArrayList<RunningHistoryKeyInfoItem>();
        HashMap<String, RunningHistoryKeyInfoItem> tempHashMap = runningHistoryInfos.getAllItem();
        for (Map.Entry<String, RunningHistoryKeyInfoItem> entry : tempHashMap.entrySet()) {
        }
        Object[] temp = tempHashMap.keySet().toArray();
        // The keys are sorted ascending. Inserting each item at index 0 then leaves items in
        // descending key order.
        Arrays.sort(temp);           //排序操作
        for (Object keyString : temp) {
            RunningHistoryKeyInfoItem item = tempHashMap.get((String) keyString);
            items.add(0, item);
            totaldis += item.getHeadDistance();
        }
        // The sum is replaced as soon as an accepted fix writes the current run's distance into
        // the same view.
        tv_distance.setText("" + totaldis);


        return "" + items.size();
    }

    /*************************************************************************
     * 打开GPS提示
     *************************************************************************/
    private void OpenGps() {
        if (SysUtils.gpsIsOpen(RunningActivity.this)) {
            Log.i(TAG, "opengps true");
            mLocationClient.start();
            // 实例化Timer类
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 1000);
        } else {
            mLocationClient.start();
            // 实例化Timer类
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 1000);

            showTip(1);
        }
    }

    protected void onRestart() {
        Log.i("mytest", "onrestart");
        super.onRestart();
    }

    /**
     * Builds a bottom-anchored dialog as wide as the screen and a fifth of its height. Type 0 is
     * an RSSI notice whose buttons just dismiss it. Type 1 is the GPS prompt handled in onClick.
     */
    private void showTip(int type) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.pop_opengps, null);
        TextView opengps = (TextView) dialogView.findViewById(R.id.tv_opengps);
        TextView canclegps = (TextView) dialogView.findViewById(R.id.tv_canclegps);
        TextView tv_content = (TextView) dialogView.findViewById(R.id.tv_rassi_content);
        switch (type) {
            case 0:
                tv_content.setText(getResources().getString(R.string.running_start_rssi));
                opengps.setText(getResources().getString(R.string.running_continue));
                dialograssi = new Dialog(this, R.style.Dialog_FS);
                dialograssi.setTitle("");
                dialograssi.setContentView(dialogView);
                Window dialogWindow = dialograssi.getWindow();
                Display display = getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
                WindowManager.LayoutParams p = dialogWindow.getAttributes(); //获取对话框当前的参数值
                // Example: on a 1920-pixel-tall display the dialog is (int) (1920 * 0.2) = 384
                // pixels high.
                p.height = (int) (display.getHeight() * 0.2);

                p.width = display.getWidth();

                dialogWindow.setAttributes(p);
                dialogWindow.setGravity(Gravity.BOTTOM);
                opengps.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialograssi.dismiss();
                    }
                });
                canclegps.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialograssi.dismiss();
                    }
                });
                dialograssi.show();
                break;
            case 1:
                tv_content.setText(getString(R.string.pop_content));
                opengps.setText(getString(R.string.pop_open));
                Log.i(TAG, "opengps false");
                // These buttons go to onClick, where tv_opengps opens the location settings and
                // tv_canclegps dismisses the prompt.
                opengps.setOnClickListener(this);
                canclegps.setOnClickListener(this);
                dialog = new Dialog(this, R.style.Dialog_FS);
                dialog.setTitle("");
                dialog.setContentView(dialogView);
                Window dialogWindow1 = dialog.getWindow();
                Display display1 = getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
                WindowManager.LayoutParams p1 = dialogWindow1.getAttributes(); //获取对话框当前的参数值
                p1.height = (int) (display1.getHeight() * 0.2);

                p1.width = display1.getWidth();

                dialogWindow1.setAttributes(p1);
                dialogWindow1.setGravity(Gravity.BOTTOM);
                dialog.show();

                break;
        }

    }

    /**
     * While a run is active, the back key shows the exit dialog and is consumed. After completion,
     * the first key press resets the screen and
     * is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        int message = 0;
        switch (currentMode) {
            case 0:
                message = R.string.exit_walking_prompt;
                break;
            case 1:
                message = R.string.exit_running_prompt;
                break;
            case 2:
                message = R.string.exit_bycicle_prompt;
                break;
            case 3:
                message = R.string.exit_climbing_prompt;
                break;
            default:
                message = R.string.exit_running_prompt;
                break;
        }
        // During a run, only the back key opens the exit dialog. The nested dialogs follow the
        // same 100 m save-or-delete rule as iv_back.
        if (isStart && keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_info)//提示框标题
                    .setMessage(message)//提示内容
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (running_totaldistance > 100) {
                                if (calcDataThread != null) {
                                    calcDataThread.interrupt();
                                    calcDataThread = null;
                                }
                                running_closed = 1;
                                IBraceletplusSQLiteHelper.updateRunningHistoryKeyinfo(iBraceletplusHelper, running_id, currentMode, running_totaltime, running_totaldistance,
                                        running_totalstep, running_totalcalories, running_pace, running_closed, macid, uid);
                                isStart = !isStart;
                                setResult(2);
                                finish();
                            } else {
                                new AlertDialog.Builder(RunningActivity.this)
                                        .setTitle(R.string.app_info)//提示框标题
                                        .setMessage(getResources().getString(R.string.running_activity_tip))//提示内容
                                        .setNegativeButton(R.string.running_continue, new DialogInterface.OnClickListener()//响应事件
                                        {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).setPositiveButton(R.string.running_over, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (calcDataThread != null) {
                                            calcDataThread.interrupt();
                                            calcDataThread = null;
                                        }
                                        running_closed = 1;
                                        IBraceletplusSQLiteHelper.DeleteRunningHistoryKeyinfo(iBraceletplusHelper, running_id);
                                        isStart = !isStart;
                                        setResult(2);
                                        finish();

                                    }
                                })
                                        .show();
                            }


                        }
                    }).setNegativeButton(R.string.action_cancel, null)
                    .show();
            return true;
        }
        if (isShare)
        {
            resetRunning();
            isShare = false;
            // Returning false here means the key is not marked as handled, but the system default
            // is not run either.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {

        // Removing the pending tick comes first, so no message reaches calcDataHandler after its
        // views are destroyed.
        calcDataHandler.removeCallbacks(scaningBand);
        if (calcDataThread != null) {
            calcDataThread.interrupt();
            calcDataThread = null;
        }

        // Stops the polling service and broadcasts the stop command before the receiver is
        // unregistered.
        startLocation(false);
        unregisterReceiver(receiver);
        mLocationClient.stop();
        // The Baidu MapView has to be told of the activity's destruction so it can release its
        // resources.
        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Starts or stops the polling service through PollingUtils, then always broadcasts
     * AM.ACTION_START_LOCATION carrying cmd "startLocation" and the start flag.
     */
    public void startLocation(boolean bStart) {
        // 开启服务，用于定位
        Intent serviceIntent;

        if (bStart) {
            System.out.println("Start polling service...");
            PollingUtils.startPollingService(RunningActivity.this,
                    1, RunningActivity.class, "AM.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
        } else {
            System.out.println("Stop polling service...");
            PollingUtils.stopPollingService(RunningActivity.this,
                    RunningActivity.class, "AM.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
        }

        serviceIntent = new Intent();
        serviceIntent.setAction("AM.ACTION_START_LOCATION");

        Bundle bundle = new Bundle();
        bundle.putString("cmd", "startLocation");
        bundle.putBoolean("start", bStart);
        serviceIntent.putExtras(bundle);

        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcast(serviceIntent);


    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The intent must carry extras, because getExtras is read without a null check.
            // "startLocation" forces the client on or off. "requestLocationUpdate" only acts when
            // the client's current state differs.
            if (action.equals("ACTION_NOTIFY_LOCATIONCLIENT_STATE")) {
                Bundle b = intent.getExtras();
                String command = b.getString("type");
                boolean bStart = b.getBoolean("start");

                if ("startLocation".equals(command)) {
                    if (bStart) {
                        mLocationClient.start();
                    } else {
                        mLocationClient.stop();
                    }
                } else if ("requestLocationUpdate".equals(command)) {
                    if (bStart) {
                        // Checking isStarted first skips a start or stop call when the client is
                        // already in the requested state.
                        if ((mLocationClient != null) && (!mLocationClient.isStarted())) {
                            mLocationClient.start();
                        }
                    } else {
                        if ((mLocationClient != null) && (mLocationClient.isStarted())) {
                            mLocationClient.stop();
                        }
                    }

                }

            }

        }
    };
    //定位监听
    class MyLocationListener implements BDLocationListener {
        /**
         * Stores every raw fix as the last known position, even one the jump filter later rejects,
         * and then hands all of its fields to onReceiveLocationChange.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "latitude", String.valueOf(latitude));
            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "longitude", String.valueOf(longitude));

            onReceiveLocationChange(location.getLatitude(), location.getLongitude(), location.getDirection(), location.getAltitude(),
                    location.getLocType(), location.getSatelliteNumber(), location.getRadius(), location.getSpeed());
        }
    }
}
