package com.draridor.track.internal.json.model;

/**
 * About the track file itself: its format version, when it was created and, optionally, when it
 * was updated and what wrote it. Dates are RFC 3339 strings.
 */
public class Metadata {

	private final String format_version;
	private final String created_at;
	private final String updated_at;
	private final String source;

	public Metadata(String format_version, String created_at, String updated_at, String source) {
		this.format_version = format_version;
		this.created_at     = created_at;
		this.updated_at     = updated_at;
		this.source         = source;
	}

	@Override
	public String toString() {
		return "Metadata [format_version=" + format_version + ", created_at=" + created_at + ", updated_at="
				+ updated_at + ", source=" + source + "]";
	}
}
