// Stands in for AnyVersion (com.github.yoojia.anyversion): fetches the version URL with a GET on a
// worker thread, parses the body with the app's VersionParser and reports it as the NotifyStyle asks.
package com.github.yoojia.anyversion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AnyVersion {
	private static AnyVersion instance;

	private final Context context;
	private final VersionParser parser;
	private Activity resumed;
	private String url;
	private Callback callback;

	private AnyVersion(Application application, VersionParser parser) {
		this.context = application;
		this.parser = parser;
		// the update dialog shows on the activity in front
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) { resumed = activity; }
			public void onActivityPaused(Activity activity) { if (resumed == activity) resumed = null; }
			public void onActivityCreated(Activity activity, Bundle state) { }
			public void onActivityStarted(Activity activity) { }
			public void onActivityStopped(Activity activity) { }
			public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
			public void onActivityDestroyed(Activity activity) { }
		});
	}

	public static void init(Context context, VersionParser parser) {
		instance = new AnyVersion((Application) context.getApplicationContext(), parser);
	}

	public static AnyVersion getInstance() {
		return instance;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void check(final NotifyStyle style) {
		final String url = this.url;
		final Callback callback = this.callback;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Version version;
				try {
					version = parser.onParse(fetch(url));
				} catch (IOException e) {
					Log.w("AnyVersion", "cannot fetch " + url + ": " + e);
					return;
				}
				if (style == NotifyStyle.Callback) {
					if (callback != null) {
						callback.onVersion(version);
					}
				} else if (version.code > installedCode()) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							showDialog(version);
						}
					});
				}
			}
		}).start();
	}

	private static String fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private int installedCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private void showDialog(final Version version) {
		if (resumed == null) {
			Log.w("AnyVersion", "no activity in front for version " + version.code);
			return;
		}
		new AlertDialog.Builder(resumed)
				.setTitle(version.name)
				.setMessage(version.note)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// the download's notification opens the package installer when it is done
						DownloadManager.Request request = new DownloadManager.Request(Uri.parse(version.url))
								.setTitle(version.name)
								.setDescription(version.note)
								.setMimeType("application/vnd.android.package-archive")
								.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
