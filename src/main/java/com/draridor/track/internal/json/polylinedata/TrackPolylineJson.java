/*
 * JSON-shaped form of a recorded track. Identity and time fields are fixed at construction.
 * Segments and events are insertion-ordered sets that grow through add and remove. App data,
 * device, metadata, geo and stats are attached by setters afterwards. TrackPolylineJsonUtil builds
 * it from TrackPolylineData and reads it back. equals and hashCode use only device_id, id,
 * mountain_id and user_id, so two tracks agreeing on those four match whatever their times,
 * segments or events.
 */
package com.draridor.track.internal.json.polylinedata;

import com.draridor.track.internal.json.model.AppData;
import com.draridor.track.internal.json.model.Device;
import com.draridor.track.internal.json.model.Event;
import com.draridor.track.internal.json.model.Geo;
import com.draridor.track.internal.json.model.Metadata;
import com.draridor.track.internal.json.model.Stats;

import java.util.LinkedHashSet;
import java.util.Set;

public class TrackPolylineJson {
	
	private final long id;
	private final String device_id;
	private final long user_id;
	private final long mountain_id;
	private final String mountain_name;
	/**
	 * Kept as numbers, while segments and events carry their own times as formatted strings.
	 */
	private final long start_time;
	private final long stop_time;
	private final TrackPolylineEncodingFormatJson location_data_encoding_format;
	/**
	 * buildTrackPolylineJson passes null here, and buildPolylineEncodingFormat turns a null format
	 * back into a null PolylineEncodingFormat.
	 */
	private final TrackPolylineEncodingFormatJson motion_data_encoding_format;
	/**
	 * LinkedHashSet keeps insertion order, so segments and events iterate in the order added; an
	 * element equal to one already present is not added again.
	 */
	private final Set<TrackPolylineSegmentJson> segments;
	private final Set<Event> events;
	/**
	 * Null until the matching setter runs; toString prints null for any part not set.
	 */
	private AppData app_data;
	private Device device;
	private Metadata metadata;
	private Geo geo;
	private Stats stats;
	
	public TrackPolylineJson(long id,
	                         String device_id,
	                         long user_id,
	                         long mountain_id,
	                         String mountain_name,
	                         long start_time_unix_epoch,
	                         long stop_time_unix_epoch,
	                         TrackPolylineEncodingFormatJson locationDataEncodingFormat,
	                         TrackPolylineEncodingFormatJson motionDataEncodingFormat) {
		this.id                          = id;
		this.device_id                   = device_id;
		this.user_id                     = user_id;
		this.mountain_id                 = mountain_id;
		this.mountain_name               = mountain_name;
		this.start_time                  = start_time_unix_epoch;
		this.stop_time                   = stop_time_unix_epoch;
		this.location_data_encoding_format = locationDataEncodingFormat;
		this.motion_data_encoding_format   = motionDataEncodingFormat;
		// Both sets start empty and are never replaced, since the fields are final.
		this.segments                      = new LinkedHashSet< TrackPolylineSegmentJson >();
		this.events                        = new LinkedHashSet< Event                   >();
	}

	public long getId() {
		return id;
	}

	public String getDevice_id() {
		return device_id;
	}

	public long getUser_id() {
		return user_id;
	}

	public long getMountain_id() {
		return mountain_id;
	}

	public TrackPolylineEncodingFormatJson getLocation_data_encoding_format() {
		return location_data_encoding_format;
	}

	public TrackPolylineEncodingFormatJson getMotion_data_encoding_format() {
		return motion_data_encoding_format;
	}

	public long getStart_time() {
		return start_time;
	}
	
	public long getStop_time() {
		return stop_time;
	}

	public String getMountain_name() {
		return mountain_name;
	}

	/**
	 * Returns the live set, not a copy, so changes made through it show in this object.
	 */
	public Set< TrackPolylineSegmentJson > getSegments() {
		return this.segments;
	}
	
	public void addSegment(TrackPolylineSegmentJson segment) {
		this.segments.add( segment );
	}
	
	/**
	 * Removal finds the element through its own equals and hashCode, not by identity.
	 */
	public void removeSegment(TrackPolylineSegmentJson segment) {
		this.segments.remove( segment );
	}

	public Set< Event > getEvents() {
		return this.events;
	}
	
	public void addEvent(Event event) {
		this.events.add( event );
	}
	
	public void removeEvent(Event event) {
		this.events.remove( event );
	}

	public AppData getApp_data() {
		return app_data;
	}

	public void setApp_data(AppData app_data) {
		this.app_data = app_data;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}

	public Geo getGeo() {
		return geo;
	}

	public void setGeo(Geo geo) {
		this.geo = geo;
	}

	public Stats getStats() {
		return stats;
	}

	public void setStats(Stats stats) {
		this.stats = stats;
	}

	@Override
	public String toString() {
		// Omits mountain_name, start_time and stop_time, and prints the full segment and event
		// sets.
		return "TrackPolylineJson [id=" + id + ", device_id=" + device_id + ", user_id=" + user_id + ", mountain_id="
				+ mountain_id + ", location_data_encoding_format=" + location_data_encoding_format
				+ ", motion_data_encoding_format=" + motion_data_encoding_format + ", segments=" + segments
				+ ", events=" + events + ", app_data=" + app_data + ", device=" + device + ", metadata=" + metadata
				+ ", geo=" + geo + ", stats=" + stats + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result      = 1;
		// Mixes the same four fields that equals compares. Each long is folded into an int by XOR
		// of its high and low 32 bits; for example id 1 gives 1 ^ 0 = 1.
		result          = prime * result + ( ( device_id == null ) ? 0 : device_id.hashCode() );
		result          = prime * result + (int) ( id ^ ( id >>> 32 ) );
		result          = prime * result + (int) ( mountain_id ^ ( mountain_id >>> 32 ) );
		result          = prime * result + (int) ( user_id ^ ( user_id >>> 32 ) );
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		
		// Stays true unless a check below clears it; a device_id mismatch returns false at once
		// instead.
		boolean result = true;
		
		if ( this == obj ) {
			result = true;
		} else if ( obj == null ) {
			result = false;
		} else if ( !( obj instanceof TrackPolylineJson ) ) {
			result = false;
		} else {			
			TrackPolylineJson other = ( TrackPolylineJson ) obj;
			
			// Null-safe comparison: two null device ids match, but a null against a non-null does
			// not.
			if ( device_id == null ) {
				
				if ( other.device_id != null ) {
					return false;
				}
				
			} else if ( !device_id.equals( other.device_id ) ) {
				return false;
			}
			
			// Checked in the order id, mountain_id, user_id; the first mismatch clears result.
			if ( id != other.id ) {
				result = false;
			} else if ( mountain_id != other.mountain_id ) {
				result = false;
			} else if ( user_id != other.user_id ) {
				result = false;
			}
		}
		
		return result;
	}
}
