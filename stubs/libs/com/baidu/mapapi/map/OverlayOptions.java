// Stands in for the Baidu map SDK's OverlayOptions (com.baidu.mapapi.map): something the map draws.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public abstract class OverlayOptions {
	abstract void draw(Canvas canvas, MapView view);
}
