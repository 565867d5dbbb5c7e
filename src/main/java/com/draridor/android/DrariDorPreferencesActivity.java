/*
 * Shows the preference screen defined in XML and keeps it in step with the application. Changing
 * the units list updates its summary and the application's in-memory metric flag, while the two
 * powder-notification checkboxes only log changes. The favorites checkbox is disabled for a user
 * who is not logged in, and onResume refreshes the units summary from the stored value.
 */
package com.draridor.android;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class DrariDorPreferencesActivity extends PreferenceActivity {
	private ListPreference units;
	private CheckBoxPreference powderNotificationsNearby;
	private CheckBoxPreference powderNotificationsFavorites;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
        addPreferencesFromResource(R.xml.preferences);
        
        final DrariDorApplication app = (DrariDorApplication)getApplication();
        
        // The keys must match the preferences XML and the types must agree; otherwise the casts
        // fail or the listener calls below hit null.
        units = (ListPreference)getPreferenceScreen().findPreference("units");
        powderNotificationsNearby = (CheckBoxPreference)getPreferenceScreen().findPreference("powder_notifications_nearby");
        powderNotificationsFavorites = (CheckBoxPreference)getPreferenceScreen().findPreference("powder_notifications_favorites");
        
        // units pref listener for updating summary
        units.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				Log.d(DrariDorApplication.TAG, "units pref changed:" + newValue.toString());
				
				// Returning true lets the new value be stored. The summary shows the raw stored
				// value, such as "METRIC", and the flag is set by the same case-insensitive check
				// the application uses at startup.
				pref.setSummary(newValue.toString());
				
				app.setMetric(newValue.toString().equalsIgnoreCase("metric"));
				
				return true;
			}});    
        
        // powder notifications near me pref listener  
        powderNotificationsNearby.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				Log.d(DrariDorApplication.TAG, "powder notifications nearby pref changed:" + newValue.toString());
				
				return true;
			}});        
        
        // powder notifications favorites pref listener  
        powderNotificationsFavorites.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				Log.d(DrariDorApplication.TAG, "powder notifications favorites pref changed:" + newValue.toString());
				
				return true;
			}});        
        
        // make powder alerts for favorites pref not selectable by default - requires account login
        if(!app.getAuthenticationManager().isLoggedIn()) {
        	// Login is checked only once here, so logging in while this screen is open does not
        	// enable the box until the screen is created again.
        	powderNotificationsFavorites.setEnabled(false);
        }
	}
			
	@Override
	protected void onResume() {
		super.onResume();
		   
   	    // Shows the saved units value, falling back to the imperial label text when no "units"
   	    // entry is stored.
   	    units.setSummary(getPreferenceScreen().getSharedPreferences().getString("units", 
	   			 getString(R.string.label_imperial) ));
	}

}
