/*
 * Screen that asks the server to recover a forgotten password for an email address. A click on the
 * recover button validates the address, then starts a worker thread that posts a getback_password
 * JSON request. The raw reply string returns through a Message to the main-thread Handler, which
 * reads error_code and shows a toast. On 200 it saves the username locally and returns to the
 * login screen. The operating flag and operateThread are shared by the click, the Handler and the
 * back key, which interrupts a pending request or else returns to login.
 */
package com.evvivo.ibraceletplus.rungps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class ForgetPwdActivity extends Activity {

	private String TAG = "Register activity";
	private LinearLayout llForgetPwd;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * True from the moment a request thread starts until the Handler processes the reply; the back
	 * key uses it to choose between cancelling and leaving.
	 */
	private boolean operating = false;
	protected Thread operateThread = null;
	protected String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_forget_pwd);

		init();
	}

	/**
	 * Initiation of component.
	 */
	private void init() {
		initDb();

		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backToLogin();
			}
		});

		llForgetPwd = (LinearLayout) findViewById(R.id.llForgetPwd);
		llForgetPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText etName = (EditText) findViewById(R.id.etName);
				etName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				username = etName.getText().toString();

				// A blank or whitespace-only address is rejected before the format check.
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

				operating = true;
				// The request runs off the main thread because Android does not allow network
				// calls on it.
				operateThread = new Thread(operateRunnable);
				operateThread.start();
			}
		});
	}

	Runnable operateRunnable = new Runnable() {

		@Override
		public void run() {
			// forgetPwd does not throw; on failure it returns an empty string, which the Handler
			// reports as an error.
			String result = forgetPwd(username);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may show toasts and start activities.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			Bundle data = msg.getData();

			String value = data.getString("result");

			Log.i(TAG, "result:" + value);

			if (null == value) {
				Toast.makeText(ForgetPwdActivity.this, R.string.app_getback_pwd_error, Toast.LENGTH_LONG).show();
				return true;
			}

			if (value.length() == 0) {
				Toast.makeText(ForgetPwdActivity.this, R.string.app_getback_pwd_error, Toast.LENGTH_LONG).show();
				return true;
			}

			try {
				JSONObject resultJSON = new JSONObject(value);
				// error_code must arrive as a JSON string; a number or a missing key throws, the
				// exception is only printed, and no toast appears.
				int error_code = Integer.valueOf((String) resultJSON.get("error_code"));

				Log.w(TAG, "ble forget password result : " + error_code);

				if (error_code != 200) {
					switch (error_code) {
					// 41003 gets the account-does-not-exist message; every other non-200 code gets
					// the generic error.
					case 41003:
						Toast.makeText(ForgetPwdActivity.this, R.string.app_getback_pwd_error_account_is_not_exists,
								Toast.LENGTH_LONG).show();
						break;
					default:
						Toast.makeText(ForgetPwdActivity.this, R.string.app_getback_pwd_error, Toast.LENGTH_LONG)
								.show();
						break;
					}
					return true;
				}

				// Save data.
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
						"username", username);

				Toast.makeText(ForgetPwdActivity.this, R.string.app_getback_pwd_success, Toast.LENGTH_LONG).show();
				backToLogin();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs after the try body whatever its outcome, including the non-200 return, so
				// another request can be started.
				operating = false;
				operateThread = null;
			}
			return true;
		}
	});

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			resetLoginState();
		}

		return super.onKeyDown(keyCode, event);
	}

	private void resetLoginState() {
		// While a request is pending, back interrupts the thread and clears the state; the
		// runnable does not check the interrupt flag.
		if (operating) {
			operating = false;
			operateThread.interrupt();
			operateThread = null;
		} else {
			backToLogin();
		}
	}

	private void backToLogin() {
		Intent intent = new Intent(ForgetPwdActivity.this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// setFlags replaces all flags, so CLEAR_TOP is the only flag the intent carries.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void initDb() {
		// Same name and version as the other screens and KeepAliveService use; a different version
		// would make SQLiteOpenHelper upgrade or downgrade the shared database.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(ForgetPwdActivity.this, "rungps.db", null,
				14);
	}

	/**
	 * @param username
	 * @return the server response, or an empty string on failure.
	 */
	private String forgetPwd(String username) {

		HttpPost forgetPwdHttpPost = new HttpPost("http://api.rungps.example:8081/ronaldo-member");
		JSONObject jRequest = new JSONObject();
		JSONObject jBody = new JSONObject();
		try {
			jRequest.put("action_cmd", "getback_password");
			// seq_id is the current time in milliseconds as a string.
			jRequest.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jRequest.put("version", SysUtils.getApiVersion());
			jRequest.put("source", "origin");

			jBody.put("username", URLEncoder.encode(username, "utf-8"));

			jBody.put("vid", SysUtils.getVID());
			jBody.put("lang", URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8"));

			jRequest.put("body", jBody);

			Log.w(TAG, "ble forget password request : " + jRequest.toString());

			forgetPwdHttpPost.setEntity(new StringEntity(jRequest.toString()));
			HttpResponse response = new DefaultHttpClient().execute(forgetPwdHttpPost);
			HttpEntity resEntity = response.getEntity();

			// The body is returned whatever the HTTP status; only the error_code inside it is
			// checked later.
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
		// Every exception path ends here with an empty string.
		return "";
	}
}
