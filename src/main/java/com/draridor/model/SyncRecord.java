/*
 * Base for sync entries: an id and an updated_at String, both protected so subclasses such as
 * SyncChangeRecord can print them directly.
 */
package com.draridor.model;

public class SyncRecord {
	protected final String id;
	protected final String updated_at;
	
	public SyncRecord(String id, String updated_at) {
		super();
		this.id = id;
		this.updated_at = updated_at;
	}
	public String getId() {
		return id;
	}
	public String getUpdated_at() {
		return updated_at;
	}
}
