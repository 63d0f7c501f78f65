/*
 * Shows one recorded workout. onCreate reads the session summary from the launching intent, loads
 * the session's detail samples through the SQLite helper and sorts the heart-rate samples into
 * five zones for the chart page. init then fills the summary texts in metric or imperial units and
 * sets up the Baidu map. Once the map has loaded, loadRunningHistoryDetailData draws the route.
 * For types 4, 5, 6 and 12, a background thread first cuts the track into per-distance splits and
 * converts the coordinates, then posts the results to the UI thread. Four tab areas switch between
 * the map, detail, chart and split-list panes through onClick and showView, and currentPage
 * records which pane is open.
 */
package com.evvivo.ibraceletplus.rungps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.evvivo.ibraceletplus.rungps.utils.DateUtil;
import com.evvivo.ibraceletplus.rungps.utils.GPSUtil;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryDetailInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryDetailInfoList;
import com.evvivo.ibraceletplus.rungps.utils.ScreenShot;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.imid.view.HeartGradientView;
import me.imid.view.HistogramView;
import me.imid.view.PieChart;

public class RunningDetailActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Log tag used only by Logi.
	 */
	private final String TAG = "RunningHistoryActivity";
	private Integer distanceUnit;
	private Float weight;
	private ImageView iv_type;
	private RelativeLayout iv_type_rl;
	/**
	 * Converted route points, rebuilt from scratch on each loadRunningHistoryDetailData call and
	 * passed to the polyline.
	 */
	ArrayList<LatLng> pts;
	private TextView tvDate, tvTotalDistanceUnit, tvTotalDistance, tvPace,
			tvPaceUnit, tvTotalTime, tvRunningCalories, tvTotalCalories,
			tvTotalCaloriesUnit, tvTotalCount, tvTotalCountUnit,
			history_time_tv, detail_date_tx, detail_distance_tx,
			detail_distanceUnit_tx, history_pace_tv, history_cal_tv,
			history_speed_tv, unit_text, avgpace_tv, fastpace_tv,
			history_heart_tv, history_stepstride_tv, history_step_tv;
	DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
	private RadioButton llShare;// 分享
	private LinearLayout llNavBar;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;

	private HeartGradientView heartGradientView;
	private TextView fat_burning_tv, aerobic_tv, anaerobic_tv, limit_tv;
	private TextView warm_up_tv;
	private PieChart piechart;
	private LinearLayout detail_ll, chart_ll, trajectory_ll, speed_ll;
	private LinearLayout detail_data_ll, chart_data_ll, speed_data_ll;
	private ImageView history_sport_index1, history_sport_index2,
			history_sport_index3, history_sport_index4;
	private ImageView history_sport_index_iv1, history_sport_index_iv2,
			history_sport_index_iv3;

	/**
	 * Open pane: 1 map, 2 detail, 3 chart, 4 splits. onClick compares against it so that tapping
	 * the open tab does nothing.
	 */
	private int currentPage = 1;
	/**
	 * Average heart rate as text. It stays "--" when no sample has a nonzero heart rate.
	 */
	private String heartrate = "--";
	private String Maxheartrate = "--";
	DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");
	/**
	 * Set from SysUtils.isDeviceGPSSport(type). It decides whether the zone counters below hold
	 * milliseconds or sample counts, and how longFormatToInt reads them.
	 */
	private boolean isDeviceGpsSport = false;
	/**
	 * Split length in metres handed to the split loop. It is reset to 1000 for metric, or 1000
	 * divided by KM2MILE for imperial, before the splits are computed.
	 */
	private int paceDistance = 1000;
	private ListView listView_pace;
	private listPaceViewAdapter listPaceViewAdapter;
	private LinearLayout ll_running_data;
	/**
	 * Heart-zone accumulators, highest zone first. For device GPS sports each holds summed
	 * milliseconds between consecutive nonzero samples; otherwise each holds a count of samples.
	 */
	private long limit = 0;
	private long AnaeroBicendurance = 0;
	private long AeroBicendurance = 0;
	private long FatBurning = 0;
	private long Warmup = 0;
	/**
	 * Time in milliseconds of the previous sample seen by the zone loop. The gap since this sample
	 * is what gets added to a zone.
	 */
	private long lasttime = 0;
	private int totalHeart = 0;
	/**
	 * Detail samples loaded in onCreate. They feed both the heart chart and the chart tab's
	 * redraw.
	 */
	private ArrayList<RunningHistoryDetailInfoItem> GpsHeartItems;
	/**
	 * Split rows shown by listPaceViewAdapter. The list starts empty and is filled only on the UI
	 * thread, inside handler.post.
	 */
	private List<PaceInfo> paceInfoList;
	DecimalFormat dfspeed = new DecimalFormat("######0.000");

	/**
	 * Called by the map once the share button's snapshot request completes. The map bitmap is
	 * handed to ScreenShot.shareWithBitmap2.
	 */
	BaiduMap.SnapshotReadyCallback mapSnapshotCallback = new BaiduMap.SnapshotReadyCallback() {
		@Override
		public void onSnapshotReady(Bitmap snapshot) {
			Rect frame = new Rect();
			RunningDetailActivity.this.getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(frame);
			int statusBarHeight = frame.top;
			ScreenShot.shareWithBitmap2(RunningDetailActivity.this, snapshot,
					"", 0);
		}
	};
	/**
	 * Created while the activity is being constructed on the main thread, so its posts run on the
	 * UI thread. The split thread relies on this to touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Point the type icon recenters on. It is set to the route's last point, or to the fixed
	 * fallback centre when there are no samples. It stays null until the map has loaded.
	 */
	private LatLng reset_p1;
	private LatLng current_p1 = null;
	/**
	 * Longest split duration, used to scale the split bars. minTime is the shortest split and is
	 * shown as the fastest pace. Both are 0 until splits are computed.
	 */
	private long maxTime = 0;
	private long minTime = 0;
	private String running_id, starttime;
	private long totaltime, totaldistance, pace;
	private int totalstep;
	private int type;
	private String uid, macid;// 当前登陆的账号
	/**
	 * Polyline width in pixels, from the common width constant times screen density.
	 */
	private int pathWidth;// 路径宽度
	private RunningHistoryDetailInfoList detailInfos;
	private float density;

	/**
	 * Every extra from the intent is read with bundle.get*, so a launch without extras fails on
	 * the first getString. Work in order: the SDK is initialized before setContentView inflates
	 * the MapView, then tab visibility is set by type, then zone totals are computed, then init
	 * runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used for pixel conversion; at density 2.0 a width constant of 5 gives a 10 px path.
		density = getResources().getDisplayMetrics().density;
		pathWidth = (int) (CommonAttributes.RUNNING_PATH_WIDTH * density);
		Bundle bundle = getIntent().getExtras();// 跳转参数
		running_id = bundle.getString("running_id");
		starttime = bundle.getString("starttime");
		totaltime = bundle.getLong("totaltime");
		totaldistance = bundle.getLong("totaldistance");
		totalstep = bundle.getInt("totalstep");
		pace = bundle.getLong("pace");
		type = bundle.getInt("type");
		uid = bundle.getString("uid");
		macid = bundle.getString("macid");

		Logi("跳转数据" + pathWidth + "---" + running_id + "---" + starttime
				+ "---" + totaltime + "---" + totaldistance + pace + "\n");

		// Must run before setContentView, because the layout contains the Baidu MapView.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_running_detail);
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "rungps.db",
				null, 14);

		LinearLayout back = (LinearLayout) findViewById(R.id.llBack);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RunningDetailActivity.this.finish();
			}
		});

		history_sport_index_iv1 = (ImageView) this
				.findViewById(R.id.history_sport_index_iv1);
		history_sport_index_iv2 = (ImageView) this
				.findViewById(R.id.history_sport_index_iv2);
		history_sport_index_iv3 = (ImageView) this
				.findViewById(R.id.history_sport_index_iv3);

		history_sport_index1 = (ImageView) this
				.findViewById(R.id.history_sport_index1);
		history_sport_index2 = (ImageView) this
				.findViewById(R.id.history_sport_index2);
		history_sport_index3 = (ImageView) this
				.findViewById(R.id.history_sport_index3);
		history_sport_index4 = (ImageView) this
				.findViewById(R.id.history_sport_index4);

		detail_data_ll = (LinearLayout) this.findViewById(R.id.detail_data_ll);
		chart_data_ll = (LinearLayout) this.findViewById(R.id.chart_data_ll);
		speed_data_ll = (LinearLayout) this.findViewById(R.id.speed_data_ll);

		trajectory_ll = (LinearLayout) this.findViewById(R.id.trajectory_ll);
		detail_ll = (LinearLayout) this.findViewById(R.id.detail_ll);
		chart_ll = (LinearLayout) this.findViewById(R.id.chart_ll);
		speed_ll = (LinearLayout) this.findViewById(R.id.speed_ll);

		detail_date_tx = (TextView) this.findViewById(R.id.detail_date_tx);
		detail_distance_tx = (TextView) this
				.findViewById(R.id.detail_distance_tx);
		detail_distanceUnit_tx = (TextView) this
				.findViewById(R.id.detail_distanceUnit_tx);
		history_time_tv = (TextView) this.findViewById(R.id.history_time_tv);
		history_pace_tv = (TextView) this.findViewById(R.id.history_pace_tv);
		history_cal_tv = (TextView) this.findViewById(R.id.history_cal_tv);
		history_speed_tv = (TextView) this.findViewById(R.id.history_speed_tv);
		history_heart_tv = (TextView) this.findViewById(R.id.history_heart_tv);
		history_stepstride_tv = (TextView) this
				.findViewById(R.id.history_stepstride_tv);
		history_step_tv = (TextView) this.findViewById(R.id.history_step_tv);
		warm_up_tv = (TextView) this.findViewById(R.id.warm_up_tv);
		fat_burning_tv = (TextView) this.findViewById(R.id.fat_burning_tv);
		aerobic_tv = (TextView) this.findViewById(R.id.aerobic_tv);
		anaerobic_tv = (TextView) this.findViewById(R.id.anaerobic_tv);
		limit_tv = (TextView) this.findViewById(R.id.limit_tv);

		heartGradientView = (HeartGradientView) this
				.findViewById(R.id.heartGradientView);
		piechart = (PieChart) this.findViewById(R.id.piechart);

		trajectory_ll.setOnClickListener(this);
		detail_ll.setOnClickListener(this);
		chart_ll.setOnClickListener(this);
		speed_ll.setOnClickListener(this);

		// Types 0–3 hide the detail, chart and split tabs so only the map shows. Types 4, 5, 6 and
		// 12 show all four tabs. Any other type hides the map and split tabs and opens the detail
		// pane, so currentPage starts at 2.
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
			currentPage = 2;
			break;
		}

		if (SysUtils.isDeviceGPSSport(type)) {
			isDeviceGpsSport = true;
		}

		// Samples are read through BleFragmentActivity's static helper, not the helper created
		// above.
		detailInfos = IBraceletplusSQLiteHelper.getRunningHistoryDetailinfo(
				BleFragmentActivity.iBraceletplusHelper, running_id, uid);
		GpsHeartItems = detailInfos.getAllItem();

		if (GpsHeartItems.size() >= 1) {
			int index = 0;
			int maxHeart = 0;
			for (int i = 0; i < GpsHeartItems.size(); i++) {
				RunningHistoryDetailInfoItem item = GpsHeartItems.get(i);
				// Sample timestamps are scaled by 1000 here, so zone durations come out in
				// milliseconds.
				long time = item.timestamp * 1000L;
				int heart = item.heartrate;
				// A zero heart rate is left out of the average and the zones. It still moves
				// lasttime, so the next real sample's gap is measured from it.
				if (heart == 0) {
					lasttime = time;
				} else {
					totalHeart += heart;
					if (heart > maxHeart) {
						maxHeart = heart;
					}
					index++;
					Log.i("mytest", "heart time " + DateUtil.formatTime(time)
							+ " , value :" + heart);
					// For device GPS sports, the first nonzero sample has no earlier time to
					// measure from. It only sets lasttime, although it is already counted in the
					// average and maximum.
					if (lasttime == 0 && isDeviceGpsSport) {
						lasttime = time;
						continue;
					}
					// Thresholds are checked from high to low, so each sample lands in exactly one
					// zone. For example, heart 160 goes to limit, 140 to anaerobic, 120 to
					// aerobic, 100 to fat burning and 90 to warm-up. With samples 10 s apart, a
					// run of 140s adds 10000 ms each to AnaeroBicendurance.
					if (isDeviceGpsSport) {
						if (heart > 153) {
							limit += time - lasttime;
						} else if (heart > 134) {
							AnaeroBicendurance += time - lasttime;
						} else if (heart > 114) {
							AeroBicendurance += time - lasttime;
						} else if (heart > 96) {
							FatBurning += time - lasttime;
						} else {
							Warmup += time - lasttime;
						}

					} else {
						if (heart > 153) {
							limit += 1;
						} else if (heart > 134) {
							AnaeroBicendurance += 1;
						} else if (heart > 114) {
							AeroBicendurance += 1;
						} else if (heart > 96) {
							FatBurning += 1;
						} else {
							Warmup += 1;
						}

					}
					lasttime = time;
				}
			}
			// Integer average over nonzero samples only. For example, 120, 130 and 141 give 391 /
			// 3 = 130.
			if (index != 0) {
				heartrate = "" + totalHeart / index;
			}
			if (maxHeart != 0) {
				Maxheartrate = "" + maxHeart;
			}

			// 250 is passed as the chart's upper bound, together with the maximum and average
			// strings.
			heartGradientView.setData(GpsHeartItems, 250, Maxheartrate,
					heartrate);
		}

		// Runs even when there are no samples; every zone is then 0.
		piechart.setData(longFormatToInt(limit),
				longFormatToInt(AnaeroBicendurance),
				longFormatToInt(AeroBicendurance),
				longFormatToInt(FatBurning), longFormatToInt(Warmup));

		warm_up_tv.setText(longFormatToInt(Warmup)
				+ getResources().getString(R.string.min));
		fat_burning_tv.setText(longFormatToInt(FatBurning)
				+ getResources().getString(R.string.min));
		aerobic_tv.setText(longFormatToInt(AeroBicendurance)
				+ getResources().getString(R.string.min));
		anaerobic_tv.setText(longFormatToInt(AnaeroBicendurance)
				+ getResources().getString(R.string.min));
		limit_tv.setText(longFormatToInt(limit)
				+ getResources().getString(R.string.min));
		listView_pace = (ListView) findViewById(R.id.listView_pace);
		paceInfoList = new ArrayList<PaceInfo>();
		listPaceViewAdapter = new listPaceViewAdapter(this);
		listView_pace.setAdapter(listPaceViewAdapter);
		listPaceViewAdapter.notifyDataSetChanged();
		avgpace_tv = (TextView) this.findViewById(R.id.avgpace_tv);
		fastpace_tv = (TextView) this.findViewById(R.id.fastpace_tv);
		unit_text = (TextView) this.findViewById(R.id.unit_text);
		init();

	}

	/**
	 * Turns a zone total into the number shown with the "min" label. For device GPS sports the
	 * milliseconds are divided by 60000, truncating: 150000 ms gives 2. Otherwise the sample count
	 * is returned unchanged.
	 */
	private int longFormatToInt(long time) {
		if (isDeviceGpsSport) {
			return (int) (time / 60000);
		} else {
			return (int) time;
		}
	}

	/**
	 * mMapView is assigned in init, which onCreate always reaches, so it is set by the time this
	 * runs.
	 */
	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * Each tab ignores taps while its own pane is open. Otherwise it calls showView and updates
	 * currentPage.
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
		case R.id.chart_ll:
			if (currentPage == 3) {
				return;
			}
			showView(R.id.chart_ll);
			// The heart chart is refreshed only when there are at least two samples. onCreate
			// draws it with one sample as well.
			if (GpsHeartItems.size() > 1) {
				heartGradientView.setData(GpsHeartItems, 250, Maxheartrate,
						heartrate);
			}

			piechart.setData(longFormatToInt(limit),
					longFormatToInt(AnaeroBicendurance),
					longFormatToInt(AeroBicendurance),
					longFormatToInt(FatBurning), longFormatToInt(Warmup));

			currentPage = 3;
			break;
		case R.id.detail_ll:
			if (currentPage == 2) {
				return;
			}
			showView(R.id.detail_ll);
			currentPage = 2;
			break;
		case R.id.speed_ll:
			if (currentPage == 4) {
				return;
			}
			showView(R.id.speed_ll);
			listPaceViewAdapter.notifyDataSetChanged();
			currentPage = 4;
			break;
		default:
			break;
		}
	}

	/**
	 * Hides all three data panes and all four tab indicators, then shows the pane and indicator
	 * for the given id. The map tab has no pane of its own, so only its indicator is turned on.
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
		case R.id.speed_ll:
			speed_data_ll.setVisibility(View.VISIBLE);
			history_sport_index4.setVisibility(View.VISIBLE);
			break;
		case R.id.chart_ll:
			chart_data_ll.setVisibility(View.VISIBLE);
			history_sport_index3.setVisibility(View.VISIBLE);
			break;
		case R.id.detail_ll:
			detail_data_ll.setVisibility(View.VISIBLE);
			history_sport_index2.setVisibility(View.VISIBLE);
			break;
		case R.id.trajectory_ll:
			history_sport_index1.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	// 初始化地图控制器
	private void init() {
		// Distance unit comes from BleFragmentActivity's helper, defaulting to "0" (metric).
		// Weight comes from this activity's helper, defaulting to "65". A stored value that is not
		// numeric makes valueOf throw here.
		distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"DistanceUnit", "0"));

		weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Weight", "65"));
		llShare = (RadioButton) findViewById(R.id.radio_share);
		llShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The result arrives asynchronously in mapSnapshotCallback.
				mBaiduMap.snapshot(mapSnapshotCallback);
			}
		});

		tvDate = (TextView) findViewById(R.id.tv_record_time);
		tvTotalDistanceUnit = (TextView) findViewById(R.id.tvDistanceUnit);
		tvTotalDistance = (TextView) findViewById(R.id.tv_running_distance);
		tvPace = (TextView) findViewById(R.id.tv_speed);
		tvPaceUnit = (TextView) findViewById(R.id.tvPaceUnit);
		tvTotalTime = (TextView) findViewById(R.id.tv_time);
		tvRunningCalories = (TextView) findViewById(R.id.tv_cal);
		iv_type = (ImageView) findViewById(R.id.iv_type);

		switch (type) {
		case 0:
		case 4:
			iv_type.setImageResource(R.drawable.walking_xh);
			break;
		case 1:
		case 5:
			iv_type.setImageResource(R.drawable.running_xh);
			break;
		case 2:
		case 6:
			iv_type.setImageResource(R.drawable.bycicle_xh);
			break;
		case 3:
		case 12:
			iv_type.setImageResource(R.drawable.climbing_xh);
			break;
		case 35:
			iv_type.setImageResource(R.drawable.walking_xh);
			break;
		case 36:
			iv_type.setImageResource(R.drawable.running_xh);
			break;
		case 37:
			iv_type.setImageResource(R.drawable.bycicle_xh);
			break;
		case 38:
			iv_type.setImageResource(R.drawable.climbing_xh);
			break;
		default:
			break;
		}

		// Does nothing until the map has loaded and set reset_p1.
		iv_type.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (reset_p1 != null) {
					MapStatusUpdate u = MapStatusUpdateFactory
							.newLatLng(reset_p1);
					mBaiduMap.animateMapStatus(u);
				}

			}
		});
		tvDate.setText(starttime);
		detail_date_tx.setText(starttime);

		long totalDistance;
		String str = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "StepStride", "70");
		String right_stepstride;
		// For device GPS sports with steps, stride is computed from the session instead of the
		// stored setting. totaldistance*100/totalstep uses integer division: 5000 and 6000 steps
		// give 83. With zero steps the stored value is kept.
		if (SysUtils.isDeviceGPSSport(type)) {
			if (this.totalstep != 0) {
				str = String
						.valueOf((int) (this.totaldistance * 100 / this.totalstep));
			}
		}
		right_stepstride = str;
		// 0 selects metric texts and 1 selects imperial texts. Any other value fills no distance,
		// pace or stride fields.
		switch (distanceUnit) {
		case 0:// 公制单位是cm
			String strides_text = getResources().getString(
					R.string.stride_unit_cm);
			history_stepstride_tv.setText(String.format(Locale.ENGLISH,
					"%1$s %2$s", right_stepstride, strides_text));

			tvTotalDistance
					.setText(distanceFmt.format(this.totaldistance * 1.0 / 1000));

			tvTotalDistanceUnit.setText(R.string.running_distance_km);
			tvPaceUnit.setText(R.string.running_pace_km);

			detail_distance_tx.setText(distanceFmt.format(this.totaldistance
					* 1.0 / 1000));

			detail_distanceUnit_tx.setText(R.string.running_distance_km);

			unit_text.setText(R.string.running_distance_km);

			// Zero distance would divide by zero below, so fixed zero texts are shown instead.
			if (this.totaldistance == 0) {
				tvPace.setText("00'00\"");
				history_pace_tv.setText("00'00\""
						+ getResources().getString(
								R.string.running_pace_km));
				history_speed_tv
						.setText("0.00"
								+ getResources()
										.getString(
												R.string.history_sport_speed_unitkm));
				avgpace_tv.setText("00'00\"");
				fastpace_tv.setText("00'00\"");
			} else {
				// Both operands are long, so the quotient is truncated before widening to double.
				// For example, totaltime 1800 and totaldistance 5000 give 1800000/5000 = 360,
				// shown as 06'00".
				double onePaceTempTime = this.totaltime * 1000
						/ this.totaldistance;// 单位毫秒，米

				// Equals totaldistance * 3.6 / totaltime. For 5000 and 1800 this is 10.000 with
				// the three-decimal format.
				double sportSpeed = this.totaldistance
						/ (this.totaltime * 1000 / 3600.0d);
				history_speed_tv.setText(dfspeed.format(sportSpeed)
						+ getResources().getString(
								R.string.history_sport_speed_unitkm));

				// Values under 3600 print as minutes'seconds. Larger ones add an hour field: 3725
				// prints as 01H 02'05".
				if (onePaceTempTime < 3600) {
					tvPace.setText(String.format("%1$02d'%2$02d\"",
							(int) (onePaceTempTime / 60),
							(int) (onePaceTempTime % 60)));
					history_pace_tv
							.setText(String.format(
									"%1$02d'%2$02d\"",
									(int) (onePaceTempTime / 60),
									(int) (onePaceTempTime % 60))
									+ getResources()
											.getString(
													R.string.running_pace_km));
					avgpace_tv.setText(String.format("%1$02d'%2$02d\"",
							(int) (onePaceTempTime / 60),
							(int) (onePaceTempTime % 60)));
					fastpace_tv.setText(String.format("%1$02d'%2$02d\"",
							(int) (onePaceTempTime / 60),
							(int) (onePaceTempTime % 60)));
				} else {
					// fastpace_tv gets the average for now. The split thread may overwrite it with
					// minTime later.
					tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"",
							(int) (onePaceTempTime / 3600),
							(int) (onePaceTempTime % 3600 / 60),
							(int) (onePaceTempTime % 60)));
					history_pace_tv
							.setText(String
									.format("%1$02dH %2$02d'%3$02d\"",
											(int) (onePaceTempTime / 3600),
											(int) (onePaceTempTime % 3600 / 60),
											(int) (onePaceTempTime % 60))
									+ getResources()
											.getString(
													R.string.running_pace_km));
					avgpace_tv
							.setText(String
									.format("%1$02dH %2$02d'%3$02d\"",
											(int) (onePaceTempTime / 3600),
											(int) (onePaceTempTime % 3600 / 60),
											(int) (onePaceTempTime % 60)));
					fastpace_tv
							.setText(String
									.format("%1$02dH %2$02d'%3$02d\"",
											(int) (onePaceTempTime / 3600),
											(int) (onePaceTempTime % 3600 / 60),
											(int) (onePaceTempTime % 60)));
				}

			}

			break;
		case 1:// 英制单位是inch

			strides_text = getResources().getString(
					R.string.stride_unit_inch);
			// A stride string that fails to parse leaves inch at 0, so the text shows "0.0".
			float inch = 0;
			try {
				inch = Float.valueOf(right_stepstride) * CommonAttributes.CM2INCH;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Rounds half up to one decimal: 32.68 becomes 32.7.
			String stride_inch_pre = String.valueOf(new BigDecimal(inch)
					.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());

			history_stepstride_tv.setText(String.format(Locale.ENGLISH,
					"%1$s %2$s", stride_inch_pre, strides_text));
			tvTotalDistance
					.setText(distanceFmt.format((this.totaldistance * CommonAttributes.KM2MILE)
							* 1.0 / 1000)); // 换算为mile
			tvTotalDistanceUnit.setText(R.string.running_distance_mi);
			tvPaceUnit.setText(R.string.running_pace_mi);

			detail_distance_tx
					.setText(distanceFmt.format((this.totaldistance * CommonAttributes.KM2MILE)
							* 1.0 / 1000));
			detail_distanceUnit_tx.setText(R.string.running_distance_mi);
			unit_text.setText(R.string.running_distance_mi);

			if (this.totaldistance == 0) {

				tvPace.setText("00'00\"");
				history_pace_tv.setText("00'00\""
						+ getResources().getString(
								R.string.running_pace_mi));
				history_speed_tv.setText("0.00"
						+ getResources().getString(
								R.string.history_sport_speed_unitmile));
				avgpace_tv.setText("00'00\"");
				fastpace_tv.setText("00'00\"");
			} else {
				// Here the divisor is a double, so unlike the metric branch the division is not
				// truncated first.
				double onePaceTempTime = this.totaltime * 1000
						/ (this.totaldistance * CommonAttributes.KM2MILE);// 单位毫秒
				double sportSpeed = (this.totaldistance * CommonAttributes.KM2MILE)
						/ (this.totaltime * 1000 / 3600.0d);
				history_speed_tv.setText(dfspeed.format(sportSpeed)
						+ getResources().getString(
								R.string.history_sport_speed_unitmile));

				if (onePaceTempTime < 3600) {
					tvPace.setText(String.format("%1$02d'%2$02d\"",
							(int) (onePaceTempTime / 60),
							(int) (onePaceTempTime % 60)));

					history_pace_tv
							.setText(String.format(
									"%1$02d'%2$02d\"",
									(int) (onePaceTempTime / 60),
									(int) (onePaceTempTime % 60))
									+ getResources()
											.getString(
													R.string.running_pace_mi));
					avgpace_tv.setText(String.format("%1$02d'%2$02d\"",
							(int) (onePaceTempTime / 60),
							(int) (onePaceTempTime % 60)));
					fastpace_tv.setText(String.format("%1$02d'%2$02d\"",
							(int) (onePaceTempTime / 60),
							(int) (onePaceTempTime % 60)));
				} else {
					tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"",
							(int) (onePaceTempTime / 3600),
							(int) (onePaceTempTime % 3600 / 60),
							(int) (onePaceTempTime % 60)));

					history_pace_tv
							.setText(String
									.format("%1$02dH %2$02d'%3$02d\"",
											(int) (onePaceTempTime / 3600),
											(int) (onePaceTempTime % 3600 / 60),
											(int) (onePaceTempTime % 60))
									+ getResources()
											.getString(
													R.string.running_pace_mi));
					avgpace_tv
							.setText(String
									.format("%1$02dH %2$02d'%3$02d\"",
											(int) (onePaceTempTime / 3600),
											(int) (onePaceTempTime % 3600 / 60),
											(int) (onePaceTempTime % 60)));
					fastpace_tv
							.setText(String
									.format("%1$02dH %2$02d'%3$02d\"",
											(int) (onePaceTempTime / 3600),
											(int) (onePaceTempTime % 3600 / 60),
											(int) (onePaceTempTime % 60)));
				}

			}

			break;
		default:
			break;
		}

		// Calories are distance in km times weight times RUNNINGCALORIEQUOTE, whatever the unit
		// setting. For example, 5000 m and 65 give 5 × 65 × RUNNINGCALORIEQUOTE.
		totalDistance = this.totaldistance;

		// 计算消耗
		double calories = totalDistance
				/ 1000.0
				* weight.floatValue()
				* CommonAttributes.RUNNINGCALORIEQUOTE;

		tvRunningCalories.setText(caloriesFmt.format(calories));

		tvTotalTime.setText(DateUtil.getTime(totaltime));

		history_time_tv.setText(DateUtil.getTime(totaltime));

		history_step_tv.setText("" + this.totalstep);

		history_cal_tv.setText(caloriesFmt.format(calories)
				+ getResources().getString(R.string.item_history_cal));

		history_heart_tv.setText(heartrate + "bpm");

		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();

		// Drawing is deferred until the map reports it has loaded, because that callback is where
		// the map status can be animated.
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				ArrayList<RunningHistoryDetailInfoItem> items = detailInfos
						.getAllItem();
				// With no samples, the map is cleared and zoomed to level 1 on a fixed centre,
				// which also becomes the recenter point.
				if (items.size() == 0) {
					LatLng center = new LatLng(39.902597, 116.414898);
					reset_p1 = center;
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(
							center, 1);
					mBaiduMap.clear();
					mBaiduMap.animateMapStatus(u);
				} else {
					// Only these types compute splits. All others draw the route right away on the
					// UI thread.
					if (type == 4 || type == 5 || type == 6 || type == 12) {
						distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper
								.getRunningData(
										BleFragmentActivity.iBraceletplusHelper,
										"DistanceUnit", "0"));
						// distanceUnit values other than 0 and 1 leave paceDistance unchanged.
						switch (distanceUnit) {
						case 0:
							paceDistance = 1000;
							break;
						case 1:
							paceDistance = (int) (1000f / CommonAttributes.KM2MILE);
							break;
						}
						// Split computation and coordinate conversion run off the UI thread.
						// Results reach the views only through handler.post. The splits are moved
						// into paceInfoList there; maxTime and minTime are written from this thread,
						// and the adapter reads them after the post.
						new Thread(new Runnable() {

							@SuppressLint("DefaultLocale")
							@Override
							public void run() {
								ArrayList<RunningHistoryDetailInfoItem> items = detailInfos
										.getAllItem();
								ArrayList<Double> longitudes = new ArrayList<Double>();
								ArrayList<Double> latitudes = new ArrayList<Double>();
								// Vertices of a fixed polygon, latitudes and longitudes in
								// matching order. It is passed to SysUtils.isPointInPolygon to
								// choose whether coordinates are converted.
								latitudes
										.add(new Double(48.299711));
								longitudes
										.add(new Double(135.211794));
								latitudes
										.add(new Double(44.955121));
								longitudes
										.add(new Double(133.298475));
								latitudes
										.add(new Double(40.171590));
								longitudes
										.add(new Double(124.614951));
								latitudes
										.add(new Double(36.845664));
								longitudes
										.add(new Double(122.802664));
								latitudes
										.add(new Double(30.320214581));
								longitudes
										.add(new Double(122.5713530001));
								latitudes
										.add(new Double(27.1429857225));
								longitudes
										.add(new Double(121.1360461662));
								latitudes
										.add(new Double(22.513207));
								longitudes
										.add(new Double(116.841939));
								latitudes
										.add(new Double(20.836567));
								longitudes
										.add(new Double(112.288608));
								latitudes
										.add(new Double(17.833016));
								longitudes
										.add(new Double(110.57766));
								latitudes
										.add(new Double(38.8453417189));
								longitudes
										.add(new Double(73.7919801942));
								latitudes
										.add(new Double(48.7733012072));
								longitudes
										.add(new Double(87.4792005201));
								latitudes
										.add(new Double(41.5513611157));
								longitudes
										.add(new Double(105.2134659615));
								latitudes
										.add(new Double(53.277320));
								longitudes
										.add(new Double(122.591095));
								// Splits are collected locally and published to paceInfoList only
								// inside handler.post, so the adapter never sees a half-built
								// list.
								final ArrayList<PaceInfo> splits = new ArrayList<PaceInfo>();
								boolean isOk = true;
								// With one sample or none, no splits are made and isOk stays true.
								if (items.size() > 1) {
									LatLng lastLatLng = null;
									long timeDiff = 0;
									long lastTime = 0;
									double distanceCount = 0;
									int num = 1;
									// 确认是否是国内线路，如果是，坐标要转换城百度地图的坐标系
									for (int i = 0; i < items.size(); i++) {
										RunningHistoryDetailInfoItem item = items
												.get(i);
										// Samples carrying the 255 marker are skipped and do not
										// advance lastLatLng or lastTime. The next valid point is
										// then measured from the previous valid one.
										if (item.latitude != 255
												&& item.longitude != 255) {
											LatLng mPoint = new LatLng(
													item.latitude,
													item.longitude);
											// 确认线路是否在国内
											if (i == 0) {
												// Only the sample at index 0 is tested. If that
												// sample carries the 255 marker, isOk keeps its
												// initial true.
												isOk = SysUtils
														.isPointInPolygon(
																item.longitude,
																item.latitude,
																longitudes,
																latitudes);
												Log.i("mytest 1", "距离（m）= "
														+ distanceCount
														+ "   time="
														+ timeDiff
														+ "   纬度="
														+ item.latitude
														+ "  经度="
														+ item.longitude
														+ "  isInChina="
														+ isOk);
											}
											// Distance comes from SysUtils.CalcGpsDistance and
											// time from the raw timestamp difference. Both
											// accumulate until the split length is passed.
											if (i > 0) {
												if (lastLatLng != null) {
													// 计算与上一个点的距离和用时
													double distance = SysUtils
															.CalcGpsDistance(
																	mPoint.latitude,
																	mPoint.longitude,
																	lastLatLng.latitude,
																	lastLatLng.longitude);
													long interval = item.timestamp
															- lastTime;

													distanceCount += distance;
													timeDiff += interval;
													Log.i("mytest 1",
															"距离（m）= "
																	+ distanceCount
																	+ "   time="
																	+ timeDiff
																	+ "   纬度="
																	+ item.latitude
																	+ "  经度="
																	+ item.longitude);
													// A split closes at the first point where
													// accumulated distance exceeds paceDistance. The
													// overshoot is dropped when both counters reset. For
													// example, with 1000 m and steps of 400 m, the split
													// closes at 1200 m. Each PaceInfo stores the maxTime
													// seen so far, not the final maximum.
													if (distanceCount > paceDistance) { // 超过一个距离单位
														// 最大用时（为坐标轴百分比计算准备）
														if (timeDiff > maxTime) {
															maxTime = timeDiff;
														}
														// 最小用时（显示最快跑速）
														if (minTime == 0) {
															minTime = timeDiff;
														} else {
															if (timeDiff < minTime) {
																minTime = timeDiff;
															}
														}
														String strTime;
														PaceInfo paceInfo;
														// Uses the same minutes'seconds or hours layout as
														// the summary pace, applied to the split's raw
														// duration.
														if (timeDiff < 3600) {
															strTime = String
																	.format("%1$02d'%2$02d\"",
																			(int) (timeDiff / 60),
																			(int) (timeDiff % 60));
															paceInfo = new PaceInfo(
																	num,
																	timeDiff,
																	strTime,
																	maxTime,
																	true);
														} else {
															strTime = String
																	.format("%1$02dH %2$02d'%3$02d\"",
																			(int) (timeDiff / 3600),
																			(int) (timeDiff % 3600 / 60),
																			(int) (timeDiff % 60));
															paceInfo = new PaceInfo(
																	num,
																	timeDiff,
																	strTime,
																	maxTime,
																	true);
														}
														Log.i("mytest 2",
																"距离（m）= "
																		+ distanceCount
																		+ "   time="
																		+ timeDiff);
														splits
																.add(paceInfo);
														timeDiff = 0;
														distanceCount = 0;
														num++;
													}
												}
											}

											lastTime = item.timestamp;
											lastLatLng = mPoint;
										}

									}
									// Distance left after the last full split becomes a final row
									// marked incomplete. maxTime and minTime are filled from it
									// only if no full split set them.
									if (distanceCount > 0) {
										if (distanceCount < paceDistance) { // 小于一个距离单位
											if (maxTime == 0) {
												maxTime = timeDiff;
											}
											if (minTime == 0) {
												minTime = timeDiff;
											}
											String strTime = "00'00\"";
											PaceInfo paceInfo;
											if (timeDiff < 3600) {
												strTime = String
														.format("%1$02d'%2$02d\"",
																(int) (timeDiff / 60),
																(int) (timeDiff % 60));
												paceInfo = new PaceInfo(num,
														timeDiff, strTime,
														maxTime, false);
											} else {
												strTime = String
														.format("%1$02dH %2$02d'%3$02d\"",
																(int) (timeDiff / 3600),
																(int) (timeDiff % 3600 / 60),
																(int) (timeDiff % 60));
												paceInfo = new PaceInfo(num,
														timeDiff, strTime,
														maxTime, false);
											}
											splits.add(paceInfo);
										}
									}
								}
								// 是国内线路，将坐标转换城百度地图的坐标系
								if (isOk) {
									// Runs on the thread that built items. Converted values are
									// written back into the sample objects, which
									// loadRunningHistoryDetailData then reads.
									for (int i = 0; i < items.size(); i++) {
										RunningHistoryDetailInfoItem item = items
												.get(i);
										double[] val = GPSUtil.gps84_To_Gcj02(
												item.latitude, item.longitude);
										item.latitude = (float) val[0];
										item.longitude = (float) val[1];
									}
								}

								final ArrayList<RunningHistoryDetailInfoItem> infoList = items;
								// Everything in this runnable touches views or paceInfoList, so it
								// runs on the UI thread.
								handler.post(new Runnable() {

									@Override
									public void run() {
										// With no splits minTime is 0, so this shows 00'00" over
										// the average pace set in init.
										if (minTime < 3600) {
											fastpace_tv.setText(String.format(
													"%1$02d'%2$02d\"",
													(int) (minTime / 60),
													(int) (minTime % 60)));
										} else {
											fastpace_tv
													.setText(String
															.format("%1$02dH %2$02d'%3$02d\"",
																	(int) (minTime / 3600),
																	(int) (minTime % 3600 / 60),
																	(int) (minTime % 60)));
										}
										// Added before notifyDataSetChanged so the list sees the
										// new rows in the same pass.
										paceInfoList.addAll(splits);
										loadRunningHistoryDetailData(infoList);
										listPaceViewAdapter
												.notifyDataSetChanged();
									}
								});

							}
						}).start();

					} else {
						loadRunningHistoryDetailData(items);
					}
				}

			}
		});
		mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {

			@Override
			public void onTouch(MotionEvent arg0) {
			}
		});

		// Hides the map's built-in zoom buttons.
		mMapView.showZoomControls(false);
	}

	/**
	 * Clears every overlay and redraws the route from the given samples. It adds a start marker, a
	 * polyline and an end marker, then fits the view to all included points. Callers run it on the
	 * UI thread, either from the map-loaded callback or through handler.post.
	 */
	private void loadRunningHistoryDetailData(
			ArrayList<RunningHistoryDetailInfoItem> items) {

		pts = new ArrayList<LatLng>();
		mBaiduMap.clear();
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		LatLng preAdded = null;
		for (int i = 0; i < items.size(); i++) {
			RunningHistoryDetailInfoItem item = items.get(i);
			// The 255 marker is checked again here, independent of the split thread's filtering.
			if (item.latitude == 255 || item.longitude == 255) { // 有些数据是错误的，255，跳过他
				continue;
			}
			LatLng mPoint = new LatLng(item.latitude, item.longitude);
			// Each point is converted from the COMMON coordinate type into the map's own system
			// before it is drawn.
			CoordinateConverter converter = new CoordinateConverter();
			converter.from(CoordinateConverter.CoordType.COMMON);
			// mPoint待转换坐标
			converter.coord(mPoint);
			mPoint = converter.convert();
			preAdded = mPoint;

			builder.include(mPoint);
			pts.add(mPoint);
			// The start marker and the first recenter happen only when index 0 itself is a valid
			// point. A skipped first sample means no start marker.
			if (mPoint != null && i == 0) {

				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(mPoint);
				mBaiduMap.animateMapStatus(u);

				BitmapDescriptor bitmap = BitmapDescriptorFactory
						.fromResource(R.drawable.gps_qidian);
				// 构建MarkerOption，用于在地图上添加Marker
				MarkerOptions option = new MarkerOptions().position(mPoint)
						.icon(bitmap);
				// 在地图上添加Marker，并显示
				mBaiduMap.addOverlay(option);

			}

		}
		// The polyline is drawn only for 2 to 20000 points. Outside that range only the markers
		// appear.
		if (pts.size() >= 2 && pts.size() <= 20000) {
			PolylineOptions ooPolyline = new PolylineOptions().points(pts)
					.color(getResources().getColor(R.color.map_route_color))
					.width(pathWidth);
			mBaiduMap.addOverlay(ooPolyline);
		}

		// preAdded ends as the last valid point. It becomes the end marker and the point the type
		// icon recenters on.
		if (preAdded != null) {

			current_p1 = preAdded;
			reset_p1 = preAdded;
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(preAdded);
			mBaiduMap.animateMapStatus(u);

			BitmapDescriptor bitmap = BitmapDescriptorFactory
					.fromResource(R.drawable.gps_zhongdian);
			// 构建MarkerOption，用于在地图上添加Marker
			MarkerOptions option = new MarkerOptions().position(preAdded)
					.icon(bitmap);
			// 在地图上添加Marker，并显示
			mBaiduMap.addOverlay(option);
		}
		// The bounds animation is issued last, so it follows the single-point recenters above.
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(builder.build());
		mBaiduMap.animateMapStatus(u);
	}

	/**
	 * Feeds paceInfoList to the split list. Bars are scaled against the activity's current maxTime
	 * and the distance unit.
	 */
	private class listPaceViewAdapter extends BaseAdapter implements
			AdapterView.OnItemSelectedListener {

		int count = 0;
		private LayoutInflater layoutInflater;
		Context local_context;

		public listPaceViewAdapter(Context context) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
		}

		float xDown = 0;
		float yDown = 0;
		float xUp = 0;
		float yUp = 0;

		@Override
		public int getCount() {
			return paceInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the PaceInfo.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			PaceInfo pInfo = paceInfoList.get(position);
			int id = pInfo.id;
			// A fresh row is inflated on every call and convertView is not reused.
			convertView = layoutInflater.inflate(R.layout.pace_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.text_id = (TextView) convertView
					.findViewById(R.id.text_id);
			viewHolder.text_id.setText("" + id);
			viewHolder.histogramView = (HistogramView) convertView
					.findViewById(R.id.progress_view);
			// Passes the split duration, its formatted text, the overall maxTime, the complete
			// flag and the unit to the bar view.
			viewHolder.histogramView.setProgress(pInfo.timestamp, pInfo.time,
					maxTime, pInfo.isComplete, distanceUnit);
			convertView.setTag(viewHolder);
			return convertView;
		}

		private class ViewHolder {
			private HistogramView histogramView;
			private TextView text_id;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	private void Logi(String msg) {
		Log.i(TAG, msg);
	}

	/**
	 * One row of the split list, built only by the split thread.
	 */
	private class PaceInfo {

		/**
		 * Holds the split's duration in timestamp units, not a point in time; time is that
		 * duration formatted for display.
		 */
		private long timestamp;
		private String time;
		private long maxTime;
		private int id;
		/**
		 * False only for the trailing split that fell short of paceDistance.
		 */
		private boolean isComplete = true;

		private PaceInfo(int id, long timestamp, String time, long maxTime,
				boolean isComplete) {
			this.timestamp = timestamp;
			this.time = time;
			this.maxTime = maxTime;
			this.id = id;
			this.isComplete = isComplete;
		}
	}
}
