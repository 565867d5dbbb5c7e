package com.draridor.apiclient;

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
import com.draridor.model.response.TrackSubmitResponse;
import com.draridor.model.response.TrackSyncResponse;
import com.draridor.model.response.WeatherCollectionResponse;

import java.util.List;

/**
 * Allows communication to api endpoints.
 * 
 * Internal server error / exceptions on the client will return a result code
 * INTERNAL_ERROR_RESULT_CODE.
 * 
 */
public interface IApiClient {

  // ###### CONSTANTS ########

  /** When an internal error / exception occurs on the client. */
  int INTERNAL_ERROR_RESULT_CODE = 9999;

  // ####### API Methods #########

  /**
   * Performs login with api.
   * 
   * @param userName
   * @param password
   * @param resultReceiver
   */
  void login(String userName, String password,
      IApiClientCallback<LoginResponse> resultReceiver);

  /**
   * Logs out a user from the api. The session token must be valid to log out.
   * This method should always return success because it does not matter if the
   * user has already been deleted or the token has already expired. In that case
   * the user is already logged out.
   * 
   * @param token
   * @param resultReceiver
   */
  void logout(String token, IApiClientCallback<LogoutResponse> resultReceiver);

  /**
   * Performs login with facebook credentials.
   * 
   * @param facebookUserId
   * @param facebookAccessToken
   * @param deviceId
   * @param latitude
   * @param longitude
   * @param resultReceiver
   */
  void facebookAuth(String facebookUserId, String facebookAccessToken,
      String deviceId, double latitude, double longitude,
      IApiClientCallback<FacebookAuthResponse> resultReceiver);

  /**
   * Registers a new user with the api.
   * 
   * @param email
   * @param firstName
   * @param lastName
   * @param password
   * @param deviceId
   * @param latitude
   * @param longitude
   * @param resultReceiver
   */
  void register(String email, String firstName, String lastName,
      String password, String deviceId, double latitude, double longitude,
      IApiClientCallback<RegisterResponse> resultReceiver);
  
  /**
   * Performs sync of local tracks with server & returns list of all tracks on
   * server.
   * 
   * @param token
   * @param request
   * @param deviceName
   * @param resultReceiver
   */
  void syncTracks(String token, TrackSyncRequest request, String deviceName,
      IApiClientCallback<TrackSyncResponse> resultReceiver);

  /**
   * Submits / uploads gpx file.
   * 
   * @param token
   * @param latitude
   * @param longitude
   * @param gpxFilePath
   * @param resultReceiver
   */
  void submitTrack(String token, String latitude, String longitude,
      String gpxFilePath,
      IApiClientCallback<TrackSubmitResponse> resultReceiver);

  /**
   * Performs bulk upload of favorites for specified user.
   * 
   * @param token
   * @param requestData
   * @param deviceName
   * @param resultReceiver
   */
  void syncMountainFavorites(String token, MountainFavsSyncRequest requestData,
      String deviceName,
      IApiClientCallback<MountainFavsSyncResponse> resultReceiver);

  /**
   * Favorite a single mountain for a given user.
   * 
   * @param token
   * @param mountainId
   * @param resultReceiver
   */
  void favoriteMountain(String token, String mountainId,
      IApiClientCallback<Void> resultReceiver);

  /**
   * Unfavorite a single mountain for a given user.
   * 
   * @param token
   * @param mountainId
   * @param resultReceiver
   */
  void unfavoriteMountain(String token, String mountainId,
      IApiClientCallback<Void> resultReceiver);

  /**
   * Returns full details for a single mountain.
   * 
   * @param token (if given token, response is adorned with user specific data)
   * @param mountainId
   * @param resultReceiver
   */
  void getMountain(String token, String mountainId,
      IApiClientCallback<MountainResponse> resultReceiver);

  /**
   * Returns the weather collection for the specified mountain.
   * 
   * @param mountainId
   * @param resultReceiver
   */
  void getWeatherCollection(String mountainId,
      IApiClientCallback<WeatherCollectionResponse> resultReceiver);

  /**
   * Returns the mountain collection.
   * 
   * @param resultReceiver
   */
  void getMountainCollection(
      IApiClientCallback<MountainCollectionResponse> resultReceiver);

  /**
   * Returns a mountain collection with the specified mountain ids.
   * 
   * @param mountainIds
   * @param resultReceiver
   */
  void getMountainCollection(List<String> mountainIds,
      IApiClientCallback<MountainCollectionResponse> resultReceiver);

  /**
   * Send email to the specified user with new generated password.
   * 
   * @param email
   * @param resultReceiver
   */
  void forgotPassword(String email, IApiClientCallback<Void> resultReceiver);

  /**
   * Registers device token with api.
   * 
   * @param token
   * @param deviceId
   * @param latitude
   * @param longitude
   * @param resultReceiver
   */
  void registerForPush(String token, String deviceId, double latitude,
      double longitude,
      IApiClientCallback<PushRegisterResponse> resultReceiver);

  /**
   * Deletes device token with api.
   * 
   * @param token
   * @param deviceId
   * @param resultReceiver
   */
  void unregisterForPush(String token, String deviceId,
      IApiClientCallback<PushUnregisterResponse> resultReceiver);

  /**
   * Syncs mountains for the user identified by the session token. The outcome arrives through
   * resultReceiver as a MountainSyncResponse. Per the interface contract, a client-side exception
   * is reported with INTERNAL_ERROR_RESULT_CODE.
   */
  void syncMountains(String token,
      IApiClientCallback<MountainSyncResponse> resultReceiver);

  /**
   * Returns the user profile data.
   * 
   * @param token
   * @param resultReceiver
   */
  void getProfile(String token,
      IApiClientCallback<ProfileResponse> resultReceiver);

}
