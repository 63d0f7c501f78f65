/*
 * Shows progress while a paired band's history, offline, GPS and sport data sync in, and sends the
 * synced records to the server. init() opens the database, registers a broadcast receiver, shows
 * the last read time and reads the firmware version, which picks four progress segments or two.
 * The receiver maps each sync broadcast onto a share of the bar. When the history step finishes,
 * it starts a background user-info update and uploads records not yet sent. Cancelling via the
 * close icon or the back key sends a "cancelsynchistory" command to BluetoothLeService, and
 * bCanceled then makes the receiver and state handler ignore further events.
 */
package com.evvivo.ibraceletplus.rungps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.utils.Constants;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;
import com.evvivo.ibraceletplus.rungps.utils.UploadSport;
import com.cyrovan.serverdataload.ServerDataUpload;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDataActivity extends Activity {
	private static final String TAG_CONTENT = "ble ";
	private static final String TAG = "SyncDataActivity";
	/**
	 * Once set by the cancel-finished broadcast, every later broadcast and BLE state update is
	 * dropped, and the back key works normally again.
	 */
	protected boolean bCanceled = false;
	/**
	 * Static, so the helper opened in initDb() is shared through the class; each onCreate replaces
	 * it.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	private TextView tvLastSyncDatetime;
	private ImageView iv_close;
	private ProgressBar pbSyncState;
	private TextView tvState;
	private boolean isSuport = true;// 由固件版本决定进度分四段还是两段

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in init(); both run once per instance.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syncdata);

		init();

	}

	private void init() {
		initDb();

		/** 初始化控件 */
		IntentFilter filter = new IntentFilter();
		// Only the actions added here reach onReceive.
		filter.addAction("rungpsACTION_NOTIFY_BLE_SYNC_DATETIME");
		filter.addAction("rungpsACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
		filter.addAction("rungpsACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING");
		filter.addAction("rungpsACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL");
		filter.addAction("rungpsACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR");
		filter.addAction("rungpsACTION_NOTIFY_BLE_SYNC_DATA_ERROR");
		filter.addAction("rungpsACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
		filter.addAction("rungpsACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
		filter.addAction("ACTION_NOTIFY_BLE_SYNC_GPS_DATA_FINISH");
		filter.addAction("ACTION_NOTIFY_BLE_SYNC_GPS_DATA_PROGRESS");
		filter.addAction("ACTION_NOTIFY_BLE_SYNC_SPORT_DATA_PROGRESS");
		filter.addAction("ACTION_NOTIFY_BLE_SYNC_SPORT_DATA_FINISH");
		filter.addAction("rungps_NOTIFY_OFF_LINE_DATA");
		filter.addAction("rungps_ACTION_NOTIFY_REFRESH_OFF_LINE_DATA_PROGRESS");
		registerReceiver(receiver, filter);

		tvLastSyncDatetime = (TextView) this.findViewById(R.id.tvLastSyncDatetime);
		pbSyncState = (ProgressBar) this.findViewById(R.id.pbSyncState);
		tvState = (TextView) this.findViewById(R.id.tvState);
		iv_close = (ImageView) this.findViewById(R.id.iv_close);
		iv_close.setVisibility(View.VISIBLE);
		// Sends the cancel command and finishes at once, without waiting for the cancel-finished
		// broadcast.
		iv_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iv_close.setVisibility(View.VISIBLE);
				tvState.setText(getResources().getString(R.string.app_history_data_cancel_proceeding));
				Intent intent = new Intent(SyncDataActivity.this ,BluetoothLeService.class);
				Bundle bundle = new Bundle();
				bundle.putString("cmd", "cancelsynchistory");
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(intent);
				finish();
			}
		});

		/** 开始初始化逻辑 */
		String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper).getAllItems().entrySet().iterator();
		BleDeviceItem tmp = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String macId = "";
		if(tmp.getBleDeviceAddress() != null) {
			macId = tmp.getBleDeviceAddress().replaceAll(":", "");
		}
		// The stored last read time, in milliseconds, is keyed by user id and MAC with colons
		// removed; it falls back to 0 when absent.
		long timestamp = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", userId, macId), String.valueOf(0)));
		if(timestamp == 0) {
			timestamp = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", String.valueOf(0)));
		}
		Date date = new Date(timestamp);
		Calendar calendar = Calendar.getInstance();
		// Whole hours since the last read; with timestamp 0 this counts from the epoch, so it
		// always exceeds a week.
		long deltaHour = ((((calendar.getTimeInMillis() - timestamp)) / 1000 / 3600));
		// Over a week (168 hours) the shown time is clamped. Example: a read 10 days ago gives 240
		// hours, so the label shows midnight six days back; a time of 0 shows midnight yesterday.
		if(deltaHour > 7 * 24) {
			if(timestamp == 0) {
				calendar.add(Calendar.DATE, -1);
			} else {
				calendar.add(Calendar.DATE, -6);
			}
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			long timeMills = calendar.getTimeInMillis();
			date = new Date(timeMills);
		}

		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeStr = dataFormat.format(date);
		tvLastSyncDatetime.setText(timeStr);
		Log.i("BLE service", TAG_CONTENT + TAG + " init finish.");
		// Saved as the end point of the GPS progress ratio computed in onReceive.
		systemTime = System.currentTimeMillis();
		String deviceVersion=getdeviceVersion();
		// Only a 12-character version is checked; its characters at indexes 4 to 7 go to
		// Constants.bSync, and any other length keeps the four-segment default.
		if(deviceVersion != null && deviceVersion.length() == 12){
			if(Constants.bSync(deviceVersion.substring(4, 8))){
				isSuport = true;
			}else{
				isSuport = false;
			}
		}

	}

	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(SyncDataActivity.this, "rungps.db", null, 14);
	}

	private long systemTime = 0;
	/**
	 * Bar layout: with four segments, history is 0–25, offline data 25–50, GPS 50–75 and sport
	 * 75–100; with two, history is 0–50 and offline data 50–100.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(bCanceled) {
				return;
			}

			String action = intent.getAction();
			if(action.equals("rungpsBLESTATECHANGED_BROADCAST")) {
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
			} else if(action.equals("rungpsACTION_NOTIFY_BLE_SYNC_DATETIME")) {
				tvState.setText(getResources().getString(R.string.app_history_data_title));
				String datetime = intent.getStringExtra("datetime");
				long startDatetime = intent.getLongExtra("startdatetime", 0);
				long expiredHour = intent.getLongExtra("expiredhour", 0);
				Log.i(TAG, datetime + " " + startDatetime + " " + expiredHour);
				SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				// A parse with ParsePosition returns null instead of throwing when the text does
				// not match the pattern.
				Date date = dataFormat.parse(datetime, new ParsePosition(0));
				Calendar calendar2 = Calendar.getInstance();
				calendar2.setTime(date);
				long timeStamp2 = calendar2.getTimeInMillis();
				long deltaTime = timeStamp2 - startDatetime;

				int progress = 0;
				// An expiredhour of 0 means nothing is left to read, so the step counts as done;
				// values past 100 are capped.
				if(expiredHour != 0) {
					progress = (int) (deltaTime * 100 / (expiredHour * 3600 * 1000));
				} else {
					progress = 100;
				}
				if(progress > 100) {
					progress = 100;
				}
				if(isSuport) {
					int shownProgress = (int) (progress / 4f);
					pbSyncState.setProgress(shownProgress);
					tvState.setText(getResources().getString(R.string.app_history_data_title) + "  " + shownProgress + "%");
					tvLastSyncDatetime.setText(datetime);
				} else {
					int shownProgress = (int) (progress / 2f);
					pbSyncState.setProgress(shownProgress);
					tvState.setText(getResources().getString(R.string.app_history_data_title) + "  " + shownProgress + "%");
					tvLastSyncDatetime.setText(datetime);
				}
			} else if(action.equals("rungpsACTION_NOTIFY_BLE_SYNC_DATA_FINISH")) {// 同步历史记录完成
				// History is complete, so its step is pinned to the end of its segment and the
				// server upload starts.
				tvLastSyncDatetime.setVisibility(View.GONE);
				if(isSuport) {
					pbSyncState.setProgress(25);
				} else {
					pbSyncState.setProgress(50);
				}
				uploadDataToServer();
				tvState.setText(getResources().getString(R.string.app_history_data_title) + "  " + pbSyncState.getProgress() + "%");
			}else if(action.equals("rungps_NOTIFY_OFF_LINE_DATA")) {
				// With two segments, this notice ends the whole sync and closes the screen; with
				// four, it marks the offline segment as reached.
				if(isSuport) {
					pbSyncState.setProgress(50);
					tvState.setText(getResources().getString(R.string.app_history_data_title) + "  " + "50%");
				}else {
					tvState.setText(getResources().getString(R.string.app_history_data_reach_newest));
					pbSyncState.setProgress(100);
					iv_close.setVisibility(View.VISIBLE);
					finish();
				}
			} else if(action.equals("ACTION_NOTIFY_BLE_SYNC_GPS_DATA_FINISH")) {
				tvState.setText(getResources().getString(R.string.app_history_data_title) + "  75%");
				pbSyncState.setProgress(75);
			} else if(action.equals("ACTION_NOTIFY_BLE_SYNC_SPORT_DATA_FINISH")) {
				// The last step, so the bar is set full and the screen closes.
				pbSyncState.setProgress(100);
				tvState.setText(getResources().getString(R.string.app_history_data_reach_newest));
				finish();
			} else if(action.equals("rungps_ACTION_NOTIFY_REFRESH_OFF_LINE_DATA_PROGRESS")){
				int progress = intent.getIntExtra("progress", 0);
				// The sender's 0–100 value is scaled into the offline segment. Example: 60 gives
				// 15 + 25 = 40 with four segments, or 30 + 50 = 80 with two.
				if(isSuport) {
					progress = (int) (progress / 4f);
					progress = progress > 25 ? 25 : progress;
					pbSyncState.setProgress(progress + 25);
					tvState.setText(getResources().getString(R.string.app_history_data_title) + "  " +(progress + 25) + "%");
				} else {
					progress = (int) (progress / 2f);
					progress = progress > 50 ? 50 : progress;
					pbSyncState.setProgress(progress + 50);
					tvState.setText(getResources().getString(R.string.app_history_data_title) + "  " +(progress + 50) + "%");
				}
				
			}else if(action.equals("ACTION_NOTIFY_BLE_SYNC_GPS_DATA_PROGRESS")) {
				long progressTime = intent.getLongExtra("progressTime", 0);
				long startTime = intent.getLongExtra("startTime", 0);

				// Percentage of the span from startTime to the time saved at init. Example:
				// startTime 0 h, systemTime 10 h and progressTime 4 h give 40, then 10, so the bar
				// shows 60.
				float fFactGrogress = (progressTime - startTime) * 100.0f / (systemTime - startTime);
				int fratGrogress = (int) ((int) fFactGrogress / 4f);
				fratGrogress = fratGrogress > 25 ? 25 : fratGrogress;
				pbSyncState.setProgress(50 + fratGrogress);
				tvState.setText(getResources().getString(R.string.app_history_data_title) + "  " + (50 + fratGrogress) + "%");
			} else if(action.equals("ACTION_NOTIFY_BLE_SYNC_SPORT_DATA_PROGRESS")) {
				// Example: a progress of 80 becomes 20, so the bar shows 95.
				int progress = intent.getIntExtra("progress", 0);
				progress = (int) (progress / 4f);
				progress = progress > 25 ? 25 : progress;
				pbSyncState.setProgress(75 + progress);
				tvState.setText(getResources().getString(R.string.app_history_data_title) + "  " + (75 + progress) + "%");
			} else if(action.equals("rungpsACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL")) {
				// Leaves the screen open with the close icon, so the user dismisses it.
				bCanceled = true;

				tvState.setText(getResources().getString(R.string.app_history_data_canceled));
				iv_close.setVisibility(View.VISIBLE);
			} else if(action.equals("rungpsACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR")) {
				tvState.setText(getResources().getString(R.string.app_history_data_update_personal_info_error));
				iv_close.setVisibility(View.VISIBLE);
			} else if(action.equals("rungpsACTION_NOTIFY_BLE_SYNC_DATA_ERROR")) {
				// 以下错误不做处理
			} else if(action.equals("rungpsACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) {
			} else if(action.equals("rungpsACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT")) {
			}
		}
	};

	protected Thread updateUserInfoThread;
	private int isuploadOnce = 1;

	/**
	 * Created while the activity is constructed, so it handles messages on the main thread; it
	 * only logs the server's error code.
	 */
	Handler updateUserInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle bundle = msg.getData();
			String result = bundle.getString("result");
			bundle.getBoolean("logout");

			Log.i(TAG, "result:" + result);
			try {
				JSONObject jsonObject = new JSONObject(result);
				// error_code must be a JSON string; a number fails the cast, and an empty result
				// fails the JSON parse, and both are caught and printed.
				int errorCode = Integer.valueOf((String) jsonObject.get("error_code"));
				Log.w(TAG, TAG_CONTENT + "login result : " + errorCode);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs updateUserInfo() off the main thread and passes its raw reply, with the logout flag, to
	 * updateUserInfoHandler.
	 */
	class updateUserInfoRunnable implements Runnable {
		boolean logout = false;

		public updateUserInfoRunnable(boolean bLogout) {
			logout = bLogout;
		}

		@Override
		public void run() {
			String result = updateUserInfo();
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("result", result);
			bundle.putBoolean("logout", logout);
			msg.setData(bundle);
			updateUserInfoHandler.sendMessage(msg);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back works normally once cancelled, when the bar is full, or when no band is
			// connected.
			if(bCanceled || pbSyncState.getProgress() == 100) {
				return super.onKeyDown(keyCode, event);
			}
			if(!this.isBleStateConnected()) {
				return super.onKeyDown(keyCode, event);
			}

			// Otherwise back is used to request a cancel; returning false without calling super
			// keeps the activity open until the cancel-finished broadcast.
			tvState.setText(getResources().getString(R.string.app_history_data_cancel_proceeding));
			iv_close.setVisibility(View.VISIBLE);
			Intent intent = new Intent(SyncDataActivity.this, BluetoothLeService.class);
			Bundle bundle = new Bundle();
			bundle.putString("cmd", "cancelsynchistory");
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intent);
			return false;
		}

		// Keys other than back also skip super.
		return false;
	}

	public boolean isBleStateConnected() {
		// Integer.valueOf throws NumberFormatException if the stored value is not numeric.
		int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
		// 状态 0 和 1 视为未连接
		if(state == 0 || state == 1) {
			return false;
		}
		return true;
	}

	/**
	 * States 2 to 5 replace the status text; 0, 1 and any other value change nothing.
	 */
	public void onNotifyBleState(int state) {
		if(bCanceled) {
			return;
		}

		Resources resources = getResources();
		switch (state) {
		case 0:
		case 1:
			break;
		case 2:
			if(tvState == null) {
				break;
			}
			tvState.setText(resources.getString(R.string.state_connected));
			break;
		case 3:
			if(tvState == null) {
				break;
			}
			tvState.setText(resources.getString(R.string.state_connected_completed));
			break;
		case 4:
			if(tvState == null) {
				break;
			}
			tvState.setText(resources.getString(R.string.state_connected_failed));
			break;
		case 5:
			if(tvState == null) {
				break;
			}
			tvState.setText(resources.getString(R.string.state_send_data_failed));
			break;
		}
	}

	private void uploadDataToServer() {
		// isuploadOnce is only written in the code shown here.
		isuploadOnce = 2;
		// User and device are read through BleFragmentActivity's helper, not this class's own.
		String userId = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");

		BleDeviceItem tmp = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String macId = "";
		if(tmp.getBleDeviceAddress() != null) {
			macId = tmp.getBleDeviceAddress().replace(":", "");
		}

		// Without a logged-in user, neither the profile update nor the record upload runs.
		if("".equals(userId)) {
			return;
		}
		updateUserInfoThread = new Thread(new updateUserInfoRunnable(false));
		updateUserInfoThread.start();

		// Records not yet sent for this user and device; a null or empty list skips the upload.
		ArrayList<UploadSport> arrayList = IBraceletplusSQLiteHelper.getNoUploadData(userId, macId);
		if(arrayList != null && arrayList.size() > 0) {
			Log.i("test", "arrayList.size() > 0=" + arrayList.size());
			upload(SyncDataActivity.this, macId.toString(), userId.toString(), arrayList);
		}
	}

	 @SuppressLint("SimpleDateFormat")
	private void upload(Context context, final String macid, final String uid, ArrayList<UploadSport> arrayList) {
		 Log.i("test", "uid and macid="+uid+"   "+macid);
		ServerDataUpload serverDataUpload = new ServerDataUpload(context);
		serverDataUpload.setOnUploadListener(new ServerDataUpload.OnUploadListener() {
			@Override
			public void beforeUpload() {
			}

			@Override
			public void onUpload(List<String> id, int key) {
				for(int i = 0; i < id.size(); i++) {
					IBraceletplusSQLiteHelper.updateSportHistoryId(BleFragmentActivity.iBraceletplusHelper, "sport_history", Integer.valueOf(id.get(i)), 1);
				}
				Log.i("test", "key=" + key);
				IBraceletplusSQLiteHelper.insertServerDataKey(BleFragmentActivity.iBraceletplusHelper, uid, key);

			}

			@Override
			public void afterUpload(int result, JSONObject joBody) {
				Log.i("test", "joBody=" + joBody.toString());
			}
		});

		JSONObject jsonObject = new JSONObject();
		try {
			String passp = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
			String did = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DID", "");
			// A device id is created only the first time, from the phone id plus the current
			// milliseconds, and stored so later uploads reuse it.
			if(did.length() <= 0) {
				long timeMillis = System.currentTimeMillis();
				did = SysUtils.getPhoneId(SyncDataActivity.this) + timeMillis;
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "DID", did);
			}

			jsonObject.put("tid", passp);
			jsonObject.put("vid", "VENDOR_ID_PLACEHOLDER");
			jsonObject.put("uid", uid);
			jsonObject.put("did", did);

            // Pattern "Z" gives the local offset as sign, hours and minutes, such as +0800.
            SimpleDateFormat formatter = new SimpleDateFormat("Z");
			Date curDate = new Date();
			String timezone = formatter.format(curDate);
			jsonObject.put("timezone",timezone);
			jsonObject.put("data_type", "fitness");

			SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
			JSONArray datalist = new JSONArray();
			for(int i = 0; i < arrayList.size(); i++) {
				JSONObject jObject = new JSONObject();
				UploadSport sportData = new UploadSport();
				sportData = arrayList.get(i);
				jObject.put("id", "" + sportData.getId());
				jObject.put("mac_id", macid);
				jObject.put("timezone", timezone);
				// The stored add date, in "yyyy-MM-dd HH:mm" form, becomes ISO-style
				// "yyyy-MM-ddTHH:mm:00".
				String	datetime = sportData.getAdddate().replace(" ", "T");
				datetime = datetime+":00";
				jObject.put("datetime", datetime);
				jObject.put("timestamp", ""+sportData.getTimestamp());
				jObject.put("step", sportData.getStep());
				jObject.put("calories", sportData.getCalorie());
				jObject.put("heartrate", sportData.getHeartrate());
				jObject.put("distance", sportData.getDistance());
				// The local sport type is mapped to the server's mode id by SysUtils.getServerId.
				jObject.put("mode", SysUtils.getServerId(sportData.getType()));
				Log.i("test", "上传的具体数据id:"+sportData.getId()+"\t"+"mac_id:"+macid+"\t"+"timezone:"+timezone+"\t"+"datetime"+datetime+"\t"+
						"step"+sportData.getStep()+"\t"+"calories"+sportData.getCalorie()+"\t"+"heartrate"+sportData.getHeartrate()+"\t"+
						"distance"+sportData.getDistance()+"\t"+"mode"+sportData.getType()+"\n");
				datalist.put(jObject);

			}
			jsonObject.put("datalist", datalist);
		} catch(JSONException je) {
			je.printStackTrace();
		}
		// The upload result arrives through the listener set above.
		serverDataUpload.setUploadParam(jsonObject);
		serverDataUpload.uploadFitness();
	}

	/**
	 * Blocking HTTP POST of the user profile, so it must run off the main thread; any failure is
	 * printed and the reply stays "".
	 */
	private String updateUserInfo() {
		String result = "";

		HttpPost httpRequest = new HttpPost("http://api.fitness-server.example:8081/member-service");
		JSONObject params = new JSONObject();
		try {
			params.put("action_cmd", "user_update");
			// The current milliseconds serve as the request sequence id.
			params.put("seq_id", String.valueOf(System.currentTimeMillis()));
			params.put("version", SysUtils.getApiVersion());
			params.put("source", "origin");
			JSONObject jsObject = new JSONObject();
			jsObject.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", ""));
			String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
			jsObject.put("uid", userId);
			jsObject.put("vid", SysUtils.getVID());
			// The nickname is URL-encoded as UTF-8 before it goes into the JSON body.
			jsObject.put("name", URLEncoder.encode(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", ""), "utf-8"));

			String gender = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1");
			// Gender is sent as an int; height, weight, stride and birth are sent as stored
			// strings, with defaults when unset.
			jsObject.put("gender", Integer.valueOf(gender).intValue());
			jsObject.put("height", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "170"));
			jsObject.put("weight", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "65"));
			jsObject.put("stride", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "70"));
			jsObject.put("birth", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01"));

			BleDeviceItem tmp = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			String macId = "";
			if(tmp.getBleDeviceAddress() != null) {
				macId = tmp.getBleDeviceAddress().replaceAll(":", "");
				// Last read time per device, sent in seconds under key "LT_" plus the MAC without
				// colons; it is added only when a device address is known.
				long timestamp = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", userId, macId), String.valueOf(0))) / 1000L;

				jsObject.put("LT_" + macId, timestamp);
			}
			params.put("body", jsObject);

			Log.i(TAG, "updateUserInfo request: " + params.optString("action_cmd"));
			StringEntity se = new StringEntity(params.toString());
			httpRequest.setEntity(se);
			result = EntityUtils.toString(new DefaultHttpClient().execute(httpRequest).getEntity());
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch(ClientProtocolException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		} catch(JSONException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	private String deviceVersion=""; 
	/**
	 * Looks up firmware version key "device_fw_" plus the MAC without colons, falling back to
	 * deviceVersion (""). The return runs whether or not the address is null, and a null address
	 * leaves the MAC part empty.
	 */
	public String getdeviceVersion(){
		String macId = "";
		BleDeviceItem tmp = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		if(tmp.getBleDeviceAddress() != null) 
			macId = tmp.getBleDeviceAddress().replaceAll(":", "");
			return IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "device_fw_"+macId,
					deviceVersion);
	}

}
