// Stands in for the Baidu map SDK's MapStatusUpdate (com.baidu.mapapi.map): a camera change.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {
	final LatLng target;
	final float zoom;
	final LatLngBounds bounds;

	/** zoom NaN keeps the zoom; bounds, when given, sets both to fit them. */
	MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}
}
