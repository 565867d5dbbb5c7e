/*
 * Pairs a LogoutResponse result with its ErrorCollection by handing both straight to the base
 * constructor.
 */
package com.draridor.android.apiclient.event;

import com.draridor.model.ErrorCollection;
import com.draridor.model.response.LogoutResponse;

public class ApiClientLogoutResponseEvent extends ApiClientResponseEvent<LogoutResponse> {
    public ApiClientLogoutResponseEvent(ErrorCollection err, LogoutResponse result) {
        super(err, result);
    }
}
