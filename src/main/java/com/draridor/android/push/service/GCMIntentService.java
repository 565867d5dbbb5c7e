/*
 * Receives GCM callbacks and connects them to the app's managers through the DrariDorApplication
 * captured in onCreate. getSenderIds supplies the GCM project id. onRegistered sends the new
 * registration id, auth token and last known position to the server with its own API client and
 * marks the device as registered on success. onMessage turns the "json" extra into a push message
 * chosen by "action_id" and hands it to the notification manager; the other callbacks only log.
 */
package com.draridor.android.push.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.draridor.android.DrariDorApplication;
import com.draridor.android.push.model.BasePushMessage;
import com.draridor.android.push.model.PowderPushMessage;
import com.draridor.android.util.DrariDorConstants;
import com.draridor.apiclient.ApiClientFactory;
import com.draridor.apiclient.IApiClient;
import com.draridor.apiclient.IApiClientCallback;
import com.draridor.model.ErrorCollection;
import com.draridor.model.response.PushRegisterResponse;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Shared by every instance of this service and reused for every message.
	 */
	private static final Gson GSON = new Gson();
	private DrariDorApplication app;
	
	public GCMIntentService() {
		super("DrariDorGCMIntentService");
		Log.d("DrariDor", "GCMIntentService started");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		// Set before any GCM callback runs; the callbacks below read it without a null check.
		app = ((DrariDorApplication)getApplication());
	}

	@Override
	protected String[] getSenderIds(Context context) {
		String gcmProjectId = app.getRuntimeLoader().getGcmProjectId();
		Log.d("DrariDor", "GCMIntentService getSenderIds project id:"+gcmProjectId);
		// Exactly one sender id is returned.
		return new String[] { gcmProjectId };
	}
	
	@Override
	protected void onRegistered(final Context context, String regId) {
		Log.d("DrariDor", "Device registered: regId = " + regId);
		
		/* register device with server */
		IApiClient client = ApiClientFactory.newInstance(app.getRuntimeLoader().getApiBaseUrl(), app.getRuntimeLoader().getApiKey());
		Log.d("DrariDor", "Registering for push:"+regId);
		double lat = 0.0;
		double lon = 0.0;
		
		// Uses a separately built client with a callback rather than the injected
		// ApiClientWrapper; position falls back to 0.0 and 0.0 when no location is known.
		Location lastKnownLocation = app.getLocationMonitor().getLastKnownLocation(true);
		if (lastKnownLocation != null){
			lat = lastKnownLocation.getLatitude();
			lon = lastKnownLocation.getLongitude();
		}
		client.registerForPush(regId, app.getAuthenticationManager().getAuthToken(), lat, lon, new IApiClientCallback<PushRegisterResponse>() {
			@Override
			public void onResult(int code, ErrorCollection err, PushRegisterResponse result) {
				Log.d("DrariDor", "   GCM register for push returned:"+result);
				// Only a null error sets the registered-on-server flag; nothing is retried here,
				// and because the id stays stored, PushManager.sendPushRegToServer can send it
				// again later.
				if (err == null){
					Log.d("DrariDor", "   GCM set registered on server");
					GCMRegistrar.setRegisteredOnServer(app, true);
				} else {
					Log.d("DrariDor", "   GCM NOT registered on server");
				}
			}
		});
		
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.d("DrariDor", "Device unregistered (not yet implemented)");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		/* determine message payload */
		String jsonMessage = intent.getStringExtra("json");
		// Either extra may be missing; a null or non-numeric action_id, such as "abc", makes
		// parseInt throw, and the catch below logs it as a parse failure.
		String actionIdString = intent.getStringExtra("action_id");
		Log.e("DrariDor", jsonMessage);
		try {
			int actionId = Integer.parseInt(actionIdString);
			// Both powder actions parse into PowderPushMessage and differ only in the notification
			// method; any other action id takes the BasePushMessage path.
			if (actionId == DrariDorConstants.Push.Notifications.ACTION_ID_POWDER_FAVORITE){
				/* favorites push */
				PowderPushMessage powderMessage = GSON.fromJson(jsonMessage, PowderPushMessage.class);
				app.getDrariDorNotificationManager().showPowderNotificationFavorites(powderMessage);
			} else if (actionId == DrariDorConstants.Push.Notifications.ACTION_ID_POWDER_NEARBY){
				/* nearby push */
				PowderPushMessage powderMessage = GSON.fromJson(jsonMessage, PowderPushMessage.class);
				app.getDrariDorNotificationManager().showPowderNotificationNearby(powderMessage);
			} else {
				/* default to notifying basic */
				BasePushMessage message = GSON.fromJson(jsonMessage, BasePushMessage.class);
				app.getDrariDorNotificationManager().showDefaultNotification(message);
			}
		} catch (Exception e){
			// A failure in parsing or in showing the notification ends here, so no notification
			// appears for that message.
			Log.e("DrariDor", "onMessage json could not be parsed:"+jsonMessage);
		}
		
		// Logged whether or not handling succeeded.
		Log.d("DrariDor", "Received message: " + jsonMessage);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.d("DrariDor", "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.d("DrariDor", "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.d("DrariDor", "Received recoverable error: " + errorId);
		// The base class's result decides whether the GCM library retries the operation.
		return super.onRecoverableError(context, errorId);
	}

}
