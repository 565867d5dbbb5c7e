/*
 * Logout response carrying only the Meta passed to BaseResponse.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;

public class LogoutResponse extends BaseResponse {
	public LogoutResponse(Meta meta) {
		super(meta);
	}
}
