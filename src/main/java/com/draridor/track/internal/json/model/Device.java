/*
 * Immutable holder for the device model, system and os strings of a track's JSON form. The
 * constructor stores each value as passed, with no checks, so any of them may be null.
 */
package com.draridor.track.internal.json.model;

public class Device {

	private final String model;
	private final String system;
	private final String os;
	
	public Device(String model, String system, String os) {
		this.model  = model;
		this.system = system;
		this.os     = os;
	}

	public String getModel() {
		return model;
	}

	public String getSystem() {
		return system;
	}

	public String getOs() {
		return os;
	}

	@Override
	public String toString() {
		return "Device [model=" + model + ", system=" + system + ", os=" + os + "]";
	}
}
