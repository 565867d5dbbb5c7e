/*
 * Static helpers around the Flurry agent. The class initializer sets coarse, low-power location
 * criteria and a one-minute session continuation once, before the first session call.
 */
package com.draridor.android.analytics;

import android.content.Context;
import android.location.Criteria;

import com.flurry.android.FlurryAgent;

public final class FlurryManager {
	private static final Criteria CRITERIA = new Criteria();
	static {
		CRITERIA.setAccuracy(Criteria.ACCURACY_COARSE);
		CRITERIA.setPowerRequirement(Criteria.POWER_LOW);
		FlurryAgent.setLocationCriteria(CRITERIA);
		FlurryAgent.setContinueSessionMillis(1000 * 60); // 1 minute
	}

	private FlurryManager() {}
	
	public static void startSession(Context context, String flurryKey) {
		// A null or empty key skips the session start entirely.
		if (flurryKey != null && !flurryKey.equals("")) {
			FlurryAgent.onStartSession(context, flurryKey);
		}
	}
	
	public static void endSession(Context context) {
		FlurryAgent.onEndSession(context);
	}
}
