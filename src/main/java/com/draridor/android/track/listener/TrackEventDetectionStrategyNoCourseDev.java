/*
 * Development strategy that classifies the latest buffered movement by speed bands and altitude
 * trend, ignoring course. The detector fills its buffers, calls detectEventBoundary once the
 * location buffer is full, and starts a new event when the returned type changes; a null return
 * means no classification. Each call also builds a debug summary and posts it on the application
 * bus from the main thread.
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

public class TrackEventDetectionStrategyNoCourseDev implements TrackEventDetectionStrategy {

    private static final int BUFFER_SIZE = 16;
    /**
     * Points to roll back when placing an event boundary: (int) (16 * 0.75) = 12.
     */
    private static final int EVENT_ROLLBACK_AMOUNT = (int) (BUFFER_SIZE * 0.75d);
    private static final double BUFFER_HIT_PERCENTAGE = .75;
    private static final DecimalFormat DECFMT_FOUR = new DecimalFormat("##############.####");

    private DrariDorApplication app;
    
    public TrackEventDetectionStrategyNoCourseDev( DrariDorApplication app) {
        this.app = app;
    }
    
    @Override
    public String getName() {
        return "STRATEGY-NO-COURSE-DEV";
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

        // The speed mean and the course deviation feed only the debug text here; the decision uses
        // the range flags and the sign of the altitude mean.
        double speed = speedBuffer.getStats().getMean();

        double altitudeChange = altitudeChangeBuffer.getStats().getMean();
        boolean ascendingTrend = (altitudeChange > 0);
        double courseDeviation = locationPointBuffer.getBearingDeviation();
        
        // Bands are checked against the speed buffer with a 0.75 hit fraction; here the nonmoving
        // band starts at 0.01 rather than 0.
        boolean nonMovingSpeed = speedBuffer.inRange(BUFFER_HIT_PERCENTAGE, .01, .4);
        boolean walkingSpeed = speedBuffer.inRange(BUFFER_HIT_PERCENTAGE, .4, 2.2);
        boolean skiingSpeed = speedBuffer.inRange(BUFFER_HIT_PERCENTAGE, 2.2, 50);

        // Skiing speed wins over the other bands; within it a mean altitude change above zero
        // means lift, zero or below means run.
        if (skiingSpeed && !ascendingTrend) {
            eventType = TrackEventType.SKI_RUN;
        } else if (skiingSpeed && ascendingTrend) {
            eventType = TrackEventType.SKI_LIFT;
        } else if (nonMovingSpeed) {
            eventType = TrackEventType.NON_MOVING;
        } else if (walkingSpeed) {
            eventType = TrackEventType.WALKING;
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

        // The post is queued on the main thread, so this method returns the type without waiting
        // for delivery.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                app.getBus().post(new TrackEventDetectorBufferProcessEvent(sb.toString()));
            }
        });
        
        return eventType;
    }

    /**
     * Each call builds a new Handler on the application's main looper; only the posted runnable
     * runs on the main thread.
     */
    private synchronized void runOnMainThread(Runnable r) {
        Handler mainThread = new Handler(app.getMainLooper());
        mainThread.post(r);
    }

}
