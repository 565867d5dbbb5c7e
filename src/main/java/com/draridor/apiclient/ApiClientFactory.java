package com.draridor.apiclient;

import com.draridor.apiclient.internal.ApiClient;
import com.draridor.http.HttpHelperFactory;
import com.draridor.http.IHttpHelper;

/**
 * Builds ApiClient instances.
 * 
 */
public final class ApiClientFactory {

  /** Disallow instantiation. */
  private ApiClientFactory() {
    // no-op
  }

  /**
   * Creates a new api client instance.
   * 
   * @param baseUrl
   * @param apiKey
   * @return api client instance
   */
  public static IApiClient newInstance(String baseUrl, String apiKey) {
    // Gets a fresh helper from HttpHelperFactory. This factory always passes false as the last
    // ApiClient argument.
    return new ApiClient(baseUrl, apiKey, HttpHelperFactory.newInstance(), false);
  }

  /**
   * Creates a new api client instance.
   * 
   * @param baseUrl
   * @param apiKey
   * @param httpHelper http helper or wrapper
   * @return api client instance
   */
  public static IApiClient newInstance(String baseUrl, String apiKey,
      IHttpHelper httpHelper) {
    // Lets the caller supply its own IHttpHelper, such as a wrapper, in place of the default
    // helper.
    return new ApiClient(baseUrl, apiKey, httpHelper, false);
  }

}
