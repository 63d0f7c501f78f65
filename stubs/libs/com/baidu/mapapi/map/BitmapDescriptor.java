// Stands in for the Baidu map SDK's BitmapDescriptor (com.baidu.mapapi.map): a marker icon resource.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
