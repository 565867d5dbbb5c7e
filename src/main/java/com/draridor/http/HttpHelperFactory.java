package com.draridor.http;

import com.draridor.http.internal.HttpHelperImpl;

/**
 * Creates instances of the HttpHelper interface.
 * 
 */
public final class HttpHelperFactory {

  /** Disallow instantiation. */
  private HttpHelperFactory() {
    // no-op
  }

  /**
   * @return new instance of IHttpHelper
   */
  public static IHttpHelper newInstance() {
    // Each call builds a new helper; no instance is shared between callers.
    return new HttpHelperImpl();
  }
  
}
