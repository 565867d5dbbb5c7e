/*
 * Immutable pair of lift and run counts; TrackPolylineJsonUtil fills it from
 * TrackEventsCumulativeStatsUtil only for whole-track statistics.
 */
package com.draridor.track.internal.json.model;

public class StatsCounts {

	private final long lifts;
	private final long runs;
	
	public StatsCounts(long lifts, long runs) {
		this.lifts = lifts;
		this.runs  = runs;
	}

	public long getLifts() {
		return lifts;
	}

	public long getRuns() {
		return runs;
	}

	@Override
	public String toString() {
		return "StatsCounts [lifts=" + lifts + ", runs=" + runs + "]";
	}
}
