/*
 * Extends SyncRecord with a mountain's name and coordinates. id and updated_at are passed to the
 * superclass constructor, and the three added fields are final.
 */
package com.draridor.model;

/**
 * A sync record that also carries the mountain's name and position.
 */
public class SyncMountainRecord extends SyncRecord {
	private final String name;
	private final float latitude;
	private final float longitude;

	public SyncMountainRecord(String id, String updated_at, String name, float latitude, float longitude) {
		super(id, updated_at);
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		// id and updated_at are read directly, so SyncRecord must expose those fields to this
		// subclass.
		return "SyncMountainRecord [id=" + id + ", name=" + name + ", latitude=" + latitude
				+ ", longitude=" + longitude + ", updated_at=" + updated_at + "]";
	}
}
