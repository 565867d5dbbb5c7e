/*
 * Bus message posted on the main thread after a new track event is saved, carrying that event.
 */
package com.draridor.android.track.event;

import com.draridor.track.model.TrackEvent;

public class TrackEventStartedEvent {

    private final TrackEvent event;

    public TrackEventStartedEvent(TrackEvent event) {
        this.event = event;
    }

    public TrackEvent getEvent() {
        return event;
    }

}
