/*
 * Sends HTTP requests through Apache HttpClient on the calling thread and passes the status code,
 * reason phrase and body text to a callback. All seven public execute methods feed the private
 * execute. It picks a request builder by HttpHelperMethod, copies the caller's headers, then calls
 * invoke. invoke builds a new DefaultHttpClient for each call, asks for gzip, reads the body (or
 * the Location header of a 303) and shuts the client down before reporting. Errors while building
 * or sending are rethrown as RuntimeException and never reach the callback. The class keeps no
 * per-instance state.
 */
package com.draridor.http.internal;

import com.draridor.http.HttpPair;
import com.draridor.http.IHttpHelper;
import com.draridor.http.IHttpResultCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rest Utility.
 * 
 */
public class HttpHelperImpl implements IHttpHelper {

  /**
   * Logs request URIs and response codes at trace level, and logs a warning when a multipart
   * upload file cannot be read.
   */
  private static final Logger LOG = LoggerFactory.getLogger(HttpHelperImpl.class);

  private static final String CONTENT_TYPE_APP_JSON = "application/json";

  private static final String CONTENT_TYPE_APP_OCT_STREAM = "application/octet-stream";

  /**
   * Charset name used for query encoding, form and string bodies, multipart text parts, the
   * protocol content charset and decoding the response text.
   */
  private static final String UTF_8 = "UTF-8";

  /**
   * Executes HTTP GET by appending the form params to the uri.  NOTE:  this method
   * will not add the form params using the same format as executePostUrlEncoded().
   * 
   * @param uriWithoutParams
   * @param headers headers to set in the request (optional)
   * @param formParams parameters for form values (will be UrlEncoded) (optional)
   * @param resultReceiver
   */
  @Override
  public void executeGet(String uriWithoutParams, List<HttpPair> headers,
                         List<HttpPair> formParams,
                         IHttpResultCallback<String> resultReceiver) {
    // GET has no body, so formParams are only used to build the query string and every entity
    // argument is null.
    execute(uriWithoutParams, HttpHelperMethod.GET, headers, formParams, null, null, null, null, null, resultReceiver);
  }

  @Override
  public void executePostUrlEncoded(String uri, List<HttpPair> headers,
                                List<HttpPair> formParams,
                                IHttpResultCallback<String> resultReceiver) {
    execute(uri, HttpHelperMethod.POST_URL_ENCODED, headers, formParams, null, null, null, null, null, resultReceiver);
  }

  @Override
  public void executePostMultipart(String uri, List<HttpPair> headers,
                                List<HttpPair> formParams, String fileParamName, String filePath,
                                IHttpResultCallback<String> resultReceiver) {
    // The file name and path are only used by the multipart builder; the other request kinds
    // ignore them.
    execute(uri, HttpHelperMethod.POST_MULTIPART, headers, formParams, null, null, null, fileParamName, filePath, resultReceiver);
  }

  @Override
  public void executePostStringEntity(String uri, List<HttpPair> headers, String data, String contentType, String contentEncoding, IHttpResultCallback<String> resultReceiver) {
    // Caller-supplied content type and encoding are passed through, and either may be null.
    execute(uri, HttpHelperMethod.POST_STRING_ENTITY, headers, null, data, contentType, contentEncoding, null, null, resultReceiver);
  }
  
  @Override
  public void executePostJsonStringEntity(String uri, List<HttpPair> headers, String entity, IHttpResultCallback<String> resultReceiver) {
    // Passes a null content encoding, so no Content-Encoding header is set; the body is still
    // encoded as UTF-8 by the builder.
    execute(uri, HttpHelperMethod.POST_STRING_ENTITY, headers, null, entity, CONTENT_TYPE_APP_JSON, null, null, null, resultReceiver);
  }
  
