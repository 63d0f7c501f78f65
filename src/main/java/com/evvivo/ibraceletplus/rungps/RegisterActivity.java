/*
 * Registration screen that checks an email-style username and a password, sends a registration
 * request on a worker thread, and handles the reply on the main thread. A click on register
 * validates the input, sets the registing flag, starts a thread running the runnable and shows a
 * loading dialog. The runnable calls register, which builds a JSON envelope and returns the raw
 * response text, or "" if any step throws, and posts that text to the handler. The handler reads
 * error_code, shows a toast, saves the username and returns to login on 200, and always clears the
 * in-progress state. While a request is running, back cancels it instead of leaving the screen.
 */
package com.evvivo.ibraceletplus.rungps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.utils.LoadingDialog;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

    private String TAG = "Register activity";
    private LinearLayout llRegister;
    protected LoadingDialog operatingDialog;
    /**
     * True from the register click until the handler's finally block or a back-key cancel; it
     * decides whether back cancels or leaves.
     */
    private boolean registing = false;
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    protected Thread registerThread = null;
    /**
     * Written on the UI thread at click time and read by the worker thread inside register.
     */
    protected String username;
    protected String password;

    /**
     * Built with the Handler(Callback) constructor during field initialisation, so it is bound to
     * the looper of the thread that creates the activity and runs its callback there.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String rawResult = msg.getData().getString("result");
            Log.i(TAG, "result:" + rawResult);
            try {
                JSONObject jsonObject = new JSONObject(rawResult);
                // The reply must carry error_code as a JSON string. An empty reply, non-JSON text,
                // or a non-string code raises an exception, and either catch block below shows the
                // generic error.
                String error_code = (String) jsonObject.get("error_code");
                int value = Integer.valueOf(error_code);
                Log.w(TAG, "ble register result : " + value);

                switch (value) {
                    case 200:
                        // On code 200 only, the username is stored under the key "username" before
                        // returning to the login screen.
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
                                "username", username);
                        Toast.makeText(RegisterActivity.this,
                                R.string.app_register_success, Toast.LENGTH_LONG).show();
                        backToLogin();
                        break;
                    case 41001:
                        Toast.makeText(RegisterActivity.this,
                                R.string.app_register_error_account_already_in_use, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(RegisterActivity.this,
                                R.string.app_register_error_499, Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(RegisterActivity.this,
                        R.string.app_register_error_499, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RegisterActivity.this,
                        R.string.app_register_error_499, Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every outcome, including parse failures, so the register button works
                // again and the dialog closes.
                registing = false;
                registerThread = null;
                operatingDialog.hide();
                operatingDialog.dismiss();
            }
            return true;
        }
    });

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the worker thread so the blocking HTTP call stays off the main thread.
            String rawResult = register(username, password);

            Message msg = new Message();
            Bundle data = new Bundle();
            // The key "result" must match the one the handler reads.
            data.putString("result", rawResult);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        init();
    }

    private void init() {
        initDb();

        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToLogin();
            }
        });

        llRegister = (LinearLayout) findViewById(R.id.llRegister);
        llRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText etName = (EditText) findViewById(R.id.etName);
                // The email input type is applied on each click, not when the screen is created.
                etName.setInputType(EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);// 邮箱地址输入
                EditText etPassword = (EditText) findViewById(R.id.etPassword);
                username = etName.getText().toString();
                password = etPassword.getText().toString();
                if (username == null || username.trim().equals("")) {
                    etName.setError(getResources().getString(R.string.app_login_username_missed));
                    return;
                }
                // 校验邮箱格式
                if (!username.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
                    etName.setError(getResources().
                            getString(R.string.app_login_username_format_invalid));
                    return;
                }
                // Length counts the untrimmed text within 6 to 16 inclusive, so "abc12" (5 chars)
                // is rejected, and an all-space password is rejected by the trim check.
                if (password == null || password.trim().equals("") ||
                        password.length() < 6 ||
                        password.length() > 16) {
                    etPassword.setError(String.format(getResources().
                            getString(R.string.app_login_password_len_invalid),
                            6, 16));
                    return;
                }

                // The thread starts before the dialog exists, but the handler runs on this same
                // main thread and cannot process the reply until this click handler returns, so
                // operatingDialog is assigned by then.
                registing = true;
                registerThread = new Thread(runnable);
                registerThread.start();
                operatingDialog = new LoadingDialog(RegisterActivity.this);
                operatingDialog.setTips(getResources().getString(R.string.action_register_progress));
                operatingDialog.setCanceledOnTouchOutside(false); // 可以控制点击空白处不能让dialog消失
                operatingDialog.show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 处理返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The registing flag decides whether back cancels the running request or returns to
            // login.
            resetLoginState();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void resetLoginState() {
        // Cancel clears the flag, drops the thread reference and closes the dialog while staying
        // on this screen.
        if (registing) {
            registing = false;
            registerThread.interrupt();
            registerThread = null;
            operatingDialog.hide();
            operatingDialog.dismiss();
        } else {
            backToLogin();
        }
    }

    private void backToLogin() {
        // Opens the login screen with clear-top and finishes this one, so back does not return
        // here.
        Intent it = new Intent(RegisterActivity.this, LoginActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        finish();
    }

    private void initDb() {
        // This helper is used for the device lookup in register and for saving the username after
        // success.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
                "rungps.db", null, 14);
    }

    /**
     * Returns the response body text, or "" when any step throws; the handler turns "" into the
     * generic error toast.
     */
    private String register(String username, String password) {
        HttpPost request = new HttpPost("http://api.service.example:8081/ronaldo-member");

        JSONObject jsonRoot = new JSONObject();
        String entity = "";
        try {
            jsonRoot.put("action_cmd", "register");
            // The current time in milliseconds, as a string, serves as the sequence id.
            jsonRoot.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jsonRoot.put("version", SysUtils.getApiVersion());
            jsonRoot.put("source", "origin");
            JSONObject jsonBody = new JSONObject();
            // 用户名先做 URL 编码
            String usernameEncoded = URLEncoder.encode(username, "utf-8");
            jsonBody.put("username", usernameEncoded);
            jsonBody.put("pwd", password);
            jsonBody.put("vid", SysUtils.getVID());
            jsonBody.put("phone_id", SysUtils.getPhoneId(this));
            jsonBody.put("phone_name", SysUtils.getPhoneName());
            jsonBody.put("phone_os", SysUtils.getPhoneOS(this));
            jsonBody.put("app_version", SysUtils.getAppVersion(this));
            jsonBody.put("email", usernameEncoded);
            jsonBody.put("phone_type", Build.MODEL); // 手机型号

            // 手机语言区域
            String localLanguage = getResources().getConfiguration().locale.getLanguage();
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String nation = telephonyManager.getSimCountryIso().toUpperCase();
            String nation_code = SysUtils.get_nation_code(this);
            jsonBody.put("nation_code", nation_code);
            jsonBody.put("nation", nation);
            String appLanguage = URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8");
            jsonBody.put("app_lang", appLanguage);
            jsonBody.put("sys_lang", localLanguage);

            // 设备名放在body最后
            BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
            String deviceName = "";
            if (deviceItem.getBleDeviceAddress() != null) {
                deviceName = deviceItem.getBleDeviceName();
            }
            jsonBody.put("device_name", Uri.encode(deviceName, "utf-8"));

            jsonRoot.put("body", jsonBody);

            // The whole envelope, with the body object nested under "body", is posted as the
            // request entity.
            request.setEntity(new StringEntity(jsonRoot.toString()));
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(request);

            // The body is read whatever the HTTP status is, so the outcome rests only on
            // error_code in the handler.
            entity = EntityUtils.toString(response.getEntity());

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

        return entity;
    }
}
