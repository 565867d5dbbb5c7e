package com.draridor.http;

/**
 * A callback that receives http results.
 * 
 */
public interface IHttpResultCallback<T> {

  /**
   * @param responseCode the response code
   * @param message associated reason phrase/message
   * @param result extracted response body
   */
  void onResult(int responseCode, String message, T result);

}
