// Stands in for the Baidu location SDK's LocationClient (com.baidu.location): GPS fixes from Android's
// LocationManager, at most one per scan span, handed to the listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.evvivo.ibraceletplus.rungps.utils.GPSUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener gps = new LocationListener() {
		@Override
		public void onLocationChanged(Location fix) {
			BDLocation location = toBDLocation(fix);
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		// the scan span is the shortest time Android leaves between two fixes it delivers
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0, gps, Looper.getMainLooper());
	}

	public void stop() {
		if (!started) {
			return;
		}
		started = false;
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gps);
	}

	public boolean isStarted() {
		return started;
	}

	private BDLocation toBDLocation(Location fix) {
		BDLocation location = new BDLocation();
		double lat = fix.getLatitude(), lng = fix.getLongitude();
		boolean inChina = !(lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271);
		location.locationWhere = inChina ? 1 : 0;
		// GCJ-02 exists only inside China; outside the SDK hands back WGS-84, as GPSUtil does
		double[] p = "gcj02".equalsIgnoreCase(option.coorType) ? GPSUtil.gps84_To_Gcj02(lat, lng) : new double[] { lat, lng };
		// Only "gcj02" is converted here; any other coorType, including Baidu's own "bd09ll",
		// leaves raw WGS-84 coordinates, unlike Baidu, which returns BD-09 coordinates for
		// "bd09ll".
		location.latitude = p[0];
		location.longitude = p[1];
		location.altitude = fix.getAltitude();
		if (fix.hasBearing()) {
			location.direction = fix.getBearing();
		}
		location.radius = fix.getAccuracy();
		location.speed = fix.getSpeed() * 3.6f;
		if (fix.getExtras() != null) {
			location.satelliteNumber = fix.getExtras().getInt("satellites", -1);
		}
		// The address comes only from Android's Geocoder, unlike Baidu, which uses its own
		// service; with no Geocoder on the device or a failed lookup, the address fields stay null
		// even when needAddress is set.
		if (option.needAddress && Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(context).getFromLocation(lat, lng, 1);
				if (found != null && !found.isEmpty()) {
					location.address = found.get(0);
					location.addrStr = location.address.getAddressLine(0);
					location.province = location.address.getAdminArea();
					location.city = location.address.getLocality();
				}
			} catch (IOException e) {
				// no address for this fix
			}
		}
		return location;
	}
}
