/*
 * Binds the base event's result to RegisterResponse, a different type from the
 * LoginRegisterResponse that the login events use.
 */
package com.draridor.android.apiclient.event;

import com.draridor.model.ErrorCollection;
import com.draridor.model.response.RegisterResponse;

public class ApiClientRegisterResponseEvent extends ApiClientResponseEvent<RegisterResponse> {
    public ApiClientRegisterResponseEvent(ErrorCollection err, RegisterResponse result) {
        super(err, result);
    }
}
