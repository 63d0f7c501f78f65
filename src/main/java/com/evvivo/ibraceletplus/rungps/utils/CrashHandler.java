/*
 * Singleton that init installs as the process-wide handler for uncaught exceptions. On a crash it
 * logs to logcat, builds a text report of the app version, device, thread name and stack trace,
 * and passes it to SysUtils.writeTxtToFile. It then kills its own process whether or not the write
 * worked. mContext comes from init, so init must run before any crash can produce a report.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

/**
 * 程序崩溃时把设备信息和异常堆栈写到 /rungps/log/crash.log，然后结束进程。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static CrashHandler instance = new CrashHandler();
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context, Application application) {
		mContext = context;
		// Replaces the previous default handler without keeping a reference to it, so crashes go
		// only through this class.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
		try {
			StringBuilder sb = new StringBuilder();
			try {
				// A failed version lookup is ignored, so the device details and stack trace are
				// still written.
				PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				sb.append("app: ").append(pi.versionName).append(" (").append(pi.versionCode).append(")\r\n");
			} catch (Exception e) {
			}
			sb.append("device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
					.append(", Android ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")\r\n");
			sb.append("thread: ").append(thread.getName()).append("\r\n");
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			sb.append(sw.toString());
			SysUtils.writeTxtToFile(sb.toString(), "/rungps/log/", "crash.log");
		} catch (Throwable e) {
			Log.e(TAG, "write crash log failed", e);
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
