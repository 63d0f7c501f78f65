/*
 * Main screen of the band companion app: it hosts four bottom tabs that swap fragments into
 * ll_main, and it starts worker threads that POST JSON to member, gear and data servers. Each
 * worker thread puts the response text into a Bundle under "result" and sends it to a Handler that
 * was built on the main thread; that Handler parses error_code and writes the local store. The
 * local store, reached through IBraceletplusSQLiteHelper, is the shared state: passport, userid,
 * profile fields, BLE state, and the daily sync and firmware markers. receiver_main is registered
 * in initView and unregistered in onDestroy, so initView must run before onDestroy. That receiver
 * starts sync, the firmware-version check, offline-data upload and Google Fit inserts. Leaving the
 * app goes through exit(), which needs two presses within 2 s and may first push the profile to
 * the server.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.evvivo.ibraceletplus.rungps.BleDeviceItem;
import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.NLService;
import com.evvivo.ibraceletplus.rungps.OtaActivity;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.SyncDataActivity;
import com.evvivo.ibraceletplus.rungps.utils.Constants;
import com.evvivo.ibraceletplus.rungps.utils.DownloadInfoItem;
import com.evvivo.ibraceletplus.rungps.utils.JSONWeatherParser;
import com.evvivo.ibraceletplus.rungps.utils.LoadingDialog;
import com.evvivo.ibraceletplus.rungps.utils.ScreenShot;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;
import com.evvivo.ibraceletplus.rungps.utils.UploadHealthData;
import com.evvivo.ibraceletplus.rungps.utils.Weather;
import com.evvivo.ibraceletplus.rungps.utils.WeatherHttpClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.cyrovan.serverdataload.ServerDataDownload;
import com.cyrovan.serverdataload.ServerDataLoad;
import com.cyrovan.serverdataload.ServerDataUpload;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import me.imid.view.StepRoundView;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the listener for the tab radio buttons in initView, for Google
 * Fit sensor samples in registerFitnessDataListener, and for GoogleApiClient connection results in
 * OpenGoogleFit.
 */
