package com.evvivo.ibraceletplus.rungps.utils;

/**
 * Proxy settings of a mobile (WAP) connection.
 */
public class NetType {

	/**
	 * Every field keeps its Java default (null, 0 or false) until its setter runs.
	 */
	private String proxy;
	private int port;
	private boolean wap;

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setWap(boolean wap) {
		this.wap = wap;
	}
}
