/*
 * Keeps BLE device items in a map keyed by index; adding under an existing index replaces that
 * item.
 */
package com.evvivo.ibraceletplus.rungps;

import java.util.HashMap;

public class BleDeviceItems {
	
	private HashMap<Integer, BleDeviceItem> mapItems = new HashMap<Integer, BleDeviceItem>();

	public HashMap<Integer, BleDeviceItem> getAllItems() {
		return mapItems;
	}
	
	public void addItem(Integer index, BleDeviceItem item) {
		mapItems.put(index, item);
	}
	
}
