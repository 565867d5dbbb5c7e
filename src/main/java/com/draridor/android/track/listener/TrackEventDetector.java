package com.draridor.android.track.listener;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.draridor.android.DrariDorApplication;
import com.draridor.android.track.event.TrackEventDetectorBufferProcessEvent;
import com.draridor.android.track.event.TrackEventStartedEvent;
import com.draridor.android.track.event.TrackEventStoppedEvent;
import com.draridor.android.track.util.LocationUtils;
import com.draridor.android.track.util.TrackPointLocationUtil;
import com.draridor.track.event.TrackEventDetectionStrategy;
import com.draridor.track.model.TrackEvent;
import com.draridor.track.model.TrackEventType;
import com.draridor.track.model.TrackPointLocation;
import com.draridor.track.model.TrackSegment;
import com.draridor.track.util.DoubleBuffer;
import com.draridor.track.util.LocationPointBuffer;

/**
 * Simple Event Detector
 *
 */
public class TrackEventDetector  implements TrackRecordingListener {

	/**
	 * Also fixes the buffer sizes: points and distances hold one strategy size, speeds twice that,
	 * altitude changes three times.
	 */
	private final TrackEventDetectionStrategy strategy;

	private long trackId;
	
	private final LocationPointBuffer locationPointBuffer;
	private final DoubleBuffer speedBuffer;
	private final DoubleBuffer altitudeChangeBuffer;
	private final DoubleBuffer distanceChangeBuffer;
	
	private TrackEvent previousEvent;
	private TrackEvent currentEvent;
	
	private Location lastLocation;
	
	private final DrariDorApplication app;
	
	public TrackEventDetector(DrariDorApplication app, TrackEventDetectionStrategy strategy) {
		this.strategy = strategy;
		
		locationPointBuffer = new LocationPointBuffer(strategy.getBufferSize()); 
		speedBuffer = new DoubleBuffer(strategy.getBufferSize() * 2);
		altitudeChangeBuffer = new DoubleBuffer(strategy.getBufferSize() * 3);
		distanceChangeBuffer = new DoubleBuffer(strategy.getBufferSize());
		this.app = app;
	}

	
    /*
	 * (non-Javadoc)
	 * @see com.draridor.android.track.listener.TrackRecordingListener#trackStarted(long)
	 */
	@Override
	public void trackStarted(long trackId) {
		// Buffers are not cleared here; trackStopped or trackPaused is relied on to have reset
		// them.
		this.trackId = trackId;
		
		// nothing to do here, waiting for first location
	}

	/*
	 * (non-Javadoc)
	 * @see com.draridor.android.track.listener.TrackRecordingListener#trackStopped()
	 */
    @Override
	public void trackStopped() {
		
		// A stop time needs lastLocation, so with no accepted location the event is left without
		// one.
		if ((currentEvent != null) && (lastLocation != null)) {
			wrapUpCurrentEvent();
		}
		resetLocalInstanceState();
	}

	/*
	 * (non-Javadoc)
	 * @see com.draridor.android.track.listener.TrackRecordingListener#trackPaused()
	 */
    @Override
	public void trackPaused() {
		
	    // A pause ends the open event and clears history, so resuming rebuilds the buffers from
	    // scratch.
	    if ((currentEvent != null) && (lastLocation != null)) {
            wrapUpCurrentEvent();
        }
        resetLocalInstanceState();
	}

	/*
	 * (non-Javadoc)
	 * @see com.draridor.android.track.listener.TrackRecordingListener#trackResumed(long)
	 */
    @Override
	public void trackResumed(long trackId) {
	    
        this.trackId = trackId;
	    
	    // nothing to do here, waiting for first location as a new track
	}

	/*
	 * (non-Javadoc)
	 * @see com.draridor.android.track.listener.TrackRecordingListener#addLocation(android.location.Location)
	 */
    @Override
	public void addLocation(Location location) {

		if(LocationUtils.isValidLocation(location)) {
		
			// The first valid location only sets the baseline, since differences need two points.
			if (lastLocation == null) {
				lastLocation = location;
			
			} else {

				double distanceDifference = lastLocation.distanceTo(location);
				double altitudeDifference = location.getAltitude() - lastLocation.getAltitude();

				// Uses the device-reported speed, not one derived from the distance.
				speedBuffer.addValue(location.getSpeed());
				altitudeChangeBuffer.addValue(altitudeDifference);
				distanceChangeBuffer.addValue(distanceDifference);

				TrackPointLocation tpl = new TrackPointLocation();
				TrackPointLocationUtil.populateFromLocation(tpl, location);

				locationPointBuffer.addValue(tpl);

				lastLocation = location;

				// Runs after lastLocation is updated, so the event logic sees the new point as the
				// latest.
				processBuffers(location);
			}
		}
	}

	/**
	 * Clears previousEvent too, so the duplicate-event filter never reaches across a pause or
	 * stop.
	 */
	private void resetLocalInstanceState() {

		locationPointBuffer.reset();
		speedBuffer.reset();
		altitudeChangeBuffer.reset();
		distanceChangeBuffer.reset();

		previousEvent = null;
		currentEvent = null;
		lastLocation = null;
	}


