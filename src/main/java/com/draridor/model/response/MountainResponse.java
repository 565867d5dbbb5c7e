/*
 * Response carrying one Mountain along with the Meta passed to BaseResponse; both are fixed at
 * construction.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;
import com.draridor.model.Mountain;

public class MountainResponse extends BaseResponse {
	private final Mountain mountain;
	
	public MountainResponse(Meta meta, Mountain mountain) {
		super(meta);
		this.mountain = mountain;
	}

	public Mountain getMountain() {
		return mountain;
	}
}
