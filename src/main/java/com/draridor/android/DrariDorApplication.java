/*
 * Holds the app's process-wide services. On startup it settles the metric/imperial choice from
 * preferences or locale, then builds the Dagger object graph that fills the @Inject fields. It
 * then starts the injected managers in a fixed order and sets up a weather cache, crash reporting
 * and an installation id. Activities reach these shared objects through the getters; for example,
 * the about screen toggles the developer flag and the preferences screen updates the metric flag.
 * onTerminate stops the same managers and empties the cache.
 */
package com.draridor.android;

import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.draridor.android.analytics.GoogleAnalyticsManager;
import com.draridor.android.apiclient.ApiClientWrapper;
import com.draridor.android.db.DrariDorDataManager;
import com.draridor.android.location.LocationMonitor;
import com.draridor.android.manager.DrariDorNotificationManager;
import com.draridor.android.manager.AuthenticationManager;
import com.draridor.android.manager.PreferencesManager;
import com.draridor.android.manager.PushManager;
import com.draridor.android.module.DrariDorProdModule;
import com.draridor.android.task.TaskQueueManager;
import com.draridor.android.track.db.TrackDataManager;
import com.draridor.android.util.Installation;
import com.draridor.android.util.RuntimeLoader;
import com.draridor.android.util.WeatherCacheBean;
import com.crittercism.app.Crittercism;
import com.facebook.Settings;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import dagger.ObjectGraph;

import java.util.Locale;

import javax.inject.Inject;

public class DrariDorApplication extends Application {	
    /** set DrariDor tag for logging */
	public static final String TAG = "DrariDor";  
	
	@Inject ConnectivityManager connectivityManager;
	@Inject AuthenticationManager authenticationManager;	
	@Inject PreferencesManager preferencesManager;
	@Inject DrariDorDataManager drariDorDataManager;
	@Inject TrackDataManager trackDataManager;	
	@Inject ApiClientWrapper apiClient;
	@Inject TaskQueueManager taskQueueManager;
	@Inject LocationMonitor locationMonitor;
	@Inject DrariDorNotificationManager notificationManager;
	@Inject GoogleAnalyticsManager googleAnalyticsManager;
	@Inject RuntimeLoader runtimeLoader;
	@Inject PushManager pushManager;
	@Inject protected Bus bus;
	@Inject protected Gson gson;
	@Inject AlarmManager alarmManager;
	
	/**
	 * In-memory copy of the unit choice. It is seeded from the "units" preference in onCreate and
	 * afterwards changed only through setMetric.
	 */
	private boolean metric;
	private ObjectGraph objectGraph;			
	/**
	 * Holds at most 30 weather entries keyed by string, since LruCache counts each entry as size 1
	 * unless sizeOf is overridden. It is null until onCreate reaches its creation.
	 */
	private LruCache<String, WeatherCacheBean> weatherMemCache;
	/**
	 * Id from Installation, read at the end of onCreate; it is null until then.
	 */
	private String installationId;
		
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i(DrariDorApplication.TAG, "DrariDorApplication onCreate");
		
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
         
    	// set default metric value - check shared preferences
		if(sharedPrefs.contains("units")) {
			// The stored string is compared to "metric" ignoring case, so both "METRIC" and
			// "metric" mean metric and any other value means imperial.
			metric = sharedPrefs.getString("units", "IMPERIAL").equalsIgnoreCase("metric");			
		} else {
			Locale locale = Locale.getDefault();
			
			// default units based on locale
			metric = !locale.getISO3Country().equals("USA");
			
			// Only a default locale whose ISO3 country is "USA" gives imperial. For example, a
			// locale in GBR yields metric and "METRIC" is written back, so the next launch takes
			// the branch above and the preferences screen shows the same value.
			if(metric) {
				sharedPrefs.edit().putString("units", "METRIC").commit();
			} else {
				sharedPrefs.edit().putString("units", "IMPERIAL").commit();
			}
		}
        
		/**
         * Dependency Injection using Dagger
         */           
        Log.d(DrariDorApplication.TAG, "   setting up object graph for injection");
		// Injection has to happen before any @Inject field is used; every line below that touches
		// a manager would otherwise hit null fields.
		objectGraph = ObjectGraph.create(new DrariDorProdModule(this));
        objectGraph.inject(this);        

		Log.i(DrariDorApplication.TAG, "   RuntimeLoader using environment " + runtimeLoader.getEnv());		

        Log.d(DrariDorApplication.TAG, "   starting DrariDorDataManager");
        // The managers are started one after another in this order on the main thread. onTerminate
        // stops the same set, though with the task queue and location monitor swapped.
        drariDorDataManager.start();
	   
