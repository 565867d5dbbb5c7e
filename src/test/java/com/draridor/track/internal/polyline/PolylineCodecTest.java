/*
 * Encodes three location points as a polyline string and decodes them with the default location
 * format. Each decoded value must be within half a precision step of the original, and two
 * separate decodings must be equal, hash-equal data.
 */
package com.draridor.track.internal.polyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PolylineCodecTest {

	@Test
	public void trackPointsRoundTripWithinTheTrackFormatsPrecisions() {
		// Three points with five columns each, matching the width of the default location
		// precisions.
		PolylineData pd = PolylineData.getDefaultLocationDataInstance(3);
		pd.setPoint(0, new double[] { 39.6403, -106.37420, 2475.25, 1387000000, 5 });
		pd.setPoint(1, new double[] { 39.64112, -106.37555, 2490.5, 1387000004, 8 });
		pd.setPoint(2, new double[] { 39.63901, -106.37011, 2401.0, 1387000012, 3 });

		String encoded = PolylineEncoder.encode(pd);
		PolylineData decoded = PolylineDecoder.decode(encoded, PolylineEncodingFormat.getDefaultLocationInstance());

		assertEquals(3, decoded.getNumPoints());
		double[] precisions = PolylineEncodingFormat.DEFAULT_LOCATION_PRECISIONS;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < precisions.length; col++) {
				// Rounding to the nearest step of a column's precision moves a value by at most
				// 0.5 / precision.
				assertEquals(pd.getPoints()[row][col], decoded.getPoints()[row][col], 0.5 / precisions[col]);
			}
		}
		// a second decoding is equal data, and a hash set finds it
		PolylineData again = PolylineDecoder.decode(encoded, PolylineEncodingFormat.getDefaultLocationInstance());
		// contains passes only if equals and hashCode both agree for two separately decoded
		// instances.
		assertTrue(new HashSet<PolylineData>(Arrays.asList(decoded)).contains(again));
	}
}
