/*
 * Binds the base event's result to WeatherCollectionResponse and adds no state beyond what the
 * base class stores.
 */
package com.draridor.android.apiclient.event;

import com.draridor.model.ErrorCollection;
import com.draridor.model.response.WeatherCollectionResponse;

public class ApiClientGetWeatherCollectionResponseEvent extends ApiClientResponseEvent<WeatherCollectionResponse> {
    public ApiClientGetWeatherCollectionResponseEvent(ErrorCollection err, WeatherCollectionResponse result) {
        super(err, result);
    }
}
