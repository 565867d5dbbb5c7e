/*
 * First strategy for classifying the latest buffered movement, adding a course test for lifts to
 * the speed bands and altitude trend. The detector calls detectEventBoundary once its location
 * buffer is full and opens a new event when the returned type differs from the current one; null
 * means no band matched. Every call also posts a debug summary to the application bus on the main
 * thread.
 */
package com.draridor.android.track.listener;

import android.os.Handler;

import com.draridor.android.DrariDorApplication;
import com.draridor.android.track.event.TrackEventDetectorBufferProcessEvent;
import com.draridor.track.event.TrackEventDetectionStrategy;
import com.draridor.track.model.TrackEventType;
import com.draridor.track.util.DoubleBuffer;
import com.draridor.track.util.LocationPointBuffer;

import java.text.DecimalFormat;

/**
 * First implementation of a strategy to detect events on a per location basis
 * 
 * TODO : confirm deprecated android GL related locations methods meet requirements relative to release support
 * eg: isFromMockProvider(), isComplete(), hasAccuracy(), etc..
 *
 */

public class TrackEventDetectionStrategyOne implements TrackEventDetectionStrategy {

    private static final int BUFFER_SIZE = 15;
    /**
     * Rollback distance for event boundaries: (int) (15 * 0.75) = 11, truncated from 11.25.
     */
    private static final int EVENT_ROLLBACK_AMOUNT = (int) (BUFFER_SIZE * 0.75d);
    /**
     * A course deviation below this, together with a rising altitude mean, is taken as a lift
     * before speed is considered.
     */
    private static final double MAX_COURSE_DEVIATION_LIFT = 9;
    private static final double BUFFER_HIT_PERCENTAGE = .75;
    private static final DecimalFormat DECFMT_FOUR = new DecimalFormat("##############.####");

    private DrariDorApplication app;
    
    public TrackEventDetectionStrategyOne( DrariDorApplication app) {
        this.app = app;
    }
    
    @Override
    public String getName() {
        return "INITIAL ALPHA STRATEGY";
    }
    
    @Override
	public int getBufferSize() {
        return BUFFER_SIZE;
	}
    
    @Override
	public int getEventRollbackAmount() {
        return EVENT_ROLLBACK_AMOUNT;
	}

    @Override
    public TrackEventType detectEventBoundary(LocationPointBuffer locationPointBuffer,
            DoubleBuffer speedBuffer, DoubleBuffer altitudeChangeBuffer) {
        
        TrackEventType eventType = null;

        double speed = speedBuffer.getStats().getMean();

        double altitudeChange = altitudeChangeBuffer.getStats().getMean();
        boolean ascendingTrend = (altitudeChange > 0);
        double courseDeviation = locationPointBuffer.getBearingDeviation();
        
        // Each band requires the 0.75 hit fraction in the speed buffer; here the nonmoving band
        // starts at 0.
        boolean nonMovingSpeed = speedBuffer.inRange(BUFFER_HIT_PERCENTAGE, 0, .4);
        boolean walkingSpeed = speedBuffer.inRange(BUFFER_HIT_PERCENTAGE, .4, 2.2);
        boolean skiingSpeed = speedBuffer.inRange(BUFFER_HIT_PERCENTAGE, 2.2, 50);

        // Order matters: the lift test comes first, then nonmoving and walking before skiing, so a
        // buffer matching several bands takes the earliest.
        if (courseDeviation != Double.NaN
                && courseDeviation < MAX_COURSE_DEVIATION_LIFT
                && ascendingTrend) {

            // ski lift
            eventType = TrackEventType.SKI_LIFT;

        } else if (nonMovingSpeed) {
            eventType = TrackEventType.NON_MOVING;
        } else if (walkingSpeed) {
            eventType = TrackEventType.WALKING;
        } else if (skiingSpeed && !ascendingTrend) {
            // Skiing speed splits on the altitude trend: falling or flat is a run, rising is a
            // lift.
            eventType = TrackEventType.SKI_RUN;
        } else if (skiingSpeed && ascendingTrend) {
            eventType = TrackEventType.SKI_LIFT;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("TrackEventDetector processBuffers debug:");
        sb.append("\n speed (avg):" + DECFMT_FOUR.format(speed));
        sb.append("\n altchg (avg):" + DECFMT_FOUR.format(altitudeChange));
        sb.append("\n nonMovingSpeed:" + nonMovingSpeed);
        sb.append("\n walkingSpeed:" + walkingSpeed);
        sb.append("\n skiingSpeed:" + skiingSpeed);
        sb.append("\n ascendingTrend:" + ascendingTrend);
        sb.append("\n courseDeviation:" + DECFMT_FOUR.format(courseDeviation));
        sb.append("\n eventType:" + eventType);

        // The summary is queued on the main thread; this method returns the type without waiting
        // for the bus post.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                app.getBus().post(new TrackEventDetectorBufferProcessEvent(sb.toString()));
            }
        });
        
        return eventType;
    }

    /**
     * Synchronized on the strategy; each call creates a Handler bound to the application's main
     * looper and posts to it.
     */
    private synchronized void runOnMainThread(Runnable r) {
        Handler mainThread = new Handler(app.getMainLooper());
        mainThread.post(r);
    }

}
