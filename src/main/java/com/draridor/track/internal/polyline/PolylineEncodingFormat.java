package com.draridor.track.internal.polyline;

import java.util.Arrays;

/**
 * This class is used to represent the format
 * of a PolylineData object rows are assumed to be points,
 * and columns are assumed to be dimension data.
 * The columns must include a dimension for each precision
 */
public class PolylineEncodingFormat {
	/**
	 * The public arrays are shared by every default instance, so changing an element alters all of
	 * them.
	 */
	public static final Dimension[] DEFAULT_LOCATION_DIMENSIONS = { Dimension.LATITUDE, Dimension.LONGITUDE, Dimension.ELEVATION, Dimension.TIMESTAMP, Dimension.HACCURACY};
	/**
	 * Each precision is a multiplier before rounding: 1E5 keeps five decimal places, 100.0 keeps
	 * two, and 1.0 keeps whole numbers.
	 */
	public static final double[] DEFAULT_LOCATION_PRECISIONS = { 1E5, 1E5, 100.0, 1.0, 1.0 };

	private final Dimension[] dimensions;
	private final double[] precisions;
	
	/**
	 * Construct a new PolylineEncodingFormat object, the dimensions and
	 * precisions arrays must have the same length
	 */
	public PolylineEncodingFormat(Dimension[] dimensions, double[] precisions){
		// Both arrays are required and must line up, because encoding and decoding take the
		// precision for a column at the same index as its dimension.
		if (dimensions == null || precisions == null){
			throw new IllegalArgumentException("dimensions and precisions both required");
		}
		if (dimensions.length != precisions.length){
			throw new IllegalArgumentException("dimensions and precisions must have same length");
		}
		
		// The arrays are stored as given, so changes the caller makes afterwards also change this
		// format and its hash.
		this.dimensions = dimensions;
		this.precisions = precisions;
	}

	/**
	 * Get a default instance of a format for lat,lng, accuracy, elevation and timestamp data
	 * @return PolylineEncodingFormat
	 */
	public static PolylineEncodingFormat getDefaultLocationInstance(){
		return new PolylineEncodingFormat(DEFAULT_LOCATION_DIMENSIONS, DEFAULT_LOCATION_PRECISIONS);
	}

	/**
	 * Get a default instance of a format for lat,lng data
	 * @return PolylineEncodingFormat
	 */
	public static PolylineEncodingFormat getLatLngInstance(){
		// Unlike the location default, this builds new arrays on every call.
		return new PolylineEncodingFormat(new Dimension[] {Dimension.LATITUDE, Dimension.LONGITUDE}, new double[] { 1E5, 1E5 });
	}
	
	public Dimension[] getDimensions() {
		return dimensions;
	}

	public double[] getPrecisions() {
		return precisions;
	}

	public int getColumnSize(){
		return dimensions.length;
	}

	@Override
	public String toString() {
		return "PolylineEncodingFormat [dimensions=" + Arrays.toString(dimensions) + ", precisions="
				+ Arrays.toString(precisions) + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(dimensions);
		result = prime * result + Arrays.hashCode(precisions);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PolylineEncodingFormat))
			return false;
		PolylineEncodingFormat other = (PolylineEncodingFormat) obj;
		// Precisions are compared exactly, so formats with values that differ only slightly are
		// not equal.
		if (!Arrays.equals(dimensions, other.dimensions))
			return false;
		if (!Arrays.equals(precisions, other.precisions))
			return false;
		return true;
	}
	
}
