// Stands in for Google Maps' GoogleMap (com.google.android.gms.maps): keeps the markers, polylines and
// camera, and draws them without tiles on a plain ground in Web Mercator.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private final UiSettings uiSettings = new UiSettings();
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private View view;

	GoogleMap() {
	}

	View createView(Context context) {
		view = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				drawMap(canvas, this);
			}
		};
		return view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.bounds == null) {
			target = update.target;
			zoom = update.zoom;
		} else {
			LatLng ne = update.bounds.northeast, sw = update.bounds.southwest;
			double x1 = mercX(sw.longitude), x2 = mercX(ne.longitude);
			double y1 = mercY(ne.latitude), y2 = mercY(sw.latitude);
			double cy = (y1 + y2) / 2;
			target = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * cy)))), (sw.longitude + ne.longitude) / 2);
			// Google Maps throws IllegalStateException for bounds before the map has a size; this
			// stub then moves only the centre and keeps the zoom.
			if (view != null && view.getWidth() > 2 * update.padding && view.getHeight() > 2 * update.padding) {
				double fit = Math.min((view.getWidth() - 2 * update.padding) / Math.max(x2 - x1, 1e-9),
						(view.getHeight() - 2 * update.padding) / Math.max(y2 - y1, 1e-9));
				zoom = (float) Math.min(21, Math.log(fit / tileSize()) / Math.log(2));
			}
		}
		invalidate();
	}

	/** Applied at once, without animation. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		invalidate();
	}

	/**
	 * Google Maps returns a Marker, and addPolyline a Polyline, for later changes; this stub
	 * returns nothing.
	 */
	public void addMarker(MarkerOptions options) {
		markers.add(options);
		invalidate();
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
		invalidate();
	}

	public void snapshot(final SnapshotReadyCallback callback) {
		int w = view != null ? Math.max(view.getWidth(), 1) : 1, h = view != null ? Math.max(view.getHeight(), 1) : 1;
		final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		if (view != null) {
			view.draw(new Canvas(bitmap));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSnapshotReady(bitmap);
			}
		});
	}

	private void invalidate() {
		if (view != null) {
			view.postInvalidate();
		}
	}

	private void drawMap(Canvas canvas, View v) {
		canvas.drawColor(0xFFE8EAED);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		for (PolylineOptions line : polylines) {
			Path path = new Path();
			for (int i = 0; i < line.getPoints().size(); i++) {
				float[] p = toScreen(line.getPoints().get(i), v);
				if (i == 0) {
					path.moveTo(p[0], p[1]);
				} else {
					path.lineTo(p[0], p[1]);
				}
			}
			paint.setColor(line.getColor());
			paint.setStrokeWidth(line.getWidth());
			canvas.drawPath(path, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFDB4437);
		// Each marker is a filled circle here whatever its icon, where Google Maps draws the icon
		// or its default pin.
		for (MarkerOptions marker : markers) {
			if (marker.getPosition() != null) {
				float[] p = toScreen(marker.getPosition(), v);
				canvas.drawCircle(p[0], p[1], 8 * v.getResources().getDisplayMetrics().density, paint);
			}
		}
	}

	/** Pixels of the whole world at zoom 0. */
	private float tileSize() {
		return 256 * view.getResources().getDisplayMetrics().density;
	}

	private static double mercX(double lng) {
		return (lng + 180) / 360;
	}

	private static double mercY(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private float[] toScreen(LatLng p, View v) {
		double scale = tileSize() * Math.pow(2, zoom);
		return new float[]{(float) ((mercX(p.longitude) - mercX(target.longitude)) * scale + v.getWidth() / 2f),
				(float) ((mercY(p.latitude) - mercY(target.latitude)) * scale + v.getHeight() / 2f)};
	}
}
