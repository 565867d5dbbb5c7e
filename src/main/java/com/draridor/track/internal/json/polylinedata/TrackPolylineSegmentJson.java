/*
 * Holds one track segment as four immutable strings, a start time, a stop time and two data
 * payloads, with value-based equality so segments with the same text compare and hash alike.
 * Nothing is parsed or checked, and any field may be null.
 */
package com.draridor.track.internal.json.polylinedata;

public class TrackPolylineSegmentJson {
	private final String start_time;
	private final String stop_time;
	private final String motion_data;
	private final String location_data;
	
	/**
	 * Arguments arrive as start, stop, location, motion, which differs from the field order, so a
	 * caller that swaps the last two stores each payload in the other's field without any error.
	 */
	public TrackPolylineSegmentJson(String start_time, String stop_time, String location_data, String motion_data) {
		super();
		this.start_time = start_time;
		this.stop_time = stop_time;
		this.motion_data = motion_data;
		this.location_data = location_data;
	}

	public String getStart_time() {
		return start_time;
	}

	public String getStop_time() {
		return stop_time;
	}

	public String getMotion_data() {
		return motion_data;
	}

	public String getLocation_data() {
		return location_data;
	}

	@Override
	public String toString() {
		return "TrackPolylineSegmentJson [start_time=" + start_time + ", stop_time=" + stop_time + ", motion_data="
				+ motion_data + ", location_data=" + location_data + "]";
	}

	@Override
	public int hashCode() {
		// Combines the four fields in a fixed order with multiplier 31 and treats null as 0, so
		// objects that equals calls equal get the same hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((location_data == null) ? 0 : location_data.hashCode());
		result = prime * result + ((motion_data == null) ? 0 : motion_data.hashCode());
		result = prime * result + ((start_time == null) ? 0 : start_time.hashCode());
		result = prime * result + ((stop_time == null) ? 0 : stop_time.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares field by field: two nulls count as equal, and a null against a non-null counts
		// as unequal; instanceof also admits subclasses.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof TrackPolylineSegmentJson))
			return false;
		TrackPolylineSegmentJson other = (TrackPolylineSegmentJson) obj;
		if (location_data == null) {
			if (other.location_data != null)
				return false;
		} else if (!location_data.equals(other.location_data))
			return false;
		if (motion_data == null) {
			if (other.motion_data != null)
				return false;
		} else if (!motion_data.equals(other.motion_data))
			return false;
		if (start_time == null) {
			if (other.start_time != null)
				return false;
		} else if (!start_time.equals(other.start_time))
			return false;
		if (stop_time == null) {
			if (other.stop_time != null)
				return false;
		} else if (!stop_time.equals(other.stop_time))
			return false;
		return true;
	}

	
}
