/*
 * Callbacks a track recorder drives: track lifecycle changes and each new location fix.
 */
package com.draridor.android.track.listener;

import android.location.Location;

public interface TrackRecordingListener {

    void trackStarted(long trackId);

    void trackStopped();

    void trackPaused();

    void trackResumed(long trackId);

    void addLocation(Location location);

}
