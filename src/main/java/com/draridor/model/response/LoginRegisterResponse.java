/*
 * Abstract base for responses that carry a Permissions record and a User along with the Meta
 * passed to BaseResponse; the login, register and Facebook variants only pass these three through
 * its constructor.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;
import com.draridor.model.Permissions;
import com.draridor.model.User;

public abstract class LoginRegisterResponse extends BaseResponse {
	private final Permissions permissions;
	private final User user;
	
	public LoginRegisterResponse(Meta meta, Permissions permissions, User user) {
		super(meta);
		this.permissions = permissions;
		this.user = user;
	}

	public Permissions getPermissions() {
		return permissions;
	}
	public User getUser() {
		return user;
	}

	@Override
	public String toString() {
		return "LoginRegisterResponse [permissions=" + permissions + ", user="
				+ user + "]";
	}
}
