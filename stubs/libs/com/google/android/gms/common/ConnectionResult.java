// Stands in for Google Play services' ConnectionResult (com.google.android.gms.common).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0;

	/** The stand-in client never fails to connect, so there is never a resolution to start. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
	}
}
