/*
 * Turns weather JSON text into Weather objects with org.json: getWeather reads one
 * current-conditions document into location, condition, temperature, wind and cloud fields, and
 * getWeather7Day reads each entry of a "list" array into its own Weather. The private get helpers
 * wrap the JSONObject getters, so any required key that is missing or of the wrong type surfaces
 * as a JSONException to the caller. Optional sections are guarded with has() checks, and fields
 * for absent keys keep whatever the new Weather started with.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONWeatherParser {

	/**
	 * Needs coord (lat, lon), sys (sunrise, sunset), a top-level name, a non-empty weather array
	 * and a wind object; main and clouds may be absent.
	 */
	public static Weather getWeather(String data) throws JSONException {

		Weather weather = new Weather();
		// We create our JSONObject from the data
		JSONObject jObj = new JSONObject(data);
		// We start extracting the info
		Location loc = new Location();

		// Latitude and longitude are narrowed from double to float by getFloat.
		JSONObject coordObj = getObject("coord", jObj);
		loc.setLatitude(getFloat("lat", coordObj));
		loc.setLongitude(getFloat("lon", coordObj));

		JSONObject sysObj = getObject("sys", jObj);
		loc.setSunrise(getInt("sunrise", sysObj));
		loc.setSunset(getInt("sunset", sysObj));
		loc.setCity(getString("name", jObj));
		weather.location = loc;

		// We get weather info (This is an array)
		JSONArray jArr = jObj.getJSONArray("weather");

		// We use only the first value
		JSONObject JSONWeather = jArr.getJSONObject(0);
		// Only element 0 of the weather array is read; an empty array makes getJSONObject(0) throw
		// before any condition field is set.
		weather.currentCondition.setWeatherId(getInt("id", JSONWeather));
		weather.currentCondition.setDescr(getString("description", JSONWeather));
		weather.currentCondition.setCondition(getString("main", JSONWeather));
		weather.currentCondition.setIcon(getString("icon", JSONWeather));

		// Every key inside main is checked separately, so a partial main block fills only the
		// fields it carries.
		if (jObj.has("main")) {
			JSONObject mainObj = getObject("main", jObj);
			if (mainObj.has("humidity"))
				weather.currentCondition.setHumidity(getInt("humidity", mainObj));
			if (mainObj.has("pressure"))
				weather.currentCondition.setPressure(getInt("pressure", mainObj));
			if (mainObj.has("temp_max"))
				weather.temperature.setMaxTemp(getFloat("temp_max", mainObj));
			if (mainObj.has("temp_min"))
				weather.temperature.setMinTemp(getFloat("temp_min", mainObj));
			if (mainObj.has("temp"))
				weather.temperature.setTemp(getFloat("temp", mainObj));
		}
		// Unlike main and clouds, wind is fetched without a has() check, so a document without it
		// throws here even though speed and deg are optional.
		JSONObject wObj = getObject("wind", jObj);
		if (wObj.has("speed"))
			weather.wind.setSpeed(getFloat("speed", wObj));
		if (wObj.has("deg"))
			weather.wind.setDeg(getFloat("deg", wObj));
		if (jObj.has("clouds")) {
			JSONObject cObj = getObject("clouds", jObj);
			if (cObj.has("all"))
				weather.clouds.setPerc(getInt("all", cObj));
		}
		return weather;
	}

	private static JSONObject getObject(String tagName, JSONObject jObj) throws JSONException {
		JSONObject subObj = jObj.getJSONObject(tagName);
		return subObj;
	}

	private static String getString(String tagName, JSONObject jObj) throws JSONException {
		return jObj.getString(tagName);
	}

	/**
	 * Reads the number as a double and casts it, so fractional values survive but precision is
	 * reduced to float.
	 */
	private static float getFloat(String tagName, JSONObject jObj) throws JSONException {
		return (float) jObj.getDouble(tagName);
	}

	private static int getInt(String tagName, JSONObject jObj) throws JSONException {
		return jObj.getInt(tagName);
	}

	/**
	 * Returns one Weather per element of list, in array order; an empty list gives an empty
	 * result, and each element needs weather[0] with id, description, main and icon plus temp with
	 * max, min and day.
	 */
	public static List<Weather> getWeather7Day(String data) throws JSONException {

		List<Weather> lstResult = new ArrayList<Weather>();

		JSONObject jObj = new JSONObject(data);

		JSONArray jArr = jObj.getJSONArray("list");
		for (int i = 0; i < jArr.length(); i++) {
			Weather weather = new Weather();

			JSONObject forecastInfo = jArr.getJSONObject(i);

			// The variable now points at weather[0], which is why the temp object below is fetched
			// again from the list element.
			forecastInfo = forecastInfo.getJSONArray("weather").getJSONObject(0);

			weather.currentCondition.setWeatherId(getInt("id", forecastInfo));
			weather.currentCondition.setDescr(getString("description", forecastInfo));
			weather.currentCondition.setCondition(getString("main", forecastInfo));
			weather.currentCondition.setIcon(getString("icon", forecastInfo));

			JSONObject tempObj = getObject("temp", jArr.getJSONObject(i));

			weather.temperature.setMaxTemp(getFloat("max", tempObj));
			weather.temperature.setMinTemp(getFloat("min", tempObj));
			// The daytime figure is stored as the current temperature.
			weather.temperature.setTemp(getFloat("day", tempObj));

			lstResult.add(weather);
		}

		return lstResult;
	}

}
