package com.draridor.apiclient;

import com.draridor.model.ErrorCollection;

/**
 * A callback that receives api client results.
 * 
 */
public interface IApiClientCallback<T> {

  /**
   * @param code 200 represents success. Any other result is an error. 9999 is
   *          an internal error / exception on the client.
   * @param errors errors that were encountered in processing api client
   *          response. The presence of any errors indicates a failure
   *          regardless of the result code.
   * @param result full result object which is sent with successful responses.
   */
  void onResult(int code, ErrorCollection errors, T result);

}
