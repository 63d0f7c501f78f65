// Stands in for the Baidu map SDK's MapView (com.baidu.mapapi.map): no tiles, a plain ground with the
// map's overlays drawn in Web Mercator around the camera.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {
	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		// the stand-in draws no zoom controls
	}

	public void onDestroy() {
		map.clear();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		map.onLayoutDone();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFF2EFE9);
		for (OverlayOptions overlay : map.overlays) {
			overlay.draw(canvas, this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches never pan or zoom this map, unlike Baidu's; they only reach the touch listener.
		if (map.touchListener != null) {
			map.touchListener.onTouch(event);
		}
		return true;
	}

	/** Pixels of the whole world at zoom 0. */
	float tileSize() {
		return 256 * getResources().getDisplayMetrics().density;
	}

	static double mercX(double lng) {
		return (lng + 180) / 360;
	}

	static double mercY(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	PointF toScreen(LatLng p) {
		double scale = tileSize() * Math.pow(2, map.zoom);
		return new PointF((float) ((mercX(p.longitude) - mercX(map.target.longitude)) * scale + getWidth() / 2f),
				(float) ((mercY(p.latitude) - mercY(map.target.latitude)) * scale + getHeight() / 2f));
	}
}
