/*
 * Mutable bean describing one sport record, filled through setters and read through getters. No
 * field is validated or converted, so units and the form of adddate and timezone are whatever the
 * caller stored.
 */
package com.evvivo.ibraceletplus.rungps.utils;

/**
 * One row of sport_history not yet sent to the server.
 */
public class UploadSport {

	private int id;
	private int step;
	private int distance;
	private int calorie;
	private int heartrate;
	private int type;
	private int sync;
	private String adddate;
	private String timezone;
	/**
	 * This is an int, so a value past Integer.MAX_VALUE cannot be held, and a caller narrowing a
	 * long loses the high bits.
	 */
	private int timestamp;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getCalorie() {
		return calorie;
	}

	public void setCalorie(int calorie) {
		this.calorie = calorie;
	}

	public int getHeartrate() {
		return heartrate;
	}

	public void setHeartrate(int heartrate) {
		this.heartrate = heartrate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	public String getAdddate() {
		return adddate;
	}

	public void setAdddate(String adddate) {
		this.adddate = adddate;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
}
