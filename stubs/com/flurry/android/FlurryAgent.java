/*
 * Stand-in for the Flurry Analytics SDK's FlurryAgent (not served): logs sessions and events
 * through android.util.Log and sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.location.Criteria;
import android.util.Log;

/**
 * Counts open session contexts and only prints the continue window and location criteria, whereas
 * the Flurry SDK uses them to time sessions and read the device's location.
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryStandIn";

	private static Criteria locationCriteria;
	private static long continueSessionMillis = 10000;
	private static int sessionContexts;

	private FlurryAgent() {
	}

	public static synchronized void setLocationCriteria(Criteria criteria) {
		locationCriteria = criteria;
	}

	public static synchronized void setContinueSessionMillis(long millis) {
		continueSessionMillis = millis;
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sessionContexts++;
		Log.i(TAG, "session start " + apiKey + " from " + context.getClass().getSimpleName() + " (open: "
				+ sessionContexts + ", continue window " + continueSessionMillis + " ms, location "
				+ (locationCriteria == null ? "off" : "accuracy " + locationCriteria.getAccuracy()) + ")");
	}

	public static synchronized void onEndSession(Context context) {
		if (sessionContexts > 0) {
			sessionContexts--;
		}
		Log.i(TAG, "session end from " + context.getClass().getSimpleName() + " (open: " + sessionContexts + ")");
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}
}
