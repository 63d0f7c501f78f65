/*
 * Shows the detail screen for one recorded workout, with a tabbed layout for the route map, the
 * summary figures, a heart-rate chart and per-distance pace splits. onCreate reads the workout
 * totals from the launching Intent and loads the stored sample points by running_id and uid. It
 * also buckets the heart-rate samples into five zones and then calls init. init formats distance,
 * pace, speed, stride and calories in the chosen unit system, then asks the map fragment for its
 * map. When the map is ready it either draws the route at once or, for types 4, 5, 6 and 12, first
 * runs a background thread. That thread computes pace splits and may shift the coordinates, then
 * posts the drawing and the list refresh back to the main thread through handler.
 */
package com.evvivo.ibraceletplus.rungps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.evvivo.ibraceletplus.rungps.utils.DateUtil;
import com.evvivo.ibraceletplus.rungps.utils.GPSUtil;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryDetailInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryDetailInfoList;
import com.evvivo.ibraceletplus.rungps.utils.ScreenShot;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.imid.view.HeartGradientView;
import me.imid.view.HistogramView;
import me.imid.view.PieChart;

/**
 * Handles the tab taps itself as the click listener. It also registers itself with the map
 * fragment, although the drawing is done by the anonymous map callback created in init.
 */
public class RunningGMapDetailActivity extends Activity implements View.OnClickListener, OnMapReadyCallback {

    private String TAG = "RunningHistoryActivity";

    private ImageView history_sport_index1, history_sport_index2, history_sport_index3, history_sport_index4, history_sport_index_iv1, history_sport_index_iv2, history_sport_index_iv3;
    private LinearLayout detail_data_ll, chart_data_ll, speed_data_ll, trajectory_ll, detail_ll, chart_ll, speed_ll, llNavBar;
    private TextView detail_date_tx, detail_distance_tx, detail_distanceUnit_tx, unit_text, avgpace_tv, fastpace_tv, warm_up_tv, fat_burning_tv, aerobic_tv, anaerobic_tv, limit_tv, history_heart_tv, history_speed_tv, history_pace_tv, history_cal_tv, history_time_tv, history_stepstride_tv, history_step_tv;
    private RadioButton llShare;
    private ListView listView_pace;

    /**
     * Sample rows for this workout, used for the heart-rate zones and chart. Each row carries a
     * timestamp in seconds, a heart rate, a latitude and a longitude.
     */
    private ArrayList<RunningHistoryDetailInfoItem> GpsHeartItems;
    private long pace;
    private int totalstep;
    private long totaltime;
    private long totaldistance;
    private RunningHistoryDetailInfoList detailInfos;

    /**
     * Pace splits shown by listPaceViewAdapter; it is filled only inside the handler post at the
     * end of the background split pass.
     */
    List<PaceInfo> paceInfoList;

    private MapFragment gmapView;
    private GoogleMap mGoogleMap;

    private TextView tvDate, tvTotalDistance, tvTotalDistanceUnit, tvPace, tvPaceUnit, tvTotalTime, tvRunningCalories, tvTotalCount, tvTotalCountUnit, tvTotalCalories, tvTotalCaloriesUnit;
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    private float density;
    private int pathWidth;
    private HeartGradientView heartGradientView;
    private PieChart piechart;

    private String running_id, uid, macid;
    private String starttime;
    private int type;

    private Integer distanceUnit;
    private Float weight;
    /**
     * Groups thousands and always shows two decimals, so 12345.678 becomes "12,345.68".
     */
    DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
    private String heartrate = "--";
    private String Maxheartrate = "--";
    DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");

    /**
     * Selects how heart-rate zones are measured: as elapsed milliseconds between samples when
     * true, or as a plain sample count when false. longFormatToInt reads it to choose minutes or
     * the raw count.
     */
    private boolean isDeviceGpsSport = false;
    /**
     * Timestamp in milliseconds of the previous sample seen by the zone loop in onCreate; 0 means
     * no earlier nonzero-heart sample has set it yet.
     */
    private long lasttime = 0;
    /**
     * Distance in metres that closes one pace split: 1000 for kilometres, or 1000 / KM2MILE when
     * the imperial unit is chosen.
     */
    private int paceDistance = 1000;
    private listPaceViewAdapter listPaceViewAdapter;
    /**
     * Zone totals filled in onCreate; each holds either milliseconds or a sample count, depending
     * on isDeviceGpsSport.
     */
    private int limit = 0, AnaeroBicendurance = 0, AeroBicendurance = 0, FatBurning = 0, Warmup = 0;
    /**
     * Sum of all nonzero heart-rate values, used with the sample count to get the integer average
     * stored in heartrate.
     */
    private int totalHeart = 0;
    /**
     * Speed is shown with exactly three decimals, e.g. 12 becomes "12.000".
     */
    DecimalFormat dfspeed = new DecimalFormat("######0.000");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
        // Route line width in pixels, found by scaling the dp constant by the screen density; e.g.
        // 4 dp at density 2.0 gives 8.
        pathWidth = (int) (CommonAttributes.RUNNING_PATH_WIDTH * density);
        // Workout totals arrive as Intent extras. With totaltime in seconds and totaldistance in
        // metres, the pace and speed formulas in init give seconds per kilometre and km/h.
        Bundle extras = getIntent().getExtras();
        running_id = extras.getString("running_id");
        starttime = extras.getString("starttime");
        totaltime = extras.getLong("totaltime");
        totaldistance = extras.getLong("totaldistance");
        totalstep = extras.getInt("totalstep");
        type = extras.getInt("type");
        pace = extras.getLong("pace");
        uid = extras.getString("uid");
        macid = extras.getString("macid");
        // The map SDK is initialised with the application context before setContentView, ahead of
        // inflating the layout that holds the map.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_gmaprunning_detail);
        // Weight and stride are read from this local helper, while the distance unit and detail
        // rows are read from the static helper on BleFragmentActivity.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "rungps.db", null, 14);
        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        history_sport_index_iv1 = (ImageView) findViewById(R.id.history_sport_index_iv1);
        history_sport_index_iv2 = (ImageView) findViewById(R.id.history_sport_index_iv2);
        history_sport_index_iv3 = (ImageView) findViewById(R.id.history_sport_index_iv3);

