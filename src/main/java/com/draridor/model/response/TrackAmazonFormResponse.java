/*
 * Response carrying a single redirect String with its Meta; the value is kept as raw text and is
 * neither parsed nor checked.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;

public class TrackAmazonFormResponse extends BaseResponse {
	private final String redirect;

	public TrackAmazonFormResponse(Meta meta, String redirect) {
		super(meta);
		this.redirect = redirect;
	}

	public String getRedirect() {
		return redirect;
	}

	@Override
	public String toString() {
		return "TrackAmazonFormResponse [redirect=" + redirect + "]";
	}
}
