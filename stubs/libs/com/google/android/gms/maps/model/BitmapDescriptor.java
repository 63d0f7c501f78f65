// Stands in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model): a marker image, which
// the stand-in map draws as a dot.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
