/*
 * Splash screen that sends the user to HomeActivity when logged in or to AuthPromptActivity when
 * not, after a short pause. When launched from one of two powder push notifications, it first logs
 * the open to Flurry and Google Analytics. A logged-in user then goes straight home with the push
 * content passed along, and anyone else takes the same delayed check.
 */
package com.draridor.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;

public class StartActivity extends BaseFragmentActivity {
	
	/**
	 * Pause in milliseconds before the navigation decision is made.
	 */
	private static final long SLEEP_MILLIS = 1200;

	private DrariDorApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
		
		setContentView(R.layout.activity_start);
		
		app = (DrariDorApplication) getApplication();
		
		// handle push launch
		
		String launchSource = getIntent().getStringExtra("com.draridor.android.LAUNCH_SOURCE");
		// Any other launch source falls through to the ordinary delayed check.
		if (launchSource != null) {
			if (launchSource.equals("com.draridor.android.POWDER_PUSH_FAVORITES")) {
				FlurryAgent.logEvent("PushPowderFavoritesClicked");
				app.getGoogleAnalyticsManager().trackEvent("PUSH_NOTIFICATION", "PushOpen", "PushPowderFavorites");
				goToHome();
				// Returning here keeps a second navigation task from starting.
				return;
			} else if (launchSource.equals("com.draridor.android.POWDER_PUSH_NEARBY")) {
				FlurryAgent.logEvent("PushPowderNearbyClicked");
				app.getGoogleAnalyticsManager().trackEvent("PUSH_NOTIFICATION", "PushOpen", "PushPowderNearby");
				goToHome();
				return;
			}
		}

		new CheckAuthAndNavigateTask().execute();

	}
	
	private void goToHome() {
		if (app.getAuthenticationManager().isLoggedIn()) {
			Intent mountainIntent = new Intent(this, HomeActivity.class);
			String launchContent = getIntent().getStringExtra("com.draridor.android.LAUNCH_CONTENT");
			if (launchContent != null) {
				// The push content is forwarded unchanged under the same extra key.
				mountainIntent.putExtra("com.draridor.android.LAUNCH_CONTENT", launchContent);
			}
			startActivity(mountainIntent);
			finish();
		} else {
			// A push opened while logged out takes the ordinary delayed path, which leads to
			// AuthPromptActivity.
			new CheckAuthAndNavigateTask().execute();
		}

	}
	
	@Override
	protected String getViewName() {
		return "Start";
	}
	
	/**
	 * The background step only sleeps; the login check runs in onPostExecute on the UI thread, and
	 * finish takes the splash off the back stack.
	 */
	private class CheckAuthAndNavigateTask extends AsyncTask<String, Void, Object> {
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Object doInBackground(String... args) {
			SystemClock.sleep(SLEEP_MILLIS);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			if (app.getAuthenticationManager().isLoggedIn()) {
				startActivity(new Intent(StartActivity.this, HomeActivity.class));
			} else {
				startActivity(new Intent(StartActivity.this, AuthPromptActivity.class));
			}
			finish();
		}
	}
	
}
