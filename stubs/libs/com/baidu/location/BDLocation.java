// Stands in for the Baidu location SDK's BDLocation (com.baidu.location): one GPS fix.
package com.baidu.location;

import android.location.Address;

public class BDLocation {
	double latitude, longitude, altitude;
	float direction = -1, radius, speed;
	int satelliteNumber = -1, locationWhere;
	String addrStr, city, province;
	Address address;

	BDLocation() {
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Bearing in degrees, -1 if unknown. */
	public float getDirection() {
		return direction;
	}

	public double getAltitude() {
		return altitude;
	}

	/** 61 (TypeGpsLocation): every fix comes from GPS. */
	public int getLocType() {
		return 61;
	}

	public int getSatelliteNumber() {
		return satelliteNumber;
	}

	/** Accuracy radius in metres. */
	public float getRadius() {
		return radius;
	}

	/** Speed in km/h. */
	public float getSpeed() {
		return speed;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getCity() {
		return city;
	}

	/** Baidu's own city code; Android's geocoder has none. */
	public String getCityCode() {
		return null;
	}

	public String getProvince() {
		return province;
	}

	public Address getAddress() {
		return address;
	}

	/** 1 inside mainland China, 0 outside. */
	public int getLocationWhere() {
		return locationWhere;
	}
}
