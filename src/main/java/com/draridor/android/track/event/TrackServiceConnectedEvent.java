package com.draridor.android.track.event;

/**
 * Marker type, so subscribers match on the class alone.
 */
public class TrackServiceConnectedEvent {

	// no payload, just signal to activity that service is connected
	
}
