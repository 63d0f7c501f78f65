/*
 * Drives a fitness-band home screen that shows today's steps, distance and calories against stored
 * goals, a noon-to-noon sleep chart, and on-demand heart rate, temperature, blood pressure and
 * blood oxygen measurements. Values come from the shared SQLite helper and from broadcasts sent by
 * BluetoothLeService. Commands go back to that service as startService intents carrying a "cmd"
 * string. startExcercise asks for a measurement to start or stop, but the matching running flag
 * flips only when the switch-success broadcast arrives, and each non-zero reading passes through
 * calcDataHandler to the screen and the database. Receivers registered in onCreateView are removed
 * in onDetach, and the current-data poll runs only between onResume and onPause.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.BleDeviceItem;
import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.BluetoothLeService;
import com.evvivo.ibraceletplus.rungps.CommonAttributes;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.OtaActivity;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.SyncDataActivity;
import com.evvivo.ibraceletplus.rungps.utils.Constants;
import com.evvivo.ibraceletplus.rungps.utils.LoadingDialog;
import com.evvivo.ibraceletplus.rungps.utils.RunningHistoryKeyInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.SleepItem;
import com.evvivo.ibraceletplus.rungps.utils.SportHistoryItem;
import com.evvivo.ibraceletplus.rungps.widget.DrawCG;
import com.evvivo.ibraceletplus.rungps.widget.SportAttr;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import me.imid.view.PullScrollView;
import me.imid.view.StepRoundView;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick method serves every tab layout and both sport/sleep switches, so the class registers
 * itself as the listener for all of them in initUI; the four measurement buttons get their own
 * anonymous listeners instead.
 */
public class PremierMainFragment extends Fragment implements View.OnClickListener {

	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	protected static final String TAG = "PremierMainFragment";
	
	//相关view
	private ImageView iv_main_step;
	private TextView tv_main_step;
	private ImageView iv_main_distance;
	private TextView tv_main_distance;
	private ImageView iv_main_cal;
	private TextView tv_main_cal;
	private ImageView iv_main_cal2;
	private TextView tv_main_cal2;
	private ImageView iv_main_sleep;
	private TextView tv_main_sleep;
	private ImageView iv_main_heartrate;
	private TextView tv_main_heartrate;
	private ImageView iv_main_temperature;
	private TextView tv_main_temperature;
	private ImageView iv_main_bloodpressure;
	private TextView tv_main_bloodpressure;
	private ImageView iv_main_bloodoxygen;
	private TextView tv_main_bloodoxygen;
	private TextView change_sport_tx,change_sleep_tx;
	
	
	private TextView sleep_deep_tv,sleep_light_tv,sleep_awake_tv;
	private TextView tv_main_step_unit,tv_main_distance_unit,tv_main_cal_unit;
	private TextView tv_main_heartrate_unit,tv_main_temperature_unit,tv_main_bloodpressure_unit; 
	
	
	
	private ImageView change_sport_iv,change_sleep_iv;
	private RelativeLayout ll_bg;
	private LinearLayout ll_main_tab_step;
	private LinearLayout ll_main_tab_distance;
	private LinearLayout ll_main_tab_cal;
	private LinearLayout ll_main_tab_cal2;
	private LinearLayout ll_main_tab_sleep;
	private LinearLayout ll_main_tab_heartrate;
	private LinearLayout ll_main_tab_temperature;
	private LinearLayout ll_main_tab_bloodpressure;
	private LinearLayout ll_main_tab_bloodoxygen;
	private LinearLayout change_type_ll;
	private LinearLayout main_sport_ll,main_sleep_ll,sleep_type_ll;
	/**
	 * Stays null until initUI finds it, which is why onResume checks it before rebuilding the
	 * sleep chart.
	 */
	private DupSleepTasksView mSleepTasksView;
	private RelativeLayout sleep_layout;
	
	private PullScrollView PullScrollView;
	private ImageView arrowImg;
	private TextView tipsTxt;
	/**
	 * Posts the delayed stopRefresh call for the pull-to-refresh header; it is created in
	 * onCreateView, before the refresh listener can fire.
	 */
	private Handler handler;

	private StepRoundView stepRoundView;
	private ImageView ivBattery;
	/**
	 * Built in initUI with the pattern ",##0.0", so a stored temperature of 365 tenths prints as
	 * 36.5.
	 */
	private DecimalFormat temperatureFormat;
	/**
	 * Static, so every instance shares it. It holds the measurement type last requested by a
	 * button or last reported by the device: 1 drives the heart-rate views, 14 temperature, 4
	 * blood pressure and 18 blood oxygen, as the click handlers and calcDataHandler show. The
	 * switch-result broadcasts read it to decide which panel to flip.
	 */
	private static int sensor_type = 1;

	/**
	 * These static images and the paint outlive any single fragment and are shared by every
	 * instance; the setters let other code supply the bitmaps, and the getters hand them to views
	 * that draw rings and list items.
	 */
	private static Bitmap ring_edit_goal_bmp;
	public static Bitmap getRing_edit_goal_bmp() {
		return ring_edit_goal_bmp;
	}

	public static void setRing_edit_goal_bmp(Bitmap ring_edit_goal_bmp) {
		PremierMainFragment.ring_edit_goal_bmp = ring_edit_goal_bmp;
	}

	public static Bitmap getRing_sleep_mode_bmp() {
		return ring_sleep_mode_bmp;
	}

	public static void setRing_sleep_mode_bmp(Bitmap ring_sleep_mode_bmp) {
		PremierMainFragment.ring_sleep_mode_bmp = ring_sleep_mode_bmp;
	}

	private static Bitmap ring_sleep_mode_bmp;
	public static Bitmap getRing_sleep_action_bmp() {
		return ring_sleep_action_bmp;
	}

	public static void setRing_sleep_action_bmp(Bitmap rign_sleep_action_bmp) {
		PremierMainFragment.ring_sleep_action_bmp = rign_sleep_action_bmp;
	}

	private static Bitmap ring_sleep_action_bmp;
	private static Bitmap ring_sleep_action_sleeping_bmp;
	public static Bitmap getRing_sleep_action_sleeping_bmp() {
		return ring_sleep_action_sleeping_bmp;
	}

	public static void setRing__action_sleeping_bmp(Bitmap rign_sleep_action_bmp) {
		PremierMainFragment.ring_sleep_action_sleeping_bmp = rign_sleep_action_bmp;
	}
	private static Bitmap main_item_health_bmp;
	protected boolean isSleep = false;
	protected int curType = 1;
	public static Bitmap getMain_item_health_bmp() {
		return main_item_health_bmp;
	}

	public static void setMain_item_health_bmp(Bitmap main_item_health_bmp) {
		PremierMainFragment.main_item_health_bmp = main_item_health_bmp;
	}

	public static Bitmap getMain_item_friend_bmp() {
		return main_item_friend_bmp;
	}

	public static void setMain_item_friend_bmp(Bitmap main_item_friend_bmp) {
		PremierMainFragment.main_item_friend_bmp = main_item_friend_bmp;
	}

	private static Bitmap main_item_friend_bmp;
	public static Bitmap getMain_item_sleep_bmp() {
		return main_item_sleep_bmp;
	}

	public static void setMain_item_sleep_bmp(Bitmap main_item_sleep_bmp) {
		PremierMainFragment.main_item_sleep_bmp = main_item_sleep_bmp;
	}

	private static Bitmap main_item_sleep_bmp;
	public static Bitmap getMain_item_running_bmp() {
		return main_item_running_bmp;
	}

	public static void setMain_item_running_bmp(Bitmap main_item_running_bmp) {
		PremierMainFragment.main_item_running_bmp = main_item_running_bmp;
	}

	private static Bitmap main_item_running_bmp;
	public static Bitmap getMainItemNormalBmp() {
		return main_item_normal_bmp;
	}

	public static Bitmap getMainItemSelectedBmp() {
		return main_item_selected_bmp;
	}

	private static Bitmap main_item_normal_bmp;
	private static Bitmap main_item_selected_bmp;

	private static Bitmap small_ring_base_bmp;
	public static Bitmap getSmallRingBmp() {
		return small_ring_base_bmp;
	}
	
	private static Paint mRingBmpPaint;
	private static Bitmap ring_base_bmp;
	private static Bitmap ring_sleep_base_bmp;
	public static Paint getRingBmpPaint() {
		return mRingBmpPaint;
	}
	public static Bitmap getRingBmp() {
		return ring_base_bmp;
	}
	public static Bitmap getRingSleepBmp() {
		return ring_sleep_base_bmp;
	}

	// UI controls.
	private Button getheartdata,getTemperaturedata,getBloodpressure,getBloodoxygen;
	private View mRootView;
	/**
	 * Today's date as "yyyy-MM-dd"; it is the key for initSport, the sleep chart and the
	 * today-or-history choice in OnNotifyRunningData, and is refreshed in onCreateView and
	 * onResume so a screen left open across midnight moves to the new day.
	 */
	private String curDate;
	private TextView tvConnectState;
	private LinearLayout change_sport_ll, change_sleep_ll;
	private StepRoundView heartRoundView;
	private StepRoundView temperatureRoundView;
	private StepRoundView bloodpressureRoundView;
	private StepRoundView bloodoxygenRoundView;
	/**
	 * Null until onCreateView; the poll runnable re-posts itself only while this is set, so no
	 * polling can start before the view exists.
	 */
	private Handler syncCurDataHandler = null;
	/**
	 * Runs the set-time-success runnable when the auto-sync-after-set-time broadcast arrives.
	 */
	private Handler autoSyncHandler = new Handler();

