package com.draridor.track.util;

/**
 * A rolling window of the last values added, at most size of them; the oldest value drops out
 * when a new one comes into a full window.
 */
public class DoubleBuffer {

	private final double[] values;
	/** Index where the next value goes. */
	private int next;
	private int count;

	public DoubleBuffer(int size) {
		if (size < 1) {
			throw new IllegalArgumentException("size must be at least 1");
		}
		values = new double[size];
	}

	public void addValue(double value) {
		values[next] = value;
		next = (next + 1) % values.length;
		if (count < values.length) {
			count++;
		}
	}

	public boolean isFull() {
		return count == values.length;
	}

	public void reset() {
		next = 0;
		count = 0;
	}

	/**
	 * Stats over the values held now; the mean is 0 while the buffer is empty.
	 */
	public Stats getStats() {
		double sum = 0;
		for (int i = 0; i < count; i++) {
			sum += values[i];
		}
		return new Stats(count == 0 ? 0 : sum / count);
	}

	/**
	 * True when at least the given fraction of the values held lie in [low, high], both ends
	 * included. For example, 0.75 over a full buffer of 16 needs 12 values in range. An empty
	 * buffer is never in range.
	 */
	public boolean inRange(double fraction, double low, double high) {
		if (count == 0) {
			return false;
		}
		int hits = 0;
		for (int i = 0; i < count; i++) {
			if (values[i] >= low && values[i] <= high) {
				hits++;
			}
		}
		return hits >= fraction * count;
	}

	@Override
	public String toString() {
		return "DoubleBuffer [size=" + values.length + ", count=" + count + ", mean=" + getStats().getMean() + "]";
	}

	/**
	 * Summary of the values held when getStats was called.
	 */
	public static class Stats {
		private final double mean;

		Stats(double mean) {
			this.mean = mean;
		}

		public double getMean() {
			return mean;
		}
	}
}
