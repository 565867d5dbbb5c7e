package com.draridor.track.event;

import com.draridor.track.model.TrackEventType;
import com.draridor.track.util.DoubleBuffer;
import com.draridor.track.util.LocationPointBuffer;

/**
 * Strategy that decides where a track event starts or ends from rolling buffers of location
 * points, speeds and altitude changes.
 */
public interface TrackEventDetectionStrategy {

	public int getBufferSize();
	public int getEventRollbackAmount();
	
	public TrackEventType detectEventBoundary( LocationPointBuffer locationPointBuffer, 
	                                           DoubleBuffer speedBuffer, DoubleBuffer altitudeChangeBuffer);
	
	public String getName();
}
