/*
 * Response holding the three pieces that TrackCreateResponse, TrackAmazonFormResponse and
 * TrackNewResponse carry separately: a TrackCreate, a redirect String and a TrackNew. All three
 * are stored as given and returned by getters; nothing is checked, so any may be null.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;
import com.draridor.model.TrackCreate;
import com.draridor.model.TrackNew;

public class TrackSubmitResponse extends BaseResponse {
	private final TrackCreate trackCreate;
	private final String trackAmazonRedirect;
	private final TrackNew trackNew;
	
	public TrackSubmitResponse(Meta meta, TrackCreate trackCreate,
			String trackAmazonRedirect, TrackNew trackNew) {
		super(meta);
		this.trackCreate = trackCreate;
		this.trackAmazonRedirect = trackAmazonRedirect;
		this.trackNew = trackNew;
	}

	public TrackCreate getTrackCreate() {
		return trackCreate;
	}

	public String getTrackAmazonRedirect() {
		return trackAmazonRedirect;
	}

	public TrackNew getTrackNew() {
		return trackNew;
	}

	@Override
	public String toString() {
		return "TrackSubmitResponse [trackCreate=" + trackCreate
				+ ", trackAmazonRedirect=" + trackAmazonRedirect
				+ ", trackNew=" + trackNew + "]";
	}
}