        history_sport_index1 = (ImageView) findViewById(R.id.history_sport_index1);
        history_sport_index2 = (ImageView) findViewById(R.id.history_sport_index2);
        history_sport_index3 = (ImageView) findViewById(R.id.history_sport_index3);
        history_sport_index4 = (ImageView) findViewById(R.id.history_sport_index4);
        detail_data_ll = (LinearLayout) findViewById(R.id.detail_data_ll);
        chart_data_ll = (LinearLayout) findViewById(R.id.chart_data_ll);
        speed_data_ll = (LinearLayout) findViewById(R.id.speed_data_ll);
        trajectory_ll = (LinearLayout) findViewById(R.id.trajectory_ll);
        detail_ll = (LinearLayout) findViewById(R.id.detail_ll);
        chart_ll = (LinearLayout) findViewById(R.id.chart_ll);
        speed_ll = (LinearLayout) findViewById(R.id.speed_ll);
        detail_date_tx = (TextView) findViewById(R.id.detail_date_tx);
        detail_distance_tx = (TextView) findViewById(R.id.detail_distance_tx);
        detail_distanceUnit_tx = (TextView) findViewById(R.id.detail_distanceUnit_tx);
        history_time_tv = (TextView) findViewById(R.id.history_time_tv);
        history_pace_tv = (TextView) findViewById(R.id.history_pace_tv);
        history_cal_tv = (TextView) findViewById(R.id.history_cal_tv);
        history_speed_tv = (TextView) findViewById(R.id.history_speed_tv);
        history_heart_tv = (TextView) findViewById(R.id.history_heart_tv);
        history_stepstride_tv = (TextView) findViewById(R.id.history_stepstride_tv);
        history_step_tv = (TextView) findViewById(R.id.history_step_tv);

        warm_up_tv = (TextView) findViewById(R.id.warm_up_tv);
        fat_burning_tv = (TextView) findViewById(R.id.fat_burning_tv);
        aerobic_tv = (TextView) findViewById(R.id.aerobic_tv);
        anaerobic_tv = (TextView) findViewById(R.id.anaerobic_tv);
        limit_tv = (TextView) findViewById(R.id.limit_tv);

        heartGradientView = (HeartGradientView) findViewById(R.id.heartGradientView);
        piechart = (PieChart) findViewById(R.id.piechart);
        trajectory_ll.setOnClickListener(this);
        detail_ll.setOnClickListener(this);
        chart_ll.setOnClickListener(this);
        speed_ll.setOnClickListener(this);

