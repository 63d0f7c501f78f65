// Stands in for the JPush client SDK's JPushInterface (cn.jpush.android.api): no push service here; init
// gives this install a random registration id, kept in the app's SharedPreferences.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {
	private static final String PREFS = "jpush", KEY_ID = "registration_id";
	private static boolean debug;

	public static void setDebugMode(boolean debugMode) {
		debug = debugMode;
	}

	public static void init(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!prefs.contains(KEY_ID)) {
			prefs.edit().putString(KEY_ID, UUID.randomUUID().toString().replace("-", "").substring(0, 19)).commit();
		}
		if (debug) {
			Log.d("JPush", "registration id " + prefs.getString(KEY_ID, ""));
		}
	}

	/** "" until init has registered this install. */
	public static String getRegistrationID(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, "");
	}
}
