/*
 * Push-unregistration response; like PushRegisterResponse it holds only Meta.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;

public class PushUnregisterResponse extends BaseResponse  {
	public PushUnregisterResponse(Meta meta) {
		super(meta);
	}
}
