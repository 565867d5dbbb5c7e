/*
 * Response carrying one TrackNew record with its Meta; the record is set once and only read, and
 * toString delegates to TrackNew's field listing.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;
import com.draridor.model.TrackNew;

public class TrackNewResponse extends BaseResponse {
	private final TrackNew trackNew;

	public TrackNewResponse(Meta meta, TrackNew trackNew) {
		super(meta);
		this.trackNew = trackNew;
	}

	public TrackNew getTrackNew() {
		return trackNew;
	}

	@Override
	public String toString() {
		return "TrackNewResponse [trackNew=" + trackNew + "]";
	}
}
