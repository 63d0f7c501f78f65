/*
 * Shows the splash layout for one second, then opens the login screen on the first run and the
 * main screen on later runs. The first-run flag lives in the private "first_pref" preferences.
 * `init` reads the flag, posts a delayed message to `mHandler`, and then writes the flag as false.
 * The handler's callback calls `goHome` or `goLogin`. Each of these first checks the OS level
 * through `checkSysAbility` and only then starts the next activity and finishes the splash.
 */
package com.evvivo.ibraceletplus.rungps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evvivo.ibraceletplus.rungps.theme.premier.PremierMainActivity;

public class SplashActivity extends Activity {

	private static final long SPLASH_DELAY_MILLIS = 1000;
	private static final int GO_HOME = 1000;
	private static final int GO_LOGIN = 1001;
	private static final String PREFERENCES_NAME = "debuginfo";

	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	/**
	 * Set from preferences in `init`. It is true when the "isFirstIn" key has never been written.
	 */
	boolean isFirstIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 已有任务被带到前台时不再显示启动页
		if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			// Finishing here also skips `init`, so no routing message is posted and the first-run
			// flag is left unchanged.
			finish();
			return;
		}
		setContentView(R.layout.activity_splash);
		init();
	}

	private boolean checkOsVersion() {
		// Level 18 is the lowest OS level this screen accepts. Anything lower makes
		// `checkSysAbility` show the unsupported-version dialog.
		if (Build.VERSION.SDK_INT >= 18) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The flag is set to false as soon as it is read, whichever screen is chosen. Any later launch
	 * therefore goes to the main screen, even if the login screen was left without finishing.
	 */
	private void init() {
		// 读取SharedPreferences中需要的数据
		// 使用SharedPreferences来记录程序是否首次运行
		SharedPreferences preferences = getSharedPreferences(
				SHAREDPREFERENCES_NAME, MODE_PRIVATE);

		// 取得相应的值，如果没有该值，说明还未写入，用true作为默认值
		isFirstIn = preferences.getBoolean("isFirstIn", true);
		// 判断程序是否第一次运行，如果是第一次运行则跳转到登录界面，否则跳转到主界面
		if (!isFirstIn) {
			// 1秒后发送消息，跳转到主界面
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
		} else {
			// 1秒后发送消息，跳转到登录界面
			mHandler.sendEmptyMessageDelayed(GO_LOGIN, SPLASH_DELAY_MILLIS);
		}

		// 创建Editor
		SharedPreferences.Editor editor = preferences.edit();
		// 存入数据
		editor.putBoolean("isFirstIn", false);
		// 提交修改
		editor.commit();
	}

	private boolean checkSysAbility() {
		if (!checkOsVersion()) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.app_version_unsurpported))
					.setMessage(
							String.format(
									getString(R.string.app_version_alarm_message),
									android.os.Build.VERSION.RELEASE))
					.setPositiveButton(getString(R.string.action_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).show();
			// On failure the splash stays open behind the dialog. It closes only when OK is
			// pressed.
			return false;
		}
		return true;
	}

	private void goHome() {
		if (!checkSysAbility()) {
			return;
		}
		Intent intent = new Intent(SplashActivity.this,
				PremierMainActivity.class);
		startActivity(intent);
		SplashActivity.this.finish();
	}

	private void goLogin() {
		if (!checkSysAbility()) {
			return;
		}
		Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
		startActivity(intent);
		SplashActivity.this.finish();
	}

	/**
	 * The handler is built during field initialisation on the main thread, so its callback runs on
	 * the main thread and can start activities.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME:
				goHome();
				break;
			case GO_LOGIN:
				goLogin();
				break;
			}
			// Returning true marks the message as handled, including unknown `what` values.
			return true;
		}
	});
}
