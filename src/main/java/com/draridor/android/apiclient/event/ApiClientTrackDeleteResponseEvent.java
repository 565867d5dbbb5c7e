/*
 * Binds the base event's result to TrackSyncResponse and passes the error collection and the
 * result straight to the base constructor.
 */
package com.draridor.android.apiclient.event;

import com.draridor.model.ErrorCollection;
import com.draridor.model.response.TrackSyncResponse;

public class ApiClientTrackDeleteResponseEvent extends ApiClientResponseEvent<TrackSyncResponse> {
    public ApiClientTrackDeleteResponseEvent(ErrorCollection err, TrackSyncResponse result) {
        super(err, result);
    }
}
