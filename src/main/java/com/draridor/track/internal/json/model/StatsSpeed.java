/*
 * Immutable maximum and average run speed; whole-track stats take average_run from TrackStats'
 * average moving speed, per-event stats from the event's average speed.
 */
package com.draridor.track.internal.json.model;

public class StatsSpeed {

	private final double max;
	private final double average_run;
	
	public StatsSpeed(double max, double avg_run) {
		this.max          = max;
		this.average_run = avg_run;
	}

	public double getMax() {
		return max;
	}

	public double getAverage_run() {
		return average_run;
	}

	@Override
	public String toString() {
		return "StatsSpeed [max=" + max + ", average_run=" + average_run + "]";
	}
}
