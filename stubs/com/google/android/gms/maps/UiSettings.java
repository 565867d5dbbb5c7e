/*
 * Stand-in for Google Maps Android API v2's UiSettings (Google Play services, not served as a
 * jar): the map controls switched on; the stand-in map keeps them and shows none.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean zoomControlsEnabled = true;
	private boolean zoomGesturesEnabled = true;
	private boolean compassEnabled = true;
	private boolean myLocationButtonEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	@Override
	public String toString() {
		return "UiSettings{zoomControls=" + zoomControlsEnabled + ", zoomGestures=" + zoomGesturesEnabled
				+ ", compass=" + compassEnabled + ", myLocationButton=" + myLocationButtonEnabled + "}";
	}
}
