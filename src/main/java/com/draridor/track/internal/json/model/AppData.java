package com.draridor.track.internal.json.model;

/**
 * The recording app's version, serialized as the track JSON's app_data.
 */
public class AppData {

	private final String version;

	public AppData(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "AppData [version=" + version + "]";
	}
}