	    Log.d(DrariDorApplication.TAG, "   starting TrackDataManager");
        trackDataManager.start();

        Log.d(DrariDorApplication.TAG, "  starting ApiClientWrapper");
        apiClient.start();
        
        Log.d(DrariDorApplication.TAG, "   starting TaskQueueManager");
        taskQueueManager.start();
        
        Log.d(DrariDorApplication.TAG, "  starting LocationMonitor");
        locationMonitor.start();
        
        Log.d(DrariDorApplication.TAG, "  starting GoogleAnalyticsManager");
        googleAnalyticsManager.start();
        
        Log.d(DrariDorApplication.TAG, "  starting PushManager");
        pushManager.start();
		
        Log.d(DrariDorApplication.TAG, "  PreferencesManager establish launchCount");
        // The launch count is bumped on every process start, before the first-launch check below.
        preferencesManager.incrementAppLaunchCount(); 
        
        // check if this is the first launch
        if(preferencesManager.isFirstLaunch()) {
        	Log.d(DrariDorApplication.TAG, "   pref mgr, app loading for the first time");
        	
        	// record app install
    		String applicationId = getString(R.string.facebook_app_id);
    		// On a first launch the install is reported asynchronously, using the app id from
    		// resources.
    		Settings.publishInstallAsync(this, applicationId);
        }
                                  
        // create weather data LRU memory cache - store 30 objects at any given time        
        weatherMemCache = new LruCache<String, WeatherCacheBean>(30);
        
      	// start Crittercism tracking        
        String crittercismAppId = runtimeLoader.getCrittercismAppId();
        // Crash reporting is set up only when the runtime configuration gives a non-null,
        // non-blank id; an empty or whitespace-only id skips it.
        if(crittercismAppId != null && !crittercismAppId.trim().equals("") ) {
        	Crittercism.initialize(getApplicationContext(), crittercismAppId); 
        }
    	        
        // installation id becomes a unique id for repeat customer metric
        installationId = Installation.id(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Drops every cached weather entry to give memory back; the cache object itself stays
		// usable.
		weatherMemCache.evictAll();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.i(DrariDorApplication.TAG, "Application onTerminate");
		drariDorDataManager.stop();
		trackDataManager.stop();
		apiClient.stop();
		locationMonitor.stop();
		taskQueueManager.stop();
		googleAnalyticsManager.stop();
		pushManager.stop();
		weatherMemCache.evictAll();
	}
	
	public AuthenticationManager getAuthenticationManager() {
		return authenticationManager;
	}
	
	public String getInstallationId() {
		return installationId;
	}
	
	public PreferencesManager getPreferencesManager() {
		return preferencesManager;
	}
	
	public Bus getBus() {
		return bus;
	}
	
	public Gson getGson() {
		return gson;
	}
	
	public ObjectGraph getObjectGraph() {
		return objectGraph;
	}
	
	public RuntimeLoader getRuntimeLoader() {
		return runtimeLoader;
	}
	
	public DrariDorDataManager getDrariDorDataManager() {
		return drariDorDataManager;
	}
	
	public TrackDataManager getTrackDataManager() {
		return trackDataManager;
	}
	
	public ApiClientWrapper getApiClient() {
		return apiClient;
	}
	
	public TaskQueueManager getTaskQueueManager() {
		return taskQueueManager;
	}
	
	public LocationMonitor getLocationMonitor() {
		return locationMonitor;
	}
	
	public ConnectivityManager getConnectivityManager() {
		return connectivityManager;
	}
	
	public GoogleAnalyticsManager getGoogleAnalyticsManager() {
		return googleAnalyticsManager;
	}
	
	public AlarmManager getAlarmManager() {
		return alarmManager;
	}
	
	public LruCache<String, WeatherCacheBean> getWeatherMemCache() {
		return weatherMemCache;
	}
	
	public DrariDorNotificationManager getDrariDorNotificationManager() {
		return notificationManager;
	}
	
	public PushManager getPushManager() {
		return pushManager;
	}
	
	public boolean isMetric() {
		return metric;
	}

	public void setMetric(boolean metric) {
		// Changes only the in-memory flag; the stored "units" preference is left as it is.
		this.metric = metric;
	}
	
	public void setShowHiddenOptions(boolean show)
	{
		// The developer-mode flag is kept by PreferencesManager rather than in a field here, so
		// both this setter and the getter below go through it.
		preferencesManager.setSuperSecretDevMode(show);
	}
	
	public boolean isShowHiddenOptions()
	{
		return preferencesManager.isSuperSecretDevMode();
	}
}
