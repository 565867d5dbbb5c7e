/*
 * Stand-in for Google Analytics for Android SDK v2's GAServiceManager (not served): keeps the
 * dispatch period; there is nothing to dispatch, since the stand-in trackers only log.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {

	private static GAServiceManager instance;

	private int dispatchPeriod;

	private GAServiceManager() {
	}

	public static synchronized GAServiceManager getInstance() {
		if (instance == null) {
			instance = new GAServiceManager();
		}
		return instance;
	}

	public synchronized void setDispatchPeriod(int dispatchPeriodInSeconds) {
		this.dispatchPeriod = dispatchPeriodInSeconds;
		Log.d(GoogleAnalytics.TAG, "dispatch period " + dispatchPeriod + " s");
	}
}
