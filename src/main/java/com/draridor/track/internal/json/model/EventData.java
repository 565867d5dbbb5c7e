package com.draridor.track.internal.json.model;

/**
 * The data block of an event entry in the track JSON; it holds the event's stats.
 */
public class EventData {

	private Stats stats;

	public EventData() {
	}

	public Stats getStats() {
		return stats;
	}

	public void setStats(Stats stats) {
		this.stats = stats;
	}

	@Override
	public String toString() {
		return "EventData [stats=" + stats + "]";
	}
}
