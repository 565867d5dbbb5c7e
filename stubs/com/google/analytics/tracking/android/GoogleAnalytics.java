/*
 * Stand-in for Google Analytics for Android SDK v2's GoogleAnalytics (not served): hands out
 * trackers that log their hits through android.util.Log and send nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

	static final String TAG = "GAStandIn";

	private static GoogleAnalytics instance;

	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
	private Tracker defaultTracker;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/**
	 * One tracker per tracking id.
	 */
	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}

	public synchronized void setDefaultTracker(Tracker tracker) {
		Log.d(TAG, "default tracker " + (tracker == null ? null : tracker.getTrackingId()));
		this.defaultTracker = tracker;
	}

	public synchronized Tracker getDefaultTracker() {
		return defaultTracker;
	}
}
