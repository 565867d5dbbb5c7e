/*
 * Wraps a list of SyncChangeRecord changes in the same shape as MountainFavsSyncRequest; the list
 * reference is stored and returned as is, not copied.
 */
package com.draridor.model.request;

import com.draridor.model.SyncChangeRecord;

import java.util.List;

public class TrackSyncRequest {
	private final List<SyncChangeRecord> changes;

	public TrackSyncRequest(List<SyncChangeRecord> changes) {
		super();
		this.changes = changes;
	}

	public List<SyncChangeRecord> getChanges() {
		return changes;
	}

	@Override
	public String toString() {
		return "TrackSyncRequest [changes=" + changes + "]";
	}
}
