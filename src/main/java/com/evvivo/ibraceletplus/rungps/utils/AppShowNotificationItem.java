package com.evvivo.ibraceletplus.rungps.utils;

/**
 * One row of the notification forwarding list; the package name is also the key of its switch.
 */
public class AppShowNotificationItem {

	/**
	 * Changing a package name also changes its switch key, so any on/off state saved under the old
	 * name no longer applies.
	 */
	private String packageName;
	private int appicon;
	private String appname;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getAppicon() {
		return appicon;
	}

	public void setAppicon(int appicon) {
		this.appicon = appicon;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}
}
