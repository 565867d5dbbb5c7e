package com.draridor.track.util;

import com.draridor.track.model.TrackEvent;
import com.draridor.track.model.TrackEventType;

import java.util.Set;

/**
 * Sums the lift and run events of a track.
 */
public final class TrackEventsCumulativeStatsUtil {

	private TrackEventsCumulativeStatsUtil() {}

	/**
	 * Times are stop minus start of each event in milliseconds; other event types are skipped. A
	 * null set gives all zeros.
	 */
	public static TrackEventsCumulativeStats parse(Set<TrackEvent> events) {
		TrackEventsCumulativeStats stats = new TrackEventsCumulativeStats();
		if (events == null) {
			return stats;
		}
		for (TrackEvent event : events) {
			long time = event.getStopTime() - event.getStartTime();
			if (event.getTrackEventType() == TrackEventType.SKI_LIFT) {
				stats.numLifts++;
				stats.totalTimeLifts += time;
				stats.totalDistanceLifts += event.getTotalDistance();
			} else if (event.getTrackEventType() == TrackEventType.SKI_RUN) {
				stats.numRuns++;
				stats.totalTimeRuns += time;
				stats.totalDistanceRuns += event.getTotalDistance();
			}
		}
		return stats;
	}

	public static class TrackEventsCumulativeStats {
		public long totalTimeLifts, totalTimeRuns;
		public double totalDistanceLifts, totalDistanceRuns;
		public long numLifts, numRuns;
	}
}