  @Override
  public void executePut(String uri, List<HttpPair> headers,
      List<HttpPair> formParams, IHttpResultCallback<String> resultReceiver) {
    // PUT sends formParams as a URL-encoded body, not in the query string.
    execute(uri, HttpHelperMethod.PUT, headers, formParams, null, null, null, null, null, resultReceiver);
  }
  
  @Override
  public void executeDelete(String uri, List<HttpPair> headers, IHttpResultCallback<String> resultReceiver) {
    // DELETE takes only the uri and headers.
    execute(uri, HttpHelperMethod.DELETE, headers, null, null, null, null, null, null, resultReceiver);
  }
  
  /**
   * Routes every public call: first builds the request for the given method, then adds headers,
   * then sends it. Headers are added after the builder runs, and invoke later adds Accept-Encoding
   * on top of them.
   */
  private void execute(String uri, HttpHelperMethod method, List<HttpPair> headers, 
      List<HttpPair> formParams, String entityData, String entityContentType, String entityContentEncoding,
      String fileParamName, String filePath, IHttpResultCallback<String> resultReceiver) {
    // create request based on uri and type
    HttpRequestBase request = null;
    switch (method) {
      case GET:
        request = createGetRequest(uri, formParams);
        break;
      case POST_URL_ENCODED:
        request = createPostRequestWithUrlEncodedParams(uri, formParams);
        break;
      case POST_MULTIPART:
        request = createPostRequestWithMultipartFormData(uri, formParams, fileParamName, filePath);
        break;
      case POST_STRING_ENTITY:
        request = createPostRequestWithStringEntity(uri, entityData, entityContentType, entityContentEncoding);
        break;
      case PUT:
        request = createPutRequest(uri, formParams);
        break;
      case DELETE:
        request = createDeleteRequest(uri);
        break;
      default:
        break;
    }
    // add headers if specified
    if(headers != null && headers.size() > 0) {
      for(HttpPair h : headers) {
        if(h.getName() == null 
          || h.getValue() == null) {
          // A header with a null name or value is skipped without notice rather than passed to
          // addHeader.
          continue;
        }
        request.addHeader(h.getName(), h.getValue());
      }
    }
    // execute method
    invoke(request, method, resultReceiver);
  }
  
