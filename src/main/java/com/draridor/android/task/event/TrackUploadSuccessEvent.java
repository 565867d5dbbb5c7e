package com.draridor.android.task.event;

/**
 * Event for a successful track upload response
 */
public class TrackUploadSuccessEvent {
	
	/**
	 * Carries no fields; only its type tells subscribers that an upload succeeded.
	 */
	public TrackUploadSuccessEvent() {
	}
}
