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
   * @param email
   * @param password
   * @param resultReceiver
   */
  void login(String email, String password,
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
   * @param facebookExpires
   * @param latitude
   * @param longitude
   * @param resultReceiver
   */
  void facebookAuth(String facebookUserId, String facebookAccessToken,
      String facebookExpires, double latitude, double longitude,
      IApiClientCallback<FacebookAuthResponse> resultReceiver);

  /**
   * Registers a new user with the api.
   * 
   * @param firstName
   * @param lastName
   * @param username
   * @param password
   * @param email
   * @param latitude
   * @param longitude
   * @param resultReceiver
   */
  void register(String firstName, String lastName, String username,
      String password, String email, double latitude, double longitude,
      IApiClientCallback<RegisterResponse> resultReceiver);
  
  /**
   * Performs sync of local tracks with server & returns list of all tracks on
   * server.
   * 
   * @param lastSync
   * @param request
   * @param token
   * @param resultReceiver
   */
  void syncTracks(String lastSync, TrackSyncRequest request, String token,
      IApiClientCallback<TrackSyncResponse> resultReceiver);

  /**
   * Submits / uploads track file.
   * 
   * @param mountainId
   * @param deviceTrackId
   * @param token
   * @param filePath
   * @param resultReceiver
   */
  void submitTrack(String mountainId, String deviceTrackId, String token,
      String filePath,
      IApiClientCallback<TrackSubmitResponse> resultReceiver);

  /**
   * Performs bulk upload of favorites for specified user.
   * 
   * @param lastSync
   * @param requestData
   * @param token
   * @param resultReceiver
   */
  void syncMountainFavorites(String lastSync, MountainFavsSyncRequest requestData,
      String token,
      IApiClientCallback<MountainFavsSyncResponse> resultReceiver);

  /**
   * Favorite a single mountain for a given user.
   * 
   * @param mountainId
   * @param token
   * @param resultReceiver
   */
  void favoriteMountain(String mountainId, String token,
      IApiClientCallback<Void> resultReceiver);

  /**
   * Unfavorite a single mountain for a given user.
   * 
   * @param mountainId
   * @param token
   * @param resultReceiver
   */
  void unfavoriteMountain(String mountainId, String token,
      IApiClientCallback<Void> resultReceiver);

  /**
   * Returns full details for a single mountain.
   * 
   * @param mountainId
   * @param etag
   * @param resultReceiver
   */
  void getMountain(String mountainId, String etag,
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
   * @param deviceId
   * @param token
   * @param latitude
   * @param longitude
   * @param resultReceiver
   */
  void registerForPush(String deviceId, String token, double latitude,
      double longitude,
      IApiClientCallback<PushRegisterResponse> resultReceiver);

  /**
   * Deletes device token with api.
   * 
   * @param deviceId
   * @param token
   * @param resultReceiver
   */
  void unregisterForPush(String deviceId, String token,
      IApiClientCallback<PushUnregisterResponse> resultReceiver);

  /**
   * Syncs the mountains changed since lastSync. The outcome arrives through
   * resultReceiver as a MountainSyncResponse. Per the interface contract, a client-side exception
   * is reported with INTERNAL_ERROR_RESULT_CODE.
   */
  void syncMountains(String lastSync,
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