	/**
	 * Once the buffers are full, asks the strategy for the current event type and starts a new
	 * track event when it differs from the current one
	 * 
	 * @param loc the location just added
	 */
	private void processBuffers(final Location loc) {

		// Only the point buffer's fullness is checked; the speed and altitude buffers may still be
		// partly filled, and their means then cover fewer values.
		if(!locationPointBuffer.isFull()) {
			// wait until our buffers are full before doing anything
	        runOnMainThread(new Runnable(){
                @Override
                public void run() {
                    app.getBus().post(new TrackEventDetectorBufferProcessEvent("filling buffers... " + locationPointBuffer.getCurrentSize()));
                }
                
            });

		    return;
		}

		TrackEventType newEventType = strategy.detectEventBoundary(locationPointBuffer, speedBuffer, altitudeChangeBuffer);
		TrackEventType currentEventType = (currentEvent == null) ? null : currentEvent.getTrackEventType();

		// A null type keeps the current event open; only a change of type starts a new one.
		if (newEventType != null && !newEventType.equals(currentEventType)) {

		    TrackSegment currentSegment = app.getTrackDataManager().getLastTrackSegment(trackId);
		    if(currentSegment == null) {
		        // TODO bad news, there should be a segment already -- eventually replace with graceful and LOGGED handling
		        throw new RuntimeException("Error can't get current track segment" + trackId);
		    }
		    
		    /*
		     * filter for unnecessary events, look at conditions at two boundaries away from next boundary detection
		     */
		    if (previousEvent != null) {
		        // Skips A, then stationary or uncategorised, then A again once, so a flicker back to
		        // A saves no new event; if A holds on the next detection, it starts its own event.
		        TrackEventType previousEventType = previousEvent.getTrackEventType();

		        if (previousEventType.equals(newEventType) && (currentEventType.equals(TrackEventType.UNCAT_MOVEMENT) 
		                || currentEventType.equals(TrackEventType.NON_MOVING))) {
		            previousEvent = null;
		            return;
		        }
		    }

		    // Shifted before the wrap-up, since wrapUpCurrentEvent nulls currentEvent.
		    previousEvent = currentEvent;

		    int rollbackIndex = strategy.getEventRollbackAmount();

		    // The same rollback index is used to stop the old event and start the new one, so they
		    // share a boundary time.
		    TrackPointLocation rollbackPoint = locationPointBuffer.getPoint(rollbackIndex);

		    if(currentEvent != null) {
		        // we will have to wrap up current event, becuase we know it's stop point now 
		        // or at nearest approximation just given to us.... 
		        wrapUpCurrentEvent();
		    }

		    // -1 marks an event not yet saved; the id is replaced by the one returned from the
		    // save.
		    currentEvent = new TrackEvent(-1L, trackId, currentSegment.getId(), newEventType);
		    long time = loc.getTime(); // preset with current location time

		    if(rollbackPoint != null) {
		        // start the event at the rolled back point when the buffer has one
		        time = rollbackPoint.getTime(); 
		    }
		    
		    currentEvent.setStartTime(time);
		    
		    long eventId  = app.getTrackDataManager().saveTrackEvent(currentEvent);
		    currentEvent.setId(eventId);
		    
		    // Taken now, as the field may be replaced or cleared before the main thread runs this.
		    final TrackEvent startedEvent = currentEvent;
            runOnMainThread(new Runnable(){
                @Override
                public void run() {
                    app.getBus().post(new TrackEventStartedEvent(startedEvent));

                }
                
            });
		    
		    Log.d("DrariDor", "   **event boundary detected** newEventType:" + newEventType);
		}
	}


    /**
     * Order matters: the stop time is saved before the stats pass, which reads the stored start
     * and stop times and skips events without them.
     */
    private void wrapUpCurrentEvent() {
        if (currentEvent != null) {

            // TODO : there may be a problem now because the lastLocation will always be the last point
            // when what we really want is the last point collected before a new mode is detected
            // so already there are some edge conditions where a track event could jump the gun on the next
            // event because it is detected prior to receipt of a most likely wrong point
            // 
            // if mode boundaries continue to fail away from the rollback of our current buffers,
            // then we don't record a new boundary
            int rollbackIndex = strategy.getEventRollbackAmount();
            TrackPointLocation rollbackPoint = locationPointBuffer.getPoint(rollbackIndex);
            long stopTime = lastLocation.getTime(); // preset stop with last location time, could be anywhere within buffer... need to always  lookup into a list of points
            
            if(rollbackPoint != null) {
                stopTime = rollbackPoint.getTime(); // or intercept point[s] 
            }
            
            currentEvent.setStopTime(stopTime);
            app.getTrackDataManager().updateTrackEvent(currentEvent);
            
            processEventStats(currentEvent.getId());
            
            // Reloaded so the posted event carries the stats the updater wrote.
            final TrackEvent event = app.getTrackDataManager().getTrackEvent(currentEvent.getId());

            runOnMainThread(new Runnable(){
                @Override
                public void run() {
                   app.getBus().post(new TrackEventStoppedEvent(event));
                }
            });
            
            currentEvent = null;
        }
    }
	
	
	/**
	 * On track event boundary hit, update stats associated with the preceding track event
	 * 
	 * @param eventId
	 */
	private void processEventStats(long eventId) {
	    
	    // A fresh updater per event, so its buffers and extremities never carry over between
	    // events.
	    TrackEventStatsUpdater statsUpdater = new TrackEventStatsUpdater(app);
	    statsUpdater.process(trackId, eventId);
	    
	    // TODO execute stats update in asynch service to save time
	    
        
        // TODO store denormalized stats for relative comparisons across the entire track of each type of event based on elapsed time 
        // TODO provide monotonically increasing sum of time for any given track event type and a counter, to be able to
        // compute and store a running average (without relying on a HUGE recorded amount of precedants)
	}
	

	private synchronized void runOnMainThread(Runnable r) {
	    Handler mainThread = new Handler(app.getMainLooper());
	    mainThread.post(r);
	}
	
}
