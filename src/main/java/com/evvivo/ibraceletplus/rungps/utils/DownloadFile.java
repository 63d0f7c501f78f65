/*
 * Background task that fetches one URL with HTTP GET and saves the response body to a given path.
 * doInBackground creates the parent folders, treats any status other than 200 as a failure, and
 * deletes the file if an exception occurs. onPostExecute then broadcasts a success action or an
 * error action depending on that result.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

/**
 * 下载固件文件到指定路径，完成后发送下载成功或失败的广播。
 */
public class DownloadFile extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "DownloadFile";
	private Context mContext;
	private String mUrl;
	private String mPath;

	public DownloadFile(Context context, String url, String path) {
		mContext = context;
		mUrl = url;
		mPath = path;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File file = new File(mPath);
		try {
			file.getParentFile().mkdirs();
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(mUrl));
			// A status other than 200 returns before the file is opened, so any earlier file at
			// this path is left alone.
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e(TAG, "download " + mUrl + " : " + response.getStatusLine());
				return false;
			}
			FileOutputStream os = new FileOutputStream(file);
			response.getEntity().writeTo(os);
			os.close();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "download " + mUrl + " failed", e);
			// Removes a partly written file, and also any earlier file at this path.
			file.delete();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The receivers tell the two outcomes apart only by these action strings.
		mContext.sendBroadcast(new Intent(success ? "LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"
				: "LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR"));
	}
}
