/*
 * Bus message posted after a track event is closed, carrying the event as reloaded from storage;
 * toString includes the event for logging.
 */
package com.draridor.android.track.event;

import com.draridor.track.model.TrackEvent;

public class TrackEventStoppedEvent {

	private final TrackEvent event;

	public TrackEventStoppedEvent(TrackEvent event) {
		this.event = event;
	}
	
	public TrackEvent getEvent(){
		return event;
	}
	
	@Override
	public String toString() {
		return "TrackEventStoppedEvent [event=" + event + "]";
	}
}
