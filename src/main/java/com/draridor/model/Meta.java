package com.draridor.model;

import java.io.Serializable;

/**
 * Envelope data of a response; the server's timestamp is opaque and sent back as last_sync_time.
 */
public class Meta implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String timestamp;

	public Meta(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "Meta [timestamp=" + timestamp + "]";
	}
}