public class PremierMainActivity extends BleFragmentActivity implements
		RadioButton.OnCheckedChangeListener,
		OnDataPointListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener  {
	private String TAG = "PremierMainActivity";
	// 正在运行的主界面: the user info screen puts the bound devices list into its content_pane
	static PremierMainActivity instance;

	private StepRoundView stepRoundView;

	private Integer mCurMenuItem;
	/**
	 * The fragment last shown through switchContent; switchContent compares against it so that a
	 * repeated request does nothing.
	 */
	private Fragment mContent;
	/**
	 * Set in initView; the tab switches in onCheckedChanged use it to replace the fragment in
	 * ll_main.
	 */
	private FragmentManager fragmentManager;
	private RadioButton rd_home, rd_sport, rd_chart, rd_setting;
	private LinearLayout main_title_ll;
	/**
	 * Wall-clock ms at which the last auth thread was started. 0 makes the next
	 * startAuthDeviceThread contact the server; resetAuthInfo puts it back to 0.
	 */
	private long last_auth_timestamp = 0;
	/**
	 * Holds the firmware-upgrade dialog so a later version broadcast can dismiss it before
	 * building a new one, which keeps at most one such dialog on screen.
	 */
	private AlertDialog alertDialog;
	private AlertDialog showingDialog = null;

	/**
	 * Avatar URL written by getUserInfoHandler just before it starts a connectNet thread, which
	 * reads it.
	 */
	protected String imgUrl;
	/**
	 * Target path set inside connectNet and read by saveFileRunnable; it is always <sd
	 * dir>/rungps/imgs/headimg.jpg.
	 */
	protected String curAvatarFilename;
	/**
	 * Decoded avatar, shared between the download thread, connectHanlder on the main thread, and
	 * the save thread.
	 */
	protected Bitmap mBitmap;
	/**
	 * Status text written by saveFileRunnable and logged by messageHandler once the save finishes.
	 */
	protected String mSaveMessage;

	/**
	 * Opens a GET with a 5 s connect timeout and reads the whole body through readStream only when
	 * the status is 200; any other successful status returns null. getInputStream is called before
	 * the status check, so for an error status HttpURLConnection throws an IOException to the
	 * caller instead of returning null.
	 */
	public byte[] getImage(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		InputStream inStream = conn.getInputStream();
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return readStream(inStream);
		}
		return null;
	}

	/**
	 * Returns the still-open response stream on HTTP 200 and null for any other status; the caller
	 * owns the stream and must close it.
	 */
	public InputStream getImageStream(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return conn.getInputStream();
		}
		return null;
	}

	/**
	 * Copies the input in 1024-byte chunks until read returns -1, then closes both streams. An
	 * empty stream yields a zero-length array; a read error propagates, and in that case the input
	 * stream is not closed here.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100 to the given path; FileOutputStream replaces any
	 * existing file with the same name.
	 */
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		File myCaptureFile = new File(fileName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		bos.flush();
		bos.close();
	}

	/**
	 * Runs on its own thread, started by connectHanlder, so the file write stays off the main
	 * thread. It picks one of two status strings depending on whether saveFile threw, then always
	 * messages messageHandler so the refresh happens on the main thread.
	 */
	private Runnable saveFileRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				saveFile(mBitmap, curAvatarFilename);
				mSaveMessage = "\u56fe\u7247\u4fdd\u5b58\u6210\u529f\uff01";
			} catch (IOException e) {
				mSaveMessage = "\u56fe\u7247\u4fdd\u5b58\u5931\u8d25\uff01";
				e.printStackTrace();
			}
			messageHandler.sendMessage(messageHandler.obtainMessage());
		}
	};

	/**
	 * Main-thread end of the avatar chain. It calls updateSlideListFragment, whose body in this
	 * class is empty.
	 */
	private Handler messageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, mSaveMessage);
			updateSlideListFragment();
			return true;
		}
	});

	//下载头像
	private Runnable connectNet = new Runnable() {
		@Override
		public void run() {
			// Avatar chain: getUserInfoHandler starts this thread, which sends to connectHanlder;
			// connectHanlder starts saveFileRunnable, which sends to messageHandler. Every network
			// and file step runs off the main thread.
			try {
				String dir = SysUtils.createSDCardDir("/rungps/imgs");
				// An empty directory string from createSDCardDir is treated as no storage, and the
				// download is skipped.
				if (dir.length() != 0) {
					curAvatarFilename = dir + "/headimg.jpg";
					byte[] data = getImage(imgUrl);
					if (data != null) {
						mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
					mBitmap = BitmapFactory.decodeStream(getImageStream(imgUrl));
					// Hands control to the main thread; connectHanlder checks mBitmap there before
					// starting a save.
					connectHanlder.sendEmptyMessage(0);
					Log.d(TAG, "set image ...");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Starts the save thread only when a bitmap was decoded. If decoding produced null, the
	 * previously saved headimg.jpg stays in place.
	 */
	private Handler connectHanlder = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "display image");
			if (mBitmap != null) {
				new Thread(saveFileRunnable).start();
			}
			return true;
		}
	});

	/**
	 * Shown when getUserInfoHandler gets error_code 41004. The neutral button only closes the
	 * dialog; no local data is cleared here.
	 */
	protected void TokenOverduePrompt(){
		new AlertDialog.Builder(this)
				.setTitle(R.string.premier_slide_menu_message)
				.setMessage(R.string.error_41004)
				.setNeutralButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.show();
	}

	/**
	 * Started only from exit(), when the profile is marked as changed.
	 */
	private Thread updateUserInfoThread;
	/**
	 * Every member request here has the same envelope: action_cmd, seq_id set to the current ms as
	 * a string, the API version, and a body whose tid is the stored passport. It must run off the
	 * main thread. Any exception returns "", and the handler's JSON parse of "" then throws a
	 * JSONException that the handler catches.
	 */
	private String updateJPushId(){
		HttpPost httppost = new HttpPost("http://api.vendor.example:8081/ronaldo-member");
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("action_cmd","jpush_update");
			parameters.put("seq_id", String.valueOf(System.currentTimeMillis()));
			parameters.put("version", SysUtils.getApiVersion());
			JSONObject joBody = new JSONObject();
			{
				joBody.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"passport",""));
				joBody.put("vid", SysUtils.getVID());
				joBody.put("phone_id", SysUtils.getPhoneId(this));
				joBody.put("registrationID",JPushInterface.getRegistrationID(this));
			}
			parameters.put("body",joBody);
			Log.i(TAG, "updateJPushId request:" + parameters.optString("action_cmd"));
			httppost.setEntity(new StringEntity(parameters.toString()));
			HttpResponse response = new DefaultHttpClient().execute(httppost);
			return EntityUtils.toString(response.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Asks the member server for the profile. getUserInfoHandler merges the reply into the local
	 * store.
	 */
	private String getUserInfo(){
		HttpPost httppost = new HttpPost("http://api.vendor.example:8081/ronaldo-member");
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("action_cmd","member_info");
			parameters.put("seq_id", String.valueOf(System.currentTimeMillis()));
			parameters.put("version", SysUtils.getApiVersion());
			JSONObject joBody = new JSONObject();
			{
				joBody.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"passport",""));
				joBody.put("vid", SysUtils.getVID());
			}
			parameters.put("body",joBody);
			Log.i(TAG, "getUserInfo request:" + parameters.optString("action_cmd"));
			httppost.setEntity(new StringEntity(parameters.toString()));
			HttpResponse response = new DefaultHttpClient().execute(httppost);
			return EntityUtils.toString(response.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Same envelope as getUserInfo, with "source":"origin" added at the envelope level.
	 * getDeviceInfoHandler rebuilds the bound-device table from the reply.
	 */
	private String getDeviceInfo(){
		HttpPost httppost = new HttpPost("http://api.vendor.example:8081/ronaldo-member");
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("action_cmd","member_device_info");
			parameters.put("seq_id", String.valueOf(System.currentTimeMillis()));
			parameters.put("version", SysUtils.getApiVersion());
			JSONObject joBody = new JSONObject();
			{
				joBody.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"passport",""));
				joBody.put("vid", SysUtils.getVID());
			}
			parameters.put("body",joBody);
			parameters.put("source", "origin");
			Log.i(TAG, "getDeviceInfo request:" + parameters.optString("action_cmd"));
			httppost.setEntity(new StringEntity(parameters.toString()));
			HttpResponse response = new DefaultHttpClient().execute(httppost);
			return EntityUtils.toString(response.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private Thread getUserInfoThread;

	/**
	 * Parses the member_info reply on the main thread. For 200 it either uploads the local
	 * profile, when the server has none, or merges the first server row into the local store.
	 * 41004 shows the token prompt, and every other code goes to process_authflag.
	 */
	Handler getUserInfoHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "getUserInfo result:" + result);
			try {
				try {
					JSONObject json = new JSONObject(result);
					// error_code must be a JSON string. A numeric value makes the cast throw
					// ClassCastException, and the generic catch below swallows it, so nothing else
					// runs.
					int retcode = Integer.valueOf((String) json.get("error_code"));
					Log.w(TAG, "getUserInfo result : " + retcode);
					switch (retcode) {
						case 200: {
							JSONObject joBody = json.getJSONObject("body");
							if (!joBody.isNull("userinfo")) {
								JSONArray jsonArray = json.getJSONObject("body").getJSONArray("userinfo");
								Log.i(TAG, "get userinfo length :" + jsonArray.length());
								// An empty userinfo array means the server holds no profile, so
								// the local one is sent with user_add.
								if (jsonArray.length() == 0) {
									addUserInfoThread = new Thread(addUserInfoRunnable);
									addUserInfoThread.start();
								} else {
									JSONObject rows = (JSONObject) jsonArray.get(0);
									if (!rows.isNull("timestamp")) {
										long timestamp = Long.valueOf(rows.getString("timestamp"));
										long peroidTimeStamp = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "timestamp", "0"));
										// The break leaves the whole switch, so every remaining
										// field of the row is skipped. Example: local 1700000100
										// against server 1700000000 keeps the local profile; equal
										// values let the server row overwrite it. A row without
										// timestamp is merged unconditionally.
										if (peroidTimeStamp > timestamp)//老版本
											break;
										else
											IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "timestamp", String.valueOf(timestamp));
									}
									// userid is stored before getSyncKeyByServer runs because that
									// method reads userid and returns at once if it is empty.
									if (!rows.isNull("uid")) {
										IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "userid", rows.getString("uid"));
										getSyncKeyByServer();
									}
									if (!rows.isNull("name")) {
										// Counterpart of the URLEncoder.encode done in addUserInfo
										// and updateUserInfo; "%E5..." style escapes come back as
										// the original characters.
										String name = URLDecoder.decode(rows.getString("name"), "utf-8");
										IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "nickname", name);
									}
									if (!rows.isNull("gender"))
										IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender", rows.getString("gender"));
									// Height, weight and stride are stored only if they parse as
									// floats. Otherwise the same defaults addUserInfo sends when
									// nothing is stored replace them, for example "abc" becomes
									// "170".
									if (!rows.isNull("height")) {
										String height = rows.getString("height");
										try{
											Float.parseFloat(rows.getString("height"));
										}catch (Exception e){
											height = "170";
										}
										IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Height", height);
									}
									if (!rows.isNull("weight")) {
										String weight = rows.getString("weight");
										try{
											Float.parseFloat(rows.getString("weight"));
										}catch (Exception e){
											weight = "65";
										}
										IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Weight", weight);
									}
									if (!rows.isNull("stride")) {
										String stride = rows.getString("stride");
										try{
											Float.parseFloat(rows.getString("stride"));
										}catch (Exception e){
											stride = "70";
										}
										IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "StepStride", stride);
									}

									if (!rows.isNull("birth"))
										IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Birthday", rows.getString("birth"));
									// Each present avatar key starts its own download thread, and
									// both threads read the shared imgUrl field.
									if (!rows.isNull("img_url")) {
										imgUrl = rows.getString("img_url");
										new Thread(connectNet).start();
									}

									if (!rows.isNull("headimg")) {
										imgUrl = rows.getString("headimg");
										new Thread(connectNet).start();
									}
								}
							}
							break;
						}
						// Token-expired code: only a dialog is shown, and the stored passport
						// stays.
						case 41004:{
							TokenOverduePrompt();
							break;
						}
						default: {
							process_authflag(json);
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}finally {
			}

			return true;
		}
	});

	Runnable getUserInfoRunnable = new Runnable() {
		@Override
		public void run() {
			String result = getUserInfo();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			getUserInfoHandler.sendMessage(msg);
		}
	};

	private Thread getDeviceInfoThread;
	Handler getDeviceInfoHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "getDeviceInfo result:" + result);
			try {
				try {
					JSONObject json = new JSONObject(result);
					int retcode = Integer.valueOf((String) json.get("error_code"));
					Log.w(TAG, "getDeviceInfo result : " + retcode);
					switch (retcode) {
						case 200: {
							JSONObject joBody = json.getJSONObject("body");
							if (!joBody.isNull("deviceinfo")) {
								JSONArray jsonArray = json.getJSONObject("body").getJSONArray("deviceinfo");
								Log.i(TAG, "get deviceinfo length :" + jsonArray.length());
								// An empty or null deviceinfo sends no broadcast. Because
								// startGetDeviceInfoThread cleared the table first, the bound list
								// is then left empty.
								if (jsonArray.length() != 0) {
									for (int i = 0; i < jsonArray.length(); ++i) {
										JSONObject rows = (JSONObject) jsonArray.get(i);
										String strDeviceName = "";
										String strDeviceBtId = "";
										String strDeviceAlias = "";
										String strDeviceTimestamp = "";
										if (!rows.isNull("device_name")) {
											strDeviceName = rows.getString("device_name");
										}

										if (!rows.isNull("mac_id")) {
											strDeviceBtId = rows.getString("mac_id");
										}

										if (!rows.isNull("alias")) {
											// alias arrives URI-encoded and is decoded before
											// storage. name, mac_id and timestamp are stored as
											// received, and any absent field is stored as "".
											strDeviceAlias = Uri.decode(rows.getString("alias"));
										}

										if (!rows.isNull("timestamp")) {
											strDeviceTimestamp = rows.getString("timestamp");
										}
										IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(iBraceletplusHelper, strDeviceName, strDeviceBtId, strDeviceAlias, strDeviceTimestamp);
									}
									//通知
									Intent intent = new Intent("rungpsACTION_NOTIFY_UPDATED_BINDED_DEVICE");
									// Sent once after all rows are inserted, so listeners reload
									// the complete list rather than reacting per device.
									sendBroadcast(intent);
								}
							}
							break;
						}
						default: {
							process_authflag(json);
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}finally {

			}

			return true;
		}
	});

	Runnable getDeviceInfoRunnable = new Runnable() {
		@Override
		public void run() {
			String result = getDeviceInfo();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			getDeviceInfoHandler.sendMessage(msg);
		}
	};

	/**
	 * Logout cleanup: removes the passport, identity and profile keys plus the update flag and the
	 * profile timestamp. With "timestamp" gone, the next profile merge reads the local value as
	 * "0" and accepts any server row. Keys such as DID, location, weather_key and the sync markers
	 * are kept.
	 */
	@Override
	public void resetLocalUserInfo()
	{
		//删除本地数据
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "passport");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "userid");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "username");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "nickname");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Gender");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Height");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Weight");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "StepStride");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Birthday");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "update_userinfo_state");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "timestamp");

		//初始化头像
		String dir = SysUtils.createSDCardDir("/rungps/imgs");
		// Deletes the same headimg.jpg path that connectNet writes; the file is skipped when no SD
		// directory is available.
		if(dir.length() != 0){
			String filepath = dir + "/headimg.jpg";
			SysUtils.deleteFile(filepath);
		}

		updateSlideListFragment();
	}

	/**
	 * Creates the server profile from local values, using defaults 1/170/65/70/1980-01-01 for
	 * missing fields. A fresh uid is generated and stored locally before sending, so the local
	 * userid changes even if the request then fails.
	 */
	private String addUserInfo(){
		HttpPost httppost = new HttpPost("http://api.vendor.example:8081/ronaldo-member");
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("action_cmd","user_add");
			parameters.put("seq_id", String.valueOf(System.currentTimeMillis()));
			parameters.put("version", SysUtils.getApiVersion());
			parameters.put("source", "origin");
			JSONObject joBody = new JSONObject();
			{
				joBody.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"passport",""));
				String uid = SysUtils.createUID();

				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "userid", uid);
				joBody.put("uid", uid);
				joBody.put("vid", SysUtils.getVID());
				String name = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", "");
				name = URLEncoder.encode(name, "utf-8");
				joBody.put("name", name);
				String temp = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1");
				// Gender is sent as an integer. A stored non-integer throws NumberFormatException,
				// and the catch-all then returns "" without sending anything.
				joBody.put("gender", Integer.valueOf(temp));
				temp = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "170");
				joBody.put("height", temp);
				temp = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "65");
				joBody.put("weight", temp);
				temp = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "70");
				joBody.put("stride", temp);
				temp = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01");
				joBody.put("birth", temp);
				TimeZone timeZoneGMT0 = TimeZone.getTimeZone("GMT0");//GMT+0:00
				// getTimeInMillis is epoch time whatever the Calendar's zone, so the GMT zone does
				// not change the value. Dividing by 1000 gives seconds, for example 1700000000123
				// ms becomes 1700000000. The same value is stored locally so the next
				// getUserInfoHandler comparison sees equal stamps.
				long timeStamp = Calendar.getInstance(timeZoneGMT0).getTimeInMillis()/1000;//秒
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "timestamp", String.valueOf(timeStamp));

				joBody.put("timestamp", String.valueOf(timeStamp));
			}
			parameters.put("body",joBody);
			Log.i(TAG, "addUserInfo request:" + parameters.optString("action_cmd"));
			httppost.setEntity(new StringEntity(parameters.toString()));
			HttpResponse response = new DefaultHttpClient().execute(httppost);
			return EntityUtils.toString(response.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private Thread addUserInfoThread;
	/**
	 * Only failures need handling: 200 does nothing, and any other code goes to process_authflag.
	 */
	Handler addUserInfoHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "addUserInfo result:" + result);
			try {
				try {
					JSONObject json = new JSONObject(result);
					int retcode = Integer.valueOf((String) json.get("error_code"));
					Log.w(TAG, "addUserInfo result : " + retcode);
					switch (retcode) {
						case 200:{
							break;
						}
						default: {
							process_authflag(json);
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}finally {

			}

			return true;
		}
	});

	Runnable addUserInfoRunnable = new Runnable() {
		@Override
		public void run() {
			String result = addUserInfo();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			addUserInfoHandler.sendMessage(msg);
		}
	};

	/**
	 * Same body as addUserInfo but with the stored userid, so the server record is updated rather
	 * than created. The local timestamp is refreshed before sending.
	 */
	private String updateUserInfo(){
		HttpPost httppost = new HttpPost("http://api.vendor.example:8081/ronaldo-member");
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("action_cmd","user_update");
			parameters.put("seq_id", String.valueOf(System.currentTimeMillis()));
			parameters.put("version", SysUtils.getApiVersion());
			parameters.put("source", "origin");
			JSONObject joBody = new JSONObject();
			{
				joBody.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"passport",""));
				String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"userid","");
				joBody.put("uid", uid);
				joBody.put("vid", SysUtils.getVID());
				String name = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", "");
				name = URLEncoder.encode(name, "utf-8");
				joBody.put("name", name);
				String temp = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1");
				joBody.put("gender", Integer.valueOf(temp));
				temp = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "170");
				joBody.put("height", temp);
				temp = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "65");
				joBody.put("weight", temp);
				temp = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "70");
				joBody.put("stride", temp);
				temp = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01");
				joBody.put("birth", temp);
				TimeZone timeZoneGMT0 = TimeZone.getTimeZone("GMT0");//GMT+0:00
				long timeStamp = Calendar.getInstance(timeZoneGMT0).getTimeInMillis()/1000;//秒
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "timestamp", String.valueOf(timeStamp));
				joBody.put("timestamp", String.valueOf(timeStamp));
			}
			parameters.put("body",joBody);
			Log.i(TAG, "updateUserInfo request:" + parameters.optString("action_cmd"));
			httppost.setEntity(new StringEntity(parameters.toString()));
			HttpResponse response = new DefaultHttpClient().execute(httppost);
			return EntityUtils.toString(response.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Last step of the saving-exit path started in exit(). Whenever the reply parses, the process
	 * ends here; a reply that does not parse falls into the catches, and forceLogoutRunnable ends
	 * the process 3 s after exit() instead.
	 */
	Handler updateUserInfoHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "updateUserInfo result:" + result);
			try {
				try {
					JSONObject json = new JSONObject(result);
					int retcode = Integer.valueOf((String) json.get("error_code"));
					Log.w(TAG, "updateUserInfo result : " + retcode);
					switch (retcode) {
						case 200: {
							// Clearing the flag only on 200 means a failed upload keeps it true,
							// so the next exit tries to save again.
							IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "update_userinfo_state", String.valueOf(false));
							break;
						}
						default: {
							process_authflag(json);
							break;
						}
					}
					// Marks that the BLE side should disconnect before the service is stopped and
					// the process is killed.
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "ble_disconnect_mode",String.valueOf(true));
					finishService();
					finish();
					System.exit(0);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}finally {

			}

			return true;
		}
	});

	Runnable updateUserInfoRunnable = new Runnable() {
		@Override
		public void run() {
			String result = updateUserInfo();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			updateUserInfoHandler.sendMessage(msg);
		}
	};

	/**
	 * Tells the server this session ends and sends phone, language, nation and bound-device
	 * details. device_name stays empty when no bound device has an address.
	 */
	private String logout(){
		HttpPost httppost = new HttpPost("http://api.vendor.example:8081/ronaldo-member");
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("action_cmd","logout");
			parameters.put("seq_id", String.valueOf(System.currentTimeMillis()));
			parameters.put("version", SysUtils.getApiVersion());
			parameters.put("source", "origin");
			JSONObject joBody = new JSONObject();
			{
				joBody.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"passport",""));
				joBody.put("vid", SysUtils.getVID());
				joBody.put("phone_id", SysUtils.getPhoneId(this));
				joBody.put("phone_name", SysUtils.getPhoneName());
				joBody.put("phone_os", SysUtils.getPhoneOS(this));
				joBody.put("app_version", SysUtils.getAppVersion(this));
				joBody.put("phone_type", android.os.Build.MODEL);
				//手机自带的类库获取语言
				String langages = getResources().getConfiguration().locale.getLanguage();
				//获得用户的国家
				TelephonyManager telorMgr = (TelephonyManager)getSystemService(
						this.TELEPHONY_SERVICE);
				// getSimCountryIso gives a two-letter code such as "cn", uppercased to "CN"; it
				// can be empty when there is no SIM.
				String nation = telorMgr.getSimCountryIso().toUpperCase();
				joBody.put("nation_code", SysUtils.get_nation_code(this));
				joBody.put("nation", nation);
				String appLange = getResources().getString(R.string.app_lang);
				joBody.put("app_lang", URLEncoder.encode(appLange, "utf-8"));
				joBody.put("sys_lang", langages);

				BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
				String strDeviceName = "";
				if (bleDeviceItem.getBleDeviceAddress() != null) {
					strDeviceName = bleDeviceItem.getBleDeviceName();
				}
				strDeviceName = Uri.encode(strDeviceName, "utf-8");
				joBody.put("device_name",strDeviceName);
			}
			parameters.put("body",joBody);
			Log.i(TAG, "updateUserInfo request:" + parameters.optString("action_cmd"));
			httppost.setEntity(new StringEntity(parameters.toString()));
			HttpResponse response = new DefaultHttpClient().execute(httppost);
			return EntityUtils.toString(response.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	protected Thread logoutThread ;

	/**
	 * The finally block runs for any reply, parse error included, so logging out always wipes
	 * local user data and broadcasts rungpsACTION_APP_LOGOUT, even when the server was
	 * unreachable.
	 */
	Handler logoutHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "logout result:" + result);
			try {
				try {
					JSONObject json = new JSONObject(result);
					int retcode = Integer.valueOf((String) json.get("error_code"));
					Log.w(TAG, "ble logout result : " + retcode);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}finally {
				//清除用户信息，退出系统！
				resetLocalUserInfo();
				// Other screens listen for this action to react to the logout.
				Intent intent = new Intent("rungpsACTION_APP_LOGOUT");
				sendBroadcast(intent);
			}

			return true;
		}
	});

	/**
	 * 重新登录，清理掉服务器登录状态信息
	 */
	public void startLogouThread() {
		// The network call runs on this new thread; logoutHandler finishes the work on the main
		// thread.
		logoutThread = new Thread(logoutRunnable);
		logoutThread.start();
	}

	Runnable logoutRunnable = new Runnable() {
		@Override
		public void run() {
			String result = logout();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			logoutHandler.sendMessage(msg);
		}
	};

	/**
	 * Does nothing without a stored passport, so a logged-out user sends no profile request.
	 */
	public void startGetUserInfoThread() {
		String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
		if (passport.length() != 0) {
			getUserInfoThread = new Thread(getUserInfoRunnable);
			getUserInfoThread.start();
		}
	}
	/**
	 * Worker side of the push-id update; the reply goes to updateIDHandler.
	 */
	Runnable JPushRegistrationIDRunnable = new Runnable() {
		@Override
		public void run() {
			String result = updateJPushId();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			updateIDHandler.sendMessage(msg);
		}
	};
	/**
	 * 更新极光id信息
	 */
	private void startJPushRegistrationID() {
		// Unlike the profile and device requests, this one is sent even when no passport is
		// stored.
		new Thread(JPushRegistrationIDRunnable).start();
	}

	/**
	 * Logs the reply code only; no code changes any state.
	 */
	Handler updateIDHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "updateIDHandler result:" + result);
			try {
				try {
					JSONObject json = new JSONObject(result);
					int retcode = Integer.valueOf((String) json.get("error_code"));
					Log.w(TAG, "updateIDHandler result : " + retcode);
					switch (retcode) {
						case 200: {
							break;
						}
						default: {
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {

			}

			return true;
		}
	});


	/**
	 * Clears the local bound-device table before checking the passport, so a logged-out user ends
	 * with an empty list and no request is sent.
	 */
	public void startGetDeviceInfoThread() {
		IBraceletplusSQLiteHelper.deleteBindedDeviceInfoData(iBraceletplusHelper);
		String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
		if (passport.length() != 0) {
			getDeviceInfoThread = new Thread(getDeviceInfoRunnable);
			getDeviceInfoThread.start();
		}
	}

	/**
	 * Hides the current fragment and shows the target. The target is added to content_pane on
	 * first use and only shown afterwards, so fragments stay alive and keep their state. Switching
	 * to the fragment already current does nothing.
	 */
	public void switchContent(Fragment from, Fragment to) {
		if (mContent != to) {
			mContent = to;
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (!to.isAdded()) { // 先判断是否被add过
				transaction.hide(from).add(R.id.content_pane, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
			} else {
				transaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
			}
		}
	}

	/**
	 * Empty here; called after the avatar is saved and after resetLocalUserInfo.
	 */
	public void updateSlideListFragment(){
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true without inflating anything, so the options menu is empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Runtime permission request for API 23 and up. On first run, every missing permission is
	 * asked for. After any request the stored flag turns false, and later runs ask only for
	 * missing permissions whose rationale flag is true.
	 */
	private void checkAllPermission(){
		String[] permissions0 = new String[]{
				Manifest.permission.CAMERA                            ,
				Manifest.permission.READ_CONTACTS                     ,
				Manifest.permission.WRITE_CONTACTS                    ,
				Manifest.permission.GET_ACCOUNTS                      ,
				Manifest.permission.ACCESS_FINE_LOCATION              ,
				Manifest.permission.ACCESS_COARSE_LOCATION            ,
				Manifest.permission.RECORD_AUDIO                      ,
				Manifest.permission.READ_PHONE_STATE                  ,
				Manifest.permission.CALL_PHONE                        ,
				Manifest.permission.READ_CALL_LOG                     ,
				Manifest.permission.WRITE_CALL_LOG                    ,
				Manifest.permission.ADD_VOICEMAIL                     ,
				Manifest.permission.USE_SIP                           ,
				Manifest.permission.PROCESS_OUTGOING_CALLS            ,
				Manifest.permission.READ_EXTERNAL_STORAGE             ,
				Manifest.permission.WRITE_EXTERNAL_STORAGE            ,
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String need_check_permission = IBraceletplusSQLiteHelper.getRunningData(null, "Manifest.permission", String.valueOf(true));
			boolean need_check = Boolean.parseBoolean(need_check_permission);
			List<String> permissionList = new ArrayList<>();
			for (int i = 0; i < permissions0.length; i++) {
				boolean p = (checkSelfPermission(permissions0[i]) == PackageManager.PERMISSION_GRANTED);
				boolean r = shouldShowRequestPermissionRationale(permissions0[i]);
				// Reduces to !p && (need_check || r). Example: CAMERA missing with need_check
				// false is asked again only if the user denied it once without choosing
				// never-ask-again.
				if (!p && (
						(need_check) ||
								(!need_check && r)
				)) {
					permissionList.add(permissions0[i]);
				}
			}
			if (permissionList.size() > 0) {
				String[] permissions1 = permissionList.toArray(new String[permissionList.size()]);
				int permsRequestCode = 0;
				requestPermissions(permissions1, permsRequestCode);
				// Written after the request is sent, so on later launches only permissions with a
				// pending rationale are requested.
				IBraceletplusSQLiteHelper.addRunningData(null, "Manifest.permission", String.valueOf(false));
			}
		}
	}

	/**
	 * With an empty fragment back stack, Back sends the task to the home screen instead of
	 * finishing, so the activity and its BLE state survive; exit() is not reached this way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				backHome();
				return false;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * P_EXIT_APP=false records that the app is still running in the background; the HOME intent
	 * covers the activity without destroying it.
	 */
	public void backHome() {
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "P_EXIT_APP", String.valueOf(false));
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

	/**
	 * Static double-press guard for exit(); mHandler sets it back to false 2 s after the first
	 * press.
	 */
	private static boolean isExit = false;
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			isExit = false;
			return true;
		}
	});

	/**
	 * Presses at t=0 and t=1.5 s exit the app; a second press at t=2.5 s counts as a new first
	 * press. When logged in with unsaved profile changes, a progress dialog is shown and the
	 * profile upload runs, with a forced exit 3 s later; otherwise the process ends at once.
	 */
	public void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_exit_confirm), Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
			boolean state = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "update_userinfo_state", String.valueOf(false)));//默认值
			if((passport.length()>0) && state){
				// operatingDialog is created here, so forceLogoutRunnable runs only on this path
				// and can rely on it being non-null.
				operatingDialog = new LoadingDialog(this);
				operatingDialog.setTips(getResources().getString(R.string.action_saving_userinfo_progress));
				operatingDialog.setCanceledOnTouchOutside(false);
				operatingDialog.show();
				// Scheduled before the upload thread starts, so the app still closes within about
				// 3 s if the server never answers.
				forceLogoutHandler.postDelayed(forceLogoutRunnable, 3000);
				updateUserInfoThread = new Thread(updateUserInfoRunnable);
				updateUserInfoThread.start();
			}else{
				//告诉蓝牙服务，本软件已退出，不必主动断开。
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "P_EXIT_APP", String.valueOf(true));
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "ble_disconnect_mode",String.valueOf(true));
				finishService();
				finish();
				System.exit(0);
			}
		}
	}

	/**
	 * Has a side effect: sets the macid field to the bound address without colons, for example
	 * AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF, which the debug dialog in onCreate relies on.
	 * Returns the stored firmware string for that device, or "" when none is stored.
	 */
	public String getdeviceVersion() {
		macid = "";
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		if (bleDeviceItem.getBleDeviceAddress() != null)
			macid = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");

		String old_fw = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "device_fw_"+macid, "");
		return old_fw;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_premier);

		// 极光
		JPushInterface.setDebugMode(true);
		// JPush must be initialised before startJPushRegistrationID below reads the registration
		// id.
		JPushInterface.init(this);

		// Only when location is off and checkAndroid6 holds; the positive button opens location
		// settings and falls back to the general settings screen if that activity is missing.
		if(!SysUtils.gpsIsOpen(this) && SysUtils.checkAndroid6()){
			new AlertDialog.Builder(this)
					.setMessage(getResources().getString(R.string.android_6_needs_location_message))
					.setNegativeButton(getResources().getString(R.string.android_6_needs_location_DENY), null)
					.setPositiveButton(getResources().getString(R.string.android_6_needs_location_settings), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException ex) {
								intent.setAction(Settings.ACTION_SETTINGS);
								try {
									startActivity(intent);
								} catch (Exception e) {
								}
							}
						}
					}).show();
		}

		// 0.1 获取用户信息
		startGetUserInfoThread();
		//0.2 获取绑定设备信息
		startGetDeviceInfoThread();
		//0.3 上传经纬度
		startGpsUploadThread();
		//0.4 更新JPush id信息
		startJPushRegistrationID();
		// 1.设置主界面视图
		initView();

		//3.需要权限
		Log.i("mytest", "" + isEnabledNotificationListener());
		// Only when this package is an enabled notification listener; the disable/enable toggle
		// then makes the system rebind NLService.
		if (isEnabledNotificationListener()) {
			toggleNotificationListenerService();
		}
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "P_EXIT_APP", String.valueOf(false));
		// Reads the stored opt-in. OpenGoogleFit keeps google_fit_enable false until onConnected,
		// so fit broadcasts are ignored until the client has connected.
		google_fit_enable = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_google_fit",String.valueOf(false)));
		if(google_fit_enable){
			OpenGoogleFit();
		}

		final PremierMainActivity context = this;
		findViewById(R.id.tv_title).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The firmware picker is a debug aid, shown only when Constants.bDebug is set.
				if (!Constants.bDebug) {
					return;
				}
				final String[] versions = { "W4S_", "W6__", "W6A_", "W6S_", "W6SA", "W6SB", "W7__",
						"W7A_", "W7B_", "W7C_", "W7S_", "W7SA", "W8__", "W8A_", "W8B_", "W8C_", "W8S_",
						"W8SA", "W9__", "W9A_", "W9B_", "W10_", "W10A", "W10B", "W11_", "W11A", "W11B" };
				new AlertDialog.Builder(context)
				.setItems(versions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Picking "W8__" stores "WDB_W8__V001" under device_fw_<macid>, using the
						// macid from the last getdeviceVersion call. Its length 12 passes the >8
						// check, and substring(4,8) yields "W8__" for the firmware query.
						String new_fw = "WDB_" + versions[which] + "V001";
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "device_fw_"+macid, new_fw);
					}
				}).show();
			}
		});

		// Runs last, after the worker threads and the receiver are set up.
		checkAllPermission();

	}

	/**
	 * Opens WizardActivity only while isFirstWizard is true. The flag is written false on the
	 * first call whatever happens next, and later onResume calls skip the wizard.
	 */
	private void initWizard(){
		SharedPreferences p = getSharedPreferences("first_pref", MODE_PRIVATE);
		if(p.getBoolean("isFirstWizard", true)){
			startActivity(new Intent(PremierMainActivity.this, WizardActivity.class));
		}
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("isFirstWizard", false);
		e.commit();
	}

	/**
	 * rebind the notification listener service
	 */
	private void toggleNotificationListenerService() {
		// Disabling then re-enabling the NLService component with DONT_KILL_APP makes the system
		// rebind the notification listener without killing the process.
		PackageManager pm = getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(this, NLService.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(new ComponentName(this, NLService.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * The secure setting lists enabled listeners as colon-separated flattened component names.
	 * Returns true when any entry belongs to this package; a null or empty setting yields false.
	 */
	private boolean isEnabledNotificationListener() {
		String pkgName = getPackageName();
		final String flat = Settings.Secure.getString(getContentResolver(),
				"enabled_notification_listeners");
		String cmpList[] = null;
		if (flat != null && flat.length() > 0) {
			cmpList = flat.split(":");
		}
		if (cmpList != null) {
			for (int i = 0; i < cmpList.length; i++) {
				ComponentName cn = ComponentName.unflattenFromString(cmpList[i]);
				if (cn != null && TextUtils.equals(pkgName, cn.getPackageName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unregisters the receiver from initView before the superclass tears down; unregistering a
	 * receiver that was never registered would throw IllegalArgumentException.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver_main);
		super.onDestroy();
	}

	/**
	 * Only stored states 0 and 1 count as not connected; any other integer, including unknown
	 * ones, counts as connected.
	 */
	public static  boolean isBleStateConnected() {
		int current_ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));//默认值
		if ((current_ble_state == 0) || (current_ble_state == 1))
			return false;
		else
			return true;
	}

	ImageView share_image, sync_image;
	/**
	 * Request code sent with the enable-Bluetooth intent in initIsSynchronous.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Set in initView to today's date as yyyy-MM-dd.
	 */
	private String curDate;

	/**
	 * Gate chain before any automatic work: activity visible, Bluetooth on, device connected,
	 * device name and firmware string known, and the ifit init flag set. Then it either starts an
	 * auto sync or, when no sync is due, starts the daily firmware query. Triggered from onResume
	 * after 1 s, from the home tab, and from the device-version broadcast.
	 */
	private void initIsSynchronous()
	{
		// onPause clears isOnshow, so the delayed call from onResume does nothing if the user has
		// already left.
		if (!isOnshow)
			return ;
		// "bluetooth" is the value of Context.BLUETOOTH_SERVICE.
		mBluetoothAdapter = ((BluetoothManager) getSystemService("bluetooth")).getAdapter();
		if (!mBluetoothAdapter.isEnabled()) {
			// This action is BluetoothAdapter.ACTION_REQUEST_ENABLE; the method returns and
			// retries on its next trigger once Bluetooth is on.
			Intent localIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
			startActivityForResult(localIntent, REQUEST_ENABLE_BT);
			return;
		}

		//断开连接情况下，不能进行升级
		if (!isBleStateConnected())
			return;

		// Also refreshes the macid field as a side effect.
		String strDeviceVersion = getdeviceVersion();
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		if (bleDeviceItem.getBleDeviceName() == null) {
			return ;
		}

		if (strDeviceVersion.length() == 0) 
			return ;

		//ifit同步初始化控制字未完成情况下，阻止同步与OTA控制字处理
		boolean ifit_isReset = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "ifit.initializationCommand", String.valueOf(false)));//默认值
		// Auto sync and the OTA check both wait until the ifit.initializationCommand flag is true.
		if (!ifit_isReset)
			return ;

		//首先进行自动同步处理
		if (isNeedAutoSync() || isLongTimeToSync()) {
			// Sync comes first: it runs when today's marker is missing or more than 4 h have
			// passed, and the firmware check is skipped on that call.
			Intent intent = new Intent();
			intent.setClass(PremierMainActivity.this, SyncDataActivity.class);
			startActivityForResult(intent, 6);
			syncHistoryDataManual(true);

			//本次同步使用
			String auto_sync_state = getCurAutoSyncState();
			// Recording today's marker makes isNeedAutoSync return false for the rest of the day
			// for this user and device.
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "auto_sync_state", auto_sync_state);
			String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
			String macid = "";
			if (bleDeviceItem.getBleDeviceAddress() != null)
				macid = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
			// Key example: userid 42 and macid AABBCCDDEEFF give
			// User_42_Mac_AABBCCDDEEFF_Last_auto_sync_time, which isLongTimeToSync reads.
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", userid, macid), String.valueOf(System.currentTimeMillis()));
		} else if (strDeviceVersion != null && strDeviceVersion.length() > 8 && isNeedGetServiceFwVersion()) {
			//处理固件升级
			startGetFirmwareUpgradeInfoThread(strDeviceVersion.substring(4,8));
		} else {
			return ;
		}
	}

	/**
	 * 超过四小时未同步
	 * @return
	 */
	private boolean isLongTimeToSync() {
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		String macid = "";
		if (bleDeviceItem.getBleDeviceAddress() != null)
			macid = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		// A device never synced reads "0", so delta is the full epoch time and the check returns
		// true.
		long delta = System.currentTimeMillis() - Long.parseLong(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", userid, macid), "0"));
		// 4 h = 4*60*60*1000 = 14,400,000 ms.
		if (delta > 4 * 60 * 60 * 1000L)
			return true;
		else
			return false;
	}

	/**
	 * 是否需要获取服务器版本信息
	 * @return
	 */
	private boolean isNeedGetServiceFwVersion() {
		// The firmware query runs at most once per day per user and device. The marker is written
		// when the version broadcast is handled, so if the query fails the next trigger asks
		// again.
		String cur_auto_sync_state = getCurGetServiceVersionState();
		//last push date
		String auto_sync_state = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "auto_sync_ServiceFwversion_state", "");
		if (cur_auto_sync_state.equalsIgnoreCase(auto_sync_state))//same date to push
			return false;
		else
		{
			return true;
		}
	}

	/**
	 * 当天没有获取OTA版本
	 * @return
	 */
	private String getCurGetServiceVersionState() {
		// Builds "<yyyy-MM-dd>_<userid>_<mac>_1" in the default time zone, so the day changes at
		// local midnight. The string matches getCurAutoSyncState, but it is stored under its own
		// key, so the sync and firmware checks are tracked separately.
		String itemDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		String macid = "";
		BleDeviceItem bleDeviceItem;
		IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper).getAllItems().entrySet().iterator();
		bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		if (bleDeviceItem.getBleDeviceAddress() != null)
			macid = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");

		// Example: userid 42 and AABBCCDDEEFF give "<today>_42_AABBCCDDEEFF_1".
		String auto_sync_state = String.format("%1$s_%2$s_%3$s_%4$d", itemDate, userid, macid, 1);
		return auto_sync_state;
	}

	/**
	 * 处理服务器返回的最新版本信息
	 * @param version
	 */
	protected void startGetFirmwareUpgradeInfoThread(String version) {
		// SysUtils.isNeedUpdateFw is static. onNotifyBleState sets it true on state 0, and the
		// receiver sets it false once an upgrade dialog is shown, so no new query runs until the
		// band reports state 0 again.
		if (SysUtils.isNeedUpdateFw){
			new Thread(new firmwareUpgradeRunnable(version)).start();
		}
	}

	/**
	 * Carries the four-character model code, such as "W8__", from substring(4,8) to the worker
	 * thread.
	 */
	class firmwareUpgradeRunnable implements Runnable {
		String fw;
		firmwareUpgradeRunnable(String version){
			this.fw = version;
		}
		@Override
		public void run() {
			String result = firmwareUpgrade(fw);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			firmwareUpgradeHandler.sendMessage(msg);
		}

	};

	/**
	 * The URL comes from the fw_upgrade_xml resource with %s replaced by the model code; the
	 * request is form-encoded with a single method parameter. Any failure returns "".
	 */
	private String firmwareUpgrade(String version) {
		try {
			String url = String.format(getString(R.string.fw_upgrade_xml), version);
			HttpPost httppost = new HttpPost(url);
			// 所有的post参数都应该在这里
			ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			parameters.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));
			httppost.setEntity(new UrlEncodedFormEntity(parameters));
			HttpResponse response = new DefaultHttpClient().execute(httppost);
			return EntityUtils.toString(response.getEntity());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Expects updateInfo with string fields versionCode and fwUrl. On success it re-broadcasts
	 * them with errorCode 0, which receiver_main handles. On a parse error nothing is broadcast
	 * and the daily marker stays unwritten.
	 */
	Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			try {
				try {
					JSONObject json = new JSONObject(result);
					JSONObject jsonBody = json.getJSONObject("updateInfo");
					String versionCode = (String) jsonBody.get("versionCode");
					String fwUrl = (String) jsonBody.get("fwUrl");

					// Sent as a broadcast rather than handled directly, so other registered
					// screens receive the same result.
					Intent intent = new Intent("rungps.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage");
					intent.putExtra("errorCode", 0);
					intent.putExtra("firmwareVer", versionCode);
					intent.putExtra("url", fwUrl);
					sendBroadcast(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {

			}

			return true;
		}
	});

	/**
	 * True unless the stored auto_sync_state equals today's string for this user and device.
	 */
	private boolean isNeedAutoSync() {

		String cur_auto_sync_state = getCurAutoSyncState();
		//last push date
		String auto_sync_state = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "auto_sync_state", "");
		if (cur_auto_sync_state.equalsIgnoreCase(auto_sync_state))//same date to push
			return false;
		else
		{
			return true;
		}
	}

	/**
	 * Same format as getCurGetServiceVersionState; initIsSynchronous stores the result under
	 * auto_sync_state after starting a sync.
	 */
	private String getCurAutoSyncState() {
		String itemDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		String macid = "";
		BleDeviceItem bleDeviceItem;
		IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper).getAllItems().entrySet().iterator();
		bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		if (bleDeviceItem.getBleDeviceAddress() != null)
			macid = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");

		String auto_sync_state = String.format("%1$s_%2$s_%3$s_%4$d", itemDate, userid, macid, 1);
		return auto_sync_state;
	}


	/**
	 * Runs on the main thread for each registered action: BLE state, device version, fit step or
	 * heart samples, offline data, sync end (finished or cancelled), and the server firmware
	 * result.
	 */
	BroadcastReceiver receiver_main = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			//蓝牙状态变更
			if (action.equals("rungpsBLESTATECHANGED_BROADCAST")) {
				// A missing extra reads as 0, which shows the disconnected icon and re-arms the
				// firmware query.
				int notifyBleState = intent.getIntExtra("state", 0);
				onNotifyBleState(notifyBleState);
			}else if("rungpsACTION_NOTIFY_GET_DEVICEVERSION".equals(action)){
				initIsSynchronous();
			}else if("rungps.ACTION_NOTIFY_BLE_SYNC_STEP_GoogleFit".equals(action)){
				// Fit samples are dropped until onConnected has set the flag, so an unconnected
				// client never receives inserts.
				if(!google_fit_enable)
					return;
				try{
					int step = intent.getIntExtra("step", 0);
					long timemillis = intent.getLongExtra("timemillis", 0);
					UpLoadGooglefitStep(step, timemillis);
				}catch (Exception e){
					Log.i("GoogleFit", "ACTION_NOTIFY_BLE_SYNC_STEP_GoogleFit Exception ");
				}
			}else if("rungps.ACTION_NOTIFY_BLE_SYNC_HEART_GoogleFit".equals(action)){
				if(!google_fit_enable)
					return;
				try{
					int bpm = intent.getIntExtra("bpm", 0);
					long timemillis = intent.getLongExtra("timemillis", 0);
					UpLoadGooglefitHeart(bpm, timemillis);
				}catch (Exception e){
					Log.i("GoogleFit", "ACTION_NOTIFY_BLE_SYNC_HEART_GoogleFit Exception ");
				}
			}else if(action.equals("rungps_NOTIFY_OFF_LINE_DATA")){
				// Sends health rows not yet uploaded for the current user and device.
				uploadDataToServer();
			}else if(action.equals("rungpsACTION_NOTIFY_BLE_SYNC_DATA_FINISH")){
				// After a sync finishes, only the firmware check runs; a new sync is not started
				// from here.
				String strDeviceVersion = getdeviceVersion();
				Log.i("mytest", "ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
                //断开连接情况下，不能进行升级
                if (!isBleStateConnected())
                    return;

                // Requires a connected band, a version longer than 8 characters for
                // substring(4,8), and no query yet today.
                if (strDeviceVersion != null && strDeviceVersion.length() > 8 && isNeedGetServiceFwVersion()) {
					//处理固件升级
					startGetFirmwareUpgradeInfoThread(strDeviceVersion.substring(4,8));
				} else {
					return ;
				}
			}else if(action.equals("rungpsACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL")){
				String strDeviceVersion = getdeviceVersion();
				//断开连接情况下，不能进行升级
				if (!isBleStateConnected())
					return;

				if (strDeviceVersion != null && strDeviceVersion.length() > 8 && isNeedGetServiceFwVersion()) {
					//处理固件升级
					startGetFirmwareUpgradeInfoThread(strDeviceVersion.substring(4,8));
				} else {
					return ;
				}
			}else if(action.equals("rungps.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage")){
				// Closes any earlier upgrade dialog before deciding whether to show a new one.
				if(alertDialog!=null){
					alertDialog.dismiss();
				}
				String strDeviceVersion = getdeviceVersion();
				int ret = intent.getIntExtra("errorCode", 0);
				String version = intent.getStringExtra("firmwareVer");
				//记录本次处理的状态
				String auto_sync_state = getCurGetServiceVersionState();
				// The daily marker is written before the comparison, so the query is not repeated
				// today even when no upgrade is offered.
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "auto_sync_ServiceFwversion_state", auto_sync_state);
				BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
				String macid = "";
				if (bleDeviceItem.getBleDeviceAddress() != null)
					macid = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");

				//保存服务器固件版本
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, String.format("P_ServiceFwVersion_%1$s", macid), version);

				//取固件版本号第9位之后的部分
				String serverVersionCode = "";
				// Each character from index 9 on is turned into its decimal char code.
				// "WDB_W8__V001" gives '0','0','1' = 48,48,49, so serverVersionCode is "484849".
				char[] tmps = version.toCharArray();
				for(int i = 9; i < tmps.length ; i++){
					serverVersionCode +=  String.valueOf((int)tmps[i]);
				}

				String url = intent.getStringExtra("url");
				String deviceVersionCode = "";//localversion
				// The local string is encoded the same way: device "…V001" gives 484849 and server
				// "…V002" gives 484850, so the server version is larger.
				tmps = strDeviceVersion.toCharArray();
				for(int i = 9; i < tmps.length ; i++){
					deviceVersionCode += String.valueOf((int)tmps[i]) ;
				}

				// A string of 9 characters or fewer yields "", and a suffix of 5 or more
				// characters can exceed Integer.MAX_VALUE; both throw NumberFormatException, which
				// is caught and leaves the value at 0.
				int version_server = 0,  version_device = 0;
				try {
					version_server = Integer.valueOf(serverVersionCode);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				try {
					version_device = Integer.valueOf(deviceVersionCode);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				// An upgrade is offered only when errorCode is 0 and the server number is strictly
				// larger; equal versions show nothing.
				if (ret == 0 && (version_server > version_device)) {
					// Stops further queries until onNotifyBleState sees state 0. The OK button
					// opens OtaActivity, and cancelling just closes the dialog.
					SysUtils.isNeedUpdateFw = false;
					//显示固件升级对话框
					alertDialog = new AlertDialog.Builder(PremierMainActivity.this)
							.setMessage(R.string.ota_title)
							.setTitle(String.format(getResources().getString(R.string.action_new_firmware_message_fmt),version))
							.setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									intent.setClass(PremierMainActivity.this, OtaActivity.class);
									startActivity(intent);
								}
							}).setNegativeButton(R.string.action_cancel, null)
							.show();
				}

			}
		}
	};

	//标记Google Fit授权处理是否正在进行
	private boolean authInProgress = false;

	/**
	 * Binds the tabs and the share and sync buttons, places the home fragment, and shows the
	 * stored BLE state on the icon right away. The receiver is registered here and unregistered in
	 * onDestroy, so the two must stay paired.
	 */
	private void initView() {
		main_title_ll = (LinearLayout) findViewById(R.id.main_title_ll);
		rd_home = (RadioButton) findViewById(R.id.radio_main);
		rd_sport = (RadioButton) findViewById(R.id.radio_sport);
		rd_chart = (RadioButton) findViewById(R.id.radio_chart);
		rd_setting = (RadioButton) findViewById(R.id.radio_setting);
		rd_home.setOnCheckedChangeListener(this);
		rd_sport.setOnCheckedChangeListener(this);
		rd_chart.setOnCheckedChangeListener(this);
		rd_setting.setOnCheckedChangeListener(this);

		fragmentManager = getSupportFragmentManager();

		share_image = (ImageView) this.findViewById(R.id.share_image);
		share_image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ScreenShot.share(PremierMainActivity.this, "");
			}
		});

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate2 = new Date(System.currentTimeMillis());
		curDate = formatter.format(curDate2);

		sync_image = (ImageView) this.findViewById(R.id.sync_image);
		sync_image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A non-zero stored auth flag blocks manual sync with an auth warning; a missing
				// flag reads as 0 and allows it.
				if (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(0))) != 0) {
					new AlertDialog.Builder(PremierMainActivity.this)
							.setTitle(R.string.app_warning)
							.setMessage(R.string.app_auth_error_499)
							.setPositiveButton(R.string.action_ok, null)
							.show();
					return;
				}

				// States 0 and 1 mean released or disconnected and show a dialog; any other state
				// opens SyncDataActivity with request code 6 and starts a manual sync.
				bleConnectState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));//默认值
				if ((bleConnectState == 0) || (bleConnectState == 1)) {//释放或断开状态
					new AlertDialog.Builder(PremierMainActivity.this)
							.setTitle(R.string.app_info)
							.setMessage(R.string.app_device_disconnected)
							.setPositiveButton(R.string.action_ok, null)
							.show();
				} else { //同步页面
					Intent intent = new Intent();
					intent.setClass(PremierMainActivity.this, SyncDataActivity.class);
					startActivityForResult(intent, 6);
					syncHistoryDataManual(true);
				}
			}
		});

		// Uses replace on ll_main, the same container the tab handler replaces; switchContent
		// works on content_pane instead.
		PremierMainFragment mainfragment = new PremierMainFragment();
		fragmentManager.beginTransaction().replace(R.id.ll_main, mainfragment).commit();
		setFragment(mainfragment);
		setmCurFragmentName("PremierMainFragment");

		// Applied before the receiver is registered, so the icon is correct without waiting for a
		// state broadcast.
		onNotifyBleState(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0))));//默认值
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("rungpsBLESTATECHANGED_BROADCAST");
		intentFilter.addAction("rungpsACTION_NOTIFY_GET_DEVICEVERSION");
		intentFilter.addAction("rungps.ACTION_NOTIFY_BLE_SYNC_STEP_GoogleFit");
		intentFilter.addAction("rungps.ACTION_NOTIFY_BLE_SYNC_HEART_GoogleFit");
		intentFilter.addAction("rungps_NOTIFY_OFF_LINE_DATA");
		intentFilter.addAction("rungps.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage");
		intentFilter.addAction("rungpsACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
		// 增加蓝牙停止同步消息，处理升级事件
		intentFilter.addAction("rungpsACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL");
		registerReceiver(receiver_main, intentFilter);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking one button also fires this callback with false for the button being unchecked;
		// that call is ignored so each switch runs once.
		if (!isChecked)
			return;
		switch (buttonView.getId()) {
			case R.id.radio_chart: {
				// Each tab creates a fresh fragment and replaces the old one, so tab content does
				// not keep state between switches.
				PremierRecordFragment fragment = new PremierRecordFragment();
				fragmentManager.beginTransaction().replace(R.id.ll_main, fragment).commit();
				setFragment(fragment);
				setmCurFragmentName("PremierRecordFragment");
				rd_home.setTextColor(getResources().getColor(R.color.text_grey));
				rd_home.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_home, 0, 0);
				rd_sport.setTextColor(getResources().getColor(R.color.text_grey));
				rd_sport.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_sport, 0, 0);
				rd_chart.setTextColor(getResources().getColor(R.color.text_blue));
				rd_chart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_data_press, 0, 0);
				rd_setting.setTextColor(getResources().getColor(R.color.text_grey));
				rd_setting.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_set, 0, 0);
				sync_image.setVisibility(View.INVISIBLE);
				share_image.setVisibility(View.VISIBLE);
				main_title_ll.setVisibility(View.GONE);
				break;
			}
			case R.id.radio_main: {
				// Home shows sync, share and title. Chart shows only share and hides the title
				// bar; sport and settings show only the title bar.
				PremierMainFragment fragment = new PremierMainFragment();
				fragmentManager.beginTransaction().replace(R.id.ll_main, fragment).commit();
				setFragment(fragment);
				setmCurFragmentName("PremierMainFragment");
				rd_home.setTextColor(getResources().getColor(R.color.text_blue));
				rd_home.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_home_press, 0, 0);
				rd_sport.setTextColor(getResources().getColor(R.color.text_grey));
				rd_sport.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_sport, 0, 0);
				rd_chart.setTextColor(getResources().getColor(R.color.text_grey));
				rd_chart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_data, 0, 0);
				rd_setting.setTextColor(getResources().getColor(R.color.text_grey));
				rd_setting.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_set, 0, 0);
				sync_image.setVisibility(View.VISIBLE);
				share_image.setVisibility(View.VISIBLE);
				main_title_ll.setVisibility(View.VISIBLE);
				// Returning to the home tab re-runs the gate chain, which may start an auto sync
				// or the firmware query.
				initIsSynchronous();
				break;
			}
			case R.id.radio_setting: {
				PremierSettingFragment fragment = new PremierSettingFragment();
				fragmentManager.beginTransaction().replace(R.id.ll_main, fragment).commit();
				setFragment(fragment);
				setmCurFragmentName("premierSettingFragment");
				rd_home.setTextColor(getResources().getColor(R.color.text_grey));
				rd_home.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_home, 0, 0);
				rd_sport.setTextColor(getResources().getColor(R.color.text_grey));
				rd_sport.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_sport, 0, 0);
				rd_chart.setTextColor(getResources().getColor(R.color.text_grey));
				rd_chart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_data, 0, 0);
				rd_setting.setTextColor(getResources().getColor(R.color.text_blue));
				rd_setting.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_set_press, 0, 0);
				sync_image.setVisibility(View.INVISIBLE);
				share_image.setVisibility(View.INVISIBLE);
				main_title_ll.setVisibility(View.VISIBLE);
				break;
			}
			case R.id.radio_sport: {
				PremierSportFragment fragment = new PremierSportFragment();
				fragmentManager.beginTransaction().replace(R.id.ll_main, fragment).commit();
				setFragment(fragment);
				setmCurFragmentName("PremierSportFragment");
				rd_home.setTextColor(getResources().getColor(R.color.text_grey));
				rd_home.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_home, 0, 0);
				rd_sport.setTextColor(getResources().getColor(R.color.text_blue));
				rd_sport.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_sport_press, 0, 0);
				rd_chart.setTextColor(getResources().getColor(R.color.text_grey));
				rd_chart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_data, 0, 0);
				rd_setting.setTextColor(getResources().getColor(R.color.text_grey));
				rd_setting.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_set, 0, 0);
				sync_image.setVisibility(View.INVISIBLE);
				share_image.setVisibility(View.INVISIBLE);
				main_title_ll.setVisibility(View.VISIBLE);
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onResume() {
		//首次自动弹出欢迎页
		initWizard();

		Log.i("isOnshow", "onResume");
		isOnshow = true;

		// The 1 s delay runs on a Handler tied to the main thread; if onPause comes first,
		// isOnshow is false and initIsSynchronous returns immediately.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				initIsSynchronous();
			}
		}, 1000);

		super.onResume();

	}


	/**
	 * True between onResume and onPause.
	 */
	private boolean isOnshow = true;

	@Override
	protected void onPause() {
		isOnshow = false;
		Log.i("isOnshow", "onPause");
		super.onPause();
	}


	//////////////////////////////////////////////////////////////////////////////////////

	private GoogleApiClient mApiClient;
	/**
	 * Static and public; it is true only between onConnected and the next OpenGoogleFit call, and
	 * receiver_main checks it before any fit upload.
	 */
	public static boolean google_fit_enable = false;
	/**
	 * Request code passed with the Google sign-in resolution intent and checked in
	 * onActivityResult.
	 */
	private static final int REQUEST_OAUTH = 1;//google fit
	/**
	 * Inserts one heart-rate point on a worker thread because await blocks for up to 1 minute. The
	 * timestamp is cut to whole minutes: 90,500 ms / 60000 = 1 min, stored as 60,000 ms.
	 * mApiClient must exist, which the google_fit_enable check in the caller ensures.
	 */
	public void UpLoadGooglefitHeart(float heart, long current_timemillis) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DataSet dataSet = DataSet.create(
						new DataSource.Builder()
								.setAppPackageName(getApplicationContext().getPackageName())
								.setStreamName("Googlefit - heart rate")
								.setDataType(DataType.TYPE_HEART_RATE_BPM)
								.setType(DataSource.TYPE_RAW)
								.build());
				DataPoint dataPoint = dataSet.createDataPoint();
				dataPoint.setTimestamp(current_timemillis/60000, TimeUnit.MINUTES);
				dataPoint.getValue(Field.FIELD_BPM).setFloat(heart);
				dataSet.add(dataPoint);
				com.google.android.gms.common.api.Status insertStatus =
						Fitness.HistoryApi.insertData(mApiClient, dataSet)
								.await(1, TimeUnit.MINUTES);

				if (!insertStatus.isSuccess()) {
					Log.i("GoogleFit", "There was a problem inserting the heartdataSet.");

				}
				Log.i("GoogleFit", "heartdataSet insert was successful!");
			}
		}).start();
	}

	/**
	 * Inserts three separate data sets (steps, distance, calories) on one worker thread, each
	 * waiting up to 1 minute. A failed insert is logged and the next one still runs. The outer try
	 * only covers creating and starting the thread, not errors inside run.
	 */
	public void UpLoadGooglefitStep(int step, long current_timemillis) {
		try{
			new Thread(new Runnable() {
				@Override
				public void run() {
					//Step
					DataSet dataSet = DataSet.create(
							new DataSource.Builder()
									.setAppPackageName(getApplicationContext().getPackageName())
									.setStreamName("Googlefit - step count")
									.setDataType(DataType.AGGREGATE_STEP_COUNT_DELTA)
									.setType(DataSource.TYPE_RAW)
									.build());
					DataPoint dataPoint = dataSet.createDataPoint();
					// Each point covers [t, t + 9 min]. For t = 1,000,000 ms that is 1,000,000 to
					// 1,540,000 ms, and distance and calories use the same span.
					dataPoint.setTimeInterval(current_timemillis, current_timemillis+9*60*1000, TimeUnit.MILLISECONDS);
					dataPoint.getValue(Field.FIELD_STEPS).setInt(step);
					dataSet.add(dataPoint);

					com.google.android.gms.common.api.Status insertStatus =
							Fitness.HistoryApi.insertData(mApiClient, dataSet)
									.await(1, TimeUnit.MINUTES);

					if (!insertStatus.isSuccess()) {
						Log.i("GoogleFit", "There was a problem inserting the dataset.");

					}
					Log.i("GoogleFit", "step insert was successful!"+step);

					////distance
					DataSet distancedataSet = DataSet.create(
							new DataSource.Builder()
									.setAppPackageName(getApplicationContext().getPackageName())
									.setStreamName("Googlefit - distance count")
									.setDataType(DataType.AGGREGATE_DISTANCE_DELTA)
									.setType(DataSource.TYPE_RAW)
									.build());
					DataPoint distancedataPoint = distancedataSet.createDataPoint();
					distancedataPoint.setTimeInterval(current_timemillis, current_timemillis+9*60*1000, TimeUnit.MILLISECONDS);

					// Distance and calories are derived from the step count by BleFragmentActivity
					// helpers, not received from the band.
					int distance = BleFragmentActivity.calcDistance(step);
					distancedataPoint.getValue(Field.FIELD_DISTANCE).setFloat(distance);
					distancedataSet.add(distancedataPoint);

					insertStatus =
							Fitness.HistoryApi.insertData(mApiClient, distancedataSet)
									.await(1, TimeUnit.MINUTES);

					if (!insertStatus.isSuccess()) {
						Log.i("GoogleFit", "There was a problem inserting the distanceSet.");

					}
					Log.i("GoogleFit", "distance insert was successful!" + distance);

					////cal
					DataSet caldataSet = DataSet.create(
							new DataSource.Builder()
									.setAppPackageName(getApplicationContext().getPackageName())
									.setStreamName("Googlefit - cal count")
									.setDataType(DataType.AGGREGATE_CALORIES_EXPENDED)
									.setType(DataSource.TYPE_RAW)
									.build());
					DataPoint caldataPoint = caldataSet.createDataPoint();
					caldataPoint.setTimeInterval(current_timemillis, current_timemillis+9*60*1000, TimeUnit.MILLISECONDS);
					// The helper's result is divided by 1000 before it is stored in
					// FIELD_CALORIES.
					float cal = BleFragmentActivity.calcCalorie2(step);
					cal = cal/1000;
					caldataPoint.getValue(Field.FIELD_CALORIES).setFloat(cal);
					caldataSet.add(caldataPoint);

					insertStatus =
							Fitness.HistoryApi.insertData(mApiClient, caldataSet)
									.await(1, TimeUnit.MINUTES);

					if (!insertStatus.isSuccess()) {
						Log.i("GoogleFit", "There was a problem inserting the calSet.");

					}
					Log.i("GoogleFit", "cal insert was successful!"+cal);
				}
			}).start();
		}catch (Exception e){
			Log.i("GoogleFit", "Data insert Exception!"+e);
		}
	}


	/**
	 * Builds and connects a client with the sensors, history and recording APIs and write scopes
	 * for activity, body and location. The flag is cleared first and set again only in
	 * onConnected.
	 */
	public void OpenGoogleFit(){
		Log.e("GoogleFit", "OpenGoogleFit");
		google_fit_enable = false;
		mApiClient = new GoogleApiClient.Builder(this)
				.addApi(Fitness.SENSORS_API)
				.addApi(Fitness.HISTORY_API)
				.addApi(Fitness.RECORDING_API)
				.addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
				.addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
				.addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		mApiClient.connect();
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {
		// Only one resolution UI is launched at a time; onActivityResult clears authInProgress for
		// request code REQUEST_OAUTH, and a later failure can start a new attempt.
		if (!authInProgress) {
			try {
				authInProgress = true;
				result.startResolutionForResult(PremierMainActivity.this, REQUEST_OAUTH);
			} catch (IntentSender.SendIntentException e) {
			}
		} else {
			Log.e("GoogleFit", "authInProgress");
		}
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		Log.e("GoogleFit", "onConnected");

		// From here on, receiver_main forwards step and heart broadcasts to Google Fit.
		google_fit_enable = true;
	}
	@Override
	public void onConnectionSuspended(int i) {
	}

	private void registerFitnessDataListener(DataSource dataSource, com.google.android.gms.fitness.data.DataType dataType) {
		// Asks for samples of the given type every 3 s, delivered to onDataPoint of this activity.
		SensorRequest request = new SensorRequest.Builder()
				.setDataSource( dataSource )
				.setDataType( dataType )
				.setSamplingRate( 3, TimeUnit.SECONDS )
				.build();
		Fitness.SensorsApi.add( mApiClient, request, this )
				.setResultCallback(new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						if (status.isSuccess()) {
							Log.e("GoogleFit", "SensorApi successfully added");
						}
					}
				});
	}

	@Override
	public void onDataPoint(DataPoint dataPoint) {
		for( final Field field : dataPoint.getDataType().getFields() ) {
			final Value val = dataPoint.getValue( field );
			// The toast is posted to the UI thread because it must be shown from the main thread;
			// one toast per field of the sample.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "Field: " + field.getName() + " Value: " + val, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 1, the same value as REQUEST_ENABLE_BT, lands in this branch; other codes,
		// such as 6 from SyncDataActivity, are only logged.
		if (requestCode == REQUEST_OAUTH) {
			authInProgress = false;
			// After the user grants access, the client reconnects unless it is already connecting
			// or connected; onConnected then sets the flag.
			if (resultCode == RESULT_OK) {
				if (mApiClient == null) return;
				if (!mApiClient.isConnecting() && !mApiClient.isConnected()) {
					mApiClient.connect();
				}
			} else if (resultCode == RESULT_CANCELED) {
				Log.e("GoogleFit", "RESULT_CANCELED");
			}
		} else {
			Log.e("GoogleFit", "requestCode NOT request_oauth");
		}
	}


	private void uploadDataToServer(){
		String mUserID = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		String mDeviceMacId = "";
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		if (bleDeviceItem.getBleDeviceAddress() != null)
			mDeviceMacId = bleDeviceItem.getBleDeviceAddress().replace(":", "");

		// Without a userid nothing is uploaded; with no bound address the query uses an empty mac.
		if("".equals(mUserID))
			return;
		// Only a non-empty list triggers a request.
		ArrayList<UploadHealthData> arrayList = IBraceletplusSQLiteHelper.getNoUploadHealthData(mUserID, mDeviceMacId);
		if(arrayList != null && arrayList.size() > 0){
			Log.i("test", "getNoUploadHealthData arrayList.size() > 0=" + arrayList.size());
			upload(this,mDeviceMacId,mUserID, arrayList);
		}

	}
	@SuppressLint("SimpleDateFormat")
	private void upload(Context context,final String mDeviceMacId, final String mUserID, ArrayList<UploadHealthData> arrayList){
		ServerDataUpload upload = new ServerDataUpload(context);
		upload.setOnUploadListener(new ServerDataUpload.OnUploadListener(){
			@Override
			public void beforeUpload() {
			}
			@Override
			public void onUpload(List<String> list_id, int mServerDataKey_body) {
				// Each id returned by the server marks the matching health_data_history row with
				// 1, so the next uploadDataToServer skips it; the returned key is saved for the
				// user.
				for (int i = 0; i < list_id.size() ; i++) {
					IBraceletplusSQLiteHelper.updateSportHistoryId(iBraceletplusHelper, "health_data_history", Integer.valueOf(list_id.get(i)), 1);
				}

				Log.i("test", "key=" + mServerDataKey_body);
				IBraceletplusSQLiteHelper.insertServerDataKey_body(iBraceletplusHelper, mUserID, mServerDataKey_body);
			}

			@Override
			public void afterUpload(int statusCode, JSONObject response) {
				Log.i("test", "code=" + statusCode);
				Log.i("test", "HealthData joBody=" + response.toString());
			}
		});
		// 所有的post参数都应该在这里

		JSONObject joBody = new JSONObject();
		try {
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
			String mDeviceId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DID", "");
			// DID is created once as phone id plus the current ms and reused by both download
			// parameter builders, so uploads and downloads report the same did.
			if(mDeviceId.length() <= 0){
				long timestamp = System.currentTimeMillis();
				mDeviceId = SysUtils.getPhoneId(this) + timestamp;
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "DID", mDeviceId);
			}
			joBody.put("tid", passport);
			joBody.put("vid", "000016001003");
			joBody.put("uid", mUserID);
			joBody.put("did", mDeviceId);
			// Pattern "Z" gives the RFC 822 offset, for example "+0800".
			String zone = new SimpleDateFormat("Z").format(new Date());
			joBody.put("timezone",zone);
			joBody.put("data_type","bodyfunction");

			SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			JSONArray datalist = new JSONArray();

			// Each row carries id, mac, zone, the stored date with its space replaced by 'T', and
			// epoch seconds parsed from the same date in local time.
			for(int i = 0; i < arrayList.size(); i++){
				JSONObject data_list = new JSONObject();
				UploadHealthData localdata = new UploadHealthData();
				localdata = arrayList.get(i);
				data_list.put("id","" + localdata.getId());
				data_list.put("mac_id",mDeviceMacId);
				data_list.put("timezone",zone);

				String date1 = localdata.getAdddate();
				date1 = date1.replace(" ","T");
				data_list.put("datetime", date1);

				long timestamp = (format.parse(localdata.getAdddate())).getTime() / 1000;
				data_list.put("timestamp",timestamp);

				int type = localdata.getType();
				data_list.put("type", type + "");

				// Type 1 values are sent unchanged; type 14 values are divided by 10, so 365 is
				// sent as "36.5". Any other type is sent without a value. DownloadingData_body
				// multiplies type 14 by 10 to restore it.
				switch(type){
					case 1:
						data_list.put("value", localdata.getValue() + "");
						break;
					case 14:
						data_list.put("value", localdata.getValue() / 10.0f + "");
						break;
					default:break;
				}

				datalist.put(data_list);
			}
			joBody.put("datalist",datalist);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			// A date that fails to parse ends the loop before datalist is added, and the body is
			// still passed to uploadBody below.
			Log.i("test", "ParseException=" + e);
			e.printStackTrace();
		}
		upload.setUploadParam(joBody);
		upload.uploadBody();
	}

	//////////////////////////////////////////////////////////////////////////////////////


	@SuppressLint("NewApi")
	private class GZSlideLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
		}
	}


	/*
	 Bluetooth connecting msg Handler
	 */
	private int bleConnectState = 0;
	private void onNotifyBleState(int bleConnectState) {
		switch (bleConnectState)
		{
			// State 0 also re-arms the firmware query through SysUtils.isNeedUpdateFw.
			case 0:
			{
				sync_image.setBackground(getResources().getDrawable(R.drawable.main_sync_disconnect));
				SysUtils.isNeedUpdateFw = true;
			}

				break;
			case 1:
			{
				sync_image.setBackground(getResources().getDrawable(R.drawable.main_sync_disconnect));
			}
			break;
			// Only state 2 shows the active sync icon; states 0, 1, 3, 4 and 5 show the
			// disconnected icon, and other values leave it as it is.
			case 2:
			{
				sync_image.setBackground(getResources().getDrawable(R.drawable.main_sync));
			}
			break;
			case 3:
			case 4:
			case 5:
			{
				sync_image.setBackground(getResources().getDrawable(R.drawable.main_sync_disconnect));
			}
			break;

			default:
				break;
		}
	}

	/**
	 * Set by getSyncKeyByServer and written into every fitness row that DownloadingData stores.
	 */
	private String timezone;
	/**
	 * Created on the thread that calls getSyncKeyByServer, the main thread when called from
	 * getUserInfoHandler, so the key parsing runs there.
	 */
	private Handler handlerkey;
	/**
	 * Fetches the server's sync keys and compares them with the local ones. Entries look like
	 * "<type>_<key>" separated by "|", where 100 is fitness and 101 is body data. Example:
	 * "100_57|101_12" with local fitness key 40 stores a task 40→57, saves 57 as the local key,
	 * then downloads every pending fitness task.
	 */
	private void getSyncKeyByServer() {
		//获得时区 +0800
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("Z", Locale.getDefault());
		Date date=new Date();
		timezone=simpleDateFormat.format(date);
		final String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		if(uid.length() == 0 ){
			return;
		}

		// Local keys are read on the calling thread before the worker starts and are captured by
		// the inner runnables.
		final int downkey = IBraceletplusSQLiteHelper.getServerDataDownKey(iBraceletplusHelper, uid, "server_data_key");
		final int downkey_body = IBraceletplusSQLiteHelper.getServerDataDownKey(iBraceletplusHelper, uid, "server_data_key_bodyfunction");
		handlerkey = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The network call runs on this worker thread; an empty string means failure or a
				// non-200 reply.
				final String sync_key = gettargetkeyByServer();
				Log.i("test", "sync_key = " + sync_key);
				handlerkey.post(new Runnable() {
					@Override
					public void run() {
						// "" splits into one empty entry whose type matches neither 100 nor 101,
						// so nothing is scheduled.
						String k[] = sync_key.split("\\|");
						for(int i=0;i<k.length;i++){
							if(k[i].split("_")[0].equals("100")){
								int targetkey = Integer.parseInt(k[i].split("_")[1]);
								// The target is saved as the local key when the task is queued,
								// before the download finishes; the task row then tracks progress.
								if(downkey < targetkey){
									IBraceletplusSQLiteHelper.insertDownloadTask(uid, downkey, targetkey);
									IBraceletplusSQLiteHelper.insertServerDataKey(iBraceletplusHelper, uid, targetkey);
								}
								// Pending tasks are read and started even when no new task was
								// added, so unfinished downloads from earlier runs resume here.
								ArrayList<DownloadInfoItem> array = IBraceletplusSQLiteHelper.getDownloadData(uid);
								if(array.size() != 0){
									startDownloadAlltask(array);
									Log.i("test", "startDownloadAlltask = ");
								}
							}
							if(k[i].split("_")[0].equals("101")){
								int targetkey = Integer.parseInt(k[i].split("_")[1]);
								if(downkey_body < targetkey){
									IBraceletplusSQLiteHelper.insertDownloadTask_body(uid, downkey_body, targetkey);
									IBraceletplusSQLiteHelper.insertServerDataKey_body(iBraceletplusHelper, uid, targetkey);

								}
								ArrayList<DownloadInfoItem> array = IBraceletplusSQLiteHelper.getDownloadData_body(uid);
								if(array.size() != 0){
									startDownloadAlltask_body(array);
									Log.i("test", "startDownloadAlltask = ");
								}
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Starts one independent download chain per stored fitness task.
	 */
	private void startDownloadAlltask(ArrayList<DownloadInfoItem> array){
		for(int i =0; i < array.size(); i++){
			DownloadInfoItem downloadinfoitem = (DownloadInfoItem) array.get(i);
			int id = downloadinfoitem.getId();
			int currentkey = downloadinfoitem.getCurrentkey();
			int targetkey = downloadinfoitem.getTargetkey();
			DownloadingData(id, currentkey, targetkey);
		}
	}

	private void startDownloadAlltask_body(ArrayList<DownloadInfoItem> array){
		for(int i =0; i < array.size(); i++){
			DownloadInfoItem downloadinfoitem = (DownloadInfoItem) array.get(i);
			int id = downloadinfoitem.getId();
			int currentkey = downloadinfoitem.getCurrentkey();
			int targetkey = downloadinfoitem.getTargetkey();
			DownloadingData_body(id, currentkey, targetkey);

		}
	}


	/**
	 * Downloads one chunk from current_key toward targetkey. afterDownload saves the returned key
	 * as progress and, while it is below the target, calls this method again from that key.
	 * Example: 40→57 returns 50, then 50→57 returns 57, and the chain stops.
	 */
	private void DownloadingData(final int id, final int current_key, final int targetkey){
		final String mUserID = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid","");
		if(mUserID.length() == 0){
			return;
		}
		ServerDataLoad.setLog(true);
		//First initialize the Download object, with context if needed.
		final ServerDataDownload download = new ServerDataDownload(this);
		//Add download listener.
		download.setOnDownloadListener(new ServerDataDownload.OnDownloadListener() {
			@Override
			public void beforeDownload() {
			}

			@Override
			@SuppressLint("SimpleDateFormat")
			public boolean onDownload(final JSONArray jsonArray) {
				Log.i("test", "onDownload-length=" + jsonArray.length());
				Log.i("test", "onDownload==" + jsonArray.toString());
				final String mUserID = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid","");

				// Rows are stored on a separate thread so onDownload returns at once; the mode is
				// mapped to a local id and 'T' in the datetime becomes a space.
				Thread mThread = new Thread(new Runnable() {
					public void run() {
						try {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject item = jsonArray.getJSONObject(i);
								int step = item.getInt("step");
								int heartrate = item.getInt("heartrate");
								int distance = item.getInt("distance");
								int calories = item.getInt("calories");
								int mode =item.getInt("mode");
								mode = SysUtils.getLocalId(mode);

								String time = item.getString("datetime");
								String mDeviceMacId = item.getString("mac_id");
								String struploaddate = time.replace("T"," ");
								long timestamp= item.getInt("timestamp");
								IBraceletplusSQLiteHelper.addSportHistoryData(iBraceletplusHelper, mUserID, mDeviceMacId, step, distance, calories, heartrate , timezone, timestamp, mode, struploaddate);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				mThread.start();
				return true;
			}

			@Override
			public void afterDownload(int key) {
				Log.i("test", "progress = " + key + "   goal="+targetkey);

				// Progress is saved before the next chunk is requested, so an interrupted chain
				// restarts from the last finished key.
				IBraceletplusSQLiteHelper.updateDownloadTask(mUserID, id, key);
				if (key < targetkey) {
					DownloadingData(id, key, targetkey);
				}
			}
		});
		//Set the params and download the file.
		SetDownloadParam(download,current_key,targetkey,mUserID);
	}
	/**
	 * Builds the fitness download request from the stored passport, uid, DID and current offset;
	 * the range is sync_key to target_key.
	 */
	@SuppressLint("SimpleDateFormat")
	private void SetDownloadParam(ServerDataDownload download, int current_key, int targetkey,String mUserID) {
		String timezone;
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("Z");
		Date date=new Date();
		timezone=simpleDateFormat.format(date);
		JSONObject joBody = new JSONObject();
		try {
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
			String mDeviceId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DID", "");
			if(mDeviceId.length() <= 0){
				long timestamp = System.currentTimeMillis();
				mDeviceId = SysUtils.getPhoneId(this) + timestamp;
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "DID", mDeviceId);
			}
			joBody.put("tid", passport);
			joBody.put("vid", "000016001003");
			joBody.put("uid", mUserID);
			joBody.put("did", mDeviceId);
			joBody.put("timezone",timezone);
			joBody.put("data_type","fitness");
			joBody.put("sync_key",current_key);
			joBody.put("target_key",targetkey);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		//set download parameters
		download.setDownloadParam(joBody);
		download.downloadFitness();
	}


	/**
	 * Same chunked chain as DownloadingData, for body-function data and its own task table.
	 */
	private void DownloadingData_body(final int id, final int current_key_body, final int targetkey_body){
		final String mUserID = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid","");
		if(mUserID.length() == 0){
			return;
		}
		ServerDataLoad.setLog(true);
		//First initialize the Download object, with context if needed.
		final ServerDataDownload download = new ServerDataDownload(this);
		//Add download listener.
		download.setOnDownloadListener(new ServerDataDownload.OnDownloadListener() {
			@Override
			public void beforeDownload() {

			}

			@Override
			@SuppressLint("SimpleDateFormat")
			public boolean onDownload(final JSONArray jsonArray) {
				Log.i("test", "onDownload-length=" + jsonArray.length());
				Log.i("test", "onDownload==" + jsonArray.toString());
				final String mUserID = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid","");
				Thread mThread = new Thread(new Runnable() {
					public void run() {
						try {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject item = jsonArray.getJSONObject(i);
								int type = item.getInt("type");
								int value = 0;
								// Type 1 is truncated to an int; type 14 is multiplied by 10, so
								// 36.5 becomes 365, the inverse of upload(). Any other type is
								// stored as 0.
								if (type == 1){
									value = (int)item.getDouble("value");
								}else if (type == 14){
									value = (int)(item.getDouble("value") * 10);
								}

								String mDeviceMacId = item.getString("mac_id");
								long timestamp= item.getInt("timestamp");
								IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByDeviceUpload(iBraceletplusHelper, value, 0f, timestamp, type, mUserID, mDeviceMacId);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				mThread.start();
				return true;
			}

			@Override
			public void afterDownload(int key) {
				Log.i("test", "progress = " + key + "   goal="+targetkey_body);
				// Progress is saved before the next chunk, as in the fitness chain.
				IBraceletplusSQLiteHelper.updateDownloadTask_body(mUserID, id, key);
				if (key < targetkey_body) {
					DownloadingData_body(id, key, targetkey_body);
				}
			}
		});
		//Set the params and download the file.
		SetDownloadParam_body(download,current_key_body,targetkey_body,mUserID);
	}
	/**
	 * Same as SetDownloadParam, but data_type is bodyfunction and downloadBody is called.
	 */
	@SuppressLint("SimpleDateFormat")
	private void SetDownloadParam_body(ServerDataDownload download, int current_key, int targetkey, String mUserID) {
		String timezone;
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("Z");
		Date date=new Date();
		timezone=simpleDateFormat.format(date);
		JSONObject joBody = new JSONObject();
		try {
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
			String mDeviceId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DID", "");
			if(mDeviceId.length() <= 0){
				long timestamp = System.currentTimeMillis();
				mDeviceId = SysUtils.getPhoneId(this) + timestamp;
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "DID", mDeviceId);
			}
			joBody.put("tid", passport);
			joBody.put("vid", "000016001003");
			joBody.put("uid", mUserID);
			joBody.put("did", mDeviceId);
			joBody.put("timezone",timezone);
			joBody.put("data_type","bodyfunction");
			joBody.put("sync_key",current_key);
			joBody.put("target_key",targetkey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//set download parameters
		download.setDownloadParam(joBody);
		download.downloadBody();
	}


	/**
	 * Runs on the worker thread of getSyncKeyByServer and blocks on the network. It returns
	 * body.sync_key only for error_code 200; any other code or exception returns "".
	 */
	protected String gettargetkeyByServer(){
		String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
		HttpPost httppost = new HttpPost("http://api.vendor.example:8081/ronaldo-member");
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("action_cmd","query_synckey");
			parameters.put("seq_id", String.valueOf(System.currentTimeMillis()));
			parameters.put("version", SysUtils.getApiVersion());

			JSONObject joBody = new JSONObject();
			{
				joBody.put("tid",passport);
				joBody.put("vid", "000016001003");
			}
			parameters.put("body",joBody);
			httppost.setEntity(new StringEntity(parameters.toString()));
			HttpResponse response = new DefaultHttpClient().execute(httppost);
			String result = EntityUtils.toString(response.getEntity());
			JSONObject json = new JSONObject(result);
			int retcode = Integer.valueOf((String) json.get("error_code"));
			switch (retcode) {
				case 200:{
					JSONObject joResponse = json.getJSONObject("body");
					String key =  (String) joResponse.get("sync_key");
					return key;
				}
				default: {
					break;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Main-thread handler on which exit() schedules forceLogoutRunnable 3 s ahead.
	 */
	private Handler forceLogoutHandler = new Handler();
	/**
	 * Created and shown only in exit() on the saving path; forceLogoutRunnable closes it.
	 */
	protected LoadingDialog operatingDialog;
	private Thread authDeviceThread;

	/**
	 * Fires 3 s after exit() whether or not the profile reply has arrived. Whichever of this and
	 * updateUserInfoHandler runs first ends the process with System.exit.
	 */
	Runnable forceLogoutRunnable = new Runnable() {
		@Override
		public void run() {
			operatingDialog.hide();
			operatingDialog.dismiss();

			// The same shutdown steps as the immediate-exit path in exit(): mark BLE disconnect,
			// stop the service, finish, kill the process.
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "ble_disconnect_mode",String.valueOf(true));
			finishService();
			finish();
			System.exit(0);
		}
	};

	/*
	 * auth data
	 */
	private String macid = "";//cur device Mac

	Runnable authRunnable = new Runnable() {
		@Override
		public void run() {
			BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			// With no bound device address, no request is sent and authHandler never runs, so no
			// auth broadcast is sent either.
			if (bleDeviceItem.getBleDeviceAddress() == null) {
				return ;
			}

			String deviceName = bleDeviceItem.getBleDeviceName();
			String deviceAddress = bleDeviceItem.getBleDeviceAddress();

			String result = auth(deviceName, deviceAddress);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			data.putString("mac", deviceAddress);
			msg.setData(data);
			authHandler.sendMessage(msg);
		}
	};

	/**
	 * After this, the next startAuthDeviceThread call contacts the server again, and the missing
	 * flag reads as 0 until a reply sets it.
	 */
	public void resetAuthInfo() {
		last_auth_timestamp = 0;
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Gear_Auth_Flag");
	}

	public void startAuthDeviceThread() {
		//取自动认证时间
		long current_timestamp = System.currentTimeMillis();
		// Within 24 h (86,400,000 ms) of the last start, the stored Gear_Auth_Flag is reused
		// through doAuthFlagAction and no request is sent.
		if ((current_timestamp - last_auth_timestamp) < (24 * 60 * 60 * 1000)) {
			doAuthFlagAction(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(0))));
			return ;
		}

		authDeviceThread = new Thread(authRunnable);
		authDeviceThread.start();

		// Stamped when the thread starts, before any reply, so the next 24 h use the stored flag
		// even if this request fails. A new activity instance starts at 0 and authenticates on its
		// first call.
		last_auth_timestamp = current_timestamp;
	}

	private String auth(String deviceName, String deviceAddress) {
		HttpPost httppost = new HttpPost("http://api.vendor.example:8081/ronaldo-gearcenter");
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("action_cmd","gear_auth");
			parameters.put("seq_id", String.valueOf(System.currentTimeMillis()));
			parameters.put("version", SysUtils.getApiVersion());
			parameters.put("source", "origin");

			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");

			JSONObject joBody = new JSONObject();
			{
				joBody.put("tid", passport);
				joBody.put("mac_id", deviceAddress);
				// The device name is URI-encoded before going into the body; the variable is
				// reused below for the app language.
				String appLange = Uri.encode(deviceName, "utf-8");
				joBody.put("device_name", appLange);
				joBody.put("vid", SysUtils.getVID());
				//手机自带的类库获取语言
				String langages = getResources().getConfiguration().locale.getLanguage();
				//获得用户的国家
				TelephonyManager telorMgr = (TelephonyManager)getSystemService(
						TELEPHONY_SERVICE);
				// getSimCountryIso gives a lowercase two-letter code, uppercased here, and it may
				// be empty.
				String nation = telorMgr.getSimCountryIso().toUpperCase();
				joBody.put("nation_code", SysUtils.get_nation_code(this));
				joBody.put("nation", nation);
				appLange = getResources().getString(R.string.app_lang);
				joBody.put("app_lang", URLEncoder.encode(appLange, "utf-8"));
				joBody.put("sys_lang", langages);
				joBody.put("phone_id", SysUtils.getPhoneId(this));
				joBody.put("phone_name", SysUtils.getPhoneName());
				joBody.put("phone_os", SysUtils.getPhoneOS(this));
				joBody.put("app_version", SysUtils.getAppVersion(this));
			}
			parameters.put("body",joBody);
			Log.i(TAG, "auth request:" + parameters.optString("action_cmd"));
			httppost.setEntity(new StringEntity(parameters.toString()));
			HttpResponse response = new DefaultHttpClient().execute(httppost);
			return EntityUtils.toString(response.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	Handler authHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "auth result:" + result);
			try {
				try {
					JSONObject json = new JSONObject(result);
					int retcode = Integer.valueOf((String) json.get("error_code"));
					Log.w(TAG, "ble auth result : " + retcode);

					// Broadcasts the numeric code before process_authflag runs, for every code, so
					// listeners see failures as well as successes.
					Intent intent = new Intent("rungpsACTION_NOTIFY_AUTH_DEVICE");
					intent.putExtra("error_code", retcode);
					sendBroadcast(intent);

					// Passed to the superclass handler with the full reply; an unparsable reply
					// skips both the broadcast and this call.
					process_authflag(json);

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {

			}

			return true;
		}
	});


	/**
	 * Same envelope as the member requests, sent to the data endpoint; the coordinates go in the
	 * body as strings.
	 */
	private String gps_upload(String longitude, String latitude){//经度，纬度
		HttpPost httppost = new HttpPost("http://api.vendor.example:8081/ronaldo-dc");
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("action_cmd","gps_upload");
			parameters.put("seq_id", String.valueOf(System.currentTimeMillis()));
			parameters.put("version", SysUtils.getApiVersion());
			parameters.put("source", "origin");

			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
			JSONObject joBody = new JSONObject();
			{
				joBody.put("tid", passport);
				joBody.put("vid", SysUtils.getVID());
				joBody.put("long", longitude);
				joBody.put("lat", latitude);
				joBody.put("phone_id", SysUtils.getPhoneId(this));
				joBody.put("phone_name", SysUtils.getPhoneName());
				joBody.put("phone_os", SysUtils.getPhoneOS(this));
				joBody.put("app_version", SysUtils.getAppVersion(this));
			}
			parameters.put("body",joBody);
			Log.i(TAG, "gps_upload request:" + parameters.optString("action_cmd"));
			httppost.setEntity(new StringEntity(parameters.toString()));
			HttpResponse response = new DefaultHttpClient().execute(httppost);
			return EntityUtils.toString(response.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private Thread gpsUploadThread = null;
	/**
	 * Called once from onCreate; the weather update hangs off this upload's reply.
	 */
	public void startGpsUploadThread() {
		gpsUploadThread = new Thread(gpsUploadRunnable);
		gpsUploadThread.start();
	}

	Runnable gpsUploadRunnable = new Runnable() {
		@Override
		public void run() {
			Double latitude = Double.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "latitude", "0.0"));
			Double longitude = Double.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "longitude", "0.0"));
			// Both coordinates at 0 means none were stored (the defaults are "0.0"), so nothing is
			// sent and no weather fetch happens.
			if (latitude == 0 && longitude == 0) {
				return;
			}

			String longitudeStr = String.valueOf(longitude);
			String latitudeStr = String.valueOf(latitude);

			String result = gps_upload(longitudeStr, latitudeStr);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			gpsUploadHandler.sendMessage(msg);
		}
	};

	// 天气: the current weather at the stored location goes to the band, in °F for imperial units, else in ℃
	private void startWeatherThread(String weatherKey) {
		final int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		// Built on the calling thread from the stored coordinates. DistanceUnit 1 selects imperial
		// units; any other value selects metric.
		final String query = "lat=" + IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "latitude", "0.0")
				+ "&lon=" + IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "longitude", "0.0")
				+ "&units=" + (unit == 1 ? "imperial" : "metric") + "&appid=" + weatherKey;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null reply ends the thread silently and the band temperature is left
				// unchanged.
				String data = new WeatherHttpClient().getWeatherData(query);
				if (data == null) {
					return;
				}
				try {
					final Weather weather = JSONWeatherParser.getWeather(data);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Rounded to the nearest whole degree, 21.5 becoming 22, and applied
							// on the UI thread.
							updateTemp(unit, Math.round(weather.temperature.getTemp()));
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Reads body.weather_key without checking error_code. A reply without body throws
	 * JSONException, which is caught, and no weather fetch starts. A key that is present is stored
	 * and used at once.
	 */
	Handler gpsUploadHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "gps_upload result:" + result);
			try {
				JSONObject joBody = new JSONObject(result).getJSONObject("body");

				// The weather fetch therefore runs only after a successful GPS upload, which
				// happens once per onCreate.
				if (joBody.has("weather_key")) {
					String weather_key = String.valueOf(joBody.get("weather_key"));
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "weather_key", weather_key);
					Log.i("gps_result="," weather_key="+weather_key);
					startWeatherThread(weather_key);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
	});
}
