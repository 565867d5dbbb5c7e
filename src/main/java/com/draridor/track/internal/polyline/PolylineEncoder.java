/*
 * Produces the text form of PolylineData. Each value is scaled by its column's precision and
 * rounded to a long, then replaced by its difference from the previous row's value in the same
 * column, and that difference is written as one or more characters. The first row is differenced
 * against zeros.
 */
package com.draridor.track.internal.polyline;

public final class PolylineEncoder {

	private PolylineEncoder() {
	}

	/**
	 * Encodes a sequence of points using Google's Polyline Algorithm.
	 *
	 * @param pd
	 *            an unencoded PolylineData object
	 * @return the encoded polyline
	 */
	public static String encode(PolylineData pd) {
		if (pd == null){
			return null;
		}
		if (pd.getFormat() == null){
			throw new IllegalStateException("Error format is required");
		}
		StringBuilder encodedPoints = new StringBuilder();
		long[] previousRow = new long[pd.getFormat().getColumnSize()];
		for (int i = 0; i < previousRow.length; i++){
			previousRow[i] = 0;
		}

		double[][] data = pd.getPoints();
		for (int i = 0; i < data.length; i++){
			for (int j = 0; j < data[i].length; j++){
				double raw = data[i][j];
				double precise = raw * pd.getFormat().getPrecisions()[j];
				long rounded;
				// Rounds half away from zero, so -2.5 becomes -3, matching 2.5 becoming 3, whereas
				// Math.round(-2.5) would give -2.
				if (precise < 0){
					rounded = Math.round(Math.abs(precise)) * -1;
				} else {
					rounded = Math.round(precise);
				}
					

				long delta = rounded - previousRow[j];
				previousRow[j] = rounded;
				String encoded = encodeSignedNumber(delta);
				encodedPoints.append(encoded);
			}
		}
		return encodedPoints.toString();
	}
	
	private static String encodeSignedNumber(long num) {
		// Doubling and inverting negatives makes the low bit carry the sign: -2 becomes ~(-4) = 3,
		// and 2 becomes 4.
		long sgn_num = num << 1;
		if (num < 0) {
			sgn_num = ~(sgn_num);
		}
		return encodeNumber(sgn_num);
	}

	private static String encodeNumber(long num) {
		StringBuilder encodeString = new StringBuilder();
		// Emits five bits per character from the low end, setting 0x20 on all but the last and
		// adding 63; 40 yields 103 then 64.
		while (num >= 0x20) {
			long nextValue = (0x20 | (num & 0x1f)) + 63;
			encodeString.append((char) (nextValue));
			num >>= 5;
		}
		num += 63;
		encodeString.append((char) (num));
		return encodeString.toString();
	}
}
