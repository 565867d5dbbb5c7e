/*
 * Registration response carrying the same Meta, Permissions and User as LoginResponse through
 * LoginRegisterResponse.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;
import com.draridor.model.Permissions;
import com.draridor.model.User;

public class RegisterResponse extends LoginRegisterResponse{
	public RegisterResponse(Meta meta, Permissions permissions, User user) {
		super(meta, permissions, user);
	}
}
