/*
 * Types the base event to LoginRegisterResponse, the same result type the Facebook auth event
 * uses; only the class differs.
 */
package com.draridor.android.apiclient.event;

import com.draridor.model.ErrorCollection;
import com.draridor.model.response.LoginRegisterResponse;

public class ApiClientLoginResponseEvent extends ApiClientResponseEvent<LoginRegisterResponse> {
    public ApiClientLoginResponseEvent(ErrorCollection err, LoginRegisterResponse result) {
        super(err, result);
    }
}
