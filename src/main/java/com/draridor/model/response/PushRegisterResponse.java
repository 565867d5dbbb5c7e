/*
 * Push-registration response with no content beyond the Meta passed to BaseResponse.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;

public class PushRegisterResponse extends BaseResponse {
	public PushRegisterResponse(Meta meta) {
		super(meta);
	}
}
