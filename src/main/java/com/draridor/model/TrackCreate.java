/*
 * Pairs an action String with the TrackS3Form fields that go with it; both are set once, and
 * toString nests the form's own toString.
 */
package com.draridor.model;

public class TrackCreate {
	private final String action;
	private final TrackS3Form form;
	
	public TrackCreate(String action, TrackS3Form form) {
		super();
		this.action = action;
		this.form = form;
	}

	public String getAction() {
		return action;
	}

	public TrackS3Form getForm() {
		return form;
	}

	@Override
	public String toString() {
		return "TrackCreate [action=" + action + ", form=" + form + "]";
	}
}
