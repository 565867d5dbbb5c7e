/*
 * Stand-in for Google Analytics for Android SDK v2's Tracker (not served): logs each view and
 * event hit through android.util.Log and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private final String trackingId;
	private boolean startSession;
	private boolean closed;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public String getTrackingId() {
		return trackingId;
	}

	/**
	 * The next hit starts a new session.
	 */
	public void setStartSession(boolean startSession) {
		this.startSession = startSession;
	}

	public void trackView(String appScreen) {
		hit("view " + appScreen);
	}

	public void trackEvent(String category, String action, String label, Long value) {
		hit("event " + category + "/" + action + "/" + label + (value == null ? "" : "/" + value));
	}

	public void close() {
		closed = true;
		Log.d(GoogleAnalytics.TAG, trackingId + " closed");
	}

	private void hit(String what) {
		if (closed) {
			Log.d(GoogleAnalytics.TAG, trackingId + " closed, dropped " + what);
			return;
		}
		Log.i(GoogleAnalytics.TAG, trackingId + (startSession ? " (new session) " : " ") + what);
		startSession = false;
	}
}
