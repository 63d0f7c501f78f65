package com.evvivo.ibraceletplus.rungps.utils;

/**
 * One pending server download task: a row of download_data or download_data_bodyfunction.
 */
public class DownloadInfoItem {

	/**
	 * uid is accepted by the constructor but not kept; only the row id and the two keys are
	 * stored.
	 */
	private int id;
	private int currentkey;
	private int targetkey;

	/**
	 * Values are fixed at construction. There are no setters, so a changed key needs a new item.
	 */
	public DownloadInfoItem(int id, String uid, int currentkey, int targetkey) {
		this.id = id;
		this.currentkey = currentkey;
		this.targetkey = targetkey;
	}

	public int getId() {
		return id;
	}

	public int getCurrentkey() {
		return currentkey;
	}

	public int getTargetkey() {
		return targetkey;
	}
}
