/*
 * Binds the base event's result to MountainCollectionResponse and passes both the errors and the
 * result unchanged to the base constructor.
 */
package com.draridor.android.apiclient.event;

import com.draridor.model.ErrorCollection;
import com.draridor.model.response.MountainCollectionResponse;

public class ApiClientGetMountainCollectionResponseEvent extends ApiClientResponseEvent<MountainCollectionResponse> {
    public ApiClientGetMountainCollectionResponseEvent(ErrorCollection err, MountainCollectionResponse result) {
        super(err, result);
    }
}
