package com.draridor.android.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.draridor.android.util.DrariDorConstants.AuthTypes;
import com.draridor.android.util.DrariDorConstants.PreferenceKeys;
import com.draridor.model.Permissions;
import com.draridor.model.User;
import com.facebook.Session;

/**
 * The signed-in session, kept in the default shared preferences under PreferenceKeys.USER_*: the
 * user id (a decimal string), the API auth token and its expiry, the account's names, email and
 * Facebook id, and how the user signed in (AuthTypes). Signed in means an id and a token are held;
 * signed out, the user id reads as "".
 */
public class AuthenticationManager {

	private static final String USER_FACEBOOK_ACCESS_TOKEN_KEY = "USER_FACEBOOK_ACCESS_TOKEN";
	private static final String USER_FACEBOOK_EXPIRES_KEY = "USER_FACEBOOK_EXPIRES";

	private static final String[] SESSION_KEYS = {
		PreferenceKeys.USER_USERNAME_KEY, PreferenceKeys.USER_PASSWORD_KEY, PreferenceKeys.USER_FIRST_NAME_KEY,
		PreferenceKeys.USER_LAST_NAME_KEY, PreferenceKeys.USER_EMAIL_KEY, PreferenceKeys.USER_PRO_KEY,
		PreferenceKeys.USER_ID_KEY, PreferenceKeys.USER_AUTH_TOKEN_KEY, PreferenceKeys.USER_AUTH_EXPIRES_KEY,
		PreferenceKeys.USER_FACEBOOK_ID_KEY, USER_FACEBOOK_ACCESS_TOKEN_KEY, USER_FACEBOOK_EXPIRES_KEY
	};

	private final Context context;
	private final SharedPreferences prefs;

	public AuthenticationManager(Context context, SharedPreferences prefs) {
		this.context = context;
		this.prefs = prefs;
	}

	public String getUserId() {
		return prefs.getString(PreferenceKeys.USER_ID_KEY, "");
	}

	public String getAuthToken() {
		return prefs.getString(PreferenceKeys.USER_AUTH_TOKEN_KEY, null);
	}

	public boolean isLoggedIn() {
		return !isEmpty(getUserId()) && !isEmpty(getAuthToken());
	}

	/**
	 * Stores a session from an email and password sign-in or a registration.
	 */
	public void storeNativeAuthInfo(User user, Permissions permissions, String password) {
		SharedPreferences.Editor editor = sessionEditor(user, permissions);
		editor.putString(PreferenceKeys.USER_PASSWORD_KEY, password);
		editor.putString(PreferenceKeys.USER_AUTH_TYPE_KEY, AuthTypes.ALL_SNOW_AUTH);
		editor.commit();
	}

	/**
	 * Stores a session from a Facebook sign-in, with Facebook's access token and its expiry.
	 */
	public void storeFacebookAuthInfo(User user, Permissions permissions, String accessToken, String expiresOn) {
		SharedPreferences.Editor editor = sessionEditor(user, permissions);
		editor.putString(USER_FACEBOOK_ACCESS_TOKEN_KEY, accessToken);
		editor.putString(USER_FACEBOOK_EXPIRES_KEY, expiresOn);
		editor.putString(PreferenceKeys.USER_AUTH_TYPE_KEY, AuthTypes.FACEBOOK_AUTH);
		editor.commit();
	}

	/**
	 * Forgets the session and ends Facebook's, clearing its cached token so that no later start
	 * signs the user back in; isLoggedIn is false afterwards.
	 */
	public void logout() {
		Session facebookSession = Session.getActiveSession();
		if (facebookSession == null) {
			facebookSession = new Session(context);
			Session.setActiveSession(facebookSession);
		}
		if (!facebookSession.isClosed()) {
			facebookSession.closeAndClearTokenInformation();
		}
		SharedPreferences.Editor editor = clearedEditor();
		editor.putString(PreferenceKeys.USER_AUTH_TYPE_KEY, AuthTypes.NO_AUTH);
		editor.commit();
	}

	/**
	 * A fresh session: earlier values are removed first, so nothing of a previous user stays. The
	 * account comes from the user, the token and its expiry from the permissions.
	 */
	private SharedPreferences.Editor sessionEditor(User user, Permissions permissions) {
		SharedPreferences.Editor editor = clearedEditor();
		editor.putString(PreferenceKeys.USER_ID_KEY, user.getId() != null ? user.getId() : permissions.getId());
		editor.putString(PreferenceKeys.USER_AUTH_TOKEN_KEY, permissions.getToken());
		editor.putString(PreferenceKeys.USER_AUTH_EXPIRES_KEY, permissions.getExpires());
		editor.putString(PreferenceKeys.USER_USERNAME_KEY, user.getEmail());
		editor.putString(PreferenceKeys.USER_EMAIL_KEY, user.getEmail());
		editor.putString(PreferenceKeys.USER_FIRST_NAME_KEY, user.getFirst_name());
		editor.putString(PreferenceKeys.USER_LAST_NAME_KEY, user.getLast_name());
		editor.putString(PreferenceKeys.USER_FACEBOOK_ID_KEY, permissions.getFacebook_id());
		return editor;
	}

	/** An editor that removes every session value. */
	private SharedPreferences.Editor clearedEditor() {
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : SESSION_KEYS) {
			editor.remove(key);
		}
		return editor;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
