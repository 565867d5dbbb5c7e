package com.draridor.android.track.util;

/**
 * Running minimum and maximum of the values given to update. Before the first value (and after
 * reset) the minimum is positive infinity and the maximum negative infinity.
 */
public class ExtremityMonitor {

	private double min;
	private double max;

	public ExtremityMonitor() {
		reset();
	}

	public void update(double value) {
		if (value < min) {
			min = value;
		}
		if (value > max) {
			max = value;
		}
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public void reset() {
		min = Double.POSITIVE_INFINITY;
		max = Double.NEGATIVE_INFINITY;
	}

	@Override
	public String toString() {
		return "ExtremityMonitor [min=" + min + ", max=" + max + "]";
	}
}
