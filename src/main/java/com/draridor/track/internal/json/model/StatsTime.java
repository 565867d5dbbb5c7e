/*
 * Immutable durations for total, lift, run and waiting. Whole-track stats set waiting to 0;
 * per-event stats set total to stop minus start and lift, run and waiting to -1.
 */
package com.draridor.track.internal.json.model;

public class StatsTime {

	private final long total;
	private final long lift;
	private final long run;
	private final long waiting;
	
	public StatsTime(long total, long lift, long run, long waiting) {
		this.total   = total;
		this.lift    = lift;
		this.run     = run;
		this.waiting = waiting;
	}

	public long getTotal() {
		return total;
	}

	public long getLift() {
		return lift;
	}

	public long getRun() {
		return run;
	}

	public long getWaiting() {
		return waiting;
	}

	@Override
	public String toString() {
		return "StatsTime [total=" + total + ", lift=" + lift + ", run=" + run + ", waiting=" + waiting + "]";
	}
}
