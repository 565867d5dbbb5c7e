/*
 * Stores a fixed-size grid of doubles, with one row per point and one column per dimension of its
 * PolylineEncodingFormat, filled through setPoint or setValue and read back through getPoints. The
 * decoder builds instances value by value, and the encoder walks the grid row by row, so the row
 * and column counts set at construction bound every write. Equality compares the format, the row
 * count and each value within an absolute tolerance of 0.0001.
 */
package com.draridor.track.internal.polyline;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple class to hold polyline location data in POJO form
 * simple 2 dimensional array of doubles is used,
 * the primary index represents the points/rows,
 * the secondary index represents dimensions/columns
 */
public class PolylineData {
	private static final Logger LOG = LoggerFactory.getLogger(PolylineData.class);
	/**
	 * Allocated once at construction with every entry zero; getPoints hands out this same array,
	 * so writes through it change this object.
	 */
	private final double[][] points;
	private final int numPoints;
	private final PolylineEncodingFormat format;

	public static PolylineData getDefaultLocationDataInstance(int numPoints) {
		return new PolylineData(numPoints, PolylineEncodingFormat.getDefaultLocationInstance());
	}
	
	public static PolylineData getDefaultAccelerometerDataInstance(int numPoints) {
		return null;
	}
	
	/**
	 * Create a new PolylineData object 
	 */
	public PolylineData(int numPoints, PolylineEncodingFormat format){
		this.numPoints = numPoints;
		this.format = format;
		// The column count comes from the format, so a null format fails here with
		// NullPointerException.
		points = new double[numPoints][format.getColumnSize()];
		LOG.trace("Created PolylineJson numPoints(rows):" + numPoints + " dimensions(columns):" + format.getColumnSize());
	}
	
	/**
	 * Set a point using raw data
	 */
	public void setPoint(int row, double[] pointData){
		// Values are copied one by one, so later changes to pointData do not reach the grid; a row
		// of numPoints or more is rejected, e.g. with 3 points row 3 fails because 3+1 > 3.
		if (pointData == null || pointData.length != format.getColumnSize()){
			throw new IllegalStateException("Point length must match format columnSize");
		}
		if (row + 1 > numPoints){
			throw new IllegalStateException("Invalid row number:" + row);
		}
		
		for (int i = 0; i < pointData.length; i++){
			points[row][i] = pointData[i];
		}
	}
	
	/**
	 * Set specific dimension value in a point
	 */
	public void setValue(int row, int col, double value){
		// col is checked against the dimension count, which is also the length of every row.
		if (row + 1 > numPoints){
			throw new IllegalStateException("Invalid row number:" + row);
		}
		if (col + 1 > format.getDimensions().length){
			throw new IllegalStateException("Invalid col number:" + col);
		}
		points[row][col] = value;
	}

	public double[][] getPoints() {
		return points;
	}

	public int getNumPoints(){
		return numPoints;
	}

	public PolylineEncodingFormat getFormat() {
		return format;
	}
	
	public static boolean equals(double d1[], double d2[], double eps){
		// Walks the length of d1 only and compares each pair with the scalar overload.
		for (int i = 0; i < d1.length; i++){
			if (!equals(d1[i], d2[i], eps)){
				return false;
			}
		}
		return true;
	}
	
	public static boolean equals(double d1, double d2, double eps){
		// The comparison is strictly less-than, so values exactly eps apart count as different;
		// 38.12345 and 38.12349 differ by 0.00004 and match at eps 0.0001.
		return Math.abs(d1 - d2) < eps;
	}
	
	public String toString(){
		StringBuilder b = new StringBuilder();
		b.append("PolylineJson \n format=");
		b.append(format);
		b.append(",\n numPoints=");
		b.append(numPoints);
		b.append(",\n points=");
		for (int i = 0; i < points.length; i++){
			double[] row = points[i];
			b.append("\n row:" + i);
			b.append(Arrays.toString(row));
		}
		b.append("\n ]");
		return b.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((format == null) ? 0 : format.hashCode());
		result = prime * result + numPoints;
		// The points are left out: equals compares them within a tolerance, so equal data need
		// not hash alike.
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PolylineData))
			return false;
		PolylineData other = (PolylineData) obj;
		if (format == null) {
			if (other.format != null)
				return false;
		} else if (!format.equals(other.format))
			return false;
		if (numPoints != other.numPoints)
			return false;
		// With latitude at precision 1E5, encoding rounds to steps of 0.00001, so a decoded copy
		// stays well within this tolerance of its source.
		for (int i = 0; i < points.length; i++){
			double[] rowA = points[i];
			double[] rowB = other.points[i];
			if (!equals(rowA, rowB, .0001)){
				return false;
			}
		}
		return true;
	}


}
