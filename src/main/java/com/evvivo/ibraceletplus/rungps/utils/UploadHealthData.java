/*
 * Mutable bean filled through setters, one row at a time. The date is kept as the string it is
 * given.
 */
package com.evvivo.ibraceletplus.rungps.utils;

/**
 * One row of health_data_history not yet sent to the server.
 */
public class UploadHealthData {

	private int id;
	private int type;
	private float value;
	private float shrinkvalue;
	private String adddate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public void setShrinkvalue(float shrinkvalue) {
		this.shrinkvalue = shrinkvalue;
	}

	public String getAdddate() {
		return adddate;
	}

	public void setAdddate(String adddate) {
		this.adddate = adddate;
	}
}
