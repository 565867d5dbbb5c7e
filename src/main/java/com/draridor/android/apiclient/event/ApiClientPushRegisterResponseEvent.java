/*
 * Binds the base event's result to PushRegisterResponse; the accessors and toString are inherited
 * unchanged from the base class.
 */
package com.draridor.android.apiclient.event;

import com.draridor.model.ErrorCollection;
import com.draridor.model.response.PushRegisterResponse;

public class ApiClientPushRegisterResponseEvent extends ApiClientResponseEvent<PushRegisterResponse> {
    public ApiClientPushRegisterResponseEvent(ErrorCollection err, PushRegisterResponse result) {
        super(err, result);
    }
}