        // Workout type decides which tabs exist. Types 0–3 keep only the trajectory tab, and types
        // 4, 5, 6 and 12 show all four tabs. Any other type drops the map and speed tabs and opens
        // on the details page.
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
                history_sport_index_iv1.setVisibility(View.GONE);
                history_sport_index_iv2.setVisibility(View.GONE);
                history_sport_index_iv3.setVisibility(View.GONE);
                detail_ll.setVisibility(View.GONE);
                chart_ll.setVisibility(View.GONE);
                speed_ll.setVisibility(View.GONE);
                break;
            case 4:
            case 5:
            case 6:
            case 12:
                history_sport_index_iv1.setVisibility(View.VISIBLE);
                history_sport_index_iv2.setVisibility(View.VISIBLE);
                history_sport_index_iv3.setVisibility(View.VISIBLE);
                detail_ll.setVisibility(View.VISIBLE);
                chart_ll.setVisibility(View.VISIBLE);
                speed_ll.setVisibility(View.VISIBLE);
                break;
            default:
                speed_ll.setVisibility(View.GONE);
                trajectory_ll.setVisibility(View.GONE);
                history_sport_index_iv1.setVisibility(View.GONE);
                history_sport_index_iv3.setVisibility(View.GONE);
                showView(R.id.detail_ll);
                // currentPage must match the page shown by showView, or the first tap on the
                // details tab would redraw the same page instead of being ignored.
                currentPage = 2;
        }
        if (SysUtils.isDeviceGPSSport(type)) {
            isDeviceGpsSport = true;
        }
        // Loads the stored sample rows for this workout id and user from the shared database
        // helper.
        detailInfos = IBraceletplusSQLiteHelper.getRunningHistoryDetailinfo(BleFragmentActivity.iBraceletplusHelper, running_id, uid);
        GpsHeartItems = detailInfos.getAllItem();

        // Zones, average and maximum are computed only when there are at least two samples;
        // otherwise the zone fields stay 0 and heartrate stays "--".
        if (GpsHeartItems.size() > 1) {
            int totalHeartCount = 0;
            int heart = 0;
            int maxheartrate = 0;
            for (int i = 0; i < GpsHeartItems.size(); i++) {
                RunningHistoryDetailInfoItem item = GpsHeartItems.get(i);
                // Sample timestamps are stored in seconds and converted here to milliseconds, so
                // zone durations are in ms.
                long time = item.timestamp * 1000;
                heart = item.heartrate;
                // A zero heart rate counts as no reading. It is left out of the average and the
                // zones, but it still moves lasttime forward, so the gap before the next reading
                // is not added to any zone.
                if (heart == 0) {
                    lasttime = time;
                    continue;
                } else {
                    totalHeart = totalHeart + heart;
                    if (heart > maxheartrate) {
                        maxheartrate = heart;
                    }
                    totalHeartCount++;
                    Log.i("mytest", "heart time " + DateUtil.formatTime(time) + " , value :" + heart);
                }
                // For device GPS sports the first timed sample only sets the reference time. It is
                // already counted in the average but adds nothing to a zone.
                if (lasttime == 0 && isDeviceGpsSport) {
                    lasttime = time;
                    continue;
                }
                // Timed mode adds the gap since the previous sample to the zone of the current
                // reading. For example, samples at 100 s (heart 120) and 110 s (heart 160) add
                // 10000 ms to limit, because 160 > 153.
                if (isDeviceGpsSport) {
                    if (heart > 153) {
                        limit = (int) (limit + (time - lasttime));
                    } else if (heart > 134) {
                        AnaeroBicendurance = (int) (AnaeroBicendurance + (time - lasttime));
                    } else if (heart > 114) {
                        AeroBicendurance = (int) (AeroBicendurance + (time - lasttime));
                    } else if (heart > 96) {
                        FatBurning = (int) (FatBurning + (time - lasttime));
                    } else {
                        Warmup = (int) (Warmup + (time - lasttime));
                    }
                } else {
                    // Count mode adds one per reading. With readings 90, 120 and 160, Warmup,
                    // AeroBicendurance and limit each become 1.
                    if (heart > 153) {
                        limit++;
                    } else if (heart > 134) {
                        AnaeroBicendurance++;
                    } else if (heart > 114) {
                        AeroBicendurance++;
                    } else if (heart > 96) {
                        FatBurning++;
                    } else {
                        Warmup++;
                    }
                }
                // Updated after every nonzero reading so the next gap is measured from this
                // sample.
                lasttime = time;
            }
            // The average uses integer division, so readings totalling 370 over 3 samples show as
            // "123".
            if (totalHeartCount != 0)
                heartrate = totalHeart / totalHeartCount + "";
            if (maxheartrate != 0)
                Maxheartrate = maxheartrate + "";

            // The chart gets all samples with 250 as its fixed scale value, plus the maximum and
            // average strings.
            heartGradientView.setData(GpsHeartItems, 250, Maxheartrate, heartrate);
        }
        // The pie chart and labels get the zone values through longFormatToInt, so timed zones
        // show whole minutes and counted zones show raw counts.
        piechart.setData(longFormatToInt(limit), longFormatToInt(AnaeroBicendurance), longFormatToInt(AeroBicendurance), longFormatToInt(FatBurning), longFormatToInt(Warmup));
        warm_up_tv.setText(longFormatToInt(Warmup) + getResources().getString(R.string.min));
        fat_burning_tv.setText(longFormatToInt(FatBurning) + getResources().getString(R.string.min));
        aerobic_tv.setText(longFormatToInt(AeroBicendurance) + getResources().getString(R.string.min));
        anaerobic_tv.setText(longFormatToInt(AnaeroBicendurance) + getResources().getString(R.string.min));
        limit_tv.setText(longFormatToInt(limit) + getResources().getString(R.string.min));


        // The adapter is attached while paceInfoList is still empty; rows appear later, after the
        // background split pass posts its results.
        listView_pace = (ListView) findViewById(R.id.listView_pace);
        paceInfoList = new ArrayList<PaceInfo>();
        listPaceViewAdapter = new listPaceViewAdapter(this);
        listView_pace.setAdapter(listPaceViewAdapter);
        listPaceViewAdapter.notifyDataSetChanged();

        avgpace_tv = (TextView) findViewById(R.id.avgpace_tv);
        fastpace_tv = (TextView) findViewById(R.id.fastpace_tv);
        unit_text = (TextView) findViewById(R.id.unit_text);
        // init must run after the views and zone totals above are set, since it writes into
        // avgpace_tv, fastpace_tv, unit_text and history_heart_tv.
        init();
    }

    private int currentPage = 1;//1表示轨迹、2表示详情、3表示心率区间、4表示配速

    /**
     * Switches tabs. A tap on the tab already shown returns early, so currentPage must stay in
     * step with what showView last displayed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.trajectory_ll:
                if (currentPage == 1) {
                    return;
                }
                showView(R.id.trajectory_ll);
                currentPage = 1;
                break;

            case R.id.detail_ll:
                if (currentPage == 2) {
                    return;
                }
                showView(R.id.detail_ll);
                currentPage = 2;
                break;

            case R.id.chart_ll:
                if (currentPage == 3) {
                    return;
                }
                showView(R.id.chart_ll);
                // Opening the chart tab hands the same data to the heart chart and the pie chart
                // again, using the values computed once in onCreate.
                if (GpsHeartItems.size() > 1) {
                    heartGradientView.setData(GpsHeartItems, 250, Maxheartrate, heartrate);
                }
                piechart.setData(longFormatToInt(limit), longFormatToInt(AnaeroBicendurance), longFormatToInt(AeroBicendurance), longFormatToInt(FatBurning), longFormatToInt(Warmup));
                currentPage = 3;
                break;

            case R.id.speed_ll:
                if (currentPage == 4) {
                    return;
                }
                showView(R.id.speed_ll);
                currentPage = 4;
                break;
        }

    }

    /**
     * First hides all three data panels and all four tab indicators, then shows only the panel and
     * indicator for the chosen tab. The trajectory tab has no panel here, so choosing it leaves
     * only its indicator visible.
     */
    private void showView(int id) {
        detail_data_ll.setVisibility(View.GONE);

        chart_data_ll.setVisibility(View.GONE);

        speed_data_ll.setVisibility(View.GONE);
        history_sport_index1.setVisibility(View.GONE);
        history_sport_index2.setVisibility(View.GONE);
        history_sport_index3.setVisibility(View.GONE);
        history_sport_index4.setVisibility(View.GONE);
        switch (id) {
            case R.id.trajectory_ll:
                history_sport_index1.setVisibility(View.VISIBLE);
                break;
            case R.id.detail_ll:
                detail_data_ll.setVisibility(View.VISIBLE);
                history_sport_index2.setVisibility(View.VISIBLE);
                break;
            case R.id.chart_ll:
                chart_data_ll.setVisibility(View.VISIBLE);
                history_sport_index3.setVisibility(View.VISIBLE);
                break;
            case R.id.speed_ll:
                speed_data_ll.setVisibility(View.VISIBLE);
                history_sport_index4.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Reads the unit and weight settings, wires the share and recenter buttons, fills the summary
     * text in the chosen unit and starts loading the map. Map drawing happens later, in the
     * getMapAsync callback.
     */
    private void init() {
        // Unit setting "0" means metric and "1" means imperial; any other value leaves the
        // distance, pace and speed fields unfilled by the branches below.
        distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
        // Weight falls back to 65 when no setting is stored; it feeds the calorie formula below.
        weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "65"));
        llShare = (RadioButton) findViewById(R.id.radio_share);
        llShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Sharing works only once the map callback has set mGoogleMap; before that the tap
                // does nothing.
                if (mGoogleMap != null) {
                    mGoogleMap.snapshot(mapSnapshotCallback);
                }
            }
        });
        tvDate = (TextView) findViewById(R.id.tv_record_time);
        tvTotalDistance = (TextView) findViewById(R.id.tv_running_distance);
        tvTotalDistanceUnit = (TextView) findViewById(R.id.tvDistanceUnit);
        tvPace = (TextView) findViewById(R.id.tv_speed);
        tvPaceUnit = (TextView) findViewById(R.id.tvPaceUnit);
        tvTotalTime = (TextView) findViewById(R.id.tv_time);
        tvRunningCalories = (TextView) findViewById(R.id.tv_cal);
        iv_type = (ImageView) findViewById(R.id.iv_type);

        // Picks the sport icon from the type; types outside the listed cases keep the layout's
        // default image.
        switch (type) {
            case 0:
            case 4:
            case 35:
                iv_type.setImageResource(R.drawable.walking_xh);
                break;
            case 1:
            case 5:
            case 36:
                iv_type.setImageResource(R.drawable.running_xh);
                break;
            case 2:
            case 6:
            case 37:
                iv_type.setImageResource(R.drawable.bycicle_xh);
                break;
            case 3:
            case 12:
            case 38:
                iv_type.setImageResource(R.drawable.climbing_xh);
                break;
        }
        iv_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recenters on reset_p1 at zoom 16. reset_p1 is null until the map callback runs,
                // so early taps are ignored.
                if (reset_p1 != null) {
                    CameraUpdate center = CameraUpdateFactory.newLatLngZoom(reset_p1, 16);
                    mGoogleMap.moveCamera(center);
                }
            }
        });
        tvDate.setText(starttime);
        detail_date_tx.setText(starttime);
        // Stride defaults to 70 (shown in cm) unless a device GPS sport with steps lets it be
        // derived from distance and steps.
        String stepStride = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "70");

        if (SysUtils.isDeviceGPSSport(type)) {
            if (totalstep != 0) {
                // Stride is distance*100/steps, truncated to an int; 5000 m over 6250 steps gives
                // 80.
                stepStride = String.valueOf((int) (totaldistance * 100 / totalstep));
            }
        }
        // Metric branch: distance is shown as km with two decimals, e.g. 5000 m becomes "5.00".
        if (distanceUnit == 0) {
            String stepStrideUnit = getResources().getString(R.string.stride_unit_cm);
            history_stepstride_tv.setText(String.format(Locale.ENGLISH, "%1$s %2$s", stepStride, stepStrideUnit));
            tvTotalDistance.setText(distanceFmt.format(1.0 * totaldistance / 1000));
            tvTotalDistanceUnit.setText(R.string.running_distance_km);
            tvPaceUnit.setText(R.string.running_pace_km);
            detail_distance_tx.setText(distanceFmt.format(1.0 * totaldistance / 1000));
            detail_distanceUnit_tx.setText(R.string.running_distance_km);
            // With zero distance the pace formula would divide by zero, so zero placeholders are
            // shown instead.
            if (totaldistance == 0) {
                tvPace.setText("00'00\"");
                history_pace_tv.setText("00'00\"" + getResources().getString(R.string.running_pace_km));
                history_speed_tv.setText("0.00" + getResources().getString(R.string.history_sport_speed_unitkm));
                avgpace_tv.setText("00'00\"");
                fastpace_tv.setText("00'00\"");
            } else {
                // Seconds per kilometre: 1500 s over 5000 m gives 300. Average and fastest pace
                // both start from this value; fastest is replaced later if splits are computed.
                double ms = (totaltime * 1000.0f / totaldistance);
                // Speed in km/h: 5000 / (1500000 / 3600) = 12.000.
                double speed = (totaldistance / ((totaltime * 1000) / (3600.0f)));
                history_speed_tv.setText(dfspeed.format(speed) + getResources().getString(R.string.history_sport_speed_unitkm));
                // Paces under an hour show as minutes and seconds (300 gives 05'00"). Longer ones
                // add hours, so 3725 gives 01H 02'05".
                if (ms < 3600) {
                    tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (ms / 60), (int) (ms % 60)));
                    history_pace_tv.setText(String.format("%1$02d'%2$02d\"", (int) (ms / 60), (int) (ms % 60)) + getResources().getString(R.string.running_pace_km));
                    avgpace_tv.setText(String.format("%1$02d'%2$02d\"", (int) (ms / 60), (int) (ms % 60)));
                    fastpace_tv.setText(String.format("%1$02d'%2$02d\"", (int) (ms / 60), (int) (ms % 60)));

                } else {
                    tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (ms / 3600), (int) (ms % 3600 / 60), (int) (ms % 60)));
                    history_pace_tv.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (ms / 3600), (int) (ms % 3600 / 60), (int) (ms % 60)) + getResources().getString(R.string.running_pace_km));
                    avgpace_tv.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (ms / 3600), (int) (ms % 3600 / 60), (int) (ms % 60)));
                    fastpace_tv.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (ms / 3600), (int) (ms % 3600 / 60), (int) (ms % 60)));
                }
            }
        } else if (distanceUnit == 1) {
            // Imperial branch: the cm stride is converted with CM2INCH and distance with KM2MILE.
            String stepStrideUnit = getResources().getString(R.string.stride_unit_inch);
            float stepStrideFloat = 0;
            try {
                stepStrideFloat = Float.valueOf(stepStride);
                // If the stride string does not parse, stepStrideFloat stays 0 and the stride
                // shows as 0.0.
                stepStrideFloat = stepStrideFloat * CommonAttributes.CM2INCH;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so the stride keeps one decimal with
            // halves rounded up.
            stepStride = String.valueOf(new BigDecimal(stepStrideFloat).setScale(1, 4).doubleValue());
            history_stepstride_tv.setText(String.format(Locale.ENGLISH, "%1$s %2$s", stepStride, stepStrideUnit));
            tvTotalDistance.setText(distanceFmt.format(totaldistance * CommonAttributes.KM2MILE * 1.0 / 1000));
            tvTotalDistanceUnit.setText(R.string.running_distance_mi);
            tvPaceUnit.setText(R.string.running_pace_mi);
            detail_distance_tx.setText(distanceFmt.format(totaldistance * CommonAttributes.KM2MILE * 1.0 / 1000));
            detail_distanceUnit_tx.setText(R.string.running_distance_mi);
            unit_text.setText(R.string.running_distance_mi);
            if (totaldistance == 0) {
                tvPace.setText("00'00\"");
                history_pace_tv.setText("00'00\"" + getResources().getString(R.string.running_pace_mi));
                history_speed_tv.setText("0.00" + getResources().getString(R.string.history_sport_speed_unitmile));
                avgpace_tv.setText("00'00\"");
                fastpace_tv.setText("00'00\"");
            } else {
                // Seconds per mile, found by dividing the time by the distance scaled with
                // KM2MILE; it is then formatted like the metric pace.
                double ms = (totaltime * 1000L / (totaldistance * CommonAttributes.KM2MILE));
                // Miles per hour, found the same way as the km/h figure but with the distance
                // scaled by KM2MILE first.
                double speedMile = ((totaldistance * CommonAttributes.KM2MILE) / ((totaltime * 1000) / (3600.0f)));
                history_speed_tv.setText(dfspeed.format(speedMile) + getResources().getString(R.string.history_sport_speed_unitmile));
                if (ms < 3600) {
                    tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (ms / 60), (int) (ms % 60)));
                    history_pace_tv.setText(String.format("%1$02d'%2$02d\"", (int) (ms / 60), (int) (ms % 60)) + getResources().getString(R.string.running_pace_mi));
                    avgpace_tv.setText(String.format("%1$02d'%2$02d\"", (int) (ms / 60), (int) (ms % 60)));
                    fastpace_tv.setText(String.format("%1$02d'%2$02d\"", (int) (ms / 60), (int) (ms % 60)));

                } else {
                    tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (ms / 3600), (int) (ms % 3600 / 60), (int) (ms % 60)));
                    history_pace_tv.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (ms / 3600), (int) (ms % 3600 / 60), (int) (ms % 60)) + getResources().getString(R.string.running_pace_mi));
                    avgpace_tv.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (ms / 3600), (int) (ms % 3600 / 60), (int) (ms % 60)));
                    fastpace_tv.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (ms / 3600), (int) (ms % 3600 / 60), (int) (ms % 60)));
                }
            }
        }
        // Calories are km × weight × RUNNINGCALORIEQUOTE, independent of time and heart rate,
        // shown with two decimals.
        double cal = totaldistance * 1.0 / 1000 * weight * CommonAttributes.RUNNINGCALORIEQUOTE;
        tvRunningCalories.setText(caloriesFmt.format(cal));
        tvTotalTime.setText(DateUtil.getTime(totaltime));
        history_time_tv.setText(DateUtil.getTime(totaltime));
        history_step_tv.setText(totalstep + "");
        history_cal_tv.setText(caloriesFmt.format(cal) + getResources().getString(R.string.item_history_cal));
        // heartrate is the average set in onCreate, or "--" when no nonzero readings existed.
        history_heart_tv.setText(heartrate + "bpm");

        //map init
        gmapView = (MapFragment) getFragmentManager().findFragmentById(R.id.gmapView);
        // Runs once the map is ready. It stores the map for the share and recenter buttons, hides
        // the zoom and my-location controls, and then draws the route.
        gmapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                final ArrayList<RunningHistoryDetailInfoItem> items = detailInfos.getAllItem();

                // Without sample rows the camera moves to a fixed coordinate at zoom 1 and no
                // route is drawn; reset_p1 is set so the recenter button still works.
                if (items.size() == 0) {
                    LatLng current_p1 = new LatLng(39.902597, 116.414898);
                    reset_p1 = current_p1;
                    CameraUpdate center = CameraUpdateFactory.newLatLngZoom(current_p1, 1);
                    mGoogleMap.moveCamera(center);
                } else {
                    // Types other than 4, 5, 6 and 12 draw the stored points as they are, with no
                    // split pass and no coordinate conversion.
                    if (type != 4 && type != 5 && type != 6 && type != 12) {
                        loadRunningHistoryDetailData(items);
                    } else {
                        // The unit setting is read again here to choose the split length used by
                        // the background pass.
                        distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));

                        if (distanceUnit == 0) {
                            paceDistance = 1000;
                        } else if (distanceUnit == 1) {
                            paceDistance = (int) (1000.0f / CommonAttributes.KM2MILE);
                        }
                        // The split pass and coordinate conversion run off the main thread, and
                        // only the final UI updates are posted back through handler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean isInChina = true;
                                final List<PaceInfo> newPaceInfos = new ArrayList<PaceInfo>();
                                final ArrayList<RunningHistoryDetailInfoItem> items = detailInfos.getAllItem();
                                //中国版图
                                ArrayList<Double> longitude = new ArrayList<Double>();
                                ArrayList<Double> latitude = new ArrayList<Double>();
                                // The latitude and longitude lists are parallel: entry k of each
                                // forms one polygon vertex, and the two lists are passed together
                                // to isPointInPolygon.
                                latitude.add(48.299711);
                                longitude.add(135.211794);
                                latitude.add(44.955121);
                                longitude.add(133.298475);
                                latitude.add(40.171590);
                                longitude.add(124.614951);
                                latitude.add(36.845664);
                                longitude.add(122.802664);
                                latitude.add(30.320214581);
                                longitude.add(122.5713530001);
                                latitude.add(27.1429857225);
                                longitude.add(121.1360461662);
                                latitude.add(22.513207);
                                longitude.add(116.841939);
                                latitude.add(22.425906);
                                longitude.add(114.498655);
                                latitude.add(22.5517256788);
                                longitude.add(114.240173468);
                                latitude.add(22.4280533246);
                                longitude.add(113.8859798673);
                                latitude.add(22.2135848035);
                                longitude.add(113.5515698351);
                                latitude.add(22.2050200324);
                                longitude.add(113.5362068348);
                                latitude.add(22.1755883124);
                                longitude.add(113.5269628519);
                                latitude.add(22.1347058294);
                                longitude.add(113.5509400881);
                                latitude.add(21.109815);
                                longitude.add(113.325684);
                                latitude.add(20.836567);
                                longitude.add(112.288608);
                                latitude.add(17.833016);
                                longitude.add(110.577660);
                                latitude.add(38.8453417189);
                                longitude.add(73.7919801942);
                                latitude.add(48.7733012072);
                                longitude.add(87.4792005201);
                                latitude.add(41.5513611157);
                                longitude.add(105.2134659615);
                                latitude.add(53.277320);
                                longitude.add(122.591095);

                                // Splits need at least two rows; with one row isInChina stays
                                // true, so its point is still converted.
                                if (items.size() > 1) {
                                    com.baidu.mapapi.model.LatLng tempP1 = null;
                                    // This lasttime is a local timestamp in seconds and is
                                    // separate from the lasttime field used by the zone loop.
                                    long lasttime = 0;
                                    int id = 1;
                                    double distanceSum = 0;
                                    long paceTime = 0;
                                    for (int i = 0; i < items.size(); i++) {
                                        RunningHistoryDetailInfoItem item = items.get(i);
                                        // A row whose latitude or longitude equals 255 is skipped
                                        // entirely here: it adds no distance or time and does not
                                        // become the previous point.
                                        if (item.latitude == 255 || item.longitude == 255) {
                                            continue;
                                        }

                                        com.baidu.mapapi.model.LatLng tempP2 = new com.baidu.mapapi.model.LatLng(item.latitude, item.longitude);
                                        // The polygon test runs only when row 0 is valid. If row 0
                                        // is skipped as 255, isInChina keeps its default of true.
                                        if(i == 0){
                                            if (i == 0) {
                                                isInChina = SysUtils.isPointInPolygon(item.longitude, item.latitude, longitude, latitude);

                                                Log.i("mytest 1", "距离（m）= " + distanceSum + "   time=" + paceTime + "   纬度=" + item.latitude + "  经度=" + item.longitude + "  isInChina=" + isInChina);
                                            }
                                            Log.i("mytest 1", "距离（m）= " + distanceSum + "   time=" + paceTime + "   纬度=" + item.latitude + "  经度=" + item.longitude);
                                        }
                                        // A segment is measured only when a valid previous point
                                        // exists, so the first valid point only sets tempP1 and
                                        // lasttime.
                                        if (i > 0 && tempP1 != null) {
                                            double distance = SysUtils.CalcGpsDistance(tempP2.latitude, tempP2.longitude, tempP1.latitude, tempP1.longitude);
                                            // Elapsed seconds since the previous valid row; gaps
                                            // across skipped rows are included because lasttime is
                                            // not updated for them.
                                            long time = (item.timestamp - lasttime);
                                            distanceSum = distanceSum + distance;
                                            paceTime = paceTime + time;
                                            Log.i("mytest 1", "距离（m）= " + distanceSum + "   time=" + paceTime + "   纬度=" + item.latitude + "  经度=" + item.longitude);
                                            // A split closes on the first segment that pushes the
                                            // sum past paceDistance. For example, 300 m segments
                                            // every 90 s close a 1000 m split after four segments
                                            // with paceTime 360, shown as 06'00".
                                            if (distanceSum > paceDistance) {
                                                // maxTime and minTime track the slowest and fastest
                                                // complete split; minTime 0 means none has been
                                                // recorded yet.
                                                if (paceTime > maxTime)
                                                    maxTime = paceTime;
                                                if (minTime == 0) {
                                                    minTime = paceTime;
                                                } else {
                                                    if (paceTime < minTime)
                                                        minTime = paceTime;
                                                }

                                                // Each split stores the running maxTime at the
                                                // moment it is created, plus a formatted time in the
                                                // same style as the pace labels.
                                                PaceInfo paceInfo;
                                                if (paceTime < 60 * 60)
                                                    paceInfo = new PaceInfo(id, paceTime, String.format("%1$02d'%2$02d\"", (int) (paceTime / 60), (int) (paceTime % 60)), maxTime, true);
                                                else
                                                    paceInfo = new PaceInfo(id, paceTime, String.format("%1$02dH %2$02d'%3$02d\"", (int) (paceTime / 3600), (int) (paceTime % 3600 / 60), (int) (paceTime % 60)), maxTime, true);


                                                Log.i("mytest 2", "距离（m）= " + distanceSum + "   time=" + paceTime);
                                                newPaceInfos.add(paceInfo);
                                                // Sums restart at zero, so the distance beyond
                                                // paceDistance in the closing segment is not carried
                                                // into the next split.
                                                distanceSum = 0;
                                                paceTime = 0;
                                                id++;
                                            }
                                        }

                                        lasttime = item.timestamp;
                                        tempP1 = tempP2;
                                    }
                                    // A leftover partial split is added with isComplete false. It
                                    // sets maxTime or minTime only when no complete split has set
                                    // them.
                                    if (distanceSum > 0 && distanceSum < paceDistance) {
                                        if (maxTime == 0)
                                            maxTime = paceTime;
                                        if (minTime == 0)
                                            minTime = paceTime;
                                        PaceInfo paceInfo;
                                        if (paceTime < 60 * 60)
                                            paceInfo = new PaceInfo(id, paceTime, String.format("%1$02d'%2$02d\"", (int) (paceTime / 60), (int) (paceTime % 60)), maxTime, false);
                                        else
                                            paceInfo = new PaceInfo(id, paceTime, String.format("%1$02dH %2$02d'%3$02d\"", (int) (paceTime / 3600), (int) (paceTime % 3600 / 60), (int) (paceTime % 60)), maxTime, false);
                                        newPaceInfos.add(paceInfo);
                                    }
                                }
                                // When isInChina is true, every row's coordinates are replaced in
                                // place with the converted pair, including any 255 rows, before
                                // the route is drawn.
                                if (isInChina == true) {
                                    for (int i = 0; i < items.size(); i++) {
                                        RunningHistoryDetailInfoItem item = items.get(i);
                                        double[] guiji = GPSUtil.gps84_To_Gcj02(item.latitude, item.longitude);
                                        item.latitude = (float) guiji[0];
                                        item.longitude = (float) guiji[1];
                                    }
                                }

                                final ArrayList<RunningHistoryDetailInfoItem> temItems = items;
                                // Runs on the thread that created handler, the main thread here,
                                // so the text, map and adapter are touched only there.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Fastest pace shows minTime; with no splits it is 0 and
                                        // shows 00'00".
                                        if (minTime < 60 * 60)

                                            fastpace_tv.setText(String.format("%1$02d'%2$02d\"", (int) (minTime / 60), (int) (minTime % 60)));
                                        else
                                            fastpace_tv.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (minTime / 3600), (int) (minTime % 3600 / 60), (int) (minTime % 60)));

                                        // The route is drawn from the converted rows, so the line
                                        // matches the map's coordinate system when the conversion
                                        // ran.
                                        loadRunningHistoryDetailData(temItems);
                                        // The splits from the background pass are moved into
                                        // paceInfoList and the list is refreshed on the main thread.
                                        paceInfoList.addAll(newPaceInfos);
                                        listPaceViewAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        });
        // Registers the activity's own onMapReady as a second callback for the same map.
        gmapView.getMapAsync(this);
    }

    /**
     * Builds one row per pace split, pairing the split number with a histogram bar scaled against
     * the slowest split.
     */
    private class listPaceViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
        private LayoutInflater layoutInflater;
        Context context;
        int count = 0;
        float xDown = 0, yDown = 0, xUp = 0, yUp = 0;

        public listPaceViewAdapter(Context context) {
            this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
        }

        @Override
        public int getCount() {
            // paceInfoList is only changed on the main thread, right before notifyDataSetChanged
            // is called.
            return paceInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are addressed by position only; rows are built straight from paceInfoList in
            // getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PaceInfo paceInfo = paceInfoList.get(position);
            int id = paceInfo.id;
            // A fresh row is inflated on every call, so convertView is never reused and the holder
            // is stored only as a tag.
            convertView = layoutInflater.inflate(R.layout.pace_item, null);
            ViewHolder viewholder = new ViewHolder();
            viewholder.text_id = (TextView) convertView.findViewById(R.id.text_id);
            viewholder.text_id.setText(id + "");
            viewholder.histogramView = (HistogramView) convertView.findViewById(R.id.progress_view);
            // The bar receives the split's seconds, its label, the field maxTime (the overall
            // slowest split), the complete flag and the unit setting.
            viewholder.histogramView.setProgress(paceInfo.timestamp, paceInfo.time, maxTime, paceInfo.isComplete, distanceUnit);
            convertView.setTag(viewholder);
            return convertView;
        }

        private class ViewHolder {
            HistogramView histogramView;
            TextView text_id;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Called by GoogleMap.snapshot from the share button with the map image. The top of the
     * visible window frame is used as the status bar height and passed to the share helper with an
     * empty text.
     */
    GoogleMap.SnapshotReadyCallback mapSnapshotCallback = new GoogleMap.SnapshotReadyCallback() {
        @Override
        public void onSnapshotReady(Bitmap bitmap) {
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            int statusBarHeight = frame.top;
            ScreenShot.shareWithBitmap2(RunningGMapDetailActivity.this, bitmap, "", statusBarHeight);
        }
    };

    /**
     * Created during activity construction on the main thread, so runnables posted to it run on
     * the main thread.
     */
    private Handler handler = new Handler();

    /**
     * Clears the map and draws the route from the given rows. It adds a start marker, a line, an
     * end marker at the last valid point, then fits the camera to all points.
     */
    private void loadRunningHistoryDetailData(ArrayList<RunningHistoryDetailInfoItem> items) {
        LatLng tempP2 = null;
        // pts is replaced on each call, so only the latest route's points are kept.
        pts = new ArrayList<LatLng>();
        mGoogleMap.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < items.size(); i++) {
            RunningHistoryDetailInfoItem item = items.get(i);
            // Here a row is skipped only when both latitude and longitude equal 255; the split
            // pass skips it when either does.
            if (item.latitude == 255 && item.longitude == 255) {
                continue;
            }
            tempP2 = new LatLng(item.latitude, item.longitude);
            com.baidu.mapapi.model.LatLng point = new com.baidu.mapapi.model.LatLng(item.latitude, item.longitude);
            builder.include(tempP2);
            pts.add(tempP2);
            // The start marker and first camera move happen only when row 0 is valid; if row 0 is
            // skipped, no start marker is added.
            if (i == 0) {
                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(tempP2, 16);
                mGoogleMap.moveCamera(center);
                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.gps_qidian);
                MarkerOptions mMarkerOptions = new MarkerOptions().position(tempP2).icon(bitmap);
                mGoogleMap.addMarker(mMarkerOptions);
            }
        }
        // The line is drawn only for 2 to 20000 points; a single point gets markers but no line.
        if (pts.size() >= 2 && pts.size() <= 20000) {
            PolylineOptions mPolyOptions = new PolylineOptions().addAll(pts).color(getResources().getColor(R.color.map_route_color)).width(pathWidth);
            mGoogleMap.addPolyline(mPolyOptions);
        }

        // tempP2 now holds the last valid point. It becomes the end marker and the target of the
        // recenter button.
        if (tempP2 != null) {
            current_p1 = tempP2;
            reset_p1 = tempP2;
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(tempP2, 16);
            mGoogleMap.moveCamera(center);
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.gps_zhongdian);
            MarkerOptions mMarkerOptions = new MarkerOptions().position(tempP2).icon(bitmap);
            mGoogleMap.addMarker(mMarkerOptions);

        }
        // LatLngBounds.Builder.build throws when no point was included, so with no valid rows the
        // camera simply stays where it was.
        try {
            LatLngBounds bound = builder.build();
            CameraUpdate bounds = CameraUpdateFactory.newLatLngBounds(bound, 50);
            mGoogleMap.animateCamera(bounds);
        } catch (Exception e) {
        }
    }

    private ImageView iv_type;
    private RelativeLayout iv_type_rl;
    ArrayList<LatLng> pts;
    /**
     * Point the recenter button moves to: the route's last valid point, or the fixed fallback when
     * there are no rows.
     */
    private LatLng reset_p1;
    private LatLng current_p1 = null;
    /**
     * Slowest and fastest split times in seconds, written by the background split pass and read by
     * the list rows and fastest-pace label.
     */
    private long maxTime = 0;
    private long minTime = 0;

    /**
     * One pace split: its number, its time in seconds, the formatted label, the slowest split time
     * when it was created, and whether the full split distance was reached.
     */
    private class PaceInfo {
        private long timestamp;
        private String time;
        private long maxTime;
        private int id;
        private boolean isComplete;

        private PaceInfo(int id, long timestamp, String time, long maxTime, boolean isComplete) {
            this.timestamp = timestamp;
            this.time = time;
            this.maxTime = maxTime;
            this.id = id;
            this.isComplete = isComplete;

        }
    }


    private void Logi(String message) {
        Log.i(TAG, message);
    }

    /**
     * In timed mode the value is milliseconds and is truncated to whole minutes, so 150000 becomes
     * 2. In count mode it is returned unchanged.
     */
    private int longFormatToInt(long xx) {
        if (isDeviceGpsSport) {
            return (int) (xx / (60 * 1000));
        }
        return (int) xx;
    }

    /**
     * Required by OnMapReadyCallback and registered in init; it leaves the map untouched because
     * the anonymous callback in init does the setup and drawing.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

    }
}
