/*
 * Sync result split into three lists of SyncMountainRecord: new, updated and deleted mountains.
 * Each list is stored and returned by reference with no null check, so any of them is null if null
 * was passed in.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;
import com.draridor.model.SyncMountainRecord;

import java.util.List;

public class MountainSyncResponse extends BaseResponse{
	private final List<SyncMountainRecord> new_mountains;
	private final List<SyncMountainRecord> updated_mountains;
	private final List<SyncMountainRecord> deleted_mountains;
	
	public MountainSyncResponse(Meta meta,
			List<SyncMountainRecord> new_mountains,
			List<SyncMountainRecord> updated_mountains,
			List<SyncMountainRecord> deleted_mountains) {
		super(meta);
		this.new_mountains = new_mountains;
		this.updated_mountains = updated_mountains;
		this.deleted_mountains = deleted_mountains;
	}

	public List<SyncMountainRecord> getNew_mountains() {
		return new_mountains;
	}

	public List<SyncMountainRecord> getUpdated_mountains() {
		return updated_mountains;
	}

	public List<SyncMountainRecord> getDeleted_mountains() {
		return deleted_mountains;
	}

	/**
	 * Prints the three lists in the same order the constructor takes them.
	 */
	@Override
	public String toString() {
		return "MountainSyncResponse [new_mountains=" + new_mountains
				+ ", updated_mountains=" + updated_mountains
				+ ", deleted_mountains=" + deleted_mountains + "]";
	}
}
