/*
 * Immutable holder for one track event in JSON form. TrackPolylineJsonUtil fills type from
 * TrackEventType's typeString, start and stop times as TrackInternetDateFormat strings, and data
 * with per-event stats.
 */
package com.draridor.track.internal.json.model;

public class Event {

	private final String type;
	private final String start_time;
	private final String stop_time;
	private final EventData data;
	
	public Event(String type, String start_time, String stop_time, EventData data) {
		this.type       = type;
		this.start_time = start_time;
		this.stop_time  = stop_time;
		this.data       = data;
	}

	public String getType() {
		return type;
	}

	public String getStart_time() {
		return start_time;
	}

	public String getStop_time() {
		return stop_time;
	}

	public EventData getData() {
		return data;
	}
}
