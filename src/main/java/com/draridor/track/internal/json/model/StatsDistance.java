/*
 * Immutable total, lift and run distances. Whole-track stats take lift and run from the cumulative
 * event figures, while per-event stats set only total and put -1 in lift and run.
 */
package com.draridor.track.internal.json.model;

public class StatsDistance {

	private final double total;
	private final double lift;
	private final double run;
	
	public StatsDistance(double total, double lift, double run) {
		this.total = total;
		this.lift  = lift;
		this.run   = run;
	}

	public double getTotal() {
		return total;
	}

	public double getLift() {
		return lift;
	}

	public double getRun() {
		return run;
	}

	@Override
	public String toString() {
		return "StatsDistance [total=" + total + ", lift=" + lift + ", run=" + run + "]";
	}
}
