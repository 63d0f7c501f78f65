/*
 * Helpers for network setup. `getNetType` reports a proxy only for a mobile connection that has a
 * non-empty default proxy host. Wi-Fi, other connection types, no active network and a missing
 * connectivity service all return null. `getHttpTransportSE` builds a ksoap2 transport for a URL.
 */
package com.evvivo.ibraceletplus.rungps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import com.evvivo.ibraceletplus.rungps.utils.NetType;

import org.ksoap2.transport.HttpTransportSE;

public class WeatherHelper {
	public static NetType getNetType(Context context) {
		ConnectivityManager mConnMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnMan == null) {
			return null;
		}
		NetworkInfo ni = mConnMan.getActiveNetworkInfo();
		if (ni == null) {
			return null;
		}
		String typeName = ni.getTypeName();
		// Wi-Fi never gets a proxy entry. Callers must treat null as "no proxy", not as "offline".
		if (typeName.equalsIgnoreCase("WIFI")) {
			return null;
		} else if (typeName.equalsIgnoreCase("MOBILE")) {
			String proxyHost = android.net.Proxy.getDefaultHost();
			// Both null and an empty host mean no proxy is configured, so the method falls through
			// to null.
			if (proxyHost != null && !proxyHost.equals("")) {
				NetType type = new NetType();
				type.setProxy(proxyHost);
				type.setPort(android.net.Proxy.getDefaultPort());
				type.setWap(true);
				return type;
			}
		}
		return null;
	}

	public static HttpTransportSE getHttpTransportSE(String url, String netType) {
		// `netType` must be non-null, since `equalsIgnoreCase` is called on it. Both branches
		// build the same transport for `url`.
		if (netType.equalsIgnoreCase("wifi")) {
			return new HttpTransportSE(url);
		} else {
			return new HttpTransportSE(url);
		}
	}
}
