/*
 * Recomputes a closed track event's statistics from its stored points and saves them back. process
 * loads the event, resolves its start and stop times to stored point ids, replays every point
 * between them through processPoint, and writes the event once at the end. processPoint filters
 * points by distance and time and feeds the speed, elevation and grade helpers, which update the
 * event's distance, max speed, elevation gain and loss, and extremes through smoothing buffers.
 * Buffers and last locations are never reset, so one instance serves a single process call; the
 * detector builds a new one per event.
 */
package com.draridor.android.track.listener;

import android.location.Location;
import android.util.Log;

import com.draridor.android.DrariDorApplication;
import com.draridor.android.track.TrackConstants;
import com.draridor.android.track.util.ExtremityMonitor;
import com.draridor.track.model.Track;
import com.draridor.track.model.TrackEvent;
import com.draridor.track.model.TrackPointLocation;
import com.draridor.track.util.DoubleBuffer;

import java.util.List;

/**
 * Utility to compute and update "current" TrackEvent stats based on new location points that become available previous 
 * a new track event boundary detection.
 *
 */


public class TrackEventStatsUpdater {

   
    /**
     * Smoothing windows sized by the track constants; each accumulates across every point replayed
     * in one process call.
     */
    private final DoubleBuffer speedBuffer = new DoubleBuffer(TrackConstants.SPEED_SMOOTHING_FACTOR);
    private final DoubleBuffer elevationBuffer = new DoubleBuffer(TrackConstants.ELEVATION_SMOOTHING_FACTOR);
    private final DoubleBuffer distanceBuffer = new DoubleBuffer(TrackConstants.DISTANCE_SMOOTHING_FACTOR);
    private final DoubleBuffer gradeBuffer = new DoubleBuffer(TrackConstants.GRADE_SMOOTHING_FACTOR);
    
    /**
     * Track the smallest and largest smoothed elevation and grade seen, copied into the event
     * after each update.
     */
    private final ExtremityMonitor elevationExtremities = new ExtremityMonitor();
    private final ExtremityMonitor gradeExtremities = new ExtremityMonitor();
    
    /**
     * Last point that passed the distance filter, and last point counted as movement; distances
     * and time gaps are measured from them.
     */
    private Location lastLocation;
    private Location lastMovingLocation;

    private TrackEvent trackEvent;
    
    private final DrariDorApplication app;
    
    public TrackEventStatsUpdater(DrariDorApplication app) {
        this.app = app;
    }

    /**
     * Process all locations between the event's start and stop times, inclusive
     * @param trackId
     * @param trackEventId
     */
    public void process(long trackId, long trackEventId) {
        
        Log.d("DrariDor", "TrackEventStatsUpdater process trackId:" + trackId +  " trackEventId:" + trackEventId);
       
        Track track = app.getTrackDataManager().getTrack(trackId);
        
        // Each failed lookup or check below logs and returns without calling updateTrackEvent, so
        // the stored stats stay as they were.
        if(track == null) {
            Log.e("DrariDor", "TrackEventStatsUpdater can't establish track:" + trackId);
            return;

        }
        
        trackEvent = app.getTrackDataManager().getTrackEvent(trackEventId);
        
        if(trackEvent == null) {
            Log.e("DrariDor", "TrackEventStatsUpdater can't establish trackEvent:" + trackEventId);
            return;
        }

        // Times below 1, such as zero, stop processing.
        long startTime = trackEvent.getStartTime();
        long stopTime =  trackEvent.getStopTime();
        
        // cannot process if times missing
        if(!(startTime >= 1 && stopTime >= 1)) {
            Log.e("DrariDor", "TrackEventStatsUpdater can't establish trackEvent start and stop times, trackEventId:" + trackEventId);
            return;
        }

        // Times are resolved to stored points so the replay can select a range of point ids.
        TrackPointLocation startPoint = app.getTrackDataManager().getTrackPointLocationByTime(trackId, startTime);
        TrackPointLocation stopPoint = app.getTrackDataManager().getTrackPointLocationByTime(trackId, stopTime);
        
        if(startPoint == null || stopPoint == null) {
            Log.e("DrariDor", "TrackEventStatsUpdater can't establish trackEvent start and stop points, trackEventId:" + trackEventId
                    + " startTime:" + startTime
                    + " stopTime:" + stopTime);

            return;
        }
        
        Log.d("DrariDor", "   found startPoint for event:" +  startPoint.getId());
        Log.d("DrariDor", "   found stopPoint for event:" +  stopPoint.getId());
        
        if(startPoint.getId() < 1 || stopPoint.getId() < 1) {
            Log.e("DrariDor", "TrackEventStatsUpdater can't establish trackEvent start and stop point times, trackEventId:" + trackEventId
                    + " startTime:" + startTime
                    + " stopTime:" + stopTime);

            return;

        }
        
        // processPoint measures each distance and time gap from the previous point, so the order
        // of this list shapes the results.
        List<TrackPointLocation> points = app.getTrackDataManager().getTrackPointLocationsBetween(trackId, startPoint.getId(), stopPoint.getId());
        
        Log.d("DrariDor", "   processing points:" + points.size());
        
        for(TrackPointLocation point : points) {
            processPoint(point);
        }

        app.getTrackDataManager().updateTrackEvent(trackEvent);
    }
    
