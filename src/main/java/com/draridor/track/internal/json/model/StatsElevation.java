/*
 * Immutable elevation summary. TrackPolylineJsonUtil fills ascent and descent from elevation gain
 * and loss and slope_max from max grade, and maps them back the same way when rebuilding
 * TrackStats.
 */
package com.draridor.track.internal.json.model;

public class StatsElevation {

	private final double min;
	private final double max;
	private final double ascent;
	private final double descent;
	/**
	 * Read back as max grade; there is no minimum counterpart, so the rebuilt TrackStats gets -1.0
	 * for min grade.
	 */
	private final double slope_max;
	
	/**
	 * Argument order is min, max, ascent, descent, slope_max.
	 */
	public StatsElevation(double min, double max, double ascent, double descent, double slope_max) {
		this.min       = min;
		this.max       = max;
		this.ascent    = ascent;
		this.descent   = descent;
		this.slope_max = slope_max;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public double getAscent() {
		return ascent;
	}

	public double getDescent() {
		return descent;
	}

	public double getSlope_max() {
		return slope_max;
	}

	@Override
	public String toString() {
		return "StatsElevation [min=" + min + ", max=" + max + ", ascent=" + ascent + ", descent=" + descent
				+ ", slope_max=" + slope_max + "]";
	}
}
