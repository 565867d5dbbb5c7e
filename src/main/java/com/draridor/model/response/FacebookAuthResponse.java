/*
 * Facebook authentication response that adds nothing to LoginRegisterResponse and only forwards
 * meta, permissions and user.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;
import com.draridor.model.Permissions;
import com.draridor.model.User;

public class FacebookAuthResponse extends LoginRegisterResponse {
	public FacebookAuthResponse(Meta meta, Permissions permissions, User user) {
		super(meta, permissions, user);
	}
}
