// Stands in for the Baidu map SDK's BaiduMap (com.baidu.mapapi.map): keeps the overlays and the camera
// that MapView draws, and tells when the map is loaded (laid out).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMapTouchListener {
		void onTouch(MotionEvent event);
	}

	final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	LatLng target = new LatLng(0, 0);
	float zoom = 12;
	OnMapTouchListener touchListener;
	private final MapView view;
	private final Handler main = new Handler(Looper.getMainLooper());
	private OnMapLoadedCallback loadedCallback;
	private boolean loaded;

	BaiduMap(MapView view) {
		this.view = view;
	}

	/** Applied at once, without animation; empty bounds leave the camera where it is. */
	public void animateMapStatus(MapStatusUpdate update) {
		if (update.bounds == null) {
			target = update.target;
			if (!Float.isNaN(update.zoom)) {
				// Any zoom is stored as given, with no clamping, unlike Baidu, which keeps the
				// level inside the range its maps support.
				zoom = update.zoom;
			}
		} else if (update.bounds.northeast != null) {
			LatLng ne = update.bounds.northeast, sw = update.bounds.southwest;
			double x1 = MapView.mercX(sw.longitude), x2 = MapView.mercX(ne.longitude);
			double y1 = MapView.mercY(ne.latitude), y2 = MapView.mercY(sw.latitude);
			double cy = (y1 + y2) / 2;
			target = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * cy)))), (sw.longitude + ne.longitude) / 2);
			if (view.getWidth() > 0 && view.getHeight() > 0) {
				double fit = Math.min(view.getWidth() / Math.max(x2 - x1, 1e-9), view.getHeight() / Math.max(y2 - y1, 1e-9));
				zoom = (float) Math.min(21, Math.log(fit / view.tileSize()) / Math.log(2));
			}
		}
		view.invalidate();
	}

	public void clear() {
		overlays.clear();
		view.invalidate();
	}

	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
		view.invalidate();
	}

	public void snapshot(final SnapshotReadyCallback callback) {
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		main.post(new Runnable() {
			@Override
			public void run() {
				callback.onSnapshotReady(bitmap);
			}
		});
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
		if (loaded) {
			fireLoaded();
		}
	}

	public void setOnMapTouchListener(OnMapTouchListener listener) {
		touchListener = listener;
	}

	void onLayoutDone() {
		if (!loaded) {
			loaded = true;
			fireLoaded();
		}
	}

	private void fireLoaded() {
		final OnMapLoadedCallback callback = loadedCallback;
		if (callback != null) {
			main.post(new Runnable() {
				@Override
				public void run() {
					callback.onMapLoaded();
				}
			});
		}
	}
}
