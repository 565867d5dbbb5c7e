/*
 * Copies accuracy, altitude, bearing, latitude, longitude, speed and time between a
 * TrackPointLocation and an Android Location, in both directions, and builds a microdegree
 * GeoPoint. Locations built here have an empty provider string.
 */
package com.draridor.android.track.util;

import android.location.Location;

import com.draridor.track.model.TrackPointLocation;
import com.google.android.maps.GeoPoint;

public final class TrackPointLocationUtil {
	private TrackPointLocationUtil() {}

	public static void populateFromLocation(TrackPointLocation trackPoint, Location loc) {
		trackPoint.setAccuracy(loc.getAccuracy());
		trackPoint.setAltitude(loc.getAltitude());
		trackPoint.setBearing(loc.getBearing());
		trackPoint.setLatitude(loc.getLatitude());
		trackPoint.setLongitude(loc.getLongitude());
		trackPoint.setSpeed(loc.getSpeed());
		trackPoint.setTime(loc.getTime());
	}

	public static Location getLocation(TrackPointLocation trackPoint) {
		Location loc = new Location("");
		loc.setAccuracy(trackPoint.getAccuracy());
		loc.setAltitude(trackPoint.getAltitude());
		loc.setBearing(trackPoint.getBearing());
		loc.setLatitude(trackPoint.getLatitude());
		loc.setLongitude(trackPoint.getLongitude());
		loc.setSpeed(trackPoint.getSpeed());
		loc.setTime(trackPoint.getTime());
		return loc;
	}

	/**
	 * get1E6 truncates through an int cast, so 45.1234567 becomes 45123456.
	 */
	public static GeoPoint getGeoPoint(TrackPointLocation trackPoint) {
		return new GeoPoint(LocationUtils.get1E6(trackPoint.getLatitude()), LocationUtils.get1E6(trackPoint.getLongitude()));
	}
}
