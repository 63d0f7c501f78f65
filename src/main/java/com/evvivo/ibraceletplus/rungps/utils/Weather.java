/*
 * Holds one weather report as four sub-objects plus a location. The four are created with the
 * report, so a parser can call weather.wind.setSpeed at once, while location stays null until
 * assigned. The sub-classes are inner, not static, so each instance belongs to an enclosing
 * Weather.
 */
package com.evvivo.ibraceletplus.rungps.utils;

/**
 * One weather report as JSONWeatherParser fills it.
 */
public class Weather {

	/**
	 * Null until the caller assigns a Location, so reading it earlier gives null.
	 */
	public Location location;
	public CurrentCondition currentCondition = new CurrentCondition();
	public Temperature temperature = new Temperature();
	public Wind wind = new Wind();
	public Clouds clouds = new Clouds();

	/**
	 * Holds condition text, icon code, humidity and pressure; values are stored as given.
	 */
	public class CurrentCondition {
		private int weatherId;
		private String condition;
		private String descr;
		private String icon;
		private float humidity;
		private float pressure;

		public void setWeatherId(int weatherId) {
			this.weatherId = weatherId;
		}

		public void setCondition(String condition) {
			this.condition = condition;
		}

		public void setDescr(String descr) {
			this.descr = descr;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public void setHumidity(float humidity) {
			this.humidity = humidity;
		}

		public void setPressure(float pressure) {
			this.pressure = pressure;
		}
	}

	public class Temperature {
		private float temp;
		private float minTemp;
		private float maxTemp;

		public float getTemp() {
			return temp;
		}

		public void setTemp(float temp) {
			this.temp = temp;
		}

		public void setMinTemp(float minTemp) {
			this.minTemp = minTemp;
		}

		public void setMaxTemp(float maxTemp) {
			this.maxTemp = maxTemp;
		}
	}

	public class Wind {
		private float speed;
		private float deg;

		public void setSpeed(float speed) {
			this.speed = speed;
		}

		public void setDeg(float deg) {
			this.deg = deg;
		}
	}

	public class Clouds {
		private int perc;

		public void setPerc(int perc) {
			this.perc = perc;
		}
	}
}