	// polls the current data from the device every 4 seconds
	Runnable syncCurDataRunnable = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(mainActivity, BluetoothLeService.class);
			Bundle bundle = new Bundle();
			bundle.putString("cmd", "syncCurData");
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainActivity.startService(intent);
			// Re-posting from inside run keeps the 4000 ms poll going. Because at most one copy is
			// pending at a time, a single removeCallbacks in onPause ends the whole chain.
			if (syncCurDataHandler != null) {
				syncCurDataHandler.postDelayed(this, 4000L);
			}
		};
	};
	/**
	 * Copied from the activity's static helper in onCreateView; every database read and write in
	 * this class goes through it, so it must be set before initUI or any receiver runs.
	 */
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * Set by each startExcercise call made while the fragment is added. The switch success and
	 * error handlers act only while it is non-null, and close it before updating buttons.
	 */
	private LoadingDialog operatingDialog;
	private PremierMainActivity mainActivity;
	/**
	 * The device address with its colons removed, for example "AA:BB" becomes "AABB". It stays
	 * empty when no device address is stored, and initSport uses it with uid to select running
	 * sessions.
	 */
	private String macid = "";
	private String uid = "";
	/**
	 * Fixed "yyyy-MM-dd" formatter in the default locale, used by onResume to rebuild curDate.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	/**
	 * Sums of today's recorded running sessions, written by initSport and added on top of the
	 * band's own counts in OnNotifyRunningData.
	 */
	private int sportStep=0;
	private int sportDistance=0;
	private int sportCalorie=0;
	/**
	 * Device and user ids are re-read before initSport because its query filters on macid and uid;
	 * OnNotifyRunningData runs last because it adds the sums initSport has just rebuilt.
	 */
	@Override
	public void onResume() {	
		super.onResume();
		curDate = sdf.format(new Date());
		uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		if(bleDeviceItem.getBleDeviceAddress()!= null)
		{
			macid = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}
	    // Removing before posting means that two onResume calls without an onPause between them
	    // still leave only one pending poll.
	    if (syncCurDataHandler != null) {
	    	syncCurDataHandler.removeCallbacks(syncCurDataRunnable);
	    	syncCurDataHandler.postDelayed(syncCurDataRunnable, 4000L);
	    }	
	    
	    if (mSleepTasksView!=null)
				initSleepChart(curDate);
	    // Must run before OnNotifyRunningData, which adds sportStep, sportDistance and
	    // sportCalorie to the displayed totals.
	    initSport();
		OnNotifyRunningData();
	}

	@Override
	public void onPause() {
		// Without this the self-re-posting runnable would keep sending syncCurData to the service
		// while the screen is hidden.
		if (syncCurDataHandler != null) {
			syncCurDataHandler.removeCallbacks(syncCurDataRunnable);
		}
		super.onPause();
	}

	// sums up today's recorded running sessions
	private void initSport()
	{
		// Reset first because this runs from both onCreateView and every onResume; without the
		// reset, sessions would be counted again on each resume.
		sportStep = 0;
		sportDistance = 0;
		sportCalorie = 0;
		HashMap<String, RunningHistoryKeyInfoItem> runningHistoryItems = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos2(null,
				new ArrayList<>(), macid, uid).getAllItem();
		for (String key : runningHistoryItems.keySet()) {
			// Keys begin with the session's date, so a key starting with curDate, followed by its
			// time, is counted and sessions from other days are skipped. An empty map leaves all
			// three sums at 0.
			if(key.startsWith(curDate))
			{
				RunningHistoryKeyInfoItem item = runningHistoryItems.get(key);
                sportStep += item.totalstep;
                sportDistance += item.totaldistance;
                sportCalorie += item.totalcalories;
			}
	    }
	    Log.i(TAG, "initSport " + sportStep + " " + sportDistance + " " + sportCalorie);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment asks for no options menu, so the empty onCreateOptionsMenu below is not
		// expected to add items.
		setHasOptionsMenu(false);

	}
	LayoutInflater mInflater;
	/**
	 * Builds the view and wires everything in a fixed order: activity and helper first, then the
	 * broadcast receivers, then the round views that initUI draws into, then the data and tab
	 * setup, and finally the pull-to-refresh handling.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainActivity = (PremierMainActivity)getActivity();
		// Without an attached activity no view is returned and none of the receivers are
		// registered, so onDetach's unregister calls also bail out on a null activity.
		if( mainActivity == null ) return null;
		
		// Created here so that onResume, which follows, can post the current-data poll.
		syncCurDataHandler = new Handler();

		iBraceletplusHelper = BleFragmentActivity.iBraceletplusHelper;
		// The stored flag is the text "true" or "false"; Boolean.valueOf returns true only for
		// "true" in any case, so a missing or malformed value means not sleeping.
		final boolean bSleepdingMode = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"Sleeping_Mode", String.valueOf(false)));
		
		if (bSleepdingMode)
		{
			enterSleepingMode();
		}
		mRootView = inflater.inflate(R.layout.fragment_main_premier, container,
				false);
		String dateDD = "yyyy-MM-dd";
		curDate = new SimpleDateFormat(dateDD).format(new Date());
		uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		if(bleDeviceItem.getBleDeviceAddress()!= null)
		{
			macid = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}
		// Version and sport-fetch results go to receiver_getdeviceVersion; the version action is
		// also in runningDataFilter below, so both receivers get it and only the main receiver
		// redraws the tabs.
		IntentFilter device_version=new IntentFilter();
		device_version.addAction("rungpsACTION_NOTIFY_GET_DEVICEVERSION");
		device_version.addAction("rungpsACTION_SPORT_GET_SUCCESS");
		device_version.addAction("rungpsACTION_SPORT_GET_FAILURE");
		mainActivity.registerReceiver(receiver_getdeviceVersion, device_version);
		// The last known battery level is restored from the database so the icon is not blank
		// before the first battery broadcast; the stored text must be an integer or
		// Integer.valueOf throws.
		int battery = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "temp_battery_value", String.valueOf(0)));
		onNotifyBatteryData( battery );
		IntentFilter runningDataFilter = new IntentFilter();
		
		runningDataFilter.addAction("rungpsRUNNINGDATA_BROADCAST");
		runningDataFilter.addAction("rungpsBATTERYDATA_BROADCAST");
		runningDataFilter.addAction("rungpsBLESTATECHANGED_BROADCAST");
		runningDataFilter.addAction("rungpsWEATHER_DATA_3");
		runningDataFilter.addAction("rungpsRSSIDATA_BROADCAST");
		runningDataFilter.addAction("rungpsACTION_NOTIFY_AUTH_DEVICE");
		runningDataFilter.addAction("pulzz.autoSyncAfterSetdeviceTime");
		runningDataFilter.addAction("rungpsACTION_NOTIFY_GET_DEVICEVERSION");
		
		// Running data, battery, connection state, RSSI, authentication, set-time and version
		// broadcasts all go to the main receiver; the weather action is accepted but ignored
		// there.
		mainActivity.registerReceiver(receiver, runningDataFilter);
		
		//heartrate
		IntentFilter heartDataFilter = new IntentFilter();
		heartDataFilter.addAction("rungps.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS");
		heartDataFilter.addAction(".ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR");
		heartDataFilter.addAction("rungps.ACTION_NOTIFY_SENSOR_DATA");
		heartDataFilter.addAction("DevcieControlAppHeartSwitch");
		// Despite the filter's name, receiver_heart handles switch results and readings for all
		// four measurement types, plus switches started from the band itself.
		mainActivity.registerReceiver(receiver_heart, heartDataFilter);

		// The round views are looked up before initUI because initUI immediately sets their
		// starting progress; moving these lines after it would leave them null at that point.
		stepRoundView = (StepRoundView) mRootView.findViewById(R.id.stepRoundView);
		heartRoundView = (StepRoundView) mRootView.findViewById(R.id.heaertRoundView);
		temperatureRoundView = (StepRoundView) mRootView.findViewById(R.id.temperatureRoundView);
		bloodpressureRoundView = (StepRoundView) mRootView.findViewById(R.id.bloodpressureRoundView);
		bloodoxygenRoundView = (StepRoundView) mRootView.findViewById(R.id.bloodoxygenRoundView);
		
		// initUI must come first because the later calls write into the views it finds;
		// initShowView then hides the tabs the connected model lacks, and initOtaTest may start a
		// scan for a device waiting in update mode.
		initUI(mRootView);
		initSport();
		OnNotifyRunningData();
		initShowView();
		initOtaTest();
		
		handler=new Handler();
		arrowImg=(ImageView)mRootView.findViewById(R.id.head_arrowImageView);
		tipsTxt=(TextView)mRootView.findViewById(R.id.head_tipsTextView);
		PullScrollView=(PullScrollView)mRootView.findViewById(R.id.PullScrollView);
		// Hands the header arrow and tips text to the scroll view and turns pulling on.
		PullScrollView.setParameter(arrowImg,tipsTxt);
		PullScrollView.setNopull(false);
		PullScrollView.setOnRefreshListener(new PullScrollView.onRefreshListener() {
		
			@Override
			public void refresh() {

				// The refresh spinner is always stopped after 300 ms, whether or not a sync
				// actually starts below.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						PullScrollView.stopRefresh();
					}
				}, 300);

				// A non-zero Gear_Auth_Flag blocks the sync and shows a warning dialog instead.
				int deviceHadAuth = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gear_Auth_Flag",
						String.valueOf(0)));
				if(deviceHadAuth != 0) {
					AlertDialog.Builder builderWarming=new AlertDialog.Builder(mainActivity).setTitle(R.string.app_warning).setMessage(R.string.app_auth_error_499).
							setPositiveButton(R.string.action_ok, null);
					builderWarming.show();
					return;
				}
				// States 0 and 1 are disconnected and connecting (see onNotifyBleState); any other
				// state counts as connected, so the sync screen opens with request code 6 and a
				// manual history sync begins.
				bleConnectState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"cur_ble_state", String.valueOf(0)));
				if (bleConnectState != 0
						&& bleConnectState != 1) {
					Intent intent = new Intent();
					intent.setClass(mainActivity, SyncDataActivity.class);
					startActivityForResult(intent, 6);						
					mainActivity.syncHistoryDataManual(true);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setTitle(R.string.app_info).setMessage(R.string.app_device_disconnected).
							setPositiveButton(R.string.action_ok,null);
					builder.show();
				}
			}
		});
		
		return mRootView;
	}
	
	private void initUI(View view) {
		// The first pattern is replaced at once, so the one that takes effect is ",##0.0":
		// grouping plus one decimal, for example 1234.5 prints as "1,234.5".
		temperatureFormat = new DecimalFormat(",##0");
		temperatureFormat.applyPattern(",##0.0");
		//步数，距离，卡路里，心率，体温，血压，血氧
		tv_main_step =(TextView)view.findViewById(R.id.tv_main_step);
		tv_main_distance =(TextView)view.findViewById(R.id.tv_main_distance);
		tv_main_cal =(TextView)view.findViewById(R.id.tv_main_cal);
		tv_main_cal2 =(TextView)view.findViewById(R.id.tv_main_cal2);
		tv_main_sleep =(TextView)view.findViewById(R.id.tv_main_sleep);
		tv_main_heartrate =(TextView)view.findViewById(R.id.tv_main_heartrate);
		tv_main_temperature =(TextView)view.findViewById(R.id.tv_main_temperature);
		tv_main_bloodpressure =(TextView)view.findViewById(R.id.tv_main_bloodpressure);
		tv_main_bloodoxygen =(TextView)view.findViewById(R.id.tv_main_bloodoxygen);
		change_sport_tx =(TextView)view.findViewById(R.id.change_sport_tx);
		change_sleep_tx =(TextView)view.findViewById(R.id.change_sleep_tx);
		sleep_deep_tv =(TextView)view.findViewById(R.id.sleep_deep_tv);
		sleep_light_tv =(TextView)view.findViewById(R.id.sleep_light_tv);
		sleep_awake_tv =(TextView)view.findViewById(R.id.sleep_awake_tv);
		
		
		tv_main_step_unit =(TextView)view.findViewById(R.id.tv_main_step_unit);
		tv_main_distance_unit =(TextView)view.findViewById(R.id.tv_main_distance_unit);
		tv_main_cal_unit =(TextView)view.findViewById(R.id.tv_main_cal_unit);
		tv_main_heartrate_unit =(TextView)view.findViewById(R.id.tv_main_heartrate_unit);
		tv_main_temperature_unit =(TextView)view.findViewById(R.id.tv_main_temperature_unit);
		tv_main_bloodpressure_unit =(TextView)view.findViewById(R.id.tv_main_bloodpressure_unit);
		
		
		String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String macId = "";
		if(bleDeviceItem.getBleDeviceAddress()!= null)
		{
			macId = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}
		// The most recent stored value for each health type is read as text for this user and
		// device. Temperature, heart rate and oxygen use types 14, 1 and 18; blood pressure reads
		// the pair 4 and 17 as one string. Temperature and heart rate must come back as integer
		// text or parseInt throws.
		String data_temperature = IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(iBraceletplusHelper,14, userId, macId);				
		String data_heartrate = IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(iBraceletplusHelper,1, userId, macId);
		String data_bloodPressure = IBraceletplusSQLiteHelper.GetHealthDataRecentInfo2(iBraceletplusHelper,4,17, userId, macId);
		String data_bloodOxygen = IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(iBraceletplusHelper,18, userId, macId);		
			
		// Temperature is stored in tenths of a degree: a stored 365 shows as 36.5.
		double temperature = Integer.parseInt(data_temperature);
		tv_main_temperature.setText(temperatureFormat.format(temperature * 0.1));
		tv_main_temperature_unit.setText("℃");
		
		tv_main_heartrate.setText(Integer.parseInt(data_heartrate)+"");
		tv_main_heartrate_unit.setText("BPM");
		// A pressure string containing "0/0", as an empty reading does, is shown as "-/-"; the
		// same replaced text is also what the round view receives below.
		if(data_bloodPressure.indexOf("0/0")!=-1)
			data_bloodPressure = "-/-";
		tv_main_bloodpressure.setText(data_bloodPressure);
		tv_main_bloodpressure_unit.setText("mmHg");
		
		// An oxygen string containing "0%" is shown as "--%".
		if(data_bloodOxygen.indexOf("0%")!=-1)
			data_bloodOxygen = "--%";
		tv_main_bloodoxygen.setText(data_bloodOxygen);
		
		// Seeds the four round views with the stored readings: temperature against 100, heart rate
		// against 220, and pressure and oxygen as preformatted text against 100.
		temperatureRoundView.setProgcess(14, Integer.parseInt(data_temperature),  100, 
				R.string.temperature_rate_history, "", "", R.color.white);
		heartRoundView.setProgcess(1, Integer.parseInt(data_heartrate), 220, 
				R.string.heart_rate_history, "BPM", "", R.color.white);	
		
		bloodpressureRoundView.setBloodPressureProgcess(4, data_bloodPressure,
				100, R.string.bloodpressure, "mmHg", "", R.color.white);
		bloodoxygenRoundView.setBloodPressureProgcess(18, data_bloodOxygen,
				100, R.string.bloodoxygen, "SpO2", "", R.color.white);
		
		
		
		
		iv_main_step =(ImageView)view.findViewById(R.id.iv_main_step);
		iv_main_distance =(ImageView)view.findViewById(R.id.iv_main_distance);
		iv_main_cal =(ImageView)view.findViewById(R.id.iv_main_cal);
		iv_main_cal2 =(ImageView)view.findViewById(R.id.iv_main_cal2);
		iv_main_sleep =(ImageView)view.findViewById(R.id.iv_main_sleep);
		iv_main_heartrate =(ImageView)view.findViewById(R.id.iv_main_heartrate);
		iv_main_temperature =(ImageView)view.findViewById(R.id.iv_main_temperature);
		iv_main_bloodpressure =(ImageView)view.findViewById(R.id.iv_main_bloodpressure);
		iv_main_bloodoxygen =(ImageView)view.findViewById(R.id.iv_main_bloodoxygen);
		
		
		
		change_sport_iv =(ImageView)view.findViewById(R.id.change_sport_iv);
		change_sleep_iv =(ImageView)view.findViewById(R.id.change_sleep_iv);
		
		
		
		ll_bg = (RelativeLayout)view.findViewById(R.id.ll_bg);
		ll_main_tab_step =(LinearLayout)view.findViewById(R.id.ll_main_tab_step);
		ll_main_tab_distance =(LinearLayout)view.findViewById(R.id.ll_main_tab_distance);
		ll_main_tab_cal =(LinearLayout)view.findViewById(R.id.ll_main_tab_cal);
		ll_main_tab_cal2 =(LinearLayout)view.findViewById(R.id.ll_main_tab_cal2);
		ll_main_tab_sleep =(LinearLayout)view.findViewById(R.id.ll_main_tab_sleep);
		ll_main_tab_heartrate =(LinearLayout)view.findViewById(R.id.ll_main_tab_heartrate);
		ll_main_tab_temperature =(LinearLayout)view.findViewById(R.id.ll_main_tab_temperature);
		ll_main_tab_bloodpressure =(LinearLayout)view.findViewById(R.id.ll_main_tab_bloodpressure);
		ll_main_tab_bloodoxygen =(LinearLayout)view.findViewById(R.id.ll_main_tab_bloodoxygen);
		change_type_ll=(LinearLayout)view.findViewById(R.id.change_type_ll);
		change_sport_ll=(LinearLayout)view.findViewById(R.id.change_sport_ll);
		change_sleep_ll=(LinearLayout)view.findViewById(R.id.change_sleep_ll);
		main_sport_ll=(LinearLayout)view.findViewById(R.id.main_sport_ll);
		main_sleep_ll=(LinearLayout)view.findViewById(R.id.main_sleep_ll);
		sleep_type_ll=(LinearLayout)view.findViewById(R.id.sleep_type_ll);
		mSleepTasksView = (DupSleepTasksView) view.findViewById(R.id.sleep_tasks_view);
		sleep_layout = (RelativeLayout)view.findViewById(R.id.sleep_layout);
		
		ll_main_tab_step.setOnClickListener(this);
		ll_main_tab_distance.setOnClickListener(this);
		ll_main_tab_cal.setOnClickListener(this);
		ll_main_tab_cal2.setOnClickListener(this);
		ll_main_tab_sleep.setOnClickListener(this);
		ll_main_tab_heartrate.setOnClickListener(this);
		ll_main_tab_temperature.setOnClickListener(this);
		ll_main_tab_bloodpressure.setOnClickListener(this);
		ll_main_tab_bloodoxygen.setOnClickListener(this);
		change_sport_ll.setOnClickListener(this);
		change_sleep_ll.setOnClickListener(this);
		

		// Today's band step count comes from the running data table, with distance and calories
		// derived from it by the activity's helpers. OnNotifyRunningData later overwrites these
		// texts with totals that include the recorded sessions.
		nTodayStepCount =Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, 
				"temp_running_data_step", String.valueOf(0)));
		nTodayDistanceCount = BleFragmentActivity.calcDistance(nTodayStepCount);
		nTodayCalorieCount = BleFragmentActivity.calcCalorie(nTodayStepCount);
		tv_main_step.setText(nTodayStepCount + "");
		tv_main_distance.setText(nTodayDistanceCount + "");
		tv_main_cal.setText(nTodayCalorieCount + "");
		tv_main_cal2.setText(nTodayCalorieCount + "");
		
		getheartdata = (Button) view.findViewById(R.id.getheartdata);
		getTemperaturedata = (Button) view.findViewById(R.id.getTemperaturedata);
		getBloodpressure = (Button) view.findViewById(R.id.getBloodpressure);
		getBloodoxygen = (Button) view.findViewById(R.id.getBloodoxygen);
		// Starts or stops a heart-rate measurement. The button toggles according to the confirmed
		// flag, but the flag itself changes only when the device answers with a switch broadcast.
		getheartdata.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"cur_ble_state", String.valueOf(0)));
				BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
				String address = bleDeviceItem.getBleDeviceAddress();
				// A device must be bound (address present) and connected (state neither 0 nor 1)
				// before any measurement can be switched.
				if (address == null || ble_state == 0 || ble_state == 1) {
					ShowAlertDialog(R.string.app_device_error_not_available);
					return;
				}
				// Only one measurement may run at a time, so a running temperature or pressure
				// test blocks the heart test with an explanation.
				if (b_body_temperature_Start) {
					// show alert dialog info.
					ShowAlertDialog(R.string.testting_body_temperature);
					return;
				}
				if (bBloodPressure) {
					ShowAlertDialog(R.string.bloodpressure_testing);
					return;
				}
				// sensor_type is set before the request so that the success or error broadcast
				// flips the heart panel.
				sensor_type = 1;
				if (bHeartStart) {
					startExcercise(sensor_type, false);
					heartRoundView.endTest();
				}else {
					startExcercise(sensor_type, true);
					// On start the ring is reset to 0 of 200 until the first reading arrives
					// through calcDataHandler.
					heartRoundView.setProgcess(1, 0, 200, 
							R.string.heart_rate_history, "BPM", "", R.color.white);
				}
			}
		});
		// Same sequence for temperature (type 14): connection check, refusal while heart rate or
		// pressure runs, then start or stop; on start the ring is reset to 0 of 47.
		getTemperaturedata.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"cur_ble_state", String.valueOf(0)));
				BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
				String address = bleDeviceItem.getBleDeviceAddress();
				if (address == null || ble_state == 0 || ble_state == 1) {
					ShowAlertDialog(R.string.app_device_error_not_available);
					return;
				}
				if (bHeartStart) {
					// show alert dialog info.
					ShowAlertDialog(R.string.testting_body_heart);
					return;
				}
				if (bBloodPressure) {
					ShowAlertDialog(R.string.bloodpressure_testing);
					return;
				}
				sensor_type = 14;
				if (b_body_temperature_Start) {
					startExcercise(sensor_type, false);
					temperatureRoundView.endTest();
				}else {
					startExcercise(sensor_type, true);	
					temperatureRoundView.setProgcess(14, 0,  47, 
							R.string.temperature_rate_history, "", "", R.color.white);
				}
			}
		});
		
		// Blood pressure (type 4) follows the same pattern; on start the ring shows "-/-" until a
		// reading arrives, and calcDataHandler ends the test after that first reading.
		getBloodpressure.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"cur_ble_state", String.valueOf(0)));
				BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
				String address = bleDeviceItem.getBleDeviceAddress();
				if (address == null || ble_state == 0 || ble_state == 1) {
					ShowAlertDialog(R.string.app_device_error_not_available);
					return;
				}
				if (bHeartStart) {
					// show alert dialog info.
					ShowAlertDialog(R.string.testting_body_heart);
					return;
				}
				if (b_body_temperature_Start) {
					ShowAlertDialog(R.string.testting_body_temperature);
					return;
				}
				sensor_type = 4;
				if (bBloodPressure) {
					startExcercise(sensor_type, false);
					bloodpressureRoundView.endTest();
				}else {
					startExcercise(sensor_type, true);
					bloodpressureRoundView.setBloodPressureProgcess(4, "-/-",
							100, R.string.bloodpressure, "mmHg", "", R.color.white);
				}
			}
		});
		
		// Blood oxygen (type 18) is refused while any of the other three measurements runs; on
		// start the ring shows "--%".
		getBloodoxygen.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"cur_ble_state", String.valueOf(0)));
				BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
				String address = bleDeviceItem.getBleDeviceAddress();
				if (address == null || ble_state == 0 || ble_state == 1) {
					ShowAlertDialog(R.string.app_device_error_not_available);
					return;
				}
				if (bHeartStart) {
					// show alert dialog info.
					ShowAlertDialog(R.string.testting_body_heart);
					return;
				}
				if (b_body_temperature_Start) {
					ShowAlertDialog(R.string.testting_body_temperature);
					return;
				}
				if (bBloodPressure) {
					ShowAlertDialog(R.string.bloodpressure_testing);
					return;
				}
				sensor_type = 18;
				if (bBloodOxygen) {
					startExcercise(sensor_type, false);
					bloodoxygenRoundView.endTest();
				}else {
					startExcercise(sensor_type, true);
					bloodoxygenRoundView.setBloodPressureProgcess(18, "--%",
							100, R.string.bloodoxygen, "SpO2", "", R.color.white);
				}
			}
		});
		
	}
	
	/**
	 * Shows an information dialog whose OK button has an empty listener, so the button only closes
	 * the dialog.
	 */
	private void ShowAlertDialog(int strId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setTitle(R.string.app_info).setMessage(getResources().getString(
				strId)).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
		return;
	}

	/**
	 * Formats today's date the same way as curDate, so the comparison is a plain string match.
	 */
	private boolean isToday(String date) {
		String curDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		return curDate.equalsIgnoreCase(date);
	}
	
	
	
	
	
	// shows the tabs supported by the connected device model
	private void initShowView()
	{
		// Defaults first: the sleep-type row hidden and the sport/sleep switch shown; the model
		// checks below may reverse both.
		sleep_type_ll.setVisibility(View.GONE);
		change_type_ll.setVisibility(View.VISIBLE);
		String ver = mainActivity.getdeviceVersion();
		// Only a version string of exactly 12 characters is inspected; characters 4 to 7 form the
		// model code. For any other version, including null, the tabs keep the layout's visibility
		// apart from the two defaults above.
		if(ver!=null&&ver.length()==12)
		{
			ll_main_tab_cal.setVisibility(View.VISIBLE);
			ll_main_tab_cal2.setVisibility(View.GONE);
			// The code is exactly four characters, so startsWith("W4S_") means it equals "W4S_".
			// This model gets the temperature and sleep tabs, loses pressure and oxygen, and shows
			// the sleep-type row in place of the sport/sleep switch.
			if(ver.substring(4, 8).startsWith("W4S_"))
			{
				ll_main_tab_temperature.setVisibility(View.VISIBLE);
				ll_main_tab_bloodpressure.setVisibility(View.GONE);
				ll_main_tab_bloodoxygen.setVisibility(View.GONE);
				ll_main_tab_sleep.setVisibility(View.VISIBLE);
				sleep_type_ll.setVisibility(View.VISIBLE);
				change_type_ll.setVisibility(View.GONE);
			} else if(Constants.bNormal(ver.substring(4, 8)))
			{
				ll_main_tab_cal.setVisibility(View.INVISIBLE);
				ll_main_tab_cal2.setVisibility(View.VISIBLE);	
				ll_main_tab_sleep.setVisibility(View.INVISIBLE);
				ll_main_tab_temperature.setVisibility(View.GONE);
				ll_main_tab_bloodpressure.setVisibility(View.GONE);
				ll_main_tab_bloodoxygen.setVisibility(View.GONE);	
			}
			else if(ver.substring(4, 8).startsWith("W6S"))
			{
				// A code starting with "W6S" shows blood pressure and hides sleep and temperature;
				// oxygen is shown only for "W6SB" and otherwise made INVISIBLE so the row keeps
				// its spacing.
				ll_main_tab_bloodpressure.setVisibility(View.VISIBLE);
				ll_main_tab_sleep.setVisibility(View.GONE);
				ll_main_tab_temperature.setVisibility(View.GONE);
				if(ver.substring(4, 8).startsWith("W6SB"))
				{
					ll_main_tab_bloodoxygen.setVisibility(View.VISIBLE);
				} else
				{
					ll_main_tab_bloodoxygen.setVisibility(View.INVISIBLE);
				}
				
			} else if(ver.substring(4, 8).startsWith("W7S"))
			{
				// A code starting with "W7S" shows both blood pressure and oxygen and hides sleep
				// and temperature.
				ll_main_tab_bloodpressure.setVisibility(View.VISIBLE);
				ll_main_tab_sleep.setVisibility(View.GONE);
				ll_main_tab_temperature.setVisibility(View.GONE);
				ll_main_tab_bloodoxygen.setVisibility(View.VISIBLE);
				
			}
		}
		
	}
	
	/**
	 * Does nothing here; it is protected so a subclass can react to the error code carried by the
	 * authentication broadcast.
	 */
	protected void onNotifyAuthDevice(int errorCode) {
		return;
	}
    protected void startGetFirmwareUpgradeInfoThread(String fw) {
 		// The HTTP request must not run on the main thread, so it runs on a new thread and its
 		// result comes back through firmwareUpgradeHandler.
 		new Thread(new firmwareUpgradeRunnable(fw)).start();
 	}
    
    
    protected String fwProjectCode;
    protected String hwVer;
    /**
     * The device's firmware version; the server-version branch of the main receiver compares the
     * characters from index 9 on against it.
     */
    protected String fwVer = null;
 	protected String newServerFwVer;
    /**
     * Posts a form with method=bracelet.firmwareupgrade to the URL built from the fw_upgrade_xml
     * resource and the product code, and returns the response body as text. Every failure is
     * printed and yields an empty string.
     */
    private String firmwareUpgrade(String productCode){
    	String content = "";
    	try {
    		String uri = String.format(getString(R.string.fw_upgrade_xml), productCode);
		    HttpPost httpPost = new HttpPost(uri); 
		    ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(); 
		    params.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));
		    httpPost.setEntity(new UrlEncodedFormEntity(params)); 	   
    	    content = EntityUtils.toString(new DefaultHttpClient().execute(httpPost).getEntity());
		} catch (UnsupportedEncodingException e) { 
		     e.printStackTrace(); 
		} catch (ClientProtocolException e) { 
		     e.printStackTrace(); 
		} catch (IOException e) { 
		     e.printStackTrace(); 
		} catch (Exception e) { 
		     e.printStackTrace(); 
		}    
    	
    	return content;
    }
    
	/**
	 * Carries the product code to the background thread and hands the response to the handler in a
	 * Bundle under "result", so the parsing happens on the handler's thread.
	 */
	class firmwareUpgradeRunnable implements Runnable
    {
    	String fw;
		firmwareUpgradeRunnable( String fw )
    	{
    		this.fw = fw;    		
    	}
		@Override
		public void run() {
			String content = firmwareUpgrade( fw );
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("result", content);
			msg.setData(bundle);
			firmwareUpgradeHandler.sendMessage(msg);
		}    	
    }
	/**
	 * Created with the fragment, so handleMessage runs on the looper of the thread that built it.
	 * It expects a JSON object with an "updateInfo" object holding string "versionCode" and
	 * "fwUrl" fields, and rebroadcasts them with errorCode 0. An empty or malformed result throws
	 * JSONException, which is printed, and nothing is sent.
	 */
	Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {
	@Override
	public boolean handleMessage(Message msg) { 
        String result = msg.getData().getString("result");

        try {
			try {
				JSONObject jsonObject = new JSONObject(result);				
				jsonObject = jsonObject.getJSONObject("updateInfo");
			    String versionCode = (String) jsonObject.get("versionCode");
			    String url = (String) jsonObject.get("fwUrl");
			    
			    Intent intent = new Intent("rungps.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage");
	        	intent.putExtra("errorCode", 0);
	        	intent.putExtra("firmwareVer", versionCode);
	        	intent.putExtra("url", url);
	        	mainActivity.sendBroadcast(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        } catch (Exception e) { 
	           e.printStackTrace(); 
	    }
         
        return true; 
      } 
    }); 
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		BleFragmentActivity mainActivtiy = (BleFragmentActivity)getActivity();
		if( mainActivtiy == null ) return;
		
		mainActivtiy.unregisterReceiver(receiver);
		mainActivtiy.unregisterReceiver(receiver_getdeviceVersion);
		mainActivtiy.unregisterReceiver(receiver_heart);
		if (updateReceiverRegistered)
			mainActivtiy.unregisterReceiver(mUpdateReceiver);
	}
	/**
	 * Set-time handshake flags: the auto-sync runnable syncs only if the set-time broadcast has
	 * not arrived first, and that broadcast is honoured only if the runnable has not already timed
	 * out.
	 */
	private boolean isSetDeviceTimeout = false;
	private boolean isSetDevicetimesuccess = false;
	/**
	 * Refreshed from the database on each pull-to-refresh and from every state broadcast through
	 * onNotifyBleState.
	 */
	private int bleConnectState = 0;
	/**
	 * Acts as the timeout path: if setting the device time has not succeeded, it marks the timeout
	 * and starts a manual history sync anyway.
	 */
	Runnable autoSyncRunnable = new Runnable(){
		@Override
		public void run() {
			if(isSetDevicetimesuccess)return;
			isSetDeviceTimeout = true;
			mainActivity.syncHistoryDataManual(true);
		}
	};
	
	Runnable autoSyncRunnableSetTimeSuccess = new Runnable(){
		@Override
		public void run() {
		}
	};
	
	/**
	 * Chooses which total the main ring shows in OnNotifyRunningData: steps, distance or calories.
	 * The tab clicks set it.
	 */
	protected Integer curSportFlag = SportAttr.SPORT_FLAG_STEP;
	/**
	 * Running flags for the four measurements. They become true only when the device confirms a
	 * start, and go back to false on a confirmed stop, a disconnect, or after the single blood
	 * pressure reading.
	 */
	private boolean bHeartStart = false;
    private boolean b_body_temperature_Start = false;
    private boolean bBloodPressure = false;
    private boolean bBloodOxygen = false;
    
	/**
	 * Turns the device's answers to startExcercise into UI state, turns readings into handler
	 * messages, and mirrors switches made on the band itself.
	 */
	BroadcastReceiver receiver_heart = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String actionStr = intent.getAction();
        	if (actionStr.equals("rungps.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS")) {
        		// Acts only when a dialog exists, that is after this fragment asked for the switch
        		// while attached. Switch results arriving without one change no flags.
        		if( operatingDialog != null ) {
        			operatingDialog.hide();
        			operatingDialog.dismiss();
        			switch(sensor_type){
        			case 1:
        				// The flag still holds the state from before the switch, so true means
        				// this was a stop: the button goes back to its start label. Otherwise the
        				// label becomes stop and the ring animation starts if it is not already
        				// running.
        				if (bHeartStart) {
        					getheartdata.setText(R.string.heart_start_bt);
        				}else {
        					getheartdata.setText(R.string.heart_stop_bt);
        					if (!heartRoundView.getThreadState()) {
        						heartRoundView.startTest();
							}
        					
        				}
        				// The toggle is the only place a confirmed start or stop changes the flag;
        				// with a duplicate success broadcast the flag would flip twice.
        				bHeartStart = !bHeartStart;
        				break;
        			case 14:
        				if (b_body_temperature_Start) {
        					getTemperaturedata.setText(R.string.heart_start_bt);
        				}else {
        					getTemperaturedata.setText(R.string.heart_stop_bt);
        					if (!temperatureRoundView.getThreadState()) {
        						temperatureRoundView.startTest();
							}
        				}
        				b_body_temperature_Start = !b_body_temperature_Start;
        				break;
        			case 4:
        				// The pressure and oxygen cases also end the ring test on stop; the heart
        				// and temperature rings were already ended by their button handlers.
        				if (bBloodPressure) {
        					getBloodpressure.setText(R.string.heart_start_bt);
        					bloodpressureRoundView.endTest();
        				}else {
        					getBloodpressure.setText(R.string.heart_stop_bt);
        					if (!bloodpressureRoundView.getThreadState()) {
        						bloodpressureRoundView.startTest();
							}
        				}
        				bBloodPressure = !bBloodPressure;
        				break;
        			case 18:
        				if (bBloodOxygen) {
        					getBloodoxygen.setText(R.string.heart_start_bt);
        					bloodoxygenRoundView.endTest();
        				}else {
        					getBloodoxygen.setText(R.string.heart_stop_bt);
        					if (!bloodoxygenRoundView.getThreadState()) {
        						bloodoxygenRoundView.startTest();
							}
        				}
        				bBloodOxygen = !bBloodOxygen;
        				break;
        			}
        		}
        	}else if(actionStr.equals(".ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR")){
    			// On failure the dialog closes and an error is shown; its OK button asks for a
    			// start of the same sensor_type again.
    			if( operatingDialog != null ) {
    				operatingDialog.hide();
    				operatingDialog.dismiss();
    				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setTitle(R.string.app_info).
        					setMessage( getResources().getString(R.string.action_switch_sensor_heart_mode_error)).
        					setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int which) {
    								startExcercise(sensor_type, true);								
    							}
    						});
    				builder.show();
    			}
        	}else if(actionStr.equals("rungps.ACTION_NOTIFY_SENSOR_DATA")) {
        		// Missing extras default to type 1 and reading 0.
        		int type = intent.getIntExtra("sensorType", 1);
        		int sensorData = intent.getIntExtra("sensorData", 0);
        		int sensorDataMin = intent.getIntExtra("sensorDataMin", 0);
        		// The reported type replaces sensor_type, so the handler's stale-type check below
        		// compares the type against itself and passes.
        		sensor_type = type;
                
        		// A zero reading is dropped before reaching the handler, so zeros are never shown
        		// or saved from this path.
        		if (sensorData == 0) {
        			return;
        		}
        		Bundle bundle = new Bundle();
        		bundle.putInt("sensorData", sensorData);
        		bundle.putInt("sensorDataMin", sensorDataMin);
        		// what = 2 marks a sensor reading; the type travels boxed in obj and the two
        		// values travel in the Bundle.
        		Message msg = Message.obtain();
        		msg.obj = type;
        		msg.what = 2;
        		msg.setData(bundle);
        		calcDataHandler.sendMessage(msg);
        	}else if(actionStr.equals("DevcieControlAppHeartSwitch")) {
        		// Mirrors a start or stop done on the band itself; sensorData 0 means stopped,
        		// anything else means started.
        		int sensor_data = intent.getIntExtra("sensorData", 0);
        		int sensorType = intent.getIntExtra("sensorType", 1);
        		// Ignored while the activity reports this fragment as the current one.
        		if(mainActivity != null && mainActivity.getmCurFragmentName().equalsIgnoreCase("PremierMainFragment")) {
        			return;
        		}
        		
        		if (sensor_data == 0) {
        			// stop to return
        			switch(sensorType){
						case 1:
    	    				if(bHeartStart) {
    	    					heartRoundView.endTest();
    	    					getheartdata.setText(R.string.heart_start_bt);
    	    				}else {
    	    					getheartdata.setText(R.string.heart_stop_bt);
    	    				}
    	    				bHeartStart = !bHeartStart;
    	    				break;
    	    			case 14:
    	    				if(b_body_temperature_Start) {
    	    					temperatureRoundView.endTest();
    	    					getTemperaturedata.setText(R.string.heart_start_bt);
    	    				}else {
    	    					getTemperaturedata.setText(R.string.heart_stop_bt);
    	    				}
    	    				b_body_temperature_Start = !b_body_temperature_Start;
    	    				break;
    	    			case 18:
    	    				if (bBloodOxygen) {
    	    					bloodoxygenRoundView.endTest();
    	    					getBloodoxygen.setText(R.string.heart_start_bt);
							}else {
								getBloodoxygen.setText(R.string.heart_stop_bt);
							}
    	    				bBloodOxygen = !bBloodOxygen;
    						break;
    	    			case 4:
    	    				if (bBloodPressure) {
    	    					bloodpressureRoundView.endTest();
    	    					getBloodpressure.setText(R.string.heart_start_bt);
							}else {
								getBloodpressure.setText(R.string.heart_stop_bt);
							}
    	    				bBloodPressure = !bBloodPressure;
    						break;
    				}
        		}else {
        			// start to return
	        		switch(sensorType){
						// For a start from the band the same flip happens; the heart ring is not
						// ended here, while the other three end their rings when the flag was
						// already true.
						case 1:	       				
	        				if(bHeartStart) {
	        					getheartdata.setText(R.string.heart_start_bt);
	        				}else {
	        					getheartdata.setText(R.string.heart_stop_bt);
	        				}
	        				bHeartStart = !bHeartStart;
	        				break;
	        			case 14:
	        				if(b_body_temperature_Start) {
	        					temperatureRoundView.endTest();
	        					getTemperaturedata.setText(R.string.heart_start_bt);
	        				}else {
	        					getTemperaturedata.setText(R.string.heart_stop_bt);
	        				}
	        				b_body_temperature_Start = !b_body_temperature_Start;
	        				break;
	        			case 4:
	        				if (bBloodPressure) {
	        					bloodpressureRoundView.endTest();
	        					getBloodpressure.setText(R.string.heart_start_bt);
	        				}else {
	        					getBloodpressure.setText(R.string.heart_stop_bt);
	        				}
		    				bBloodPressure = !bBloodPressure;
	        				break;
	        			case 18:
	        				if (bBloodOxygen) {
	        					bloodoxygenRoundView.endTest();
	        					getBloodoxygen.setText(R.string.heart_start_bt);
	        				}else {
	        					getBloodoxygen.setText(R.string.heart_stop_bt);
	        				}
	        				bBloodOxygen = !bBloodOxygen;
	        				break;	
					}
	        		
        		}
        	}
        }
	};
	/**
	 * Runs on the main thread, where the broadcast receiver posts it, and applies one sensor
	 * reading to the ring, the tile text and the database.
	 */
	@SuppressLint("HandlerLeak")
	private Handler calcDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
			BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			if(bleDeviceItem.getBleDeviceAddress()!= null)
			{
				bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
			}
			if (msg.what == 2) {				
				// Unboxes the type the receiver stored; only messages with what 2 are handled.
				int type = (Integer)msg.obj;
				int data = msg.getData().getInt("sensorData");
				int dataMin = msg.getData().getInt("sensorDataMin");
				// Drops a reading whose type no longer matches the current measurement.
				if (sensor_type != type) {
					return;
				}
				switch(sensor_type){
				case 1:
					Data_Heart = String.valueOf(data);
					// The ring follows readings only while the heart test is confirmed running;
					// the tile text and the saved history update for every reading.
					if (bHeartStart) {		       				
						heartRoundView.setProgcess(1, data, 220, 
								R.string.heart_rate_history, "BPM", "", R.color.white);
					}
					tv_main_heartrate.setText(Data_Heart);
					tv_main_heartrate_unit.setText("BPM");
					saveToDb(1,Data_Heart,"0");
    				break;
    			case 14:
    				// The reading is in tenths, so 372 shows as "37.2" on the tile; the ring
    				// receives the raw value against 220.
    				Data_Temperature = String.valueOf(data);
    				if (b_body_temperature_Start) {
    					temperatureRoundView.setProgcess(14, data,  220, 
        						R.string.temperature_rate_history, "", "", R.color.white);
					}
    				
    				double temperature = Integer.parseInt(Data_Temperature);
    				tv_main_temperature.setText(temperatureFormat.format(temperature * 0.1));
    				tv_main_temperature_unit.setText("℃");
    				saveToDb(14,Data_Temperature,"0");
    				break;
    			case 4:
    				// Blood pressure is a single reading: after the first value the ring shows
    				// "data/dataMin", the test ends and the flag and button reset here without
    				// waiting for a device stop.
    				if (bBloodPressure) {
						bloodpressureRoundView.setBloodPressureProgcess(4, data+"/"+dataMin,
								220, R.string.bloodpressure, "mmHg", "", R.color.white);						
						//stop bloodpressure for one time detection.
						bloodpressureRoundView.endTest();
						bBloodPressure = false;
						getBloodpressure.setText(R.string.heart_start_bt);
					}
    				// Shown as "data/dataMin" and saved as type 17 with both numbers, matching the
    				// 4/17 pair initUI reads back.
    				tv_main_bloodpressure.setText(data+"/"+dataMin);
    				tv_main_bloodpressure_unit.setText("mmHg");

    				//insert data into database
    				saveToDb(17,String.valueOf(data),String.valueOf(dataMin));
    				break;
    			case 18:    				
    				if (bBloodOxygen) {
						// Oxygen is shown with a percent sign, for example 97 becomes "97%", and
						// saved as type 18.
						bloodoxygenRoundView.setBloodPressureProgcess(18, data+"%",
								100, R.string.bloodoxygen, "SpO2", "", R.color.white);
					}
    				tv_main_bloodoxygen.setText(data+"%");
    				
    				//insert data into database
    				saveToDb(18,String.valueOf(data),"0");
    				break;
    			}
			}
		};
	};
	/**
	 * Writes one health reading for the current user and device. Both strings must be integer
	 * text, since parseInt throws otherwise; dataMin is "0" for single-value types.
	 */
	private void saveToDb(int sensorType,String data,String dataMin) {
		// A null or "0" reading is not stored, so an empty measurement leaves no history row.
		if (data!=null&&!data.equals("0")) {
			int type = sensorType;
			int dataValue = Integer.parseInt(data);
			int integerValue = Integer.parseInt(dataMin);
			String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
			BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			String macId = "";
			if(bleDeviceItem.getBleDeviceAddress()!= null)
			{
				macId =   bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
			}
			IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(iBraceletplusHelper, dataValue, integerValue,
					1, type, userId, macId);
			// Both cached strings return to "0" after any save, whatever type was written.
			Data_Heart = "0";
			Data_Temperature = "0";
		}
	}
	/**
	 * The last heart and temperature readings as text, set in calcDataHandler and cleared to "0"
	 * by saveToDb.
	 */
	private String Data_Heart = "0";
	private String Data_Temperature = "0";
	
	/**
	 * Logs the version broadcast when this fragment is current; the sport-fetch success and
	 * failure branches return without changing anything.
	 */
	BroadcastReceiver receiver_getdeviceVersion=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if(action.equals("rungpsACTION_NOTIFY_GET_DEVICEVERSION")) {
				if(mainActivity != null && mainActivity.getmCurFragmentName().equalsIgnoreCase("PremierMainFragment")) {
					Log.i("BroadcastReceiver=", "get receiver_getdeviceVersion isPremierMainFragment");
					return;
				}
			}else if(action.equals("rungpsACTION_SPORT_GET_SUCCESS")){
				if(mainActivity != null && mainActivity.getmCurFragmentName().equalsIgnoreCase("PremierMainFragment")) {
					return;
				}			
			}else if(action.equals("rungpsACTION_SPORT_GET_FAILURE")){
				return;
			}
		}
	};
    
    /**
     * Today's band-only totals, set in initUI from the stored step count.
     */
    private int nTodayStepCount;
    private int nTodayDistanceCount;
    private int nTodayCalorieCount;
    @SuppressLint("SimpleDateFormat")
    private int curTestType = 1;
    /**
     * Set by the sport/sleep switch: true after the sport side is chosen, false after sleep.
     */
    private boolean isShowSport=true;

	@Override
	public void onDestroy() {
		// Asks the device to stop any measurement still running, so it does not keep measuring
		// once the screen is gone.
		if (b_body_temperature_Start || bHeartStart || bBloodPressure || bBloodOxygen) {
			startExcercise(sensor_type, false);
		}
		super.onDestroy();
	}

    /**
     * Leaving a running measurement for a sport or sleep view stops it on the device, and choosing
     * a different health tab stops it too. The tab's own view update follows in the last switch.
     */
    @Override
	public void onClick(View view) {
    	// Sport, distance, calorie and sleep views cannot show a measurement, so a running one is
    	// stopped when they are chosen.
    	if (b_body_temperature_Start||bHeartStart||bBloodPressure||bBloodOxygen) {
			switch (view.getId()) {
			case R.id.ll_main_tab_step:
			case R.id.ll_main_tab_distance:
			case R.id.ll_main_tab_cal:
			case R.id.ll_main_tab_cal2:
			case R.id.ll_main_tab_sleep:
			case R.id.change_sport_ll:
			case R.id.change_sleep_ll:
				startExcercise(sensor_type, false);
				break;
			default:
				break;
			}
		}
    	// The temperature test is stopped only for the other health tabs, but its ring animation
    	// ends on any click while it runs; the flag itself changes when the device confirms.
    	if (b_body_temperature_Start) {
			switch (view.getId()) {
			case R.id.ll_main_tab_heartrate:
			case R.id.ll_main_tab_bloodpressure:	
			case R.id.ll_main_tab_bloodoxygen:
				startExcercise(sensor_type, false);
				break;
			default:
				break;
			}
			temperatureRoundView.endTest();
    	}
    	// Heart rate: stopped for the temperature, pressure and oxygen tabs, and its animation
    	// ends on any click while running.
    	if (bHeartStart) {
			switch (view.getId()) {
			case R.id.ll_main_tab_temperature:
			case R.id.ll_main_tab_bloodpressure:	
			case R.id.ll_main_tab_bloodoxygen:
				startExcercise(sensor_type, false);
				break;
			default:
				break;
			}
			heartRoundView.endTest();
		}
    	// Blood pressure: same rule with its own tab excluded.
    	if (bBloodPressure) {
			switch (view.getId()) {
			case R.id.ll_main_tab_temperature:
			case R.id.ll_main_tab_heartrate:	
			case R.id.ll_main_tab_bloodoxygen:
				startExcercise(sensor_type, false);
				break;
			default:
				break;
			}
			bloodpressureRoundView.endTest();
		}
    	// Blood oxygen: same rule with its own tab excluded.
    	if (bBloodOxygen) {
			switch (view.getId()) {
			case R.id.ll_main_tab_temperature:
			case R.id.ll_main_tab_heartrate:	
			case R.id.ll_main_tab_bloodpressure:
				startExcercise(sensor_type, false);
				break;
			default:
				break;
			}
			bloodoxygenRoundView.endTest();
		}
		switch (view.getId()) {
		// Sport side: highlights the sport switch, shows the sport row with the step tab pressed,
		// and redraws the ring for steps. All measurement buttons and rings are hidden.
		case R.id.change_sport_ll:
			isShowSport=true;
			change_sport_tx.setTextColor(getResources().getColor(R.color.white));
			change_sleep_tx.setTextColor(getResources().getColor(R.color.white_50));
			change_sport_iv.setVisibility(View.VISIBLE);
			change_sleep_iv.setVisibility(View.INVISIBLE);
			main_sleep_ll.setVisibility(View.GONE);
			main_sport_ll.setVisibility(View.VISIBLE);
			
			ll_bg.setBackground(getResources().getDrawable(R.drawable.main_step_bg));				
			iv_main_step.setImageResource(R.drawable.main_step_press);
			iv_main_distance.setImageResource(R.drawable.main_distance);
			iv_main_cal.setImageResource(R.drawable.main_cal);
			iv_main_cal2.setImageResource(R.drawable.main_cal);
			iv_main_heartrate.setImageResource(R.drawable.main_heart);
			iv_main_sleep.setImageResource(R.drawable.main_sleep);
			iv_main_temperature.setImageResource(R.drawable.main_temperature);
			iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
			curSportFlag = SportAttr.SPORT_FLAG_STEP;
			OnNotifyRunningData();
			stepRoundView.setVisibility(View.VISIBLE);
			sleep_layout.setVisibility(View.GONE);
			getheartdata.setVisibility(View.GONE);
			getTemperaturedata.setVisibility(View.GONE);
			getBloodpressure.setVisibility(View.GONE);
			getBloodoxygen.setVisibility(View.GONE);
			heartRoundView.setVisibility(View.GONE);
			temperatureRoundView.setVisibility(View.GONE);
			bloodpressureRoundView.setVisibility(View.GONE);
			bloodoxygenRoundView.setVisibility(View.GONE);
			break;
		// Sleep side: highlights the sleep switch, shows the sleep row and chart and hides the
		// step ring; the chart is rebuilt from the database for curDate.
		case R.id.change_sleep_ll:
			isShowSport=false;
			change_sport_tx.setTextColor(getResources().getColor(R.color.white_50));
			change_sleep_tx.setTextColor(getResources().getColor(R.color.white));
			change_sport_iv.setVisibility(View.INVISIBLE);
			change_sleep_iv.setVisibility(View.VISIBLE);
			main_sleep_ll.setVisibility(View.VISIBLE);
			main_sport_ll.setVisibility(View.GONE);
			
			ll_bg.setBackground(getResources().getDrawable(R.drawable.main_sleep_bg));
			iv_main_step.setImageResource(R.drawable.main_step);
			iv_main_distance.setImageResource(R.drawable.main_distance);
			iv_main_cal.setImageResource(R.drawable.main_cal);
			iv_main_cal2.setImageResource(R.drawable.main_cal);
			iv_main_heartrate.setImageResource(R.drawable.main_heart);
			iv_main_sleep.setImageResource(R.drawable.main_sleep_press);
			iv_main_temperature.setImageResource(R.drawable.main_temperature);
			iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
			sleep_layout.setVisibility(View.VISIBLE);
			stepRoundView.setVisibility(View.GONE);
			getheartdata.setVisibility(View.GONE);
			getTemperaturedata.setVisibility(View.GONE);
			getBloodpressure.setVisibility(View.GONE);
			getBloodoxygen.setVisibility(View.GONE);
			heartRoundView.setVisibility(View.GONE);
			temperatureRoundView.setVisibility(View.GONE);
			bloodpressureRoundView.setVisibility(View.GONE);
			bloodoxygenRoundView.setVisibility(View.GONE);
			initSleepChart(curDate);
			break;
		// Step tab: step icon pressed, step background, ring redrawn for steps, sleep chart and
		// measurement controls hidden.
		case R.id.ll_main_tab_step:
			ll_bg.setBackground(getResources().getDrawable(R.drawable.main_step_bg));				
			iv_main_step.setImageResource(R.drawable.main_step_press);
			iv_main_distance.setImageResource(R.drawable.main_distance);
			iv_main_cal.setImageResource(R.drawable.main_cal);
			iv_main_cal2.setImageResource(R.drawable.main_cal);
			iv_main_heartrate.setImageResource(R.drawable.main_heart);
			iv_main_sleep.setImageResource(R.drawable.main_sleep);
			iv_main_temperature.setImageResource(R.drawable.main_temperature);
			iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
			iv_main_bloodoxygen.setImageResource(R.drawable.main_bloodoxygen);
			curSportFlag = SportAttr.SPORT_FLAG_STEP;
			OnNotifyRunningData();
			stepRoundView.setVisibility(View.VISIBLE);
			sleep_layout.setVisibility(View.GONE);
			getheartdata.setVisibility(View.GONE);
			getTemperaturedata.setVisibility(View.GONE);
			getBloodpressure.setVisibility(View.GONE);
			getBloodoxygen.setVisibility(View.GONE);
			heartRoundView.setVisibility(View.GONE);
			temperatureRoundView.setVisibility(View.GONE);
			bloodpressureRoundView.setVisibility(View.GONE);
			bloodoxygenRoundView.setVisibility(View.GONE);
			break;
		// Distance tab: same layout as steps, but the ring is redrawn for distance.
		case R.id.ll_main_tab_distance:
			ll_bg.setBackground(getResources().getDrawable(R.drawable.main_distance_bg));	
			iv_main_step.setImageResource(R.drawable.main_step);
			iv_main_distance.setImageResource(R.drawable.main_distance_press);
			iv_main_cal.setImageResource(R.drawable.main_cal);
			iv_main_cal2.setImageResource(R.drawable.main_cal);
			iv_main_heartrate.setImageResource(R.drawable.main_heart);
			iv_main_sleep.setImageResource(R.drawable.main_sleep);
			iv_main_temperature.setImageResource(R.drawable.main_temperature);
			iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
			iv_main_bloodoxygen.setImageResource(R.drawable.main_bloodoxygen);
			curSportFlag = SportAttr.SPORT_FLAG_DISTANCE;
			OnNotifyRunningData();
			stepRoundView.setVisibility(View.VISIBLE);
			sleep_layout.setVisibility(View.GONE);
			getheartdata.setVisibility(View.GONE);
			getTemperaturedata.setVisibility(View.GONE);
			getBloodpressure.setVisibility(View.GONE);
			getBloodoxygen.setVisibility(View.GONE);
			heartRoundView.setVisibility(View.GONE);
			temperatureRoundView.setVisibility(View.GONE);
			bloodpressureRoundView.setVisibility(View.GONE);
			bloodoxygenRoundView.setVisibility(View.GONE);
			break;
		// Both calorie tabs behave the same; initShowView leaves only one of them visible,
		// depending on the device model.
		case R.id.ll_main_tab_cal:
		case R.id.ll_main_tab_cal2:
			ll_bg.setBackground(getResources().getDrawable(R.drawable.main_calor_bg));	
			iv_main_step.setImageResource(R.drawable.main_step);
			iv_main_distance.setImageResource(R.drawable.main_distance);
			iv_main_cal.setImageResource(R.drawable.main_cal_press);
			iv_main_cal2.setImageResource(R.drawable.main_cal_press);
			iv_main_heartrate.setImageResource(R.drawable.main_heart);
			iv_main_sleep.setImageResource(R.drawable.main_sleep);
			iv_main_temperature.setImageResource(R.drawable.main_temperature);
			iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
			iv_main_bloodoxygen.setImageResource(R.drawable.main_bloodoxygen);
			curSportFlag = SportAttr.SPORT_FLAG_CALORIE;
			OnNotifyRunningData();
			sleep_layout.setVisibility(View.GONE);
			stepRoundView.setVisibility(View.VISIBLE);
			getheartdata.setVisibility(View.GONE);
			getTemperaturedata.setVisibility(View.GONE);
			getBloodpressure.setVisibility(View.GONE);
			getBloodoxygen.setVisibility(View.GONE);
			heartRoundView.setVisibility(View.GONE);
			temperatureRoundView.setVisibility(View.GONE);
			bloodpressureRoundView.setVisibility(View.GONE);
			bloodoxygenRoundView.setVisibility(View.GONE);
			break;
		// Sleep tab: shows the sleep chart in place of the ring and rebuilds it for curDate.
		case R.id.ll_main_tab_sleep:
			ll_bg.setBackground(getResources().getDrawable(R.drawable.main_sleep_bg));	
			iv_main_step.setImageResource(R.drawable.main_step);
			iv_main_distance.setImageResource(R.drawable.main_distance);
			iv_main_cal.setImageResource(R.drawable.main_cal);
			iv_main_cal2.setImageResource(R.drawable.main_cal);
			iv_main_heartrate.setImageResource(R.drawable.main_heart);
			iv_main_sleep.setImageResource(R.drawable.main_sleep_press);
			iv_main_temperature.setImageResource(R.drawable.main_temperature);
			iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
			iv_main_bloodoxygen.setImageResource(R.drawable.main_bloodoxygen);
			sleep_layout.setVisibility(View.VISIBLE);
			stepRoundView.setVisibility(View.GONE);
			getheartdata.setVisibility(View.GONE);
			getTemperaturedata.setVisibility(View.GONE);
			getBloodpressure.setVisibility(View.GONE);
			getBloodoxygen.setVisibility(View.GONE);
			heartRoundView.setVisibility(View.GONE);
			temperatureRoundView.setVisibility(View.GONE);
			bloodpressureRoundView.setVisibility(View.GONE);
			bloodoxygenRoundView.setVisibility(View.GONE);
			initSleepChart(curDate);
			break;
		// Heart tab: shows only the heart ring and its start/stop button; the measurement itself
		// starts from that button.
		case R.id.ll_main_tab_heartrate:
			ll_bg.setBackground(getResources().getDrawable(R.drawable.main_heart_bg));				
			iv_main_step.setImageResource(R.drawable.main_step);
			iv_main_distance.setImageResource(R.drawable.main_distance);
			iv_main_cal.setImageResource(R.drawable.main_cal);
			iv_main_cal2.setImageResource(R.drawable.main_cal);
			iv_main_heartrate.setImageResource(R.drawable.main_heart_press);
			iv_main_sleep.setImageResource(R.drawable.main_sleep);
			iv_main_temperature.setImageResource(R.drawable.main_temperature);
			iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
			iv_main_bloodoxygen.setImageResource(R.drawable.main_bloodoxygen);
			sleep_layout.setVisibility(View.GONE);
			stepRoundView.setVisibility(View.GONE);
			heartRoundView.setVisibility(View.VISIBLE);
			temperatureRoundView.setVisibility(View.GONE);
			bloodpressureRoundView.setVisibility(View.GONE);
			bloodoxygenRoundView.setVisibility(View.GONE);
			curTestType = 1;
			getheartdata.setVisibility(View.VISIBLE);
			getTemperaturedata.setVisibility(View.GONE);
			getBloodpressure.setVisibility(View.GONE);
			getBloodoxygen.setVisibility(View.GONE);
			break;
		// Temperature tab: shows only the temperature ring and its button.
		case R.id.ll_main_tab_temperature:
			ll_bg.setBackground(getResources().getDrawable(R.drawable.main_temperature_bg));				
			iv_main_step.setImageResource(R.drawable.main_step);
			iv_main_distance.setImageResource(R.drawable.main_distance);
			iv_main_cal.setImageResource(R.drawable.main_cal);
			iv_main_cal2.setImageResource(R.drawable.main_cal);
			iv_main_heartrate.setImageResource(R.drawable.main_heart);
			iv_main_sleep.setImageResource(R.drawable.main_sleep);
			iv_main_temperature.setImageResource(R.drawable.main_temperature_press);
			iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
			iv_main_bloodoxygen.setImageResource(R.drawable.main_bloodoxygen);
			sleep_layout.setVisibility(View.GONE);
			stepRoundView.setVisibility(View.GONE);
			heartRoundView.setVisibility(View.GONE);
			temperatureRoundView.setVisibility(View.VISIBLE);
			bloodpressureRoundView.setVisibility(View.GONE);
			bloodoxygenRoundView.setVisibility(View.GONE);
			curTestType = 14;
			getheartdata.setVisibility(View.GONE);
			getBloodpressure.setVisibility(View.GONE);
			getBloodoxygen.setVisibility(View.GONE);
			getTemperaturedata.setVisibility(View.VISIBLE);
			break;
		// Blood pressure tab: shows only the pressure ring and its button.
		case R.id.ll_main_tab_bloodpressure:
			ll_bg.setBackground(getResources().getDrawable(R.drawable.main_bloodpressure_bg));				
			iv_main_step.setImageResource(R.drawable.main_step);
			iv_main_distance.setImageResource(R.drawable.main_distance);
			iv_main_cal.setImageResource(R.drawable.main_cal);
			iv_main_cal2.setImageResource(R.drawable.main_cal);
			iv_main_heartrate.setImageResource(R.drawable.main_heart);
			iv_main_sleep.setImageResource(R.drawable.main_sleep);
			iv_main_temperature.setImageResource(R.drawable.main_temperature);
			iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure_press);
			iv_main_bloodoxygen.setImageResource(R.drawable.main_bloodoxygen);
			sleep_layout.setVisibility(View.GONE);
			stepRoundView.setVisibility(View.GONE);
			heartRoundView.setVisibility(View.GONE);
			temperatureRoundView.setVisibility(View.GONE);
			bloodpressureRoundView.setVisibility(View.VISIBLE);
			bloodoxygenRoundView.setVisibility(View.GONE);
			curTestType = 4;
			getheartdata.setVisibility(View.GONE);
			getTemperaturedata.setVisibility(View.GONE);
			getBloodoxygen.setVisibility(View.GONE);
			getBloodpressure.setVisibility(View.VISIBLE);
			break;
		// Blood oxygen tab: shows only the oxygen ring and its button.
		case R.id.ll_main_tab_bloodoxygen:
			ll_bg.setBackground(getResources().getDrawable(R.drawable.main_bloodoxygen_bg));				
			iv_main_step.setImageResource(R.drawable.main_step);
			iv_main_distance.setImageResource(R.drawable.main_distance);
			iv_main_cal.setImageResource(R.drawable.main_cal);
			iv_main_cal2.setImageResource(R.drawable.main_cal);
			iv_main_heartrate.setImageResource(R.drawable.main_heart);
			iv_main_sleep.setImageResource(R.drawable.main_sleep);
			iv_main_temperature.setImageResource(R.drawable.main_temperature);
			iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
			iv_main_bloodoxygen.setImageResource(R.drawable.main_bloodoxygen_press);
			sleep_layout.setVisibility(View.GONE);
			stepRoundView.setVisibility(View.GONE);
			heartRoundView.setVisibility(View.GONE);
			temperatureRoundView.setVisibility(View.GONE);
			bloodpressureRoundView.setVisibility(View.GONE);
			bloodoxygenRoundView.setVisibility(View.VISIBLE);
			curTestType = 18;
			getheartdata.setVisibility(View.GONE);
			getTemperaturedata.setVisibility(View.GONE);
			getBloodpressure.setVisibility(View.GONE);
			getBloodoxygen.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	// builds the sleep chart for the night ending on the given day (noon to noon)
	private void initSleepChart(String curDate) {
		// If the date cannot be parsed, the chart falls back to the current moment.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate_date = new Date();
		try {
			curDate_date = date.parse(curDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar c = Calendar.getInstance();
		c.setTime(curDate_date);
		// The window starts the day before at 11:59:00 and ends 24 hours later, so one night falls
		// inside a single window.
		c.add(Calendar.DATE, -1);
		String yestoday_date = date.format(c.getTime());
		String start_date = yestoday_date + " 11:59:00";
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		//起始时间
		Date dt1=sf.parse(start_date, new ParsePosition(0)); 
		// 60 * 60 * 24 * 1000L is one day in milliseconds (86,400,000); the long suffix keeps the
		// product out of int overflow.
		Date dt2 = new Date(dt1.getTime() + 60 * 60 * 24 * 1000L);
		String end_date = sf.format(dt2);
		
        String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String macId = "";
		if(bleDeviceItem.getBleDeviceAddress()!= null)
		{
			macId = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}
		HashMap<String, SportHistoryItem> sportHistoryItems = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history", 
				userId, macId, 1024, start_date, end_date).getAlHistoryItem();
		sportHistoryItems.entrySet().iterator();
		// 144 slots of 10 minutes cover 24 hours, counted from noon.
		SleepItem[] sleepItems = new SleepItem[12*12];
		SimpleDateFormat sdf_date=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		String startTimeStr = this.getResources().getString(R.string.sleep_starttime);
		String endTimeStr = this.getResources().getString(R.string.sleep_endtime);
		Calendar add_start_c = null;
		int index = 0;
		// Keys start with "yyyy-MM-dd HH:mm", so sorting them as strings puts the records in time
		// order and the first and last entries give the sleep start and end.
		Object startDate[] = sportHistoryItems.keySet().toArray();
		Arrays.sort(startDate);
		int w4s_light = 0;
		int w4s_mid = 0;
		int w4s_deep = 0;
		int w4s_high = 0;
		int w4s_total_sleep = 0;
		Calendar add_end_c = null;
		for (Object inx : startDate) {
			// The token after the first space is the time of day, split into hours and minutes.
			String yyyy_mm_dd = inx.toString().split(" ")[1];
			String[] hh_mm_ss = yyyy_mm_dd.split(":");
			int hours = Integer.valueOf(hh_mm_ss[0]);
			int mins = Integer.valueOf(hh_mm_ss[1]);
			// slot index in 10 minute steps, starting at noon
			int inx_sleep = 0;
			// Times from noon map to the first half of the array and times before noon to the
			// second. For example, 23:40 gives (23-12)*6+40/10 = 70, and 03:20 gives
			// (3+12)*6+20/10 = 92.
			if (hours>=12) {
				hours -= 12;
				inx_sleep = hours*6+mins/10;
			} else if(hours>12){
			} else {
				hours += 12;
				inx_sleep = hours*6+mins/10;
			}
			// Steps per 10-minute record set the level: over 30 counts as awake (type 1), 21 to 30
			// and 11 to 20 both draw as type 3 but count as mid and light, and 10 or fewer is deep
			// (type 4).
			int step_num = sportHistoryItems.get(inx).getStep();
			int sleep_type = 1;
			if (step_num>30) {
				sleep_type=1;
				w4s_high++;
			} else if(step_num>20) {
				sleep_type=3;
				w4s_mid++;
			} else  if(step_num>10){
				sleep_type=3;
				w4s_light++;
			}else {
				sleep_type=4;
				w4s_deep++;
			}
			// Each record fills its slot with a bar of height 2.5; a second record in the same
			// slot replaces the first.
			sleepItems[inx_sleep] = new SleepItem(sleep_type, 2.5f);
			
			// The first sorted record sets the start label, taking " HH:mm" from character 10 of
			// its date text, and the start calendar.
			if(index==0){				
				Date startDate_s = new Date();
				startTimeStr+=sportHistoryItems.get(inx).getAddDate().substring(10);
				try {
					startDate_s = sdf_date.parse(sportHistoryItems.get(inx).getAddDate());
					add_start_c = Calendar.getInstance();
					add_start_c.setTime(startDate_s);
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}
			}
			// The last record sets the end a further 10 minutes on, since each record covers a
			// 10-minute span; 06:50 gives an end of 07:00.
			if(index==(startDate.length-1)){
				Date endDate_s = new Date();
				try {
					endDate_s = sdf_date.parse(sportHistoryItems.get(inx).getAddDate());
					add_end_c = Calendar.getInstance();
					add_end_c.setTime(endDate_s);
					add_end_c.add(Calendar.MINUTE, 10);
					endTimeStr+=sdf_date.format(add_end_c.getTime()).substring(10);
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}
			}
			index++;
		}
		
		
		// Awake time is recomputed as the span's 10-minute slots minus the sleep slots, so gaps
		// with no record count as awake. From 22:00 to 07:00 is 54 slots; with 5 mid, 10 light and
		// 30 deep, awake is 9.
		if (add_start_c!=null) {
			long total_count = (add_end_c.getTimeInMillis()-add_start_c.getTimeInMillis())/(1000*60*10);
			w4s_high = (int) (total_count-w4s_mid-w4s_light-w4s_deep);
		}
        
		// The goal is stored in hours, 12 by default.
		int goal_sleep_time = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "goal_sleep", String.valueOf(12)));
		// Continuing the example: 45 sleep slots make 450 minutes, which is 7 h 30 min, or
		// 100*450/720 = 62 percent of a 12-hour goal.
		int total_sleep_10min = (w4s_mid+w4s_light+w4s_deep);
		int total_sleep_min = total_sleep_10min*10;
		int w4s_total_sleep_percent = 100*total_sleep_min/(goal_sleep_time*60);
		int total_sleep_hours = total_sleep_min/60;
		int total_sleep_mins = total_sleep_min%60;
		String total_sleep_time_str = String.format(mainActivity.getResources().getString(R.string.chart_sleep_period_fmt), total_sleep_hours, total_sleep_mins);
		// Deep time in minutes for the chart label: 30 slots give 300 minutes, shown as 5 h 0 min.
		w4s_total_sleep = 10*w4s_deep;
		String w4s_total_sleep_time_str = String.format(mainActivity.getResources().getString(R.string.chart_sleep_period_fmt), w4s_total_sleep/60, w4s_total_sleep%60);
        mSleepTasksView.setProgress(w4s_total_sleep_percent, startTimeStr, endTimeStr, total_sleep_time_str,getString(R.string.daily_sleep),
        		getResources().getString(R.string.chart_sleep_deep)+": "+w4s_total_sleep_time_str, -270.0f, sleepItems);
        
        // Converted to minutes in place, so the light-sleep line below divides by 10 to get slots
        // back.
        w4s_deep*=10;
        
        sleep_deep_tv.setText(String.format("%1$02d:%2$02d", w4s_deep/60,w4s_deep%60));
        
        // Light and mid sleep together: 45 - 30 = 15 slots, 150 minutes, shown as "02:30".
        w4s_total_sleep = total_sleep_10min-w4s_deep/10;
        w4s_total_sleep = 10*w4s_total_sleep;
        sleep_light_tv.setText(String.format("%1$02d:%2$02d", w4s_total_sleep/60,w4s_total_sleep%60));
        
        // Awake slots in minutes: 9 slots show as "01:30".
        w4s_total_sleep = 10*w4s_high;
        sleep_awake_tv.setText(String.format("%1$02d:%2$02d", w4s_total_sleep/60,w4s_total_sleep%60));
        tv_main_sleep.setText(total_sleep_time_str);
	}
	
	/**
	 * Tracks whether initOtaTest registered mUpdateReceiver, so onDetach unregisters it only then.
	 */
	private boolean updateReceiverRegistered = false;

	/**
	 * When no device is connected and otaState is 1, scans for a device in update mode. When a
	 * device is connected, otaState is cleared to 0 and nothing is scanned.
	 */
	private void initOtaTest() {
		int ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"cur_ble_state", String.valueOf(0)));
		if (ble_state != 0 && ble_state != 1) {
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaState", String.valueOf(0));
			return;
		}
		int otaState = Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "otaState", String.valueOf(0)));
		// Registers the scan receiver before starting the scan, so the first result or timeout is
		// not missed.
		if(otaState == 1) {
			IntentFilter ota_new_ver_intent=new IntentFilter();
			ota_new_ver_intent.addAction("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT");
			ota_new_ver_intent.addAction("rungpsSCANDEVICEDATA_BROADCAST");
			mainActivity.registerReceiver(mUpdateReceiver, ota_new_ver_intent);
			updateReceiverRegistered = true;
			mainActivity.scanLeDevice(true);
		}
	}
	
	/**
	 * Reads the secure setting listing enabled notification listeners as colon-separated component
	 * names and reports whether any belongs to this app's package.
	 */
	private  boolean isEnabledNotificationListener() {
		String pkgName = mainActivity.getPackageName();
		Log.w("PremierMainFragment", "PremierMainFragmentcheck listener : " + pkgName);        
		final String flat = Settings.Secure.getString(mainActivity.getContentResolver(), 
				"enabled_notification_listeners"); 
		Log.w("PremierMainFragment", "PremierMainFragmentcheck local listener : " + flat);        
        // A missing or empty setting yields no names and the result is false.
        final String[] names = (flat != null && flat.length()>0)?flat.split(":"):null;
        if (names != null) {
            for (String name : names) {
            	Log.w("PremierMainFragment", "PremierMainFragmentcheck local listener items : " + name);
            	
                // Entries that do not parse as component names come back null and are skipped.
                final ComponentName cn = ComponentName.unflattenFromString(name);
                
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }         
        }        
        return false;
	}
	
	/**
	 * Sends startTestSensor with the sensor type and start/stop flag to the service, then shows a
	 * blocking progress dialog. The switch broadcasts close that dialog and flip the matching
	 * flag, so a change of running state always needs the device's answer.
	 */
	protected void startExcercise(int mode, boolean bStart) {
		Intent intent = new Intent(mainActivity, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "startTestSensor");
		bundle.putInt("mode", mode);
		bundle.putBoolean("bStart", bStart);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainActivity.startService(intent);
		// The dialog is shown only while the fragment is attached, since getResources needs a
		// host; when it is skipped, the switch broadcasts find no dialog and change nothing.
		if (isAdded()) {
			operatingDialog = new LoadingDialog(mainActivity);
			operatingDialog.setTips(getResources().getString(R.string.action_switch_sensor_heart_mode_prepaire));
			operatingDialog.setCanceledOnTouchOutside(false);
			operatingDialog.show();
		}
	}
	
	private void enterSleepingMode() {
		// Only shows a toast that sleeping mode is not supported here; nothing else changes.
		BleFragmentActivity mainActivtiy = (BleFragmentActivity)getActivity();
		if( mainActivtiy == null ) return;
		Toast.makeText(mainActivtiy, R.string.sleep_not_support_tips, Toast.LENGTH_SHORT).show();
	}
	
  @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}
	
	/**
	 * The battery percentage is scaled to a fraction for the drawing helper: 80 becomes 0.8.
	 */
	public void onNotifyBatteryData(int battery)
	{
		if( ivBattery != null )
			ivBattery.setImageBitmap( mBatteryDrawCG.drawRect( ((double)battery) / 100 ) );
	}
	private double dCurBatteryProgress;
	private DrawCG mBatteryDrawCG;
	private void onNotifyBleRssi(int rssi )
	{
		String.valueOf(rssi);
	}
	/**
	 * Stores the state for the refresh check and reacts to it: 0 resets the battery and every
	 * running measurement, 2 starts device authentication, and the other states only pick a label.
	 */
	public void onNotifyBleState( int ble_state )
	{
		bleConnectState = ble_state;
		Resources r = mainActivity.getResources();		
		String state = r.getString(R.string.state_disconnected);
		switch( ble_state )
		{
			case 0:
				state = r.getString(R.string.state_disconnected);
				// On disconnect the saved battery value is cleared, so a later onCreateView shows
				// an empty battery.
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_battery_value", String.valueOf(0));
				onNotifyBatteryData(0);
				// No stop can be confirmed once disconnected, so each running flag is cleared here
				// directly. The null checks cover calls made before initUI has found the views.
				if (bHeartStart && heartRoundView != null && getheartdata != null) {
					bHeartStart = !bHeartStart;
					getheartdata.setText(R.string.heart_start_bt);
					heartRoundView.endTest();
				}
				if (b_body_temperature_Start && getTemperaturedata != null && temperatureRoundView != null) {
					b_body_temperature_Start = !b_body_temperature_Start;
					getTemperaturedata.setText(R.string.heart_start_bt);
					temperatureRoundView.endTest();
				}				
				if (bBloodPressure && getBloodpressure != null && bloodpressureRoundView != null) {
					bBloodPressure = !bBloodPressure;
					getBloodpressure.setText(R.string.heart_start_bt);
					bloodpressureRoundView.endTest();
				}				
				if (bBloodOxygen && getBloodoxygen != null && bloodoxygenRoundView != null) {
					bBloodOxygen = !bBloodOxygen;
					getBloodoxygen.setText(R.string.heart_start_bt);
					bloodoxygenRoundView.endTest();
				}
				break;
			case 1:
				state = r.getString(R.string.state_connecting);
				break;
			case 2:
				state = r.getString(R.string.state_connected);
				Log.i("mytest", "mainActivity :" + String.valueOf( mainActivity == null ));
				// On connect the activity starts its authentication thread, whose result arrives
				// as the authentication broadcast.
				mainActivity.startAuthDeviceThread();
				break;
			case 3:
				state = r.getString(R.string.state_connected_completed);				
				break;
			case 4:
				state = r.getString(R.string.state_connected_failed);
				break;
			case 5:
				state = r.getString(R.string.state_send_data_failed);
				break;
		}
		
		if( ivBattery != null ) ivBattery.setImageBitmap( mBatteryDrawCG.drawRect(dCurBatteryProgress) );
		
	}
	/**
	 * True when the stored auto_sync_state differs from today's key, that is after a change of
	 * day, user or device.
	 */
	private boolean isNeedAutoSync() {
		String curDate = getCurAutoSyncState();
		String oldDate = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "auto_sync_state", "");
		return !curDate.equalsIgnoreCase(oldDate);
	}
	
	/**
	 * Builds the key "date_user_mac_1" from today's date, the user id and the colon-free device
	 * address; the address part is empty when none is stored.
	 */
	private String getCurAutoSyncState() {
		String dataDD = "yyyy-MM-dd"; 
		
		String curDate = new SimpleDateFormat(dataDD).format(new Date());
		String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String macId = "";
		if(bleDeviceItem.getBleDeviceAddress()!= null)
		{
			macId = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}
		
		String state = String.format("%1$s_%2$s_%3$s_%4$d", curDate, userId, macId, 1);
		return state;
	}
	@SuppressLint("StringFormatMatches")
	public void OnNotifyRunningData() {
		int step = 0 ; 
		int dis = 0;
		int cal=0;

		BleFragmentActivity mainActivtiy = (BleFragmentActivity)getActivity();
		// Returns early when detached, since the resource lookups below need a host activity.
		if( mainActivtiy == null ) return;
		String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper).getAllItems().entrySet().iterator();
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String macId = "";
		if(bleDeviceItem.getBleDeviceAddress()!= null)
		{
			macId =  bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}
		
		// For a day other than today, or with no device address, steps come from the stored
		// history for curDate; otherwise they come from the live running data.
		if(!isToday(curDate)||macId.isEmpty())
		{
			SportHistoryItem sportHistoryItem = IBraceletplusSQLiteHelper.getSportHistoryByDate(iBraceletplusHelper, userId, 
					macId, curDate, 1);
			step = sportHistoryItem.getStep();
		} else {
			step = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
		}
		
		// Goals default to 10000 steps, 10000 distance units and 500 calories when none are
		// stored.
		int goal_step = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(10000)));
		int goal_distance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(10000)));
		int goal_calorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(500)));
		
		// Band distance and calories are both derived from the step count alone, so they follow it
		// exactly.
		dis = (int) BleFragmentActivity.getUnitDistance(BleFragmentActivity.calcDistance(step));
		cal = BleFragmentActivity.calcCalorie(step);
		
		// add today's running sessions collected in initSport()
		step +=sportStep;
		// Session distance passes through the same getUnitDistance conversion as the band distance
		// before the two are added.
		dis = (int) (dis + BleFragmentActivity.getUnitDistance(sportDistance));
		cal +=sportCalorie;
		
		int remainStep		= goal_step - step;
		int remainDistance	= goal_distance - dis;
		// The remaining distance is clamped at 0 once the goal is passed.
		if(remainDistance < 0) remainDistance = 0;
		int	remainCalorie	= goal_calorie - cal;
		// Unit 0 labels the distance in km and 1 in miles; any other value leaves the distance
		// texts empty.
		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		String strDisUnit = "";
		String strDisVal = "";
		String strDisRemain = "";
		String strDisGoal = "";
		if(distanceUnit == 0)
		{
			strDisUnit = getResources().getString(R.string.distance_unit_km);
			// Values are divided by 1000 and rounded half-up to three decimals: dis 3456 becomes
			// "3.456".
			strDisVal = String.valueOf( new BigDecimal((double)dis/1000).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() );
			strDisRemain = String.valueOf( new BigDecimal((double)remainDistance/1000).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() );  
			strDisGoal = String.valueOf( new BigDecimal((double)goal_distance/1000).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() );
		}else if(distanceUnit == 1){

			strDisUnit = getResources().getString(R.string.distance_unit_mile);			
			strDisVal = String.valueOf( new BigDecimal((double)dis/1000).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() );
			strDisRemain = String.valueOf( new BigDecimal((double)remainDistance/1000).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() );
			strDisGoal = String.valueOf( new BigDecimal((double)goal_distance/1000).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() );	
		}		
		
		
		if (curSportFlag == SportAttr.SPORT_FLAG_STEP) {
			// Integer percentage, truncated: 7500 of 10000 steps shows 75%, and 9999 still shows
			// 99%.
			int progress = step * 100 / goal_step; 
			stepRoundView.setProgcess(0, step, goal_step,
					R.string.step, String.format(getResources().getString(R.string.main_completed_desc), progress+"%"), 
					String.format(getResources().getString(R.string.main_goal_desc), goal_step), R.color.white);
		}else if (curSportFlag == SportAttr.SPORT_FLAG_DISTANCE) {
			// The distance ring takes both the raw value and its formatted text; only the title
			// differs between km and miles.
			if(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"))==0){
				stepRoundView.setDistanceProgcess(0,curSportFlag, dis,strDisVal, goal_distance,
						R.string.running_distance_km, String.format(getResources().getString(R.string.main_completed_desc), (dis*100/goal_distance)+"%"), 
						String.format(getResources().getString(R.string.main_goal_desc), strDisGoal), R.color.white);
			}else{
				stepRoundView.setDistanceProgcess(0,curSportFlag, dis,strDisVal, goal_distance,
						R.string.running_distance_mi, String.format(getResources().getString(R.string.main_completed_desc), (dis*100/goal_distance)+"%"), 
						String.format(getResources().getString(R.string.main_goal_desc), strDisGoal), R.color.white);
			}
			
		}else if (curSportFlag == SportAttr.SPORT_FLAG_CALORIE) {
			// The calorie ring uses the same truncating percentage, cal*100/goal_calorie.
			stepRoundView.setProgcess(0, cal, goal_calorie,
					R.string.main_calorie, String.format(getResources().getString(R.string.main_completed_desc), (cal*100/goal_calorie)+"%"), 
					String.format(getResources().getString(R.string.main_goal_desc), goal_calorie), R.color.white);
		}
		
		// The tiles are updated whichever ring is shown, so all three totals stay current.
		tv_main_step.setText(String.valueOf(step));
		tv_main_step_unit.setText(getResources().getString(R.string.step_unit));
		tv_main_distance.setText( strDisVal );
		tv_main_distance_unit.setText( strDisUnit );
		tv_main_cal.setText( String.valueOf(cal) );
		tv_main_cal2.setText( String.valueOf(cal) );		
		tv_main_cal_unit.setText(getResources().getString(R.string.calorie));
	}
	
	/**
	 * Counts scan restarts after timeouts while looking for a device in update mode; restarts stop
	 * after ten.
	 */
	protected int otaTryTimes = 0;
	
	/**
	 * Dispatches device broadcasts by action; each branch either refreshes part of the screen or
	 * updates stored state.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			
			String actionStr = intent.getAction();
			if (actionStr.equals("rungpsRUNNINGDATA_BROADCAST")) {
				// New step data from the device redraws the ring and tiles.
				OnNotifyRunningData();
			} else if (actionStr.equals("rungpsBLESTATECHANGED_BROADCAST")) {
				int bleState = intent.getIntExtra("state", 0);
				onNotifyBleState(bleState);
			} else if (actionStr.equals("rungpsWEATHER_DATA_3")) {
				// weather data is not shown here
			} else if( actionStr.equals("rungpsRSSIDATA_BROADCAST")){
            	int rssi = intent.getIntExtra("rssi", 0);
            	onNotifyBleRssi(rssi);
            } else if (actionStr.equals("rungpsBATTERYDATA_BROADCAST")){
            	// The level is stored as well as drawn, so the next onCreateView can show it
            	// before any new battery broadcast.
            	int battery = intent.getIntExtra("battery", 0);
            	IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_battery_value", String.valueOf(battery));
            	onNotifyBatteryData( battery );
            } else if( actionStr.equals( "rungpsACTION_NOTIFY_AUTH_DEVICE" ) ) {
            	int errorCode = intent.getIntExtra( "error_code", 200 );
            	onNotifyAuthDevice(errorCode);
            } else if( actionStr.equals( "pulzz.autoSyncAfterSetdeviceTime" ) ) {
            	// The set-time confirmation counts only if the auto-sync timeout has not fired;
            	// once it is recorded, the timeout runnable skips its sync.
            	if(!isSetDeviceTimeout){
            		autoSyncHandler.post(autoSyncRunnableSetTimeSuccess);
            		isSetDevicetimesuccess = true;
            	}
            }else if( actionStr.equals( "rungpsACTION_NOTIFY_GET_DEVICEVERSION" ) ) {
            	
            	// Once the device version is known, the tabs are redrawn for that model.
            	initShowView();
            }else if( actionStr.equals( "rungps.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage" ) ) {
            	int errorCode = intent.getIntExtra( "errorCode", 0);
            	// Versions are compared by the character codes after index 9: each code is
            	// appended as decimal text, so a suffix "1.2" becomes "49" "46" "50", that is
            	// 494650. Both versions must have the same suffix length for the numbers to line
            	// up.
            	newServerFwVer = intent.getStringExtra( "firmwareVer" );
            	char[] newtempver = newServerFwVer.toCharArray();
        		
        		
        		String strnewver="";
        		int newver = 0;
        		
        		String strver="";
        		int ver = 0;
        		int i = 9;
        		// version number made of the character codes after position 9
        		for(i=9;i<newtempver.length;i++)
        		{
        			strnewver+=(int)newtempver[i];
        		}

        		intent.getStringExtra( "url" );
        		
        		char[] tempver = fwVer.toCharArray();
        		
        		for(i=9;i<tempver.length;i++)
        		{
        			strver+=(int)tempver[i];
        		}
        		// A suffix whose digits exceed the int range, or an empty suffix, fails to parse
        		// and counts as 0.
        		try {  
        			newver = Integer.valueOf(strnewver);
        		} catch (NumberFormatException e) {  
        			newver = 0;
        		    e.printStackTrace();  
        		} 
        		
        		try {  
        			ver = Integer.valueOf(strver);
        		} catch (NumberFormatException e) {  
        			ver = 0;
        		    e.printStackTrace();  
        		}
        		
            	// The upgrade dialog appears only when the server reported no error and its number
            	// is larger; choosing upgrade opens OtaActivity.
            	if (errorCode == 0 && newver>ver) {            		
	        		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setTitle(R.string.app_info).
	        				setMessage(String.format(getResources().getString(R.string.action_new_firmware_message_fmt), newServerFwVer)).
	    					setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
	        					@Override
	        					public void onClick(DialogInterface dialog, int which) {
	        						Intent intent = new Intent();
	        			        	intent.setClass(mainActivity, OtaActivity.class);
	        			        	startActivity(intent);
	        			        	
	        					}
	    						}).
	    					setNegativeButton(R.string.action_cancel, null);
	        		builder.show();
            	}
            }
		}

		
	};
	
	/**
	 * Registered by initOtaTest while the scan runs; it offers the update screen when a device
	 * with the update-mode name is found and restarts the scan after each timeout.
	 */
	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("rungpsSCANDEVICEDATA_BROADCAST"))
			{
				String device_name=intent.getStringExtra("device_name");
				if(device_name==null)return;
				// The expected device name comes from the stored otaName, with a constant from
				// CommonAttributes as the default; the match ignores case.
				String OtaName = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "otaName",
						String.valueOf(CommonAttributes.NORDIC_OTA_NAME));
				
				if (device_name.equalsIgnoreCase(OtaName)) {
					// A detached fragment cannot build the dialog from its resources, so the
					// result is ignored.
					if (!PremierMainFragment.this.isAdded()) {
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setTitle(R.string.app_info).setMessage(getResources().getString(R.string.ota_update)).
									setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent();
								        	intent.setClass(mainActivity, OtaActivity.class);
								        	startActivity(intent);
										}
									});
					builder.show();
				}
			}else if (action.equals("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT")) {
				// Each timeout stops and restarts the scan, up to ten times; after that timeouts
				// are ignored and no scan is restarted.
				if(otaTryTimes<10)
				{
					if (!PremierMainFragment.this.isAdded()) {
						return;
					}
					mainActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Log.e("PremierMainFragment", "ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT and continue");
							otaTryTimes++;
							mainActivity.scanLeDevice(false);
							mainActivity.scanLeDevice(true);
							
						}
					});
					
				}
			} 
			
			
		}
	};


}
