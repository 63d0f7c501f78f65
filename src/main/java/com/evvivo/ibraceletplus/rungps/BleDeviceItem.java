package com.evvivo.ibraceletplus.rungps;

/**
 * One band: a row of device_info / binded_device_info, or a band seen in a scan. A new item with
 * no arguments has a null address, which callers read as "no band bound".
 */
public class BleDeviceItem {

	private String bleDeviceName;
	private String bleDeviceAddress;
	private String nickname;
	/**
	 * An int, so a new item with no arguments reads 0 here, not null like the strings.
	 */
	private int rssi;
	private String type;

	public BleDeviceItem() {
	}

	/**
	 * Name comes before address; both are strings, so swapping them still compiles.
	 */
	public BleDeviceItem(String name, String address, String nickname, String bindedDate, int rssi, String type) {
		this.bleDeviceName = name;
		this.bleDeviceAddress = address;
		this.nickname = nickname;
		this.rssi = rssi;
		this.type = type;
	}

	public String getBleDeviceName() {
		return bleDeviceName;
	}

	public void setBleDeviceName(String bleDeviceName) {
		this.bleDeviceName = bleDeviceName;
	}

	/**
	 * Null for a new item with no arguments, which callers read as no band bound.
	 */
	public String getBleDeviceAddress() {
		return bleDeviceAddress;
	}

	public void setBleDeviceAddress(String bleDeviceAddress) {
		this.bleDeviceAddress = bleDeviceAddress;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public void setType(String type) {
		this.type = type;
	}
}
