/*
 * Stand-in for Google Maps Android API v2's Marker (Google Play services, not served as a jar): a
 * marker on the stand-in map, made from the MarkerOptions it was added with.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String snippet;

	public Marker(MarkerOptions options) {
		this.position = options.getPosition();
		this.snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getSnippet() {
		return snippet;
	}
}
