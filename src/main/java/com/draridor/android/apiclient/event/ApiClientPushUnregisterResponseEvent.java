/*
 * Binds the base event's result to PushUnregisterResponse and forwards the error collection and
 * the result to the base class unchanged.
 */
package com.draridor.android.apiclient.event;

import com.draridor.model.ErrorCollection;
import com.draridor.model.response.PushUnregisterResponse;

public class ApiClientPushUnregisterResponseEvent extends ApiClientResponseEvent<PushUnregisterResponse> {
    public ApiClientPushUnregisterResponseEvent(ErrorCollection err, PushUnregisterResponse result) {
        super(err, result);
    }
}
