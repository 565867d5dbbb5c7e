/*
 * Ties a Google Analytics tracker to the start/stop calls inherited from BaseStartStop. Start
 * creates the tracker only when the ID is not blank; stop and both tracking methods do nothing
 * while the tracker is null.
 */
package com.draridor.android.analytics;

import com.draridor.android.util.BaseStartStop;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class GoogleAnalyticsManager extends BaseStartStop {
	private final GoogleAnalytics ga;
	private final String gaId;
	private Tracker tracker;
	
	public GoogleAnalyticsManager(String gaId, GoogleAnalytics ga) {
		this.ga = ga;
		this.gaId = gaId;
	}

	@Override
	public void start() {
		super.start();
		// A null or whitespace-only ID leaves tracker null, so every later call does nothing.
		if (gaId != null && !gaId.trim().equals("")) {
			tracker = ga.getTracker(gaId);
		    ga.setDefaultTracker(tracker);
		    GAServiceManager.getInstance().setDispatchPeriod(60);
		    tracker.setStartSession(true);
		}
	}

	@Override
	public void stop() {
		super.stop();
		if (tracker != null) {
			tracker.close();
		}
	}

	public void trackView(String page) {
		if (tracker != null) {
			tracker.trackView(page);
		}
	}
	
	public void trackEvent(String category, String action, String label) {
		if (tracker != null) {
			tracker.trackEvent(category, action, label, null);
		}
	}

}
