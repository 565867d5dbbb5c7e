/*
 * Base for the app's list activities, with the same lifecycle wiring as the fragment activity
 * base: a bus subscription only while resumed, a Flurry session and an Analytics view hit from
 * onStart and onStop, and a non-cancelable progress dialog. The action bar shows the logo instead
 * of a title.
 */
package com.draridor.android;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.draridor.android.analytics.FlurryManager;

public abstract class BaseListActivity extends SherlockListActivity {

	protected DrariDorApplication app;
	protected ActionBar actionBar;
	protected ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (DrariDorApplication) getApplication();

		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setLogo(R.drawable.logo);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.getBus().register(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing on pause keeps a dialog that cannot be cancelled from staying over a paused
		// screen.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		app.getBus().unregister(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// start Flurry session and track the view in Google Analytics
		String flurryId = app.getRuntimeLoader().getFlurryAppId();
		FlurryManager.startSession(this, flurryId);
		app.getGoogleAnalyticsManager().trackView(getViewName());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.endSession(this);
	}

	protected abstract String getViewName();

}
