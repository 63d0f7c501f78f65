// Stands in for Google Maps' UiSettings (com.google.android.gms.maps); the stand-in map draws no controls.
package com.google.android.gms.maps;

public final class UiSettings {
	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
