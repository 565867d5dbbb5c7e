/*
 * Immutable bus message holding the debug text that the detection strategies and the detector post
 * for display.
 */
package com.draridor.android.track.event;

public class TrackEventDetectorBufferProcessEvent {

    private final String debug;

    public TrackEventDetectorBufferProcessEvent(String debug) {
        this.debug = debug;
    }

    public String getDebug() {
        return debug;
    }
}
