/*
 * Immutable aggregate of the time, distance, speed, elevation and count sections of one statistics
 * block, used for whole tracks and for single events. Any section may be null. Per-event stats
 * built in TrackPolylineJsonUtil pass null for counts, and toString then prints counts=null.
 */
package com.draridor.track.internal.json.model;

public class Stats {

	private final StatsTime time;
	private final StatsDistance distance;
	private final StatsSpeed speed;
	private final StatsElevation elevation;
	private final StatsCounts counts;
	
	public Stats(StatsTime time, StatsDistance distance, 
				 StatsSpeed speed, StatsElevation elevation, StatsCounts counts) {
		this.time      = time;
		this.distance  = distance;
		this.speed     = speed;
		this.elevation = elevation;
		this.counts    = counts;
	}

	public StatsTime getTime() {
		return time;
	}

	public StatsDistance getDistance() {
		return distance;
	}

	public StatsSpeed getSpeed() {
		return speed;
	}

	public StatsElevation getElevation() {
		return elevation;
	}

	public StatsCounts getCounts() {
		return counts;
	}

	@Override
	public String toString() {
		return "Stats [time=" + time + ", distance=" + distance + ", speed=" + speed + ", elevation=" + elevation
				+ ", counts=" + counts + "]";
	}
}
