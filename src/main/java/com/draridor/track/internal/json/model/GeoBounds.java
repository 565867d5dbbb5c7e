package com.draridor.track.internal.json.model;

/**
 * Bounding box of a track in degrees: north and south are latitudes, east and west longitudes.
 */
public class GeoBounds {

	private final double north;
	private final double south;
	private final double east;
	private final double west;

	public GeoBounds(double north, double south, double east, double west) {
		this.north = north;
		this.south = south;
		this.east  = east;
		this.west  = west;
	}

	public double getNorth() {
		return north;
	}

	public double getSouth() {
		return south;
	}

	public double getEast() {
		return east;
	}

	public double getWest() {
		return west;
	}

	@Override
	public String toString() {
		return "GeoBounds [north=" + north + ", south=" + south + ", east=" + east + ", west=" + west + "]";
	}
}
