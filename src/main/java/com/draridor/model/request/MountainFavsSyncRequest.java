/*
 * Wraps a list of SyncChangeRecord changes; the list is kept by reference, so later edits to it by
 * the caller show up here.
 */
package com.draridor.model.request;

import com.draridor.model.SyncChangeRecord;

import java.util.List;

public class MountainFavsSyncRequest {
	private final List<SyncChangeRecord> changes;

	public MountainFavsSyncRequest(List<SyncChangeRecord> changes) {
		super();
		this.changes = changes;
	}

	public List<SyncChangeRecord> getChanges() {
		return changes;
	}

	@Override
	public String toString() {
		return "MountainFavsSyncRequest [changes=" + changes + "]";
	}
}
