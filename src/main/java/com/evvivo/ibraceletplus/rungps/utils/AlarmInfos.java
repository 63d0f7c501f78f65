/*
 * Lookup of alarm rows by id. Adding an id again replaces the earlier item, and getItem returns
 * null for an id that was never added.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.util.HashMap;

public class AlarmInfos {

	private HashMap<Long, AlarmInfoItem> mapItems = new HashMap<Long, AlarmInfoItem>();

	public void addItem(long alarmId, AlarmInfoItem item) {
		mapItems.put(alarmId, item);
	}

	public AlarmInfoItem getItem(long alarmId) {
		return mapItems.get(alarmId);
	}

}
