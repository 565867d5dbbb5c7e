/*
 * Stand-in for Google Maps Android API v2's CameraUpdate (Google Play services, not served as a
 * jar): a camera move that fits bounds into the map's size less a padding, resolved by the
 * stand-in map into a position (Web Mercator, 256-pixel tiles).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private static final float MAX_ZOOM = 21f;

	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLngBounds bounds, int padding) {
		this.bounds = bounds;
		this.padding = padding;
	}

	/**
	 * @throws IllegalStateException when the map has no size yet, as the map API does
	 */
	CameraPosition resolve(int width, int height) {
		if (width <= 0 || height <= 0) {
			throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
		}
		LatLng sw = bounds.southwest;
		LatLng ne = bounds.northeast;
		LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);

		double lngFraction = (ne.longitude - sw.longitude) / 360.0;
		double latFraction = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
		double zoom = Math.min(zoomFor(width - 2 * padding, lngFraction), zoomFor(height - 2 * padding, latFraction));
		return new CameraPosition(center, (float) Math.max(0, Math.min(MAX_ZOOM, zoom)));
	}

	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
		return Math.log((1 + sin) / (1 - sin)) / 2;
	}

	private static double zoomFor(int pixels, double fraction) {
		if (fraction <= 0) {
			return MAX_ZOOM;
		}
		return Math.log(Math.max(1, pixels) / 256.0 / fraction) / Math.log(2);
	}
}
