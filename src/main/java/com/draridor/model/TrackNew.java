/*
 * Immutable track record: a numeric id plus nine String fields for device and hash identifiers,
 * etag, owner, mountain, status, source and timestamps. The constructor stores each argument
 * unchanged and the getters return them; nothing is parsed, so created_at and updated_at stay as
 * the text supplied.
 */
package com.draridor.model;

public class TrackNew {
	/**
	 * id is the only primitive field, so unlike the Strings it can never be null, and toString
	 * prints it as a number.
	 */
	private final int id;
	private final String device_track_id;
	private final String track_hash;
    private final String etag;
    private final String user_id;
    private final String mountain_id;
    private final String status;
    private final String source;
    private final String created_at;
    private final String updated_at;
    
	public TrackNew(int id, String device_track_id, String track_hash,
			String etag, String user_id, String mountain_id, String status,
			String source, String created_at, String updated_at) {
		super();
		this.id = id;
		this.device_track_id = device_track_id;
		this.track_hash = track_hash;
		this.etag = etag;
		this.user_id = user_id;
		this.mountain_id = mountain_id;
		this.status = status;
		this.source = source;
		this.created_at = created_at;
		this.updated_at = updated_at;
	}
	public int getId() {
		return id;
	}
	public String getDevice_track_id() {
		return device_track_id;
	}
	public String getTrack_hash() {
		return track_hash;
	}
	public String getEtag() {
		return etag;
	}
	public String getUser_id() {
		return user_id;
	}
	public String getMountain_id() {
		return mountain_id;
	}
	public String getStatus() {
		return status;
	}
	public String getSource() {
		return source;
	}
	public String getCreated_at() {
		return created_at;
	}
	public String getUpdated_at() {
		return updated_at;
	}

	/**
	 * Lists all ten fields in declaration order; a null String appears as the word null.
	 */
	@Override
	public String toString() {
		return "TrackNew [id=" + id + ", device_track_id=" + device_track_id
				+ ", track_hash=" + track_hash + ", etag=" + etag
				+ ", user_id=" + user_id + ", mountain_id=" + mountain_id
				+ ", status=" + status + ", source=" + source + ", created_at="
				+ created_at + ", updated_at=" + updated_at + "]";
	}
}
