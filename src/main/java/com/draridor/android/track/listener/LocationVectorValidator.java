package com.draridor.android.track.listener;

import com.draridor.android.track.TrackConstants;

/**
 * Static-only speed plausibility checks, so the constructor is private.
 */
public final class LocationVectorValidator {

    private LocationVectorValidator() {
        
    }

    /**
     * speed and time vector validation
     * 
     * @param time - the time associated with the candidate point in ms
     * @param speed - the candidate speed in m/s
     * @param lastTime - the last valid location associated time in ms
     * @param lastSpeed - the last valid speed in m/s
     * @param average - the speed average of the current buffer, if one is already established
     * @return true if the candidate speed is plausible
     */
    public static final boolean isValidSpeed(long time, double speed, long lastTime, double lastSpeed, double average) {
        
        // A zero candidate or a zero baseline is always rejected, so a stationary start can never
        // seed a valid speed.
        if (speed == 0) {
            return false;
        }
        
        // TODO future observation.. could be problematic if new location immediately follows first but this is a newly established baseline
        if (lastSpeed == 0) {
            return false;
        }
        
        // Any reading in the open range 127 to 129 m/s is dropped, whatever the history.
        if(Math.abs(speed - 128) < 1) {
            // filter anything within one of the value 128
            return false;
        }
        
        // check delta against possible physics
        long deltaT = time - lastTime;
        double deltaP = Math.abs(lastSpeed - speed);
        
        // Allows at most 0.02 m/s of change per ms elapsed, e.g. 1000 ms permits a 20 m/s jump; a
        // negative deltaT makes the limit negative, so every candidate fails.
        if (deltaP > (TrackConstants.MAX_ACCELERATION * deltaT)) {
            return false;
        }
        
        // outlier test, mean speed will basically be slower, so limit is just to ensure sanity
        double delta = Math.abs(average - speed);
       
        // Also requires speed below ten times the average and within the same per-ms tolerance of
        // it; an average of 0 fails every candidate.
        return (speed < (10 * average)) && (delta < (TrackConstants.MAX_ACCELERATION * deltaT));
    }

}
