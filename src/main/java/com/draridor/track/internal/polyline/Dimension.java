/*
 * Lists the column kinds a polyline format can carry.
 */
package com.draridor.track.internal.polyline;

/**
 * The base dimensions for location data
 */
public enum Dimension {
	LATITUDE,
	LONGITUDE,
	ELEVATION,
	TIMESTAMP,
	HACCURACY;

	public static Dimension fromString(String value) {
		// Matches names ignoring case, so "latitude" gives LATITUDE; unknown text or null input
		// yields null.
		Dimension result = null;
        for (Dimension val : values()) {
            if (val.name().equalsIgnoreCase(value)) {
            	result = val;
                break;
            }
        }
        return result;
	}
}
