/*
 * Response carrying one Profile along with the Meta passed to BaseResponse; the Profile is set
 * once and only read.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;
import com.draridor.model.Profile;

public class ProfileResponse extends BaseResponse{
	private final Profile profile;
	
	public ProfileResponse(Meta meta, Profile profile) {
		super(meta);
		this.profile = profile;
	}

	public Profile getProfile() {
		return profile;
	}
}
