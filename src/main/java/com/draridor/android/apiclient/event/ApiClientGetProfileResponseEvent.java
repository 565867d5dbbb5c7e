/*
 * A ProfileResponse-typed event that adds no fields or checks, so the error collection and the
 * result may each be null.
 */
package com.draridor.android.apiclient.event;

import com.draridor.model.ErrorCollection;
import com.draridor.model.response.ProfileResponse;

public class ApiClientGetProfileResponseEvent extends ApiClientResponseEvent<ProfileResponse> {
    public ApiClientGetProfileResponseEvent(ErrorCollection err, ProfileResponse result) {
        super(err, result);
    }
}
