/*
 * Foreground service that keeps the app process running and, every 30 seconds, sends a
 * connect_test command to BluetoothLeService through startService. onCreate starts that background
 * loop, posts an ongoing notification that opens PremierMainActivity, and opens the shared
 * database helper into a static field. onDestroy clears the loop flag and interrupts the thread.
 * Binding is not offered, since onBind returns null.
 */
package com.evvivo.ibraceletplus.rungps;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.evvivo.ibraceletplus.rungps.theme.premier.PremierMainActivity;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

public class KeepAliveService extends Service {
	private final static String TAG = "bt-" + KeepAliveService.class.getSimpleName();
	private static final String TAG_CONTENT = "ble ";

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		public KeepAliveService getService() {
			// Return this instance of the service so clients can call public
			// methods
			return KeepAliveService.this;
		}
	}

	/**
	 * Static, so it can be reached without a service instance; null until onCreate assigns it.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	private Thread mProcessCmdThread = null;

	private Thread checkNlserviceThread = null;

	// Processing background command flag.
	protected boolean mProcessCmd = true;

	/**
	 * Set once, when the background loop begins.
	 */
	protected long lastTimeMillis;

	@Override
	public void onCreate() {
		logContentI(TAG, "ble " + "BluetoothLeService-onCreate");

		// Open background thread to execute some operations.
		if (null == mProcessCmdThread) {
			// The null check keeps a second loop from starting on the same instance.
			mProcessCmdThread = new Thread(process_cmd_runnable);
			mProcessCmdThread.start();
		}

		Intent intent = new Intent(this, PremierMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 and no flags; tapping the notification opens PremierMainActivity and
		// clears activities above it.
		PendingIntent pendingIntent = PendingIntent.getActivity(KeepAliveService.this, 0, intent, 0);
		Notification message = new Notification.Builder(this)
				.setTicker(getResources().getString(R.string.app_name)).setSmallIcon(R.drawable.icon_400)
				.setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(getResources().getString(R.string.app_background_info)).build();

		// FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep the user from clearing the notification while
		// the service runs.
		message.flags |= Notification.FLAG_NO_CLEAR;
		message.flags |= Notification.FLAG_ONGOING_EVENT;
		message.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		// The class hash code serves as the notification id, so each run of the service reuses the
		// same id.
		startForeground(getClass().hashCode(), message);

		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "rungps.db", null,
				14);

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logContentD(TAG, "ble " + "BluetoothLeService-onStart");

		// START_STICKY asks the system to recreate the service after it is killed, and the loop
		// starts again in onCreate.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Processing background thread.
	 */
	Runnable process_cmd_runnable = new Runnable() {
		@Override
		public void run() {
			lastTimeMillis = System.currentTimeMillis();

			Intent intent = new Intent(KeepAliveService.this, BluetoothLeService.class);
			Bundle bundle = new Bundle();
			bundle.putString("cmd", "connect_test");
			intent.putExtras(bundle);

			// The interrupt from onDestroy ends the sleep early; the exception is caught and
			// logged, and the loop then rechecks mProcessCmd.
			while (mProcessCmd) {
				try {
					// The first command goes out only after the first wait, so sends fall at about
					// 30, 60 and 90 seconds after start.
					Thread.sleep(30L * 1000);

					// The same intent object is reused on every pass.
					startService(intent);

				} catch (Exception e) {
					e.printStackTrace();
					logContentE(TAG, "ble KeepAliveService process_cmd_runnable: excption");
				}
			}
		}
	};

	/**
	 * on destroy
	 */
	@Override
	public void onDestroy() {

		// Cleared before the interrupt so the woken loop exits instead of sleeping again.
		mProcessCmd = false;

		if (null != mProcessCmdThread) {
			mProcessCmdThread.interrupt();
			mProcessCmdThread = null;
		}

		logContentE(TAG, "Ble Service-onDestroy");

		super.onDestroy();
	}

	/**
	 * Log.i
	 * 
	 * @param tag
	 * @param msg
	 */
	private void logContentI(String tag, String msg) {
		Log.i(tag, msg);
		// Lines go to ble.log under /rungps/log/ only when SAVE_LOG is 1; otherwise only logcat
		// receives them.
		if (CommonAttributes.SAVE_LOG == 1) {
			SysUtils.writeTxtToFile("【info】" + tag + ":" + msg, "/rungps/log/",
					"ble.log");
		}
	}

	/**
	 * Log.w
	 * 
	 * @param tag
	 * @param msg
	 */
	private void logContentW(String tag, String msg) {
		Log.w(tag, msg);
		if (CommonAttributes.SAVE_LOG == 1) {
			SysUtils.writeTxtToFile("【warning】" + tag + ":" + msg, "/rungps/log/",
					"ble.log");
		}
	}

	/**
	 * Log.e
	 * 
	 * @param tag
	 * @param msg
	 */
	private void logContentE(String tag, String msg) {
		Log.e(tag, msg);
		if (CommonAttributes.SAVE_LOG == 1) {
			SysUtils.writeTxtToFile("【error】" + tag + ":" + msg, "/rungps/log/",
					"ble.log");
		}
	}

	/**
	 * Debug logging; currently does nothing.
	 * 
	 * @param tag
	 * @param msg
	 */
	private void logContentD(String tag, String msg) {
	}
}
