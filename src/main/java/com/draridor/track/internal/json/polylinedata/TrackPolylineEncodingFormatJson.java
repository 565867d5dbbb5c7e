/*
 * JSON form of a polyline encoding: parallel arrays of lower-case dimension names and integer
 * precisions, where index i of each describes the same dimension. equals and hashCode compare
 * array contents, so two instances built separately from the same PolylineEncodingFormat are
 * equal. The arrays are kept by reference, so changing them after storing an instance in a hashed
 * collection changes its hash.
 */
package com.draridor.track.internal.json.polylinedata;

import java.util.Arrays;

public class TrackPolylineEncodingFormatJson {

	private final String[] dimensions;
	private final int[] precisions;
	
	public TrackPolylineEncodingFormatJson(String[] dimensions, int[] precisions) {
		this.dimensions = dimensions;
		this.precisions = precisions;
	}
	
	public String[] getDimensions() {
		return dimensions;
	}
	
	public int[] getPrecisions() {
		return precisions;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result      = 1;
		result          = prime * result + Arrays.hashCode( dimensions);
		result          = prime * result + Arrays.hashCode( precisions );
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		// Starts true so that only a failed identity, null, type or array check needs to clear it.
		boolean result = true; 
		
		if ( this == obj ) {
			result = true;
		} else if ( obj == null ) {
			result = false;
		} else if ( !(obj instanceof TrackPolylineEncodingFormatJson) ) {
			result = false;
		} else {			
			TrackPolylineEncodingFormatJson other = ( TrackPolylineEncodingFormatJson ) obj;
			
			if ( !Arrays.equals(dimensions, other.dimensions) ) {
				result = false;
			} else if ( !Arrays.equals(precisions, other.precisions) ) {
				result = false;
			}
		}
		
		return result;
	}
}
