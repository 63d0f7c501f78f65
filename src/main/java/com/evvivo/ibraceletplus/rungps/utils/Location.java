package com.evvivo.ibraceletplus.rungps.utils;

/**
 * Place of a weather report: coordinates, sunrise and sunset (epoch seconds) and city name.
 */
public class Location {

	/**
	 * Kept as float, so near 30 degrees the step is about 0.000002 degree.
	 */
	private float latitude;
	private float longitude;
	private long sunrise;
	private long sunset;
	private String city;

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setSunrise(long sunrise) {
		this.sunrise = sunrise;
	}

	public void setSunset(long sunset) {
		this.sunset = sunset;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
