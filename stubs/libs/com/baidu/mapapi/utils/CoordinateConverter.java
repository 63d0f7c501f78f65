// Stands in for the Baidu map SDK's CoordinateConverter (com.baidu.mapapi.utils): COMMON (GCJ-02) to BD-09.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
	/** COMMON: GCJ-02, the coordinates of the location SDK and of Chinese map services. */
	public enum CoordType { COMMON }

	private LatLng source;

	public CoordinateConverter from(CoordType type) {
		return this;
	}

	public CoordinateConverter coord(LatLng source) {
		this.source = source;
		return this;
	}

	public LatLng convert() {
		if (source == null) {
			return null;
		}
		double xPi = Math.PI * 3000.0 / 180.0;
		double x = source.longitude, y = source.latitude;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * xPi);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * xPi);
		return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}
}
