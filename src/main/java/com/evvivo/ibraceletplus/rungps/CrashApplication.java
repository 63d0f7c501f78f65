/*
 * Application subclass that installs the crash handler at process start and registers a parser
 * with AnyVersion. The parser turns a JSON reply into a Version built from the app name and the
 * reply's note, url and code.
 */
package com.evvivo.ibraceletplus.rungps;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import com.evvivo.ibraceletplus.rungps.utils.CrashHandler;
import com.github.yoojia.anyversion.AnyVersion;
import com.github.yoojia.anyversion.Version;
import com.github.yoojia.anyversion.VersionParser;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashApplication extends Application {
	public int n = 1;

	@Override
	public void onCreate() {
		super.onCreate();
		
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext(), this);
		
		Log.i("CrashApplication", "onCreate");
		
		AnyVersion.init(this, new VersionParser() {
			@Override
			public Version onParse(String json) {
				try {
					JSONObject resultJson = new JSONObject(json);
					// code is read first, so a missing or non-integer code throws before note or
					// url are read.
					int code = resultJson.getInt("code");
					String appName = getResources().getString(R.string.app_name);
					return new Version(
							appName, 
							resultJson.getString("note"),
							resultJson.getString("url"), 
							code);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached only after a JSONException, so the caller always gets a Version: an
				// empty one with code 0 instead of null.
				return new Version("", "", "", 0);
			}
		});
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		
		Log.i("CrashApplication", "onTerminate");
		System.exit(0);		
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
