/*
 * Implements the client for the remote API: each implemented call becomes one request on the
 * injected HTTP helper, and its outcome is reported through an asynchronous callback. The request
 * methods share one pattern. They build the key and Accept headers from constructor state and add
 * a token header for user calls. They send form fields, a query string or a JSON string. In the
 * helper's callback they treat codes 200 to 399 as success and parse the body with one shared Gson
 * into the typed response, and otherwise into an ErrorCollection. Exceptions thrown while a
 * request is being issued become one error that carries the stack trace and
 * INTERNAL_ERROR_RESULT_CODE. Track submission runs three requests in strict order, each started
 * from the previous one's callback: create the track, post the file to the returned upload form,
 * then fetch the redirect URL to read the new track.
 */
package com.draridor.apiclient.internal;

import com.draridor.apiclient.IApiClient;
import com.draridor.apiclient.IApiClientCallback;
import com.draridor.http.HttpPair;
import com.draridor.http.IHttpHelper;
import com.draridor.http.IHttpResultCallback;
import com.draridor.model.Error;
import com.draridor.model.ErrorCollection;
import com.draridor.model.SyncRecord;
import com.draridor.model.TrackCreate;
import com.draridor.model.TrackNew;
import com.draridor.model.request.MountainFavsSyncRequest;
import com.draridor.model.request.TrackSyncRequest;
import com.draridor.model.response.FacebookAuthResponse;
import com.draridor.model.response.LoginResponse;
import com.draridor.model.response.LogoutResponse;
import com.draridor.model.response.MountainCollectionResponse;
import com.draridor.model.response.MountainFavsSyncResponse;
import com.draridor.model.response.MountainResponse;
import com.draridor.model.response.MountainSyncResponse;
import com.draridor.model.response.ProfileResponse;
import com.draridor.model.response.PushRegisterResponse;
import com.draridor.model.response.PushUnregisterResponse;
import com.draridor.model.response.RegisterResponse;
import com.draridor.model.response.TrackAmazonFormResponse;
import com.draridor.model.response.TrackCreateResponse;
import com.draridor.model.response.TrackNewResponse;
import com.draridor.model.response.TrackSubmitResponse;
import com.draridor.model.response.TrackSyncResponse;
import com.draridor.model.response.WeatherCollectionResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state. The header pairs, base URL and helper are fixed at construction and
 * reused by every request. The static Gson and logger are shared by all instances, and a Gson
 * instance is thread-safe, so callbacks may run concurrently on different threads.
 */
public class ApiClient implements IApiClient {

    /**
     * Joined with VERSION into the Accept header value, giving "as.api.v1"; changing either
     * constant changes the API version that every request to baseUrl asks for.
     */
    private static final String AS_API_V = "as.api.v";
    private static final String VERSION = "1";
    private static final String APP_JSON = "application/json";
    private static final String CONTENT_TYPE = "Content-Type";
    /**
     * Shared pair that only the list-based getMountainCollection adds; the two sync methods post
     * JSON strings too but do not add this header.
     */
    private static final HttpPair HEADER_APP_JSON = new HttpPair(CONTENT_TYPE, APP_JSON);
    /**
     * Header names: the key header goes on every request to baseUrl, and the token header only on
     * calls made for a signed-in user (logout, favorites sync, push, profile, tracks).
     */
    private static final String X_AT_KEY = "X-AT-KEY";
    private static final String X_AT_AUTH_TOKEN = "X-AT-AUTH-TOKEN";
    
    /**
     * Built once in the constructor and added to each request's header list, so every call shares
     * these same pair instances.
     */
    private final HttpPair headerApiKey;
    private final HttpPair headerApiVersion;
    /**
     * Prefix for every API URL. Paths such as "login" or "mountains/sync" are appended with no
     * separator, so a base ending in "/v/" gives ".../v/login", while a base without the trailing
     * slash would run the segments together.
     */
    private final String baseUrl;
    /**
     * Does the actual I/O and calls back with (code, message, body). Methods here never wait for
     * it, so they return before or after the callback has run, depending on the helper.
     */
    private final IHttpHelper http;

    private static final Logger LOG = LoggerFactory.getLogger(ApiClient.class);
    private static final Gson GSON = new Gson();

    /**
     * Constructor
     * 
     * @param baseUrl - api base url
     * @param apiKey - for authentication
     * @param http - helper to send HTTP request / receive response
     * @param debug - debug support. not currently used
     */
    public ApiClient(final String baseUrl, final String apiKey, final IHttpHelper http, boolean debug) {
        this.baseUrl = baseUrl;
        this.http = http;
        // The API key travels as a header pair, not as a parameter, so it is never placed in a URL
        // or form body.
        this.headerApiKey = new HttpPair(X_AT_KEY, apiKey);
        // Accept carries the API version string rather than a media type, e.g. "as.api.v1" with
        // the current constants.
        this.headerApiVersion = new HttpPair("Accept", AS_API_V + VERSION);
        LOG.info("ApiClient created baseUrl:" + baseUrl + " version:" + VERSION);
    }

