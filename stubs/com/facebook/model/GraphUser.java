/*
 * Stand-in for the Facebook SDK's GraphUser (com.facebook.model, not served as a jar): the
 * Facebook account the stand-in me request answers with.
 */
package com.facebook.model;

public class GraphUser {

	private final String id;

	public GraphUser(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return "GraphUser{id=" + id + "}";
	}
}
