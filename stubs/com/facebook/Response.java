/*
 * Stand-in for the Facebook SDK's Response (com.facebook, not served as a jar): the outcome of a
 * stand-in Request; the error is a message, null on success.
 */
package com.facebook;

public class Response {

	private final String error;

	Response(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}

	@Override
	public String toString() {
		return "Response{error=" + error + "}";
	}
}