    private void processPoint(TrackPointLocation point) {
        
        // Each stored point is rebuilt as a Location so distanceTo can be used; the provider name
        // is left empty.
        Location location = new Location("");
        location.setLatitude(point.getLatitude());
        location.setLongitude(point.getLongitude());
        location.setAltitude(point.getAltitude());
        location.setSpeed(point.getSpeed());
        location.setBearing(point.getBearing());
        location.setAccuracy(point.getAccuracy());
        location.setTime(point.getTime());

        // The first point keeps this default, so it passes the filter below and only seeds both
        // last locations.
        double distanceToLastLocation = TrackConstants.MIN_RECORDING_DISTANCE_STATS_FILTER; // default value is irrelevant on initial location
        
        if (lastLocation != null) {
            // A dropped point leaves lastLocation as is, so a slow drift is measured from the last
            // kept point and passes once it reaches the minimum.
            distanceToLastLocation = location.distanceTo(lastLocation);
        }

        // distance filter, to avoid constant speed readings when the device is stationary
        if (distanceToLastLocation < TrackConstants.MIN_RECORDING_DISTANCE_STATS_FILTER) {
            // location is too close to previous one, skip it
            return;
        }
        
        if (lastLocation == null || lastMovingLocation == null) {
            lastLocation = location;
            lastMovingLocation = location;
            return;
        }

        // more distance filtering
        double distanceToLastMovingLocation = lastMovingLocation.distanceTo(location);
        
        if (distanceToLastMovingLocation < 0.0 && location.getSpeed() < TrackConstants.MAX_NO_MOVEMENT_SPEED) {
            // test for status.. no lastLocationMoved==no speed just record, retain lastMoved location until
            // we have moved away again, keeping moving average less influenced by hovering around center, etc.
            lastLocation = location;
            return;
        }
        
        // A point earlier than the last one becomes the new reference but adds no distance, speed
        // or elevation.
        if ((location.getTime() - lastLocation.getTime()) < 0) {
            // skip the invalid strange occurring points with wrong time
            lastLocation = location;
            return;
        }
        
        // At this point we can assume all location points are valid to use...
        
        trackEvent.setTotalDistance(trackEvent.getTotalDistance() + distanceToLastMovingLocation);
        
        // Total distance above is measured from the last moving point; speed is compared with the
        // last kept point's time and speed.
        updateSpeed(location.getTime(), location.getSpeed(), lastLocation.getTime(), lastLocation.getSpeed());

        // An altitude of zero or below counts as missing, skipping elevation and grade so neither
        // buffer sees the point.
        boolean hasAltitude = location.getAltitude() > 0;

        if (hasAltitude) {
            
            double elevationDifference = updateElevation(location.getAltitude());
            
            // compute grade based on last two locations, one location used twice
            updateGrade(distanceToLastLocation, elevationDifference);
        }
        
        lastLocation = location;
        lastMovingLocation = location;
    }


    /**
     * Extremes use the smoothed mean passed in, not raw altitudes.
     */
    private void updateElevationExtremities(double elevation) {
        elevationExtremities.update(elevation);
        
        trackEvent.setMaxElevation(elevationExtremities.getMax());
        trackEvent.setMinElevation(elevationExtremities.getMin());
    }
    
    private void updateGradeExtremities(double grade) {
        gradeExtremities.update(grade);
        
        trackEvent.setMaxGrade(gradeExtremities.getMax());
        trackEvent.setMinGrade(gradeExtremities.getMin());
    }

    /**
     * Until the speed buffer is full every speed is accepted; after that the validator checks it
     * against the buffer mean and the previous point, and a rejected speed neither enters the
     * buffer nor raises max speed.
     */
    private void updateSpeed(long time, double speed, long lastTime, double lastSpeed) {
        if (speedBuffer.isFull()) {
            double average = speedBuffer.getStats().getMean();

            if (!LocationVectorValidator.isValidSpeed(time, speed, lastTime, lastSpeed, average)) {
                // found outlier
                Log.d("DrariDor", "   invalid speed: " + speed);
                return;
            }
        }

        speedBuffer.addValue(speed);

        // note: max speed does not consider moving status
        if (speed > trackEvent.getMaxSpeed()) {
            // update max speed in event
            trackEvent.setMaxSpeed(speed);
        }
    }
    
    /**
     * Returns the change of the smoothed elevation mean caused by this point, or 0 while the
     * buffer is still filling. Example: a mean moving from 100.0 to 100.5 returns 0.5 and adds it
     * to elevation gain.
     */
    private double updateElevation(double elevation) {

        double oldAverage = elevationBuffer.getStats().getMean();
        elevationBuffer.addValue(elevation);
        double newAverage = elevationBuffer.getStats().getMean();

        if (newAverage > 0) {
            updateElevationExtremities(newAverage);
        }

        double elevationDifference = 0; // difference with last elevation used in
                                        // grade calculation

        if (elevationBuffer.isFull()) {
            elevationDifference = newAverage - oldAverage;
        }

        // Any non-positive difference, including the 0 returned while filling, goes to the loss
        // branch.
        if (elevationDifference > 0) {
            trackEvent.setElevationGain(trackEvent.getElevationGain() + elevationDifference);
        } else {
            trackEvent.setElevationLoss(trackEvent.getElevationLoss() + elevationDifference);
        }
        
        return elevationDifference;

    }
    
    /**
     * Every call adds the distance, but a grade is recorded only once both elevation and distance
     * buffers are full and the mean distance is at least 5; the grade is elevation change over
     * mean distance, e.g. 0.5 / 10 = 0.05, then smoothed before updating the extremes.
     */
    private void updateGrade(double distance, double elevationDifference) {

        distanceBuffer.addValue(distance);
        double smoothedDistance = distanceBuffer.getStats().getMean();

        if (!elevationBuffer.isFull() || !distanceBuffer.isFull() || smoothedDistance < 5) {
            return;
        }

        gradeBuffer.addValue(elevationDifference / smoothedDistance);
        updateGradeExtremities(gradeBuffer.getStats().getMean());

    }
    
}
