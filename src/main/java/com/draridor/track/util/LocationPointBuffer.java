package com.draridor.track.util;

import com.draridor.track.model.TrackPointLocation;

/**
 * A rolling window of the last points added, at most size of them; the oldest point drops out
 * when a new one comes into a full window.
 */
public class LocationPointBuffer {

	private final TrackPointLocation[] points;
	/** Index where the next point goes. */
	private int next;
	private int count;

	public LocationPointBuffer(int size) {
		if (size < 1) {
			throw new IllegalArgumentException("size must be at least 1");
		}
		points = new TrackPointLocation[size];
	}

	public void addValue(TrackPointLocation point) {
		points[next] = point;
		next = (next + 1) % points.length;
		if (count < points.length) {
			count++;
		}
	}

	public boolean isFull() {
		return count == points.length;
	}

	public int getCurrentSize() {
		return count;
	}

	public void reset() {
		for (int i = 0; i < points.length; i++) {
			points[i] = null;
		}
		next = 0;
		count = 0;
	}

	/**
	 * Counts back from the newest point: 0 is the newest, getCurrentSize() - 1 the oldest. So an
	 * event rollback amount of 12 gives the point 12 fixes before the newest. Null when the window
	 * holds no point at that index.
	 */
	public TrackPointLocation getPoint(int index) {
		if (index < 0 || index >= count) {
			return null;
		}
		return points[(next - 1 - index + points.length) % points.length];
	}

	/**
	 * Standard deviation, in degrees, of the held points' bearings around their circular mean (so
	 * 359 and 1 are 2 degrees apart). NaN when the window is empty or the bearings cancel out and
	 * have no mean.
	 */
	public double getBearingDeviation() {
		double sumSin = 0;
		double sumCos = 0;
		for (int i = 0; i < count; i++) {
			double rad = Math.toRadians(points[i].getBearing());
			sumSin += Math.sin(rad);
			sumCos += Math.cos(rad);
		}
		if (count == 0 || (Math.abs(sumSin) < 1e-9 && Math.abs(sumCos) < 1e-9)) {
			return Double.NaN;
		}
		double mean = Math.toDegrees(Math.atan2(sumSin, sumCos));
		double sumSquares = 0;
		for (int i = 0; i < count; i++) {
			double diff = (points[i].getBearing() - mean) % 360.0;
			if (diff > 180.0) {
				diff -= 360.0;
			} else if (diff < -180.0) {
				diff += 360.0;
			}
			sumSquares += diff * diff;
		}
		return Math.sqrt(sumSquares / count);
	}
}
