/*
 * Login screen that checks the entered email and password, sends a login request on a worker
 * thread and handles the reply on the main thread. The click handler validates the input, starts
 * the thread running runnable and shows a loading dialog. runnable calls login, which builds a
 * JSON request with the hashed password, phone and locale details and the saved BLE device name,
 * and posts the raw reply to handler. On error_code 200 the handler stores username, passport,
 * user id and one last-read time per LT_ key, then opens the main screen; other codes show a
 * toast. Other buttons open registration, password recovery or the main screen without login.
 */
package com.evvivo.ibraceletplus.rungps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.theme.premier.PremierMainActivity;
import com.evvivo.ibraceletplus.rungps.utils.LoadingDialog;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private String TAG = "Login activity";
	private LinearLayout llLogin;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * True from the start of a login thread until the handler processes its reply; the back key
	 * uses it to choose between cancelling and closing.
	 */
	private boolean logining = false;

	protected String username;

	protected String password;

	protected LoadingDialog operatingDialog;
	protected Thread loginThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		init();
	}

	/**
	 * Initiation of component.
	 */
	private void init() {

		initDb();

		// Loads the last saved username with an empty default; each login click overwrites it with
		// the text field's value.
		username = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"username", "");

		username.length();

		LinearLayout llRegister = (LinearLayout) findViewById(R.id.llRegister);
		llRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// setFlags replaces all flags, so only CLEAR_TOP is carried.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

		LinearLayout llTry = (LinearLayout) findViewById(R.id.llTry);
		llTry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the main screen without logging in, so no passport is stored.
				forwardToMain();
			}
		});

		LinearLayout llForgetPwd = (LinearLayout) findViewById(R.id.llForgetPassword);
		llForgetPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				forwardToForgetPwd();
			}
		});

		llLogin = (LinearLayout) findViewById(R.id.llLogin);
		llLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText etName = (EditText) findViewById(R.id.etName);
				etName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				EditText etPassword = (EditText) findViewById(R.id.etPassword);
				username = etName.getText().toString();
				password = etPassword.getText().toString();

				if (null == username || username.trim().equals("")) {
					etName.setError(getResources().getString(R.string.app_login_username_missed));
					return;
				}

				// Invalid Email format.
				Pattern pattern = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
				if (!username.matches(pattern.toString())) {
					etName.setError(getResources().getString(R.string.app_login_username_format_invalid));
					return;
				}

				// A blank or whitespace-only password is rejected; the message is formatted with 6
				// and 16 as its two arguments.
				if (null == password || password.trim().equals("")) {
					etPassword.setError(
							String.format(getResources().getString(R.string.app_login_password_len_invalid), 6, 16));
					return;
				}

				logining = true;
				// The thread starts before the dialog exists, but the handler touches
				// operatingDialog only from a posted message, which the main thread handles after
				// this click returns.
				loginThread = new Thread(runnable);
				loginThread.start();

				operatingDialog = new LoadingDialog(LoginActivity.this);
				operatingDialog.setTips(getResources().getString(R.string.action_login_progress));
				operatingDialog.setCanceledOnTouchOutside(false);
				operatingDialog.show();
			}
		});
	}

	private void forwardToMain() {
		Intent intent = new Intent(LoginActivity.this, PremierMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	private void forwardToForgetPwd() {
		Intent intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(LoginActivity.this, "rungps.db", null,
				14);
	}

	/**
	 * Built while the activity is constructed on the main thread, so replies are handled there and
	 * may update the UI.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();

			String value = data.getString("result");

			// The response carries the session token, so only its length is logged.
			Log.i(TAG, "result length:" + (value == null ? 0 : value.length()));

			try {
				// An empty reply from a failed login does not parse and lands in the JSONException
				// branch, which shows the generic error toast.
				JSONObject resultJSON = new JSONObject(value);
				// error_code must arrive as a JSON string; a number or a missing key ends in the
				// generic catch without a toast.
				int error_code = Integer.valueOf((String) resultJSON.get("error_code"));

				Log.w(TAG, "ble login result : " + error_code);

				if (error_code != 200) {

					switch (error_code) {
					// 41002 means a wrong password, 41003 an unknown account, and every other
					// non-200 code gets the generic error.
					case 41002:
						Toast.makeText(LoginActivity.this, R.string.app_login_error_password_error, Toast.LENGTH_LONG)
								.show();
						break;
					case 41003:
						Toast.makeText(LoginActivity.this, R.string.app_getback_pwd_error_account_is_not_exists,
								Toast.LENGTH_LONG).show();
						break;
					default:
						Toast.makeText(LoginActivity.this, R.string.app_login_error_499, Toast.LENGTH_LONG).show();
						break;
					}
				} else {

					// tid is stored as the passport; a missing body or tid throws before anything
					// is saved, and navigation is skipped.
					String passport = (String) resultJSON.getJSONObject("body").get("tid");

					// Save to local db.
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
							"username", username);
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
							"passport", passport);

					Toast.makeText(LoginActivity.this, R.string.app_login_success, Toast.LENGTH_LONG).show();

					// uid is read after username and passport are saved, so a missing uid leaves
					// those two stored without a user id.
					String userId = (String) resultJSON.getJSONObject("body").get("uid");
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
							"userid", userId);
					JSONObject jsonBody = resultJSON.getJSONObject("body");
					Iterator<String> jsonKeysIter = jsonBody.keys();
					while (jsonKeysIter.hasNext()) {
						String key = jsonKeysIter.next();
						// Each LT_ key holds a last-read time; appending 000 multiplies it by
						// 1000, and split takes only the part after the first underscore, so
						// LT_AA_BB with 12345 stores 12345000 under
						// User_<uid>_Mac_AA_Last_Read_Band_Data_Time.
						if (key.startsWith("LT_")) {
							String lasttime_value = jsonBody.getString(key) + "000";
							Log.w(TAG, "hm  lasttime value" + lasttime_value);
							IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
									String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", userId,
											key.split("_")[1]),
									lasttime_value);
						}
					}

					// Jump to main page.
					forwardToMain();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(LoginActivity.this, R.string.app_login_error_499, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every outcome, so the dialog closes and another login can start.
				logining = false;
				loginThread = null;

				operatingDialog.hide();
				operatingDialog.dismiss();
			}

			return true;
		}
	});

	Runnable runnable = new Runnable() {

		@Override
		public void run() {

			// login does not throw; on failure it returns an empty string for the handler to
			// reject.
			String result = login(username, password);

			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};

	@SuppressLint("DefaultLocale")
	private String login(String username, String password) {

		HttpPost signInHttpPost = new HttpPost("http://api.rungps.example:8081/ronaldo-member");
		JSONObject jRequest = new JSONObject();
		JSONObject jBody = new JSONObject();
		try {
			jRequest.put("action_cmd", "login");
			jRequest.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jRequest.put("version", SysUtils.getApiVersion());
			jRequest.put("source", "origin");
			jBody.put("username", URLEncoder.encode(username, "utf-8"));
			// The password passes through SysUtils.calcPasswordMd5 before going into the body.
			jBody.put("pwd", SysUtils.calcPasswordMd5(password));
			jBody.put("vid", SysUtils.getVID());
			jBody.put("phone_id", SysUtils.getPhoneId(LoginActivity.this));
			jBody.put("phone_name", SysUtils.getPhoneName());
			jBody.put("phone_os", SysUtils.getPhoneOS(LoginActivity.this));
			jBody.put("app_version", SysUtils.getAppVersion(LoginActivity.this));
			jBody.put("phone_type", Build.MODEL);

			String systemLanguage = getResources().getConfiguration().locale.getLanguage();
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// getSimCountryIso gives the SIM's ISO country code, upper-cased here, so de becomes
			// DE; it can be empty when no SIM is present.
			String countryCodeValue = tm.getSimCountryIso().toUpperCase();
			jBody.put("nation_code", SysUtils.get_nation_code(LoginActivity.this));
			jBody.put("nation", countryCodeValue);
			jBody.put("app_lang", URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8"));
			jBody.put("sys_lang", systemLanguage);

			BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			// The name is sent only when a device address is stored; otherwise device_name is
			// empty.
			String deviceNameValue = bleDeviceItem.getBleDeviceAddress() != null ? bleDeviceItem.getBleDeviceName() : "";
			// Uri.encode percent-encodes the name, so a space becomes %20.
			jBody.put("device_name", Uri.encode(deviceNameValue, "utf-8"));

			jRequest.put("body", jBody);

			signInHttpPost.setEntity(new StringEntity(jRequest.toString()));
			HttpResponse response = new DefaultHttpClient().execute(signInHttpPost);
			HttpEntity resEntity = response.getEntity();

			// The body is returned whatever the HTTP status; only the error_code inside it is
			// checked.
			String result = EntityUtils.toString(resEntity);

			return result;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			resetLoginState();
		}

		return super.onKeyDown(keyCode, event);
	}

	private void resetLoginState() {
		// While a login is pending, back interrupts the thread and closes the dialog; the runnable
		// does not check the interrupt flag.
		if (logining) {
			logining = false;
			loginThread.interrupt();
			loginThread = null;

			operatingDialog.hide();
			operatingDialog.dismiss();
		} else {
			// With no login pending, back closes this screen.
			finish();
		}
	}
}
