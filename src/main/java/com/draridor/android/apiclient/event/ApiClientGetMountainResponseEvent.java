/*
 * Binds the base event's result to a MountainResponse; the base class stores the error collection
 * and the result.
 */
package com.draridor.android.apiclient.event;

import com.draridor.model.ErrorCollection;
import com.draridor.model.response.MountainResponse;

public class ApiClientGetMountainResponseEvent extends ApiClientResponseEvent<MountainResponse> {
    public ApiClientGetMountainResponseEvent(ErrorCollection err, MountainResponse result) {
        super(err, result);
    }
}
