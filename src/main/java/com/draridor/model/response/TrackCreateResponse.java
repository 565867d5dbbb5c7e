/*
 * Response combining a TrackCreate, with its action and S3 form fields, and a TrackNew record.
 * Both references are stored as given and either may be null; toString nests each one's own
 * toString.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;
import com.draridor.model.TrackCreate;
import com.draridor.model.TrackNew;

public class TrackCreateResponse extends BaseResponse {
	private final TrackCreate trackCreate;
	private final TrackNew trackNew;

	public TrackCreateResponse(Meta meta, TrackCreate trackCreate,
			TrackNew trackNew) {
		super(meta);
		this.trackCreate = trackCreate;
		this.trackNew = trackNew;
	}

	public TrackCreate getTrackCreate() {
		return trackCreate;
	}

	public TrackNew getTrackNew() {
		return trackNew;
	}

	@Override
	public String toString() {
		return "TrackCreateResponse [trackCreate=" + trackCreate
				+ ", trackNew=" + trackNew + "]";
	}
}
