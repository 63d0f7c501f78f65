/*
 * Shifts coordinates between WGS-84 and GCJ-02 by one offset that delta computes from two fixed
 * series; it is added for WGS-84 to GCJ-02 and subtracted for the reverse. Both directions first
 * test the point against a lat/lon rectangle and hand back the input unchanged outside it. Nothing
 * is cached, and every call builds new arrays.
 */
package com.evvivo.ibraceletplus.rungps.utils;

/**
 * WGS-84 (GPS) and GCJ-02 (maps of China) coordinates. Outside China both are the same.
 * Every method takes and returns {lat, lon}.
 */
public class GPSUtil {

	private static final double pi = Math.PI;
	// Krasovsky 1940 椭球
	private static final double a = 6378245.0;
	private static final double ee = 0.00669342162296594323;

	public static double[] gps84_To_Gcj02(double lat, double lon) {
		if (outOfChina(lat, lon)) {
			return new double[] { lat, lon };
		}
		double[] d = delta(lat, lon);
		return new double[] { lat + d[0], lon + d[1] };
	}

	/**
	 * The offset is taken at the GCJ-02 point, which is within a few metres of the true inverse.
	 */
	public static double[] gcj02_To_Gps84(double lat, double lon) {
		if (outOfChina(lat, lon)) {
			return new double[] { lat, lon };
		}
		double[] d = delta(lat, lon);
		return new double[] { lat - d[0], lon - d[1] };
	}

	private static double[] delta(double lat, double lon) {
		// The series take (lon - 105, lat - 35): x is the longitude offset and y the latitude
		// offset, so the argument order matters.
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * pi;
		double magic = Math.sin(radLat);
		// magic is 1 - e² sin²(lat). The next two lines use it for the meridian radius and the
		// parallel's radius, which turn the series values into degrees.
		magic = 1 - ee * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
		dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
		return new double[] { dLat, dLon };
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
		return ret;
	}

	private static boolean outOfChina(double lat, double lon) {
		// This is a plain rectangle, not a border test: lat 40, lon 150 lies east of 137.8347 and
		// is returned as is.
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}
}
