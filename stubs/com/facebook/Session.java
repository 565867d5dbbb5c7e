/*
 * Stand-in for the Facebook SDK's Session (com.facebook, not served as a jar), a sign-in service.
 * Nothing is sent anywhere: opening a session signs in, without a login screen, as the one Facebook
 * account kept in the stand-in's own settings (the shared preferences SETTINGS; its id is made on
 * first use unless set there under KEY_ACCOUNT_ID), with an access token the stand-in makes and
 * caches there, so that a later session starts with the token loaded. Status callbacks run on the
 * main thread after the state has changed.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Session {

	public static final String SETTINGS = "com.facebook.standin";
	public static final String KEY_ACCOUNT_ID = "account_id";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_EXPIRES = "expires";
	private static final String BUNDLE_STATE = "com.facebook.standin.session.state";
	private static final String BUNDLE_TOKEN = "com.facebook.standin.session.token";
	private static final String BUNDLE_EXPIRES = "com.facebook.standin.session.expires";
	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

	private static Session activeSession;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {

		private StatusCallback callback;
		private List<String> permissions;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	private final SharedPreferences settings;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	private String accessToken;
	private Date expirationDate;
	private List<String> permissions;

	public Session(Context context) {
		settings = context.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
		accessToken = settings.getString(KEY_TOKEN, null);
		expirationDate = new Date(settings.getLong(KEY_EXPIRES, 0));
		if (accessToken != null && expirationDate.after(new Date())) {
			state = SessionState.CREATED_TOKEN_LOADED;
		} else {
			accessToken = null;
			state = SessionState.CREATED;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Rebuilds a session written by saveSession, or returns null when the bundle holds none. The
	 * caching strategy is not used: the stand-in caches in its own settings.
	 */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		if (bundle == null || !bundle.containsKey(BUNDLE_STATE)) {
			return null;
		}
		Session session = new Session(context);
		session.state = SessionState.valueOf(bundle.getString(BUNDLE_STATE));
		session.accessToken = bundle.getString(BUNDLE_TOKEN);
		session.expirationDate = new Date(bundle.getLong(BUNDLE_EXPIRES));
		session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null) {
			bundle.putString(BUNDLE_STATE, session.state.name());
			bundle.putString(BUNDLE_TOKEN, session.accessToken);
			bundle.putLong(BUNDLE_EXPIRES, session.expirationDate.getTime());
		}
	}

	/**
	 * Makes a new active session and opens it when a token is cached or the login UI is allowed;
	 * returns it when opening, else null.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (session.state == SessionState.CREATED_TOKEN_LOADED || allowLoginUI) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
			return session;
		}
		return null;
	}

	/**
	 * Signs in as the stand-in's account, reusing the cached token or making a new one.
	 *
	 * @throws UnsupportedOperationException when the session was opened or closed before
	 */
	public final void openForRead(OpenRequest request) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that was opened or closed before");
		}
		addCallback(request.callback);
		permissions = request.permissions;
		changeState(SessionState.OPENING);
		if (accessToken == null) {
			accessToken = "standin-" + UUID.randomUUID().toString().replace("-", "");
			expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
			settings.edit().putString(KEY_TOKEN, accessToken).putLong(KEY_EXPIRES, expirationDate.getTime()).apply();
		}
		changeState(SessionState.OPENED);
	}

	/**
	 * No login screen is started by the stand-in, so there is no result to take.
	 */
	public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final void closeAndClearTokenInformation() {
		settings.edit().remove(KEY_TOKEN).remove(KEY_EXPIRES).apply();
		accessToken = null;
		changeState(SessionState.CLOSED);
	}

	public final SessionState getState() {
		return state;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	public final String getAccessToken() {
		return accessToken;
	}

	public final Date getExpirationDate() {
		return expirationDate;
	}

	public final void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public final void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** The id of the Facebook account the stand-in signs in as, made and kept on first use. */
	String getAccountId() {
		String id = settings.getString(KEY_ACCOUNT_ID, null);
		if (id == null) {
			id = String.valueOf(100000000000000L + (new SecureRandom().nextLong() >>> 1) % 900000000000000L);
			settings.edit().putString(KEY_ACCOUNT_ID, id).apply();
		}
		return id;
	}

	private void changeState(final SessionState newState) {
		state = newState;
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
					callback.call(Session.this, newState, null);
				}
			}
		});
	}

	@Override
	public String toString() {
		return "Session{state=" + state + ", permissions=" + permissions + "}";
	}
}
