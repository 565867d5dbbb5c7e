/*
 * Exercises two fixed-capacity ring buffers that drop their oldest entry when full. DoubleBuffer
 * is checked for the fraction of held values inside a range (inclusive at both ends) and for their
 * mean. LocationPointBuffer is checked for newest-first indexing and for a bearing spread measured
 * across north. Both are checked empty, part-filled, full and after reset.
 */
package com.draridor.track.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draridor.track.model.TrackPointLocation;

import org.junit.Test;

public class BuffersTest {

	@Test
	public void doubleBufferRangeRuleCountsBothEndsOverTheHeldValues() {
		DoubleBuffer buffer = new DoubleBuffer(4);
		// An empty buffer is never in range, and its mean is 0.
		assertFalse(buffer.inRange(0.75, 0, 1));
		assertEquals(0, buffer.getStats().getMean(), 0);

		buffer.addValue(0.4);
		buffer.addValue(2.2);
		// not full: the fraction and the mean cover the two values held
		assertTrue(buffer.inRange(1, 0.4, 2.2));
		// Raising the low end to 0.41 leaves only 2.2 in range: 1 of 2 is 0.5, below 0.75.
		assertFalse(buffer.inRange(0.75, 0.41, 2.2));
		// The mean of the two values held is (0.4 + 2.2) / 2.
		assertEquals(1.3, buffer.getStats().getMean(), 1e-9);

		buffer.addValue(1);
		buffer.addValue(9);
		assertTrue(buffer.isFull());
		assertTrue(buffer.inRange(0.75, 0.4, 2.2)); // 3 of 4
		buffer.addValue(9); // the oldest (0.4) drops out
		assertFalse(buffer.inRange(0.75, 0.4, 2.2)); // 2 of 4
		assertEquals((2.2 + 1 + 9 + 9) / 4, buffer.getStats().getMean(), 1e-9);

		buffer.reset();
		assertFalse(buffer.isFull());
		// After reset even a wide range fails, as on a new buffer.
		assertFalse(buffer.inRange(0, 0, 100));
	}

	@Test
	public void locationPointBufferKeepsTheLastPointsNewestFirst() {
		LocationPointBuffer buffer = new LocationPointBuffer(3);
		TrackPointLocation[] points = new TrackPointLocation[4];
		for (int i = 0; i < points.length; i++) {
			points[i] = new TrackPointLocation();
			// Bearings alternate 359, 1, 359, 1; the last three kept are 1, 359, 1.
			points[i].setBearing(i % 2 == 0 ? 359 : 1);
			buffer.addValue(points[i]);
		}
		assertTrue(buffer.isFull());
		assertEquals(3, buffer.getCurrentSize());
		// Index 0 is the newest point, and index 2 the oldest one still held.
		assertSame(points[3], buffer.getPoint(0));
		assertSame(points[1], buffer.getPoint(2));
		// An index past the current size gives null.
		assertNull(buffer.getPoint(3));
		// bearings 1, 359, 1 lie within 2 degrees across north (not 358 apart)
		assertEquals(0.943, buffer.getBearingDeviation(), 0.001);

		buffer.reset();
		assertEquals(0, buffer.getCurrentSize());
		assertNull(buffer.getPoint(0));
		// With no points there is no bearing spread, so the result is NaN.
		assertTrue(Double.isNaN(buffer.getBearingDeviation()));
	}
}
