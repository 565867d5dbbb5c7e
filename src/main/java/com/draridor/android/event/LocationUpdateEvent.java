package com.draridor.android.event;

import android.location.Location;

/**
 * Posted by LocationMonitor on the main thread when a requested device fix arrives.
 */
public class LocationUpdateEvent {
	private final Location location;

	public LocationUpdateEvent(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}
}