  /**
   * Builds the query string by hand. Only values are URL-encoded; names go in as given. For
   * example, uri "/m" with pairs (a,"1 2") and (b,"c") gives "/m?a=1+2&b=c", because URLEncoder
   * turns a space into '+'.
   */
  private HttpRequestBase createGetRequest(String uri, List<HttpPair> formParams) {
    String combinedParams = "";
    // A null or empty list adds no '?', so the bare uri is requested.
    if(formParams != null && !formParams.isEmpty()) {
      // add ? just once
      combinedParams += "?";
      for(HttpPair p : formParams){
        String paramString;
        try {
          paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), UTF_8);
        } catch (IOException e) {
          // UnsupportedEncodingException is an IOException, so this catch covers the charset
          // lookup.
          throw new RuntimeException("ERROR:" + e.getMessage(), e);
        }
        if (paramString != null) {
          // if not first param, join using & separator
          if (combinedParams.length() > 1) {
            combinedParams += "&" + paramString;
          } else {
            combinedParams += paramString;
          }
        }
      }
    }
    HttpRequestBase request = new HttpGet(uri + combinedParams);
    return request;
  }
  
  /**
   * Sends params as an application/x-www-form-urlencoded body in UTF-8.
   */
  private HttpRequestBase createPostRequestWithUrlEncodedParams(String uri, List<HttpPair> formParams) {
    HttpRequestBase request = new HttpPost(uri);
    try {
      if (formParams == null || formParams.isEmpty()) {
        // An empty or null list is rejected here, while the PUT builder sends no body in that
        // case.
        throw new UnsupportedOperationException("post with encoded params requires params");
      }
      ((HttpPost) request).setEntity(new UrlEncodedFormEntity(convertPair(formParams), UTF_8));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("ERROR:" + e.getMessage(), e);
    }
    return request;
  }
  
  private HttpRequestBase createPostRequestWithStringEntity(String uri, String data, String contentType, String contentEncoding) {
    HttpRequestBase request = new HttpPost(uri);
    try {
      // The body is encoded as UTF-8; setContentEncoding below only sets the Content-Encoding
      // header.
      StringEntity entity = new StringEntity(data, UTF_8);
      if(contentEncoding != null) {
        entity.setContentEncoding(contentEncoding);
      }
      // When contentType is null, StringEntity keeps its own default content type.
      if(contentType != null) {
        entity.setContentType(contentType);
      }
      ((HttpPost) request).setEntity(entity);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("ERROR:" + e.getMessage(), e);
    }
    return request;
  }
  
  /**
   * Sends text params as UTF-8 string parts and, when possible, the file as a part named
   * fileParamName, in browser-compatible mode.
   */
  private HttpRequestBase createPostRequestWithMultipartFormData(String uri, List<HttpPair> params, String fileParamName, String filePath) {
    HttpRequestBase request = new HttpPost(uri);
    try {
      MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
      if (params != null) {
        for (HttpPair param : params) {
          entity.addPart(param.getName(), new StringBody(param.getValue(), Charset.forName(UTF_8)));
        }
      }
      if(filePath!=null){
        File fileToUpload = new File(filePath);
        // A missing or unreadable file only causes a warning; the POST is still sent with the text
        // parts alone.
        if(!fileToUpload.exists() || !fileToUpload.canRead()) {
          LOG.warn("HttpHelper not adding file to multipart form data POST because file does not exist, or cannot read:" + filePath);
        } else {
          FileBody fileBody = new FileBody(fileToUpload);
          entity.addPart(fileParamName, fileBody);
        }
      }
      ((HttpPost) request).setEntity(entity);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("ERROR:" + e.getMessage(), e);
    }
    return request;
  }
  
  /**
   * With null or empty params the PUT is sent with no body.
   */
  private HttpRequestBase createPutRequest(String uri, List<HttpPair> formParams) {
    HttpRequestBase request = new HttpPut(uri);
    try {
      if (formParams != null && !formParams.isEmpty()) {
        ((HttpPut) request).setEntity(new UrlEncodedFormEntity(convertPair(formParams), UTF_8));
      }
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("ERROR:" + e.getMessage(), e);
    }
    return request;
  }

  private HttpRequestBase createDeleteRequest(String uri) {
    HttpRequestBase request = new HttpDelete(uri);
    return request;
  }

  /**
   * Runs the request and reports code, message and body to resultReceiver. The client is built per
   * call and shut down in the finally block, so no connection is reused between calls.
   */
  private void invoke(HttpRequestBase request, HttpHelperMethod method, IHttpResultCallback<String> resultReceiver) {
    HttpClient client;
    try {

      HttpParams params = new BasicHttpParams();
      // Connect timeout is 15000 ms and socket read timeout is 20000 ms.
      HttpConnectionParams.setConnectionTimeout(params, 15000);
      HttpConnectionParams.setSoTimeout(params, 20000);
      HttpConnectionParams.setStaleCheckingEnabled(params, false);
      HttpConnectionParams.setSocketBufferSize(params, 8192);
      // Automatic redirects are off, so 3xx responses come back as-is and the 303 branch below can
      // see them.
      HttpClientParams.setRedirecting(params, false);
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, UTF_8);

      client = new DefaultHttpClient(params);
    } catch (Exception e) {
      throw new RuntimeException("ERROR:" + e.getMessage(), e);
    }
    // Any gzip reply is unwrapped when the response's Content-Encoding header says gzip.
    request.addHeader("Accept-Encoding", "gzip");
    LOG.trace("HttpHelper request URI:" + request.getRequestLine().getUri());
    int code;
    String message, response = null;
    try {
      HttpResponse res = client.execute(request);
      code = res.getStatusLine().getStatusCode();
      message = res.getStatusLine().getReasonPhrase();
      LOG.trace("HttpHelper response: code:" + code + "  message:" + message);
      // For a 303 the body is ignored. The response becomes the Location value only when exactly
      // one Location header is present; with none or several it stays null.
      if(code == HttpStatus.SC_SEE_OTHER) {
        Header[] locations = res.getHeaders("Location");
        if(locations != null && locations.length == 1) {
          String redirectLocation = locations[0].getValue();
          LOG.trace("HttpHelper 303 redirect, Location header value will be returned as response:" + redirectLocation);
          response = redirectLocation;
        }
      } else {
        LOG.trace("HttpHelper processing response entity");
        HttpEntity entity = res.getEntity();
        if (entity != null) {
          InputStream instream = null;
          try {
            // A Simple JSON Response Read
            instream = entity.getContent();
            Header contentEncoding = res.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
              // Wraps the raw stream so the text read below is the uncompressed body.
              instream = new GZIPInputStream(instream);
            }
            response = convertStreamToString(instream);
          } finally {
            if (instream != null) {
              // Closes the stream (and the gzip wrapper) whether reading succeeded or threw.
              instream.close();
            }
          }
        }
      }
    } catch (ClientProtocolException e) {
      throw new RuntimeException("ERROR:" + e.getMessage(), e);
    } catch (IOException e) {
      throw new RuntimeException("ERROR:" + e.getMessage(), e);
    } finally {
      // Runs even when an exception is propagating, so the connection manager is released on every
      // path.
      client.getConnectionManager().shutdown();
    }
    // Reached only when no exception was thrown. The response is null when the reply had no entity
    // or was a 303 without a single Location header.
    resultReceiver.onResult(code, message, response);
  }

  /**
   * Copies each pair into a BasicNameValuePair in list order, for the URL-encoded form entity.
   */
  private static List<NameValuePair> convertPair(List<HttpPair> in) {
    List<NameValuePair> out = new ArrayList<NameValuePair>();
    for (HttpPair p : in) {
      out.add(new BasicNameValuePair(p.getName(), p.getValue()));
    }
    return out;
  }

  /**
   * Reads the whole stream as UTF-8 text and returns "" for an empty stream. Closing the stream is
   * left to the caller.
   */
  private static String convertStreamToString(InputStream is) {
    String s = "";
    try {
      java.util.Scanner scanner = new java.util.Scanner(is, UTF_8);
      // The "\\A" delimiter matches only at the start of input, so next() returns everything as
      // one token. An empty stream has no token and throws NoSuchElementException.
      s = scanner.useDelimiter("\\A").next();
    } catch (NoSuchElementException e) {
      // it is fine to continue with "" when server returns empty
    }
    return s;
  }

  /**
   * Socket factory whose TLS sockets check server certificates against the KeyStore given to its
   * constructor.
   */
  class TrustStoreSSLSocketFactory extends SSLSocketFactory {

    /**
     * TLS context initialised in the constructor and shared by both createSocket overrides.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustStoreSSLSocketFactory(KeyStore truststore)
        throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
      super(truststore);

      // validate server certificates against the given trust store
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(truststore);

      // Null key managers mean no client certificate is offered; a null SecureRandom takes the
      // default source.
      sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
        UnknownHostException {
      // Layers TLS over an already-connected socket and closes that socket with it when autoClose
      // is true.
      return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
      // Returns an unconnected TLS socket from the same trust-store-backed context.
      return sslContext.getSocketFactory().createSocket();
    }
  }

  /**
   * Chooses the request builder in execute. POST_STRING_ENTITY is shared by both string-entity
   * POST methods.
   */
  private enum HttpHelperMethod {
    GET,
    POST_URL_ENCODED,
    POST_MULTIPART, 
    POST_STRING_ENTITY,
    PUT, DELETE,  
  }

}
