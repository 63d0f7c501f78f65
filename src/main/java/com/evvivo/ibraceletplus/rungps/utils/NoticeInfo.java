package com.evvivo.ibraceletplus.rungps.utils;

/**
 * One row of the notice list; the key is the id of the stored notice.
 */
public class NoticeInfo {

	private int key;
	/**
	 * Title and date are kept as given; no format is parsed or checked here.
	 */
	private String title;
	private String date;

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
