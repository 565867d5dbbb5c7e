/*
 * Sync record that adds a change String to the id and updated_at kept by SyncRecord; all three are
 * fixed at construction.
 */
package com.draridor.model;

public class SyncChangeRecord extends SyncRecord{
	private final String change;

	public SyncChangeRecord(String id, String updated_at, String change) {
		super(id, updated_at);
		this.change = change;
	}

	public String getChange() {
		return change;
	}

	@Override
	public String toString() {
		return "SyncChangeRecord [change=" + change + ", id=" + id
				+ ", updated_at=" + updated_at + "]";
	}
}
