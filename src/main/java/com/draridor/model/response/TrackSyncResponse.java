/*
 * Same shape as MountainFavsSyncResponse: a list of SyncChangeRecord updates with its Meta, stored
 * and handed back as is, so callers share the list with whoever built the response.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;
import com.draridor.model.SyncChangeRecord;

import java.util.List;

public class TrackSyncResponse extends BaseResponse{
	private final List<SyncChangeRecord> updates;

	public TrackSyncResponse(Meta meta, List<SyncChangeRecord> updates) {
		super(meta);
		this.updates = updates;
	}

	public List<SyncChangeRecord> getUpdates() {
		return updates;
	}

	@Override
	public String toString() {
		return "TrackSyncResponse [updates=" + updates + "]";
	}
}
