/*
 * Turns an encoded string back into PolylineData. parseString reads each variable-length value,
 * undoes the sign folding, adds the previous value in the same column and divides by that column's
 * precision, tagging each result with its row and column. parseDataList then sizes the grid from
 * the value count and writes each value in. Columns fill left to right before moving to the next
 * row.
 */
package com.draridor.track.internal.polyline;

import java.util.ArrayList;
import java.util.List;

public final class PolylineDecoder {

	private PolylineDecoder() {
	}

	public static PolylineData decode(String encodedPoints, PolylineEncodingFormat format) {
		List<PointDataBean> dataList = parseString(encodedPoints, format);
		return parseDataList(dataList, format);
	}
	
	private static PolylineData parseDataList(List<PointDataBean> data, PolylineEncodingFormat format){
		// Integer division drops a trailing partial row, whose values then target row numRows, and
		// setValue throws IllegalStateException.
		int numRows = data.size() / format.getDimensions().length;
		PolylineData pd = new PolylineData(numRows, format);
		for (PointDataBean pdb : data){
			pd.setValue(pdb.row, pdb.col, pdb.value);
		}
		return pd;
	}

	private static List<PointDataBean> parseString(String encodedPoints, final PolylineEncodingFormat format){
		List<PointDataBean> dataList = new ArrayList<>();
		int dimLength = format.getDimensions().length;

		int index = 0;
		int length = encodedPoints.length();

		int row = 0;
		int col = 0;
		long totalPoints = 0;

		long[] prevRowValues = new long[dimLength];
		// each value is a signed delta from the previous row's value in the same column, read in 5-bit chunks
		while (index < length) {
			int shift = 0;
			long result = 0;
			long b;

			do {
				// Each character minus 63 is a chunk whose low five bits go in at the current
				// shift, and a set 0x20 bit means another chunk follows; chunks 40 then 1 give 8 +
				// (1<<5) = 40.
				b = encodedPoints.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);

			totalPoints++;
			// An odd result is negative: 3 becomes ~1 = -2, while 40 becomes 20.
			long rValue = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
			rValue += prevRowValues[col];
			prevRowValues[col] = rValue;
			double value = rValue / format.getPrecisions()[col];
			dataList.add(new PointDataBean(row, col, value));
			
			// With 5 dimensions, the 5th, 10th and later values each end a row and reset col to 0.
			if (totalPoints >= dimLength && (totalPoints % dimLength) == 0){
				row++;
				col = 0;
			} else {
				col++;
			}
		}
		return dataList;
	}
	
	private static class PointDataBean {
		private int row;
		private int col;
		private double value;
		public PointDataBean(int row, int col, double value) {
			super();
			this.row = row;
			this.col = col;
			this.value = value;
		}
	}
}
