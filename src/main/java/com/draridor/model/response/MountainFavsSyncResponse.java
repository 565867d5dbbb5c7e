/*
 * Response carrying a list of SyncChangeRecord updates with its Meta; the list is stored and
 * returned without copying or wrapping.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;
import com.draridor.model.SyncChangeRecord;

import java.util.List;

public class MountainFavsSyncResponse extends BaseResponse{
	private final List<SyncChangeRecord> updates;

	public MountainFavsSyncResponse(Meta meta, List<SyncChangeRecord> updates) {
		super(meta);
		this.updates = updates;
	}

	public List<SyncChangeRecord> getUpdates() {
		return updates;
	}

	@Override
	public String toString() {
		return "MountainFavsSyncResponse [updates=" + updates + "]";
	}
}
