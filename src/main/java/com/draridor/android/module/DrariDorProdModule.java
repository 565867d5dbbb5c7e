/*
 * Builds the Dagger object graph that injects DrariDorApplication, with every provider marked
 * @Singleton so each type is created once per graph and shared. Providers that take parameters get
 * them from other providers here. RuntimeLoader supplies the analytics id, API base URL and key,
 * and the GCM project id. The single Bus is shared by ApiClientWrapper, LocationMonitor and
 * PushManager, and the application object serves as the Context throughout.
 */
package com.draridor.android.module;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.draridor.android.DrariDorApplication;
import com.draridor.android.analytics.GoogleAnalyticsManager;
import com.draridor.android.apiclient.ApiClientWrapper;
import com.draridor.android.db.DrariDorDataManager;
import com.draridor.android.location.LocationMonitor;
import com.draridor.android.manager.DrariDorNotificationManager;
import com.draridor.android.manager.AuthenticationManager;
import com.draridor.android.manager.PreferencesManager;
import com.draridor.android.manager.PushManager;
import com.draridor.android.task.TaskQueueManager;
import com.draridor.android.track.db.TrackDataManager;
import com.draridor.android.util.RuntimeLoader;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module(
		injects = {DrariDorApplication.class}
)
public class DrariDorProdModule {
    
	// Application instance given to every manager that needs a Context and used for all system
	// service lookups.
	private final DrariDorApplication app;
	
    public DrariDorProdModule(DrariDorApplication app) {
		this.app = app;
	}
    
    
    @Provides @Singleton
    Bus provideBus(){
        // One bus for the whole graph; objects that post or subscribe must get this instance for
        // events to reach their handlers.
        return new Bus();
    }
    
    @Provides @Singleton
    Gson provideGson(){
    	return new Gson();
    }
    
    

    @Provides @Singleton
    GoogleAnalyticsManager provideGoogleAnalyticsManager(RuntimeLoader runtimeLoader){
    	// GoogleAnalytics gets the application context, so the analytics object is not tied to any
    	// activity.
    	GoogleAnalytics ga = GoogleAnalytics.getInstance(app);        
    	return new GoogleAnalyticsManager(runtimeLoader.getGoogleAnalyticsId(), ga);
    }
    
    @Provides @Singleton
    ConnectivityManager provideConnectivityManager(){
    	// System services come from the application context and are cast; each cast relies on the
    	// service constant matching the class.
    	return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
    
    @Provides @Singleton
    LocationManager provideLocationManager(){
    	return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }
    
    @Provides @Singleton
    AlarmManager provideAlarmManager(){
    	return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }
    
    @Provides @Singleton
    RuntimeLoader provideRuntimeLoader(){
    	return new RuntimeLoader(app);
    }
    
    @Provides @Singleton
    DrariDorDataManager provideDataManager(){
    	return new DrariDorDataManager(app);
    }
    
    @Provides @Singleton
    TrackDataManager provideTrackDataManager(){
    	return new TrackDataManager(app);
    }
    
    @Provides @Singleton
    ApiClientWrapper provideApiClientWrapper(RuntimeLoader runtimeLoader, Bus bus){
    	// The application's main looper is passed in alongside the shared bus and the API settings
    	// from RuntimeLoader.
    	return new ApiClientWrapper(bus, runtimeLoader.getApiBaseUrl(), runtimeLoader.getApiKey(), app.getMainLooper());
    	
    }
    
    @Provides @Singleton
    TaskQueueManager provideTaskQueueManager(Gson gson){
    	return new TaskQueueManager(app, gson);
    }
    
    @Provides @Singleton
    LocationMonitor provideLocationMonitor(LocationManager locationManager, Bus bus){
    	return new LocationMonitor(locationManager, bus);
    }
    
    @Provides @Singleton
    PreferencesManager providePreferencesManager(){
    	// Reads the app's default SharedPreferences, the same store that AuthenticationManager is
    	// given below.
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    	return new PreferencesManager(preferences);
    }
    
    @Provides @Singleton
    DrariDorNotificationManager provideDrariDorNotificationManager(GoogleAnalyticsManager gaManager, PreferencesManager prefsManager){ 
    	return new DrariDorNotificationManager(app, gaManager, prefsManager);
    }
    
    @Provides @Singleton
    AuthenticationManager provideAuthenticationManager(){
    	SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(app);
    	return new AuthenticationManager(app, prefs);
    }
    
    
    @Provides @Singleton 
    PushManager providePushManager(RuntimeLoader runtimeLoader, 
    		PreferencesManager preferencesManager,
			AuthenticationManager authenticationManager,
			LocationMonitor locationMonitor,
			Bus bus,
			ApiClientWrapper apiClient
    		){
    	
    	// PushManager gets the application as its Context; because it is a singleton, its start
    	// and stop act on a single bus subscriber.
    	return new PushManager(runtimeLoader.getGcmProjectId(), app, preferencesManager, authenticationManager, locationMonitor, bus, apiClient);
    }
}
