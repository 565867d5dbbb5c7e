package com.draridor.http;

import java.util.List;

/**
 * Http helper.
 * 
 */
public interface IHttpHelper {

  /**
   * 
   * Use this to run genuine GET request (i.e. the form params will be appended
   * to the uri instead of sent as body as they would be from executePostUrlEncoded())
   * 
   * @param uriWithoutParams
   * @param headers headers to set in the request (optional)
   * @param formParams parameters for form values (will be UrlEncoded) (optional)
   * @param resultReceiver
   */
  void executeGet(String uriWithoutParams, List<HttpPair> headers,
                  List<HttpPair> formParams,
                  IHttpResultCallback<String> resultReceiver);

  /**
   * 
   * Use this to execute a post with form params that should be UrlEncoded.
   * 
   * @param uri
   * @param headers headers to set in the request (optional)
   * @param formParams parameters for form values (will be UrlEncoded)
   * @param resultReceiver
   */
  void executePostUrlEncoded(String uri, List<HttpPair> headers,
                         List<HttpPair> formParams,
                         IHttpResultCallback<String> resultReceiver);

  /**
   * 
   * Use this to execute a post with form params that should be Multipart form data
   * encoded.  For forms that support uploading file data.
   * 
   * @param uri
   * @param headers headers to set in the request (optional)
   * @param formParams parameters for form values (will be multipart form data) (optional)
   * @param fileParamName file multipart param name
   * @param filePath path of file to post
   * @param resultReceiver
   */
  void executePostMultipart(String uri, List<HttpPair> headers,
                         List<HttpPair> formParams, String fileParamName, String filePath,
                         IHttpResultCallback<String> resultReceiver);

  /**
   * Execute HTTP POST with the data sent as string entity.
   * 
   * @param uri
   * @param headers headers to set in the request (optional)
   * @param postPayload payload as string entity
   * @param contentType The content type of the payload
   * @param contentEncoding The encoding of the payload
   * @param resultReceiver
   */
  void executePostStringEntity(String uri, List<HttpPair> headers,
      String postPayload, String contentType, String contentEncoding,
      IHttpResultCallback<String> resultReceiver);

  /**
   * Execute HTTP POST with json sent as string entity .
   * 
   * @param uri
   * @param headers headers to set in the request (optional)
   * @param entity payload as string entity
   * @param resultReceiver
   */
  void executePostJsonStringEntity(String uri, List<HttpPair> headers,
      String entity, IHttpResultCallback<String> resultReceiver);

  /**
   * Execute HTTP PUT with the data sent as UrlEncoded form params.
   * 
   * @param uri
   * @param headers headers to set in the request (optional)
   * @param formParams parameters for form values (will be UrlEncoded) (optional)
   * @param resultReceiver
   */
  void executePut(String uri, List<HttpPair> headers,
      List<HttpPair> formParams, IHttpResultCallback<String> resultReceiver);

  /**
   * Execute HTTP DELETE.
   * 
   * @param uri
   * @param headers headers to set in the request (optional)
   * @param resultReceiver
   */
  void executeDelete(String uri, List<HttpPair> headers,
      IHttpResultCallback<String> resultReceiver);

}
