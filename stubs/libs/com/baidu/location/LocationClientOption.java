// Stands in for the Baidu location SDK's LocationClientOption (com.baidu.location).
package com.baidu.location;

public class LocationClientOption {
	/** Device_Sensors is GPS only, which is what LocationClient always asks Android for. */
	public enum LocationMode { Device_Sensors }

	String coorType = "gcj02";
	int scanSpan;
	boolean needAddress;

	public void setOpenGps(boolean openGps) {
		// GPS is always used (Device_Sensors)
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setIgnoreKillProcess(boolean ignore) {
		// the client runs in the app's own process, there is no service process to kill
	}
}
