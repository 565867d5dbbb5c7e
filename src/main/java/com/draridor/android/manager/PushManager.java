/*
 * Keeps this device's GCM push registration in step with the app and the server. start joins the
 * Otto bus and, when the stored version code reports an update, renews the GCM registration; stop
 * leaves the bus. sendPushRegToServer works on its own thread: it either starts GCM registration
 * or sends the stored registration id, auth token and last known position through the API client.
 * The two @Subscribe handlers receive register and unregister response events only while this
 * object is on the bus, that is between start and stop, and a failed register response unregisters
 * the device from GCM.
 */
package com.draridor.android.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.util.Log;

import com.draridor.android.apiclient.ApiClientWrapper;
import com.draridor.android.apiclient.event.ApiClientPushRegisterResponseEvent;
import com.draridor.android.apiclient.event.ApiClientPushUnregisterResponseEvent;
import com.draridor.android.location.LocationMonitor;
import com.draridor.android.util.BaseStartStop;
import com.google.android.gcm.GCMRegistrar;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class PushManager extends BaseStartStop  {
	/**
	 * Sender id passed to GCMRegistrar.register; the module fills it from
	 * RuntimeLoader.getGcmProjectId.
	 */
	private final String gcmProjectId;
	private final Context context;
	private final PreferencesManager preferencesManager;
	private final AuthenticationManager authenticationManager;
	private final LocationMonitor locationMonitor;
	private final Bus bus;
	private final ApiClientWrapper apiClient;
	
	public PushManager(String gcmProjectId,
			Context context,
			PreferencesManager preferencesManager,
			AuthenticationManager authenticationManager,
			LocationMonitor locationMonitor,
			Bus bus,
			ApiClientWrapper apiClient){
		this.gcmProjectId = gcmProjectId;
		this.context = context;
		this.preferencesManager = preferencesManager;
		this.authenticationManager = authenticationManager;
		this.locationMonitor = locationMonitor;
		this.bus = bus;
		this.apiClient = apiClient;
	}
	
	@Override
	public void start(){
		super.start();
		bus.register(this);
		Log.d("DrariDor", "PushManager starting...");
		/* checked updated version, attempt registration if updated */
		try {
			// Any failure here, such as a missing package entry, is only logged, so start still
			// returns with the bus registration already done.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			int versionCode = pInfo.versionCode;
			Log.d("DrariDor", "   version code:"+versionCode);
			// Registration is renewed only when updateVersionCode returns true; otherwise the
			// existing registration is left as it is.
			boolean updatedVersion = preferencesManager.updateVersionCode(versionCode);
			Log.d("DrariDor", "   push updated version:"+updatedVersion);
			if (updatedVersion){
				registerForPush();
			}
		} catch (Exception e){
			Log.e("DrariDor", "Error checking for updated version", e);
		}
	}
	
	@Override
	public void stop(){
		super.stop();
		// After this the bus no longer delivers response events here, so replies to requests sent
		// earlier go unhandled.
		bus.unregister(this);
	}

	public void registerForPush(){
		// Unregistering drops the stored registration id only once GCM answers in the GCM intent
		// service, so the id may still read as stored below; a new register call follows either way.
		GCMRegistrar.unregister(context);
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		// An empty string means no id is stored; both branches below request a new registration
		// and differ only in what they log.
		final String regId = GCMRegistrar.getRegistrationId(context);
		Log.d("DrariDor", "Got push regid"+regId);
		if (regId.equals("")) {
			Log.d("DrariDor", "Project ID: "+gcmProjectId);
			GCMRegistrar.register(context, gcmProjectId);
			Log.d("DrariDor", "Registered with GCM registrar");
		} else {
			Log.d("DrariDor", "Registering again, was: "+regId);
			GCMRegistrar.register(context, gcmProjectId);
		}
	}
	
	
	public void sendPushRegToServer(){
		Log.d("DrariDor", "Sending push reg to server");
		
		/* run on background thread */
		Thread t = new Thread(){
			public void run(){
				try {
					/* get reg id */
					String regId = GCMRegistrar.getRegistrationId(context);
					// With no id yet, this only asks GCM to register; the new id then reaches the
					// server from GCMIntentService.onRegistered, not from this method.
					if (regId.equals("")){
						Log.d("DrariDor", "Registering for push, not yet registered");
						registerForPush();
					}
					else{
						Log.d("DrariDor", "Already registered, sending up auth token with push sig: "+regId);
						// When getLastKnownLocation returns null, lat and lon go to the server as
						// 0.0 and 0.0.
						double lat = 0;
						double lon = 0;
						Location lastKnownLocation = locationMonitor.getLastKnownLocation(true);
						if (lastKnownLocation != null){
							lat = lastKnownLocation.getLatitude();
							lon = lastKnownLocation.getLongitude();
						}
						apiClient.registerForPush(regId, authenticationManager.getAuthToken(), lat, lon);
					}
				} catch (Exception e){
					Log.e("DrariDor", "Error sending push reg to server", e);
				}
			}
		};
		
		// The call returns at once; the outcome shows up only in the logs or in the response
		// event.
		t.start();
	}
	
	@Subscribe
	public void registerForPushResponse(ApiClientPushRegisterResponseEvent event){
		// A null error marks the device as registered on the server; any error drops the GCM
		// registration instead, on a separate thread so the handler returns without waiting.
		if (event.getErr() == null){
			GCMRegistrar.setRegisteredOnServer(context, true);
		} else {
			Log.w("DrariDor", "Push registration server call failed, unregistering device");
			/* something happened, unregister */
			Thread t = new Thread(){
				public void run(){
					GCMRegistrar.unregister(context);
				}
			};
			t.start();
		}
	}
	
	@Subscribe
	public void unregisterForPushResponse(ApiClientPushUnregisterResponseEvent event){
		// Only a failure is logged; no state changes in either case.
		if (event.getErr() != null){
			Log.w("DrariDor", "Push unregistration server call failed");
		}
	}
}
