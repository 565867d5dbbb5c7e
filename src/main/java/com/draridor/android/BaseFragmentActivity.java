/*
 * Base for the app's fragment activities. onCreate sets up the app, action bar, fragment manager
 * and a non-cancelable progress dialog. The activity is kept on the Otto bus only between onResume
 * and onPause, so subclass @Subscribe methods miss events while paused. onStart and onStop bracket
 * a Flurry session and send a Google Analytics view hit named by getViewName.
 */
package com.draridor.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.draridor.android.analytics.FlurryManager;

public abstract class BaseFragmentActivity extends SherlockFragmentActivity {

	protected DrariDorApplication app;
	protected ActionBar actionBar;
	protected FragmentManager fragmentManager;
	protected ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (DrariDorApplication) getApplication();

		actionBar = getSupportActionBar();

		fragmentManager = getSupportFragmentManager();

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
		// Dismissing on pause keeps a non-cancelable dialog from staying on screen over a paused
		// activity.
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
	
	/**
	 * Returns true for a null view, null text, or whitespace-only text. For example, "  " trims to
	 * "" and gives true, while " a " gives false.
	 */
	protected boolean isEmpty(TextView t) {
		return !(t != null && t.getText() != null && !t.getText().toString().trim().equals(""));
	}

}
