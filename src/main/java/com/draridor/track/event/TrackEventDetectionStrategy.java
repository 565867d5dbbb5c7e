package com.draridor.track.event;

import com.draridor.track.model.TrackEventType;
import com.draridor.track.util.DoubleBuffer;
import com.draridor.track.util.LocationPointBuffer;

/**
 * Strategy that decides where a track event starts or ends from rolling buffers of location,
 * vertical and longitudinal samples.
 */
public interface TrackEventDetectionStrategy {

	public int getBufferSize();
	public int getEventRollbackAmount();
	
	public TrackEventType detectEventBoundary( LocationPointBuffer locationBuffer, 
	                                           DoubleBuffer vertBuffer, DoubleBuffer longBuffer);
	
	public String getName();
}
