package com.evvivo.ibraceletplus.rungps.utils;

import java.util.Comparator;

import com.evvivo.ibraceletplus.rungps.BleDeviceItem;

/**
 * Orders nearby bands by signal, strongest (highest rssi) first.
 */
public class ComparatorBleDeviceItem implements Comparator<BleDeviceItem> {

	@Override
	public int compare(BleDeviceItem lhs, BleDeviceItem rhs) {
		// Higher rssi sorts first. For example, -40 comes before -70 because -70 - (-40) = -30.
		return rhs.getRssi() - lhs.getRssi();
	}
}
