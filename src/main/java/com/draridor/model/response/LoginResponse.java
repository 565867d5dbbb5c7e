/*
 * Login response, identical in content to LoginRegisterResponse, whose constructor receives all
 * three values.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;
import com.draridor.model.Permissions;
import com.draridor.model.User;

public class LoginResponse extends LoginRegisterResponse {
	public LoginResponse(Meta meta, Permissions permissions, User user) {
		super(meta, permissions, user);
	}
}
