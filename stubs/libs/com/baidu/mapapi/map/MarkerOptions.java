// Stands in for the Baidu map SDK's MarkerOptions (com.baidu.mapapi.map): an icon whose bottom centre is on a point.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.model.LatLng;

/**
 * This stub keeps only position and icon; the SDK's MarkerOptions also sets anchor, title and
 * z-index.
 */
public class MarkerOptions extends OverlayOptions {
	private LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		if (position == null || icon == null) {
			return;
		}
		Drawable d = view.getContext().getDrawable(icon.resId);
		int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 32;
		int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 32;
		PointF p = view.toScreen(position);
		d.setBounds((int) p.x - w / 2, (int) p.y - h, (int) p.x + w / 2, (int) p.y);
		d.draw(canvas);
	}
}
