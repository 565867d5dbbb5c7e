/*
 * Types the base event to LoginRegisterResponse; ApiClientLoginResponseEvent holds the same type,
 * so only the class separates the two.
 */
package com.draridor.android.apiclient.event;

import com.draridor.model.ErrorCollection;
import com.draridor.model.response.LoginRegisterResponse;

public class ApiClientFacebookAuthResponseEvent extends ApiClientResponseEvent<LoginRegisterResponse> {
    public ApiClientFacebookAuthResponseEvent(ErrorCollection err, LoginRegisterResponse result) {
        super(err, result);
    }
}
