/*
 * Stand-in for Google Maps Android API v2's BitmapDescriptorFactory (Google Play services, not
 * served as a jar).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
