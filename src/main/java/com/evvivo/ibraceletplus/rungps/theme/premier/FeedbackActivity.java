/*
 * Collects a feedback text and a contact email, checks them on the UI thread, and sends them as
 * one JSON POST along with phone, app and paired-band details. onClick validates the input and the
 * network, then starts feedBackRunnable on a new thread. That thread calls feedBack, which builds
 * and posts the request and returns the raw reply body, or an empty string on any exception. The
 * reply travels in a Message bundle under "result" to feedbackHandler, which runs on the main
 * thread, dismisses the progress dialog and shows success or failure. Firmware details come from
 * getdeviceVersion, which reads stored running data keyed by the band address.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.BleDeviceItem;
import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity implements View.OnClickListener {

	private LinearLayout llsubmit;
	private EditText et_content;
	private EditText et_contact;

	/**
	 * Shared between onClick, which shows it, and feedbackHandler, which dismisses it once the
	 * reply arrives.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Fallback value that getdeviceVersion returns when no firmware string is stored for the band.
	 */
	private String deviceVersion = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);

		progressDialog = new ProgressDialog(this);
		et_content = (EditText) this.findViewById(R.id.et_content);
		et_contact = (EditText) this.findViewById(R.id.et_contact);
		llsubmit = (LinearLayout) this.findViewById(R.id.llsubmit);

		View linearLayout = findViewById(R.id.llBack);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		((LinearLayout) llsubmit).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();

		switch (vid) {
		case R.id.llsubmit:
			String strContent = et_content.getText().toString();
			String strContact = et_contact.getText().toString();
			// Checks run in a fixed order: content present, contact present, contact format, then
			// network. The first one that fails shows its own toast and nothing is sent.
			if (strContent.length() > 0) {
				if (strContact.length() > 0) {
					if (strContact
							.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {

						if (SysUtils.isNetworkConnected(this)) {
							// The request runs off the main thread. The dialog shown next is
							// dismissed by feedbackHandler, whose message is handled on the main
							// thread only after this click handler returns.
							new Thread(feedBackRunnable).start();
							progressDialog.show();
							progressDialog.setMessage(getResources().getString(
									R.string.setting_feedback_submiting));
						} else {
							Toast.makeText(
									this,
									getResources()
											.getString(
													R.string.app_network_error_not_available),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(
								this,
								getResources()
										.getString(
												R.string.setting_feedback_contact_tip_error),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.setting_feedback_contact_tip),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.setting_feedback_content_tip),
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads both fields again at run time instead of reusing the values that onClick checked.
	 */
	Runnable feedBackRunnable = new Runnable() {
		@Override
		public void run() {
			String result = feedBack(et_content.getText().toString(), et_contact
					.getText().toString());
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("result", result);
			msg.setData(bundle);
			// Delivered to feedbackHandler; an empty result string means the request failed before
			// a reply body was read.
			feedbackHandler.sendMessage(msg);
		}
	};

	/**
	 * Returns the reply body as text, or an empty string if building or sending the request fails;
	 * the second parameter receives the contact email.
	 */
	private String feedBack(String content, String phone_from) {

		String strResult = "";
		String url = "http://api.feedback-service.example:8081/member-api";
		HttpPost post = new HttpPost(url);
		JSONObject jsonObjectRoot = new JSONObject();
		try {
			jsonObjectRoot.put("action_cmd", "feedback");
			// The current time in milliseconds, as a string, serves as the request sequence id.
			jsonObjectRoot.put("seq_id", String.valueOf(System
					.currentTimeMillis()));
			jsonObjectRoot.put("version", SysUtils.getApiVersion());
			jsonObjectRoot.put("source", "origin");

			JSONObject jsonObjBody = new JSONObject();
			jsonObjBody
					.put("tid", IBraceletplusSQLiteHelper.getRunningData(
							BleFragmentActivity.iBraceletplusHelper, "passport",
							"")); // 客户端登录标识
			jsonObjBody.put("vid", SysUtils.getVID()); // 运营的商id
			jsonObjBody.put("feedback", content); // 反馈内容
			jsonObjBody.put("from", phone_from); // 联系邮箱
			jsonObjBody.put("phone_id", SysUtils.getPhoneId(this)); // 手机id
			jsonObjBody.put("phone_name", String.format("%1$s %2$s",
					android.os.Build.MANUFACTURER, android.os.Build.MODEL)); // 手机名
			jsonObjBody.put("phone_os", String.format("%1$s %2$s", "Android",
					android.os.Build.VERSION.RELEASE)); // 手机OS
			jsonObjBody.put("phone_type", android.os.Build.MODEL); // 手机型号
			jsonObjBody.put("app_version", SysUtils.getAppVersion(this));
			jsonObjBody.put("app_lang",
					getResources().getString(R.string.app_lang)); // app使用的语言

			TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// The upper-cased SIM country ISO code fills the nation field.
			String country = telManager.getSimCountryIso().toUpperCase();

			jsonObjBody.put("nation_code", SysUtils.get_nation_code(this));
			jsonObjBody.put("nation", country);

			BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper
					.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);

			String deviceMac = "";
			if (bleDeviceItem.getBleDeviceAddress() != null) {
				deviceMac = bleDeviceItem.getBleDeviceName();
			}

			jsonObjBody.put("device_name", deviceMac);

			// Worked example: a 12-character firmware string "aaaabbbbcccc" gives
			// device_productcode "bbbb" (chars 4-7) and device_version "cccc" (chars 8-11). A
			// 10-character string gives its chars 4-7 as the product code but the whole string as
			// the version. A null string leaves both keys out, since put with a null value removes
			// the key.
			String fw = getdeviceVersion();
			if (fw != null && fw.length() >= 12) {
				jsonObjBody.put("device_version", fw.substring(8, 12));
			} else {
				jsonObjBody.put("device_version", fw);
			}

			if (fw != null && fw.length() >= 8) {
				jsonObjBody.put("device_productcode", fw.substring(4, 8));
			} else {
				jsonObjBody.put("device_productcode", fw);
			}

			jsonObjectRoot.put("body", jsonObjBody);
			Log.i("mytest", "feedback request prepared");

			StringEntity strEntity = new StringEntity(
					jsonObjectRoot.toString(), "UTF-8");
			post.setEntity(strEntity);

			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(post);
			// The whole reply body is returned unparsed; feedbackHandler decodes it.
			strResult = EntityUtils.toString(httpResponse.getEntity());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strResult;
	}

	@SuppressLint({ "HandlerLeak" })
	Handler feedbackHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The screen may be closed before the answer comes; nothing is shown then.
			if (isFinishing())
				return;
			// Reached only while the screen is still open.
			progressDialog.dismiss();
			String result = msg.getData().getString("result");
			Log.i("mytest", "feedback result :" + result);

			JSONObject retObject;
			try {
				// An empty or non-JSON result throws JSONException here and ends in the failure
				// toast below.
				retObject = new JSONObject(result);
				// error_code is read as a string and parsed; only 200 counts as success.
				Integer iErrorCode = Integer.valueOf((String) retObject
						.get("error_code"));
				if (iErrorCode == 200) {

					// On success, Yes closes the screen and No only closes the dialog, leaving the
					// typed text in place.
					new AlertDialog.Builder(FeedbackActivity.this)
							.setTitle(R.string.app_info)
							.setMessage(
									R.string.setting_feedback_submit_success)
							.setPositiveButton(
									getResources().getString(
											R.string.action_yes),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									})
							.setNegativeButton(
									getResources().getString(
											R.string.action_no),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();
				} else {
					Toast.makeText(FeedbackActivity.this, R.string.state_send_data_failed, Toast.LENGTH_SHORT).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(FeedbackActivity.this, R.string.state_send_data_failed, Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * Looks up the firmware string stored under "device_fw_" plus the band address without colons.
	 * For example, address "AA:BB:CC:DD:EE:FF" gives the key "device_fw_AABBCCDDEEFF"; with no
	 * address the key is "device_fw_".
	 */
	private String getdeviceVersion() {
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);

		String deviceMac = "";
		if (bleDeviceItem.getBleDeviceAddress() != null) {

			deviceMac = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}

		String firmware = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "device_fw_"
						+ deviceMac, deviceVersion);

		return firmware;
	}
}