    /**
     * Login.
     */
    @Override
    public void login(final String email, final String password, final IApiClientCallback<LoginResponse> ciRes) {

        LOG.trace("ApiClient login");

        // Login sends only the two base headers; no token exists yet, and a successful response is
        // parsed into LoginResponse.
        List<HttpPair> headers = new ArrayList<HttpPair>(2);
        headers.add(this.headerApiKey);
        headers.add(this.headerApiVersion);

        // The pairs are sent as a URL-encoded form body by executePostUrlEncoded. The list grows
        // past its initial capacity of one, which ArrayList handles on its own.
        List<HttpPair> params = new ArrayList<HttpPair>(1);
        params.add(new HttpPair("email", email));
        params.add(new HttpPair("password", password));

        try {
            
            // The outcome is delivered only through this anonymous callback, which captures ciRes;
            // the caller must not assume that ciRes has fired when login returns.
            this.http.executePostUrlEncoded(this.baseUrl + "login", headers, params, new IHttpResultCallback<String>() {
                @Override
                public void onResult(final int code, final String message, final String httpResult) {

                    // Trace logging writes the whole response body, so at trace level the login
                    // response appears in the log.
                    LOG.trace("ApiClient response (code, message, result):" + code + ", " + message + ", " + httpResult);

                    // Any 2xx or 3xx code counts as success: 200, 201 and 304 take this branch,
                    // while 400, 401 and 500 take the failure branch.
                    if (code >= 200 && code <= 399) {

                        // success
                        LoginResponse loginResponse = null;

                        try {
                            // Gson returns null for an empty body, so a success code with no
                            // content, such as 204, reaches the caller as a null LoginResponse
                            // with no error, the same as when the JSON cannot be parsed.
                            loginResponse = GSON.fromJson(httpResult, LoginResponse.class);
                        } catch (JsonSyntaxException e) {
                            LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                        }

                        // On success the error argument is always null; the caller can tell a
                        // parse failure apart only by the null result, since the exception is
                        // logged and not passed on.
                        ciRes.onResult(code, null, loginResponse);

                    } else {

                        // failure
                        ErrorCollection errorCollection = new ErrorCollection();

                        // The collection starts empty so that a body that is not JSON still yields
                        // a non-null error object. An empty body makes Gson return null, which
                        // then replaces the empty collection.
                        try {
                            errorCollection = GSON.fromJson(httpResult, ErrorCollection.class);
                        } catch (JsonSyntaxException e) {
                            LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                        }

                        ciRes.onResult(code, errorCollection, null);
                    }
                }
            });

        } catch (Exception e) {
            // Reached only when the helper throws while the request is being issued. The full
            // stack trace becomes the message of one error with code "-1", and it is sent with
            // INTERNAL_ERROR_RESULT_CODE in place of an HTTP code.
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addError(new Error("-1", getErrorString(e), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);
        }
    }

    /**
     * Logout.
     */
    @Override
    public void logout(final String token, final IApiClientCallback<LogoutResponse> ciRes) {

        LOG.trace("ApiClient logout");

        List<HttpPair> headers = new ArrayList<HttpPair>(2);
        headers.add(this.headerApiKey);
        headers.add(this.headerApiVersion);
        // Logout is a DELETE on the same "login" path that login posts to, and it identifies the
        // session by the token header.
        headers.add(new HttpPair(X_AT_AUTH_TOKEN, token));

        try {
            this.http.executeDelete(this.baseUrl + "login", headers, new IHttpResultCallback<String>() {

                @Override
                public void onResult(int code, String message, String httpResult) {

                    LOG.trace("ApiClient response (code, message, result):" + code + ", " + message + ", " + httpResult);

                    // Logout has no response type, so the caller gets the code with a null error
                    // and a null result on success.
                    if (code >= 200 && code <= 399) {

                        // success

                        ciRes.onResult(code, null, null);

                    } else {

                        // failure
                        ErrorCollection errorCollection = new ErrorCollection();

                        try {
                            errorCollection = GSON.fromJson(httpResult, ErrorCollection.class);
                        } catch (JsonSyntaxException e) {
                            LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                        }

                        ciRes.onResult(code, errorCollection, null);
                    }
                }
            });

        } catch (Exception e) {
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addError(new Error("-1", getErrorString(e), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);
        }
    }

    /**
     * Register for an account.
     */
    @Override
    public void register(final String firstName, final String lastName,
            final String username, final String password,
            final String emailAddress, final double lat, final double lng,
            final IApiClientCallback<RegisterResponse> ciRes) {

        LOG.trace("ApiClient register");

        List<HttpPair> headers = new ArrayList<HttpPair>(2);
        headers.add(this.headerApiKey);
        headers.add(this.headerApiVersion);

        // Coordinates are sent as form strings built with String.valueOf, e.g. lat 46.5 becomes
        // "46.5".
        List<HttpPair> params = new ArrayList<HttpPair>(8);
        params.add(new HttpPair("email", emailAddress));
        params.add(new HttpPair("password", password));
        params.add(new HttpPair("first_name", firstName));
        params.add(new HttpPair("last_name", lastName));
        params.add(new HttpPair("latitude", String.valueOf(lat)));
        params.add(new HttpPair("longitude", String.valueOf(lng)));

        // The username field is optional: for null or "" it is left out of the form entirely
        // instead of being sent empty.
        if (username != null && !username.isEmpty()) {
            params.add(new HttpPair("username", username));
        }

        try {
            // The form goes to "register", and a success body is parsed into RegisterResponse;
            // failures follow the same ErrorCollection path as login.
            this.http.executePostUrlEncoded(this.baseUrl + "register", headers, params, new IHttpResultCallback<String>() {

                @Override
                public void onResult(final int code, final String message, final String httpResult) {

                    LOG.trace("ApiClient response (code, message, result):" + code + ", " + message + ", " + httpResult);

                    if (code >= 200 && code <= 399) {

                        // success
                        RegisterResponse registerResponse = null;

                        try {
                            registerResponse = GSON.fromJson(httpResult, RegisterResponse.class);
                        } catch (JsonSyntaxException e) {
                            LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                        }

                        ciRes.onResult(code, null, registerResponse);

                    } else {

                        // failure
                        ErrorCollection errorCollection = new ErrorCollection();

                        try {
                            errorCollection = GSON.fromJson(httpResult, ErrorCollection.class);
                        } catch (JsonSyntaxException e) {
                            LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                        }

                        ciRes.onResult(code, errorCollection, null);
                    }
                }
            });

        } catch (Exception e) {
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addError(new Error("-1", getErrorString(e), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);
        }
    }

    /**
     * Facebook authentication.
     */
    @Override
    public void facebookAuth(final String fbId, final String fbToken, final String fbExp,
            final double lat, final double lng, final IApiClientCallback<FacebookAuthResponse> ciRes) {

        // Unlike the other calls, this one logs at debug level behind an isDebugEnabled check, so
        // the string concatenation runs only when debug output is on.
        if (LOG.isDebugEnabled()) {
            LOG.debug("ApiClient facebookAuth");
        }

        List<HttpPair> headers = new ArrayList<HttpPair>(2);
        headers.add(this.headerApiKey);
        headers.add(this.headerApiVersion);

        List<HttpPair> params = new ArrayList<HttpPair>(8);
        // fbId is already a String, so String.valueOf here uses the Object overload; a null id is
        // sent as the four-letter text "null", not omitted.
        params.add(new HttpPair("facebook_id", String.valueOf(fbId)));
        params.add(new HttpPair("facebook_token", fbToken));
        params.add(new HttpPair("facebook_expires", fbExp));
        params.add(new HttpPair("latitude", String.valueOf(lat)));
        params.add(new HttpPair("longitude", String.valueOf(lng)));

        try {
            // Same form-post flow as register, aimed at "facebook/login" and parsed into
            // FacebookAuthResponse.
            this.http.executePostUrlEncoded(this.baseUrl + "facebook/login",
                    headers, params, new IHttpResultCallback<String>() {

                        @Override
                        public void onResult(final int code, final String message, final String httpResult) {

                            if (LOG.isDebugEnabled()) {
                                // With debug enabled, the full response body, including whatever
                                // session data it holds, is written to the log.
                                LOG.debug("ApiClient response (code, message, result):" + code + ", " + message + ", " + httpResult);
                            }

                            if (code >= 200 && code <= 399) {

                                // success
                                FacebookAuthResponse facebookAuthResponse = null;

                                try {
                                    facebookAuthResponse = GSON.fromJson(httpResult, FacebookAuthResponse.class);
                                } catch (JsonSyntaxException e) {
                                    LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                                }

                                ciRes.onResult(code, null, facebookAuthResponse);

                            } else {

                                // failure
                                ErrorCollection errorCollection = new ErrorCollection();

                                try {
                                    errorCollection = GSON.fromJson(httpResult, ErrorCollection.class);
                                } catch (JsonSyntaxException e) {
                                    LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                                }

                                ciRes.onResult(code, errorCollection, null);
                            }
                        }
                    });

        } catch (Exception e) {
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addError(new Error("-1", getErrorString(e), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);
        }
    }

    @Override
    public void forgotPassword(final String email, final IApiClientCallback<Void> ciRes) {
        throw new UnsupportedOperationException("TODO, not yet implemented");
    }

    /**
     * Get all mountain information.
     */
    @Override
    public void getMountainCollection(final IApiClientCallback<MountainCollectionResponse> ciRes) {

        LOG.trace("ApiClient getMountainCollection");

        List<HttpPair> headers = new ArrayList<HttpPair>(2);
        headers.add(this.headerApiKey);
        headers.add(this.headerApiVersion);

        try {
            // A null parameter list means the GET carries no query string, so this fetches the
            // whole collection from "mountains".
            this.http.executeGet(this.baseUrl + "mountains", headers, null,
                    new IHttpResultCallback<String>() {

                        @Override
                        public void onResult(final int code, final String message, final String httpResult) {

                            // Only the code and status message are logged here, not the body,
                            // which is the full mountain collection.
                            LOG.trace("ApiClient response (code, message):" + code + ", " + message);

                            if (code >= 200 && code <= 399) {

                                // success
                                MountainCollectionResponse mtnCollection = null;

                                try {
                                    // A 304 or other empty success body gives a null collection,
                                    // reported to the caller as success with no result.
                                    mtnCollection = GSON.fromJson(httpResult, MountainCollectionResponse.class);
                                } catch (JsonSyntaxException e) {
                                    LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                                }

                                ciRes.onResult(code, null, mtnCollection);

                            } else {

                                // failure
                                ErrorCollection errorCollection = new ErrorCollection();

                                try {
                                    errorCollection = GSON.fromJson(httpResult, ErrorCollection.class);
                                } catch (JsonSyntaxException e) {
                                    LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                                }

                                ciRes.onResult(code, errorCollection, null);
                            }
                        }
                    });

        } catch (Exception e) {
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addError(new Error("-1", getErrorString(e), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);
        }
    }

    /**
     * Get all mountain information for a specific list of mountains.
     */
    @Override
    public void getMountainCollection(final List<String> mountainIds,
            final IApiClientCallback<MountainCollectionResponse> ciRes) {

        LOG.trace("ApiClient getMountainCollection for specific ids");

        List<HttpPair> headers = new ArrayList<HttpPair>(2);
        headers.add(this.headerApiKey);
        headers.add(this.headerApiVersion);
        // This is the only request that declares a JSON Content-Type, matching the body built
        // below.
        headers.add(HEADER_APP_JSON);

        // mountainIds must be non-null. size() runs before the try block, so a null list throws to
        // the caller instead of reaching ciRes.
        List<SyncRecord> syncRecords = new ArrayList<SyncRecord>(mountainIds.size());
        for (String sid : mountainIds) {
            // Each id becomes a SyncRecord with a null second value. Gson leaves null fields out
            // by default, so each element of the array carries only the id.
            SyncRecord syncRec = new SyncRecord(sid, null);
            syncRecords.add(syncRec);
        }
        String jsonString = GSON.toJson(syncRecords);
        // The array is wrapped by hand under a "mountains" key: two ids give { "mountains": [
        // {..}, {..} ] }, and an empty list gives { "mountains": [] }.
        jsonString = "{ \"mountains\": " + jsonString + " }";

        try {
            // The same "mountains" path as the GET above, but as a POST whose JSON body lists the
            // wanted ids.
            this.http.executePostJsonStringEntity(this.baseUrl + "mountains", headers, jsonString,
                    new IHttpResultCallback<String>() {

                        @Override
                        public void onResult(final int code, final String message,
                                final String httpResult) {

                            LOG.trace("ApiClient response (code, message:" + code + ", " + message);

                            if (code >= 200 && code <= 399) {

                                // success
                                MountainCollectionResponse mtnCollection = null;

                                try {
                                    mtnCollection = GSON.fromJson(httpResult, MountainCollectionResponse.class);
                                } catch (JsonSyntaxException e) {
                                    LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                                }

                                ciRes.onResult(code, null, mtnCollection);

                            } else {

                                // failure
                                ErrorCollection errorCollection = new ErrorCollection();

                                try {
                                    errorCollection = GSON.fromJson(httpResult, ErrorCollection.class);
                                } catch (JsonSyntaxException e) {
                                    LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                                }

                                ciRes.onResult(code, errorCollection, null);
                            }
                        }
                    });
        } catch (Exception e) {
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addError(new Error("-1", getErrorString(e), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);
        }

    }

    /**
     * Get a single mountain.
     */
    @Override
    public void getMountain(final String id, final String etag,
            final IApiClientCallback<MountainResponse> ciRes) {

        LOG.trace("ApiClient getMountain");

        List<HttpPair> headers = new ArrayList<HttpPair>(2);
        headers.add(this.headerApiKey);
        headers.add(this.headerApiVersion);

        try {
            // The id is appended to the path as given, without URL encoding, e.g. id "42" requests
            // "mountains/42".
            this.http.executeGet(this.baseUrl + "mountains/" + id, headers, null, new IHttpResultCallback<String>() {

                @Override
                public void onResult(final int code, final String message, final String httpResult) {

                    LOG.trace("ApiClient response (code, message):" + code + ", " + message);

                    if (code >= 200 && code <= 399) {

                        // success
                        MountainCollectionResponse mtnCollection = null;

                        try {
                            // The single-mountain endpoint is parsed as a collection, and the one
                            // mountain is then lifted out of it.
                            mtnCollection = GSON.fromJson(httpResult, MountainCollectionResponse.class);
                        } catch (JsonSyntaxException e) {
                            LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                        }

                        // Exactly one mountain is required. A parse failure, an empty list or a
                        // list of two all fall to the else branch, which reports the success code
                        // with neither error nor result.
                        if (mtnCollection != null && mtnCollection.getMountains().size() == 1) {

                            // The new response reuses the collection's meta with its only
                            // mountain, so callers get the same meta they would have seen from the
                            // collection call.
                            MountainResponse mtnResponse = new MountainResponse(mtnCollection.getMeta(),
                                    mtnCollection.getMountains().get(0));

                            ciRes.onResult(code, null, mtnResponse);

                        } else {
                            // success but weird, not sure how to handle
                            ciRes.onResult(code, null, null);
                        }

                    } else {

                        // failure
                        ErrorCollection errorCollection = new ErrorCollection();

                        try {
                            errorCollection = GSON.fromJson(httpResult, ErrorCollection.class);
                        } catch (JsonSyntaxException e) {
                            LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                        }

                        ciRes.onResult(code, errorCollection, null);
                    }
                }
            });

        } catch (Exception e) {
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addError(new Error("-1", getErrorString(e), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);
        }
    }

    /**
     * Get weather information for a single mountain.
     */
    @Override
    public void getWeatherCollection(final String id,
            final IApiClientCallback<WeatherCollectionResponse> ciRes) {

        LOG.trace("ApiClient getWeatherCollection");

        List<HttpPair> headers = new ArrayList<HttpPair>(2);
        headers.add(this.headerApiKey);
        headers.add(this.headerApiVersion);

        try {
            // Weather is a sub-resource of one mountain: id "42" requests "mountains/42/weather".
            this.http.executeGet(this.baseUrl + "mountains/" + id + "/weather", headers, null,
                    new IHttpResultCallback<String>() {

                        @Override
                        public void onResult(final int code, final String message,
                                final String httpResult) {

                            LOG.trace("ApiClient response (code, message):" + code + ", " + message);

                            if (code >= 200 && code <= 399) {

                                // success
                                WeatherCollectionResponse collection = null;

                                try {
                                    collection = GSON.fromJson(httpResult, WeatherCollectionResponse.class);
                                } catch (JsonSyntaxException e) {
                                    LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                                }

                                ciRes.onResult(code, null, collection);

                            } else {

                                // failure
                                ErrorCollection errorCollection = new ErrorCollection();

                                try {
                                    errorCollection = GSON.fromJson(httpResult, ErrorCollection.class);
                                } catch (JsonSyntaxException e) {
                                    LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                                }

                                ciRes.onResult(code, errorCollection, null);
                            }
                        }
                    });

        } catch (Exception e) {
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addError(new Error("-1", getErrorString(e), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);
        }
    }

    /**
     * Get information about any mountains that have changed since the given sync time.
     */
    @Override
    public void syncMountains(final String lastSync, final IApiClientCallback<MountainSyncResponse> ciRes) {
        
        LOG.trace("ApiClient syncMountains");

        List<HttpPair> headers = new ArrayList<HttpPair>(2);
        headers.add(this.headerApiKey);
        headers.add(this.headerApiVersion);


        List<HttpPair> params = new ArrayList<HttpPair>(1);
        // last_sync_time is sent only when a value is given. With null the list stays empty, and
        // the GET to "mountains/sync" carries no query at all.
        if ( lastSync != null ) {
            params.add(new HttpPair("last_sync_time", lastSync));
        }

        try {
            // Unlike the favorites and tracks syncs, this one is a GET with the time as a query
            // parameter, not a JSON POST.
            this.http.executeGet(this.baseUrl + "mountains/sync", headers, params,
                    new IHttpResultCallback<String>() {

                        @Override
                        public void onResult(final int code, final String message,
                                final String httpResult) {

                            LOG.trace("ApiClient response (code, message):" + code + ", " + message);

                            if (code >= 200 && code <= 399) {

                                // success
                                MountainSyncResponse sync = null;

                                try {
                                    sync = GSON.fromJson(httpResult, MountainSyncResponse.class);
                                } catch (JsonSyntaxException e) {
                                    LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                                }

                                ciRes.onResult(code, null, sync);

                            } else {

                                // failure
                                ErrorCollection errorCollection = new ErrorCollection();

                                try {
                                    errorCollection = GSON.fromJson(httpResult, ErrorCollection.class);
                                } catch (JsonSyntaxException e) {
                                    LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                                }

                                ciRes.onResult(code, errorCollection, null);
                            }
                        }
                    });

        } catch (Exception e) {
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addError(new Error("-1", getErrorString(e), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);

        }

    }

    /**
     * Sync mountain favorites.
     */
    @Override
    public void syncMountainFavorites(final String lastSync, final MountainFavsSyncRequest changes,
            final String token, final IApiClientCallback<MountainFavsSyncResponse> ciRes) {

        LOG.trace("ApiClient syncMountainFavorites");

        List<HttpPair> headers = new ArrayList<HttpPair>(2);
        headers.add(this.headerApiKey);
        headers.add(this.headerApiVersion);
        headers.add(new HttpPair(X_AT_AUTH_TOKEN, token));

        // A null lastSync is sent as "0", so the body always has a last_sync_time value.
        String finalLastSync = "0";
        if (lastSync != null) {
            finalLastSync = lastSync;
        }

        List<HttpPair> params = new ArrayList<HttpPair>(1);
        params.add(new HttpPair("last_sync_time", finalLastSync));

        // The body is assembled by string concatenation. The time is inserted between quotes as
        // given, so it must not itself contain a quote.
        String jsonString = "{ \"last_sync_time\":\"" + finalLastSync + "\" }";
        
        if (changes != null) {

            // The request object is serialized, and the next two lines cut off its outer braces so
            // that its fields can be merged into the same object as last_sync_time.
            String changesJsonString = GSON.toJson(changes);
            // Drops everything up to and including the first "{"; for the text {"x":1} this leaves
            // "x":1}.
            changesJsonString = changesJsonString.substring(changesJsonString.indexOf("{") + 1, changesJsonString.length());
            // Drops the last "}" and anything after it, leaving "x":1, which is then placed after
            // last_sync_time to give { "last_sync_time":"0", "x":1 }.
            changesJsonString = changesJsonString.substring(0, changesJsonString.lastIndexOf("}"));

            // With null changes the body carries last_sync_time alone; the params list is never
            // passed to this POST call.
            jsonString = "{ \"last_sync_time\":\"" + finalLastSync + "\", " + changesJsonString + " }";
        }
        
        try {
            // Posts the merged JSON string to "mountains/favorites/sync"; the headers here do not
            // include HEADER_APP_JSON.
            this.http.executePostJsonStringEntity(this.baseUrl + "mountains/favorites/sync", headers, jsonString, 
                    new IHttpResultCallback<String>() {

                        @Override
                        public void onResult(final int code, final String message,
                                final String httpResult) {

                            LOG.trace("ApiClient response (code, message):" + code + ", " + message);

                            if (code >= 200 && code <= 399) {

                                // success
                                MountainFavsSyncResponse sync = null;

                                try {
                                    sync = GSON.fromJson(httpResult, MountainFavsSyncResponse.class);
                                } catch (JsonSyntaxException e) {
                                    LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                                }

                                ciRes.onResult(code, null, sync);

                            } else {

                                // failure
                                ErrorCollection errorCollection = new ErrorCollection();

                                try {
                                    errorCollection = GSON.fromJson(httpResult, ErrorCollection.class);
                                } catch (JsonSyntaxException e) {
                                    LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                                }

                                ciRes.onResult(code, errorCollection, null);
                            }
                        }
                    });
            
        } catch (Exception e) {
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addError(new Error("-1", getErrorString(e), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);
        }
    }

    /**
     * Mark / favorite a mountain.
     */
    @Override
    public void favoriteMountain(final String id, final String token,
            final IApiClientCallback<Void> ciRes) {

        throw new UnsupportedOperationException("not implemented, use sync favorites");
    }

    /**
     * Unmark / unfavorite a mountain.
     */
    @Override
    public void unfavoriteMountain(final String id, final String token,
            final IApiClientCallback<Void> ciRes) {

        throw new UnsupportedOperationException("not implemented, use sync favorites");
    }

    /**
     * Register for push messages.
     */
    @Override
    public void registerForPush(final String deviceId, final String token,
            final double lat, final double lng, final IApiClientCallback<PushRegisterResponse> ciRes) {

        LOG.trace("ApiClient register for push");

        List<HttpPair> headers = new ArrayList<HttpPair>(2);
        headers.add(this.headerApiKey);
        headers.add(this.headerApiVersion);
        // Push registration is tied to the signed-in user through the token header, in addition to
        // the base headers.
        headers.add(new HttpPair(X_AT_AUTH_TOKEN, token));

        List<HttpPair> params = new ArrayList<HttpPair>(1);
        params.add(new HttpPair("push_device_id", deviceId));

        //TODO: extract A as param (android) as opposed to iPhone

        params.add(new HttpPair("push_device_type", "A"));
        // Location is sent with the device registration as decimal strings, the same as in
        // register and facebookAuth.
        params.add(new HttpPair("latitude", String.valueOf(lat)));
        params.add(new HttpPair("longitude", String.valueOf(lng)));

        try {
            // On success no body is parsed, so the PushRegisterResponse passed to the caller is
            // always null.
            this.http.executePostUrlEncoded(this.baseUrl + "push", headers, params, new IHttpResultCallback<String>() {

                @Override
                public void onResult(final int code, final String message, final String httpResult) {

                    LOG.trace("ApiClient response (code, message, result):" + code + ", " + message + ", " + httpResult);

                    if (code >= 200 && code <= 399) {

                        // success -- no content

                        ciRes.onResult(code, null, null);

                    } else {

                        // failure
                        ErrorCollection errorCollection = new ErrorCollection();

                        try {
                            errorCollection = GSON.fromJson(httpResult, ErrorCollection.class);
                        } catch (JsonSyntaxException e) {
                            LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                        }

                        ciRes.onResult(code, errorCollection, null);
                    }
                }
            });

        } catch (Exception e) {
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addError(new Error("-1", getErrorString(e), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);

        }
    }

    /**
     * Unregister for push messages.
     */
    @Override
    public void unregisterForPush(final String deviceId, final String token,
            final IApiClientCallback<PushUnregisterResponse> ciRes) {

        LOG.trace("ApiClient unregister for push");

        List<HttpPair> headers = new ArrayList<HttpPair>(2);
        headers.add(this.headerApiKey);
        headers.add(this.headerApiVersion);
        headers.add(new HttpPair(X_AT_AUTH_TOKEN, token));

        List<HttpPair> params = new ArrayList<HttpPair>(1);
        // A DELETE has no body, so these params go in the query string.
        params.add(new HttpPair("push_device_id", deviceId));

        //TODO: extract A as param (android) as opposed to iPhone

        params.add(new HttpPair("push_device_type", "A"));

        try {
            // The query is built by hand because executeDelete takes no parameter list, only a
            // URL.
            String query = "";
            for (HttpPair p : params) {
                // The first pair gets "?" and later ones "&", and only the values are UTF-8
                // encoded: device id "ab c" gives "?push_device_id=ab+c&push_device_type=A". A
                // null id makes encode throw, which the catch below turns into an error callback.
                query += (query.length() == 0 ? "?" : "&") + p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
            }
            // DELETE on the same "push" path that registerForPush posts to, with the device
            // identified by the query.
            this.http.executeDelete(this.baseUrl + "push" + query, headers, new IHttpResultCallback<String>() {

                @Override
                public void onResult(final int code, final String message, final String httpResult) {

                    LOG.trace("ApiClient response (code, message, result):" + code + ", " + message + ", " + httpResult);

                    if (code >= 200 && code <= 399) {

                        // success -- no content

                        ciRes.onResult(code, null, null);

                    } else {

                        // failure
                        ErrorCollection errorCollection = new ErrorCollection();

                        try {
                            errorCollection = GSON.fromJson(httpResult, ErrorCollection.class);
                        } catch (JsonSyntaxException e) {
                            LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                        }

                        ciRes.onResult(code, errorCollection, null);
                    }
                }
            });
        } catch (Exception e) {
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addError(new Error("-1", getErrorString(e), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);

        }
    }

    /**
     * Get the user's profile information.
     */
    @Override
    public void getProfile(final String token, final IApiClientCallback<ProfileResponse> ciRes) {

        LOG.trace("ApiClient getProfile");

        List<HttpPair> headers = new ArrayList<HttpPair>(2);
        headers.add(this.headerApiKey);
        headers.add(this.headerApiVersion);
        headers.add(new HttpPair(X_AT_AUTH_TOKEN, token));

        List<HttpPair> params = new ArrayList<HttpPair>(1);

        try {
            // An empty parameter list is passed, so the GET to "me" carries no query, and the user
            // is identified only by the token header.
            this.http.executeGet(this.baseUrl + "me", headers, params, new IHttpResultCallback<String>() {

                @Override
                public void onResult(final int code, final String message, final String httpResult) {

                    LOG.trace("ApiClient response (code, message, result):" + code + ", " + message + ", " + httpResult);

                    if (code >= 200 && code <= 399) {

                        // success
                        ProfileResponse myProfile = null;

                        try {
                            myProfile = GSON.fromJson(httpResult, ProfileResponse.class);
                        } catch (JsonSyntaxException e) {
                            LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                        }

                        ciRes.onResult(code, null, myProfile);

                    } else {

                        // failure
                        ErrorCollection errorCollection = new ErrorCollection();

                        try {
                            errorCollection = GSON.fromJson(httpResult, ErrorCollection.class);
                        } catch (JsonSyntaxException e) {
                            LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                        }

                        ciRes.onResult(code, errorCollection, null);
                    }
                }
            });
        } catch (Exception e) {
            ErrorCollection errorCollection = new ErrorCollection();
            // Here the error text is the exception message alone, not the full stack trace that
            // the other methods send through getErrorString.
            errorCollection.addError(new Error("-1", e.getMessage(), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);
        }

    }

    /**
     * Submit a new track. This is a 3 step process.
     */
    @Override
    public void submitTrack(final String mountainId, final String deviceTrackId, final String token,
            final String filePath, final IApiClientCallback<TrackSubmitResponse> ciRes) {

        // Runs createTrack, then amazonFormPost, then newTrack, each started only from the
        // previous step's callback, so ciRes fires exactly once, at the first failure or after the
        // last step.
        LOG.trace("ApiClient submitTrack (will make 3 nested HTTP calls) mtnId:" + mountainId + " deviceTrackId:" + deviceTrackId);

        // The token is used only by this first step; the upload and redirect requests carry no API
        // headers.
        this.createTrack(mountainId, deviceTrackId, token, new IApiClientCallback<TrackCreateResponse>() {

            @Override
            public void onResult(final int createTrackCode, final ErrorCollection createTrackErr, final TrackCreateResponse createTrackResponse) {

                // createTrack always builds a TrackCreateResponse on success, so
                // createTrackResponse is non-null inside this branch.
                if (createTrackCode >= 200 && createTrackCode <= 399) {

                    // When the body matched both shapes, the upload form wins and the
                    // existing-track branch is not taken.
                    if (createTrackResponse.getTrackCreate() != null) {

                        // The file at filePath is uploaded under the multipart field name "file",
                        // together with the form fields returned by createTrack.
                        amazonFormPost(createTrackResponse.getTrackCreate(), "file", filePath, new IApiClientCallback<TrackAmazonFormResponse>() {

                            @Override
                            public void onResult(final int amzCode, final ErrorCollection amzErr, final TrackAmazonFormResponse amzResponse) {

                                if (amzCode >= 200 && amzCode <= 399) {

                                    // The redirect held by the upload response is fetched next;
                                    // the track record is read from that URL, not from baseUrl.
                                    newTrack(amzResponse.getRedirect(), new IApiClientCallback<TrackNewResponse>() {

                                        @Override
                                        public void onResult(final int newTrackCode, final ErrorCollection newTrackErr,
                                                final TrackNewResponse newTrackResponse) {

                                            
                                            // Only the final step's code decides the outcome, so a
                                            // 302 from the upload followed by 200 here reports
                                            // 200.
                                            if ( newTrackCode >= 200 && newTrackCode <= 399) {
                                                // The combined response holds the create form, the
                                                // upload redirect and the new track (null when its
                                                // body was not JSON), so the caller sees the result
                                                // of all three steps.
                                                TrackSubmitResponse trackSubmitResponse = new TrackSubmitResponse(null,
                                                        createTrackResponse.getTrackCreate(),
                                                        amzResponse.getRedirect(),
                                                        newTrackResponse == null ? null : newTrackResponse.getTrackNew());

                                                ciRes.onResult(newTrackCode, null, trackSubmitResponse);
                                            } else {

                                                // The error comes from newTrack, and the results of
                                                // the first two steps are dropped.
                                                ciRes.onResult(newTrackCode, newTrackErr, null);
                                            }
                                        }
                                    });

                                } else {
                                    // amazonFormPost failed
                                    ciRes.onResult(amzCode, amzErr, null);
                                }
                            }
                        });

                    } else if (createTrackResponse.getTrackNew() != null) {

                        // API returned new, track exists, other steps are skipped

                        String msg = "ApiClient submitTrack create returned new, track exists, other steps skipped";
                        // The caller gets 200 with neither error nor result. A null result on 200
                        // therefore means the track already existed, while full success always
                        // supplies a TrackSubmitResponse.
                        LOG.trace(msg);
                        
                        // TODO: maybe just return new track instead of requiring a 4th HTTP call
                        ciRes.onResult(200, null, null);

                    } else {

                        // API returned neither, invalid API state
                        String msg = "ApiClient submitTrack returned neither create or new, invalid state";
                        LOG.trace(msg);
                        
                        // A body with neither shape is turned into a synthetic error with code
                        // "-1", reported as 500, even though the HTTP call itself succeeded.
                        ErrorCollection errorCollection = new ErrorCollection();
                        errorCollection.addError(new Error("-1", msg, null));
                        ciRes.onResult(500, errorCollection, null);
                    }

                } else {
                    // createTrack failed
                    ciRes.onResult(createTrackCode, createTrackErr, null);
                }
            }
        });
    }

    /**
     * Get current state of tracks and apply any changes.
     */
    @Override
    public void syncTracks(String lastSync, TrackSyncRequest changes, String token,
            final IApiClientCallback<TrackSyncResponse> ciRes) {

        LOG.trace("ApiClient syncTracks");

        List<HttpPair> headers = new ArrayList<HttpPair>(2);
        headers.add(this.headerApiKey);
        headers.add(this.headerApiVersion);
        headers.add(new HttpPair(X_AT_AUTH_TOKEN, token));

        // As in syncMountainFavorites, a null lastSync becomes "0".
        String finalLastSync = "0";
        if (lastSync != null) {
            finalLastSync = lastSync;
        }

        List<HttpPair> params = new ArrayList<HttpPair>(1);
        params.add(new HttpPair("last_sync_time", finalLastSync));

        String jsonString = "{ \"last_sync_time\":\"" + finalLastSync + "\" }";
        
        if (changes != null) {

            // The same brace-trimming merge as in syncMountainFavorites: the serialized request's
            // fields follow last_sync_time inside one JSON object.
            String changesJsonString = GSON.toJson(changes);
            changesJsonString = changesJsonString.substring(changesJsonString.indexOf("{") + 1, changesJsonString.length());
            changesJsonString = changesJsonString.substring(0, changesJsonString.lastIndexOf("}"));

            // With null changes the body carries last_sync_time alone; the params list built above
            // is never passed to the POST call.
            jsonString = "{ \"last_sync_time\":\"" + finalLastSync + "\", " + changesJsonString + " }";
        }
        
        try {
            // Track sync posts to "me/tracks" and expects the current state of tracks back as a
            // TrackSyncResponse.
            this.http.executePostJsonStringEntity(this.baseUrl + "me/tracks", headers, jsonString, 
                    new IHttpResultCallback<String>() {

                        @Override
                        public void onResult(final int code, final String message,
                                final String httpResult) {

                            LOG.trace("ApiClient response (code, message):" + code + ", " + message);

                            if (code >= 200 && code <= 399) {

                                // success
                                TrackSyncResponse sync = null;

                                try {
                                    sync = GSON.fromJson(httpResult, TrackSyncResponse.class);
                                } catch (JsonSyntaxException e) {
                                    LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                                }

                                ciRes.onResult(code, null, sync);

                            } else {

                                // failure
                                ErrorCollection errorCollection = new ErrorCollection();

                                try {
                                    errorCollection = GSON.fromJson(httpResult, ErrorCollection.class);
                                } catch (JsonSyntaxException e) {
                                    LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                                }

                                ciRes.onResult(code, errorCollection, null);
                            }
                        }
                    });
            
        } catch (Exception e) {
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addError(new Error("-1", getErrorString(e), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);
        }
    }

    /**
     * Private helper function. This method performs one part of a 3 step process
     * to submit a track.
     */
    private void createTrack(final String mountainId, final String deviceTrackId,
            final String token, final IApiClientCallback<TrackCreateResponse> ciRes) {

        LOG.trace("ApiClient create track");

        List<HttpPair> headers = new ArrayList<HttpPair>(2);
        headers.add(this.headerApiKey);
        headers.add(this.headerApiVersion);
        headers.add(new HttpPair(X_AT_AUTH_TOKEN, token));

        List<HttpPair> params = new ArrayList<HttpPair>(1);
        // The server looks the track up by device track id and mountain, which decides which of
        // the two response shapes it returns.
        params.add(new HttpPair("device_track_id", deviceTrackId));
        params.add(new HttpPair("mountain_id", mountainId));
        
        try {
            // there are two potentially valid responses from this HTTP call
            // 1. action and form for the amazon upload
            // 2. new track, when the track already exists
            this.http.executePostUrlEncoded(this.baseUrl + "tracks", headers, params, new IHttpResultCallback<String>() {

                @Override
                public void onResult(final int code, final String message, final String httpResult) {

                    LOG.trace("ApiClient response (code, message, result):" + code + ", " + message + ", " + httpResult);

                    if (code >= 200 && code <= 399) {

                        // success

                        TrackCreate create = null;
                        TrackNew tnew = null;

                        try {
                            // The body is parsed once per shape because Gson fills only the keys
                            // it finds, so parsing one shape as the other yields an object whose
                            // fields are all null.
                            create = GSON.fromJson(httpResult, TrackCreate.class);
                            // A TrackCreate with neither action nor form set is treated as absent.
                            // For example, an existing-track body leaves both null, so create
                            // becomes null.
                            if (create != null && create.getAction() == null && create.getForm() == null) {
                                create = null;
                            }
                        } catch (JsonSyntaxException e) {
                            LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                        }

                        try {
                            tnew = GSON.fromJson(httpResult, TrackNew.class);
                            
                            // The same test for the other shape: a TrackNew is kept only if at
                            // least one of these fields was present in the body.
                            if (tnew != null
                                    && tnew.getCreated_at() == null
                                    && tnew.getDevice_track_id() == null
                                    && tnew.getEtag() == null 
                                    && tnew.getMountain_id() == null
                                    && tnew.getSource() == null
                                    && tnew.getStatus() == null
                                    && tnew.getTrack_hash() == null
                                    && tnew.getUpdated_at() == null
                                    && tnew.getUser_id() == null) {

                                tnew = null;
                                
                            }
                        } catch (JsonSyntaxException e) {
                            LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                        }
                        
                        // The result holds whichever shapes were found, so either, both or neither
                        // may be null, and submitTrack decides what each case means.
                        TrackCreateResponse resp = new TrackCreateResponse(null, create, tnew);
                        ciRes.onResult(code, null, resp);

                    } else {

                        // failure
                        ErrorCollection errorCollection = new ErrorCollection();

                        try {
                            errorCollection = GSON.fromJson(httpResult, ErrorCollection.class);
                        } catch (JsonSyntaxException e) {
                            LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                        }

                        ciRes.onResult(code, errorCollection, null);
                    }
                }
            });
        } catch (Exception e) {
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addError(new Error("-1", getErrorString(e), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);
        }

    }

    /**
     * Private helper function. This method performs one part of a 3 step process
     * to submit a track.
     */
    private void amazonFormPost(final TrackCreate trackCreate, final String fileParamName, final String filePath, final IApiClientCallback<TrackAmazonFormResponse> ciRes) {

        LOG.trace("ApiClient amazonFormPost");

        // No headers are sent, because this request goes to the upload URL from createTrack, not
        // to baseUrl.
        List<HttpPair> headers = null;

        List<HttpPair> params = new ArrayList<HttpPair>(1);
        // The utf8 field is sent with an empty value, ahead of the signed form fields.
        params.add(new HttpPair("utf8", ""));
        // trackCreate must have a non-null form. These lines run before the try block, so a
        // TrackCreate that has an action but no form throws to the caller instead of reaching
        // ciRes.
        params.add(new HttpPair("AWSAccessKeyId", trackCreate.getForm().getAWSAccessKeyId()));
        params.add(new HttpPair("acl", trackCreate.getForm().getAcl()));
        params.add(new HttpPair("key", trackCreate.getForm().getKey()));
        params.add(new HttpPair("policy", trackCreate.getForm().getPolicy()));
        params.add(new HttpPair("success_action_redirect", trackCreate.getForm().getSuccess_action_redirect()));
        params.add(new HttpPair("signature", trackCreate.getForm().getSignature()));
        
        try {
            // The target is the action URL from createTrack, and the file goes as a multipart part
            // named by fileParamName beside the form fields.
            this.http.executePostMultipart(trackCreate.getAction(), headers, params, fileParamName, filePath, 
                    new IHttpResultCallback<String>() {

                        @Override
                        public void onResult(final int code, final String message, final String httpResult) {

                            LOG.trace("ApiClient response (code, message, result):" + code + ", " + message + ", " + httpResult);

                            if (code >= 200 && code <= 399) {

                                // success
                                TrackAmazonFormResponse resp = new TrackAmazonFormResponse(null, httpResult);
                                // The raw response body is stored without JSON parsing, and
                                // submitTrack then reads its redirect to start newTrack.
                                ciRes.onResult(code, null, resp);

                            } else {
                                // amazon failure
                                ErrorCollection errorCollection = new ErrorCollection();
                                // The upload endpoint's error body is not parsed as an
                                // ErrorCollection; the raw text becomes the message of one error
                                // with code "-1".
                                errorCollection.addError(new Error("-1", httpResult, null));
                                ciRes.onResult(code, errorCollection, null);
                            }
                        }
                    });
            
        } catch (Exception e) {
            
            // Only this step also logs the stack trace itself before reporting it through ciRes.
            LOG.error(getErrorString(e));
            
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addError(new Error("-1", getErrorString(e), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);
        }
    }

    /**
     * Private helper function. This method performs one part of a 3 step process
     * to submit a track.
     */
    private void newTrack(final String redirectUrlFromAmazon, final IApiClientCallback<TrackNewResponse> ciRes) {

        LOG.trace("ApiClient new track");
        
        try {
            // The redirect is a full URL, so it is fetched as given, with no API headers and no
            // query.
            this.http.executeGet(redirectUrlFromAmazon, null, null,
                    new IHttpResultCallback<String>() {

                        @Override
                        public void onResult(final int code, final String message, final String httpResult) {

                            LOG.trace("ApiClient response (code, message, result):" + code + ", " + message + ", " + httpResult);

                            if (code >= 200 && code <= 399) {

                                // success

                                TrackNewResponse trackNewResponse = null;

                                try {

                                    // An empty body makes Gson return null here, which still
                                    // produces a TrackNewResponse holding a null track; a syntax
                                    // error leaves trackNewResponse null.
                                    TrackNew trackNew = GSON.fromJson(httpResult, TrackNew.class);
                                    trackNewResponse = new TrackNewResponse(null, trackNew);

                                } catch (JsonSyntaxException e) {
                                    LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                                }

                                ciRes.onResult(code, null, trackNewResponse);

                            } else {

                                // failure
                                ErrorCollection errorCollection = new ErrorCollection();

                                try {
                                    errorCollection = GSON.fromJson(httpResult, ErrorCollection.class);
                                } catch (JsonSyntaxException e) {
                                    LOG.error("ApiClient ERROR parsing json, " + e.getMessage(), e);
                                }

                                ciRes.onResult(code, errorCollection, null);
                            }
                        }
                    });

        } catch (Exception e) {
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addError(new Error("-1", getErrorString(e), null));
            ciRes.onResult(INTERNAL_ERROR_RESULT_CODE, errorCollection, null);
        }
    }

    /**
     * Renders the throwable's printed stack trace, which holds the exception type, its message,
     * every frame and any causes, into one string for use as an error message.
     */
    private String getErrorString(final Throwable t) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

}
