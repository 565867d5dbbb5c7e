package com.draridor.android.event;

import com.draridor.model.Mountain;

/**
 * Posted on the app bus when a mountain is tapped in a list; the host opens its detail screen.
 */
public class MountainSelectedEvent {

	private final Mountain mountain;

	public MountainSelectedEvent(Mountain mountain) {
		this.mountain = mountain;
	}

	public Mountain getMountain() {
		return mountain;
	}

	@Override
	public String toString() {
		return "MountainSelectedEvent [mountain=" + mountain + "]";
	}
}
