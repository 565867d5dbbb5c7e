/*
 * Shows the sign-in choice screen. Two buttons open the app's own login and registration screens,
 * skip either closes this screen or goes home, and a fourth button drives a Facebook SDK session.
 * Every Facebook session change goes through one status callback, which rebinds the Facebook
 * button and, once the session is open, fetches the Graph "me" user and posts its id, token,
 * expiry and last known location through the API client. The server's reply returns as an Otto bus
 * event to draridorFacebookLoginResponse, which stores auth data, re-sends push registration and
 * opens the home screen. All buttons are disabled while a Facebook login is in flight, and the
 * failure paths enable them again.
 */
package com.draridor.android;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.draridor.android.apiclient.event.ApiClientFacebookAuthResponseEvent;
import com.draridor.android.util.DrariDorConstants;
import com.draridor.android.util.NetworkUtil;
import com.draridor.model.Permissions;
import com.draridor.model.User;
import com.draridor.model.response.LoginRegisterResponse;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;
import com.squareup.otto.Subscribe;

public class AuthPromptActivity extends BaseFragmentActivity {

	/**
	 * Boolean intent extra. When true, the skip button finishes this activity so the user lands
	 * back on the screen that opened it, instead of starting HomeActivity.
	 */
	public static final String SKIP_FINISH_KEY = "skip_finish";

	private Button buttonSkip;
	private Button buttonLoginDrariDor;
	private Button buttonRegisterDrariDor;
	private Button facebookLoginButton;
	/**
	 * Read from the launching intent near the end of onCreate. The skip listener reads it at click
	 * time, so assigning it after the listener is registered still takes effect.
	 */
	private boolean finishOnSkip;

	/**
	 * A single shared instance, so onStart and onStop add and remove the very same object. Every
	 * state change is routed to onFacebookStatusCallbackCall.
	 */
	private Session.StatusCallback facebookStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onFacebookStatusCallbackCall(session, state, exception);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// action bar
		ActionBar ab = getSupportActionBar();
		ab.hide();

		setContentView(R.layout.activity_auth_prompt);

		buttonSkip = (Button) findViewById(R.id.button_skip_auth);
		buttonLoginDrariDor = (Button) findViewById(R.id.button_login_draridor);
		buttonRegisterDrariDor = (Button) findViewById(R.id.button_register);
		buttonLoginDrariDor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// PRECHECK
				// do not allow action if connection is not available
				if (!NetworkUtil.connectionPresent(app.getConnectivityManager())) {
					Toast.makeText(AuthPromptActivity.this, getString(R.string.error_internet_connection_not_available), Toast.LENGTH_SHORT).show();
				} else {
					FlurryAgent.logEvent("auth_prompt_login");
					startActivity(new Intent(AuthPromptActivity.this, LoginDrariDorActivity.class));
				}
			}
		});
		buttonRegisterDrariDor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// PRECHECK
				// do not allow action if connection is not available
				if (!NetworkUtil.connectionPresent(app.getConnectivityManager())) {
					Toast.makeText(AuthPromptActivity.this, getString(R.string.error_internet_connection_not_available), Toast.LENGTH_SHORT).show();
				} else {
					FlurryAgent.logEvent("auth_prompt_register");
					startActivity(new Intent(AuthPromptActivity.this, RegisterActivity.class));
				}
			}
		});
		buttonSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("auth_prompt_skip");
				if (finishOnSkip) {
					finish();
				} else {
					startActivity(new Intent(AuthPromptActivity.this, HomeActivity.class));
				}
			}
		});

		// check if should automatically finish on skip, like (user is in the app and should not be at auth/login page)
		finishOnSkip = getIntent().getBooleanExtra(SKIP_FINISH_KEY, false);
		if (finishOnSkip) {
			// The button_auth_skip label is used only in finish-on-skip mode; otherwise the label
			// set in the layout stays.
			buttonSkip.setText(R.string.button_auth_skip);
		}

		FlurryAgent.logEvent("auth_prompt");

		// restore or create the facebook session, open it if a token was loaded
		Session facebookSession = Session.getActiveSession();
		// A session is built only when none is active yet. It is first restored from saved state,
		// with a fresh Session as the fallback, and then made active. onStart, onStop and the
		// click handlers dereference getActiveSession() without null checks, so this has to run
		// before them.
		if (facebookSession == null) {
			if (savedInstanceState != null) {
				facebookSession = Session.restoreSession(this, null, facebookStatusCallback, savedInstanceState);
			}
			if (facebookSession == null) {
				facebookSession = new Session(this);
			}
			Session.setActiveSession(facebookSession);
			// A cached token is reopened silently with the shared callback, so a returning user is
			// signed in to Facebook without tapping anything.
			if (facebookSession.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				facebookSession.openForRead(new Session.OpenRequest(this).setCallback(facebookStatusCallback));
			}
		}
		// The button is looked up only after an active session exists, because
		// updateFacebookLoginButton needs both.
		facebookLoginButton = (Button) findViewById(R.id.button_login_facebook);
		updateFacebookLoginButton();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// PRECHECK
		// check for connection, enable/disable facebook login button
		if (!NetworkUtil.connectionPresent(app.getConnectivityManager())) {
			// The Facebook button follows connectivity only at resume time. A connection lost
			// while the screen is showing leaves the button enabled.
			facebookLoginButton.setEnabled(false);
		} else if (!facebookLoginButton.isEnabled()) {
			facebookLoginButton.setEnabled(true);
		}

		Session session = Session.getActiveSession();
		// Replays the current state through the callback. A session that opened or closed while
		// the activity was stopped, with no callback attached, still rebinds the button. An open
		// session also starts a new "me" request and server auth on each such resume.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onFacebookStatusCallbackCall(session, session.getState(), null);
		}

		// AUTH PASS THROUGH - if user is authenticated, should not be on this page
		if (app.getAuthenticationManager().isLoggedIn()) {
			// This runs after the replay above, so the auth flow may already be under way when the
			// screen finishes.
			finish();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onStart() {
		super.onStart();
		// The callback is attached only while the activity is started. Changes during the stopped
		// period are picked up by the onResume replay.
		Session.getActiveSession().addCallback(facebookStatusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(facebookStatusCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session facebookSession = Session.getActiveSession();
		// Stores the session so the restoreSession call in onCreate can rebuild it after the
		// activity is recreated.
		Session.saveSession(facebookSession, outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Hands the result of the Facebook login UI to the session so that it can finish
			// opening. Any exception is logged and swallowed, so a bad result does not crash this
			// screen.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		} catch (Exception e) {
			Log.e("DrariDor", "Facebook Session onActivityResult error", e);
		}
	}

	@Override
	protected String getViewName() {
		return "AuthPrompt";
	}

	private void onFacebookClickLogin() {
		FlurryAgent.logEvent("auth_prompt_fb");
		Session facebookSession = Session.getActiveSession();

		Log.d("DrariDor", "onClickLogin facebookSession state:" + facebookSession.getState());

		// The button is bound to login only when the session is not open, so the else branch
		// mainly handles a closed session. A closed session cannot be reopened, so
		// openActiveSession builds a new one with the login UI allowed. Both branches disable the
		// buttons until a callback enables them again.
		if (!facebookSession.isOpened() && !facebookSession.isClosed()) {
			// session neither opened nor closed yet, open it for reading
			Session.OpenRequest request = new Session.OpenRequest(this);
			request.setPermissions(DrariDorConstants.Facebook.READ_PERMISSIONS);
			request.setCallback(facebookStatusCallback);

			facebookSession.openForRead(request);
			toggleButtonStatus(false);
		} else {
			// session already opened or closed, let facebook create a new one
			Log.d("DrariDor", "facebookSession NOT opened or closed, so FB wants to create a new session");
			Session.openActiveSession(this, true, facebookStatusCallback);
			toggleButtonStatus(false);
		}
	}

	private void onFacebookClickLogout() {
		Session facebookSession = Session.getActiveSession();

		Log.d("DrariDor", "onClickLogout facebookSession state:" + facebookSession.getState());

		if (!facebookSession.isClosed()) {
			// Also clears the cached token, so the next onCreate will not find
			// CREATED_TOKEN_LOADED and auto-open.
			facebookSession.closeAndClearTokenInformation();
		}
	}

	private void onFacebookStatusCallbackCall(Session session, SessionState state, Exception exception) {
		// The button is rebound first so its listener matches the new state before anything else
		// happens. An exception takes priority over the state. An opened state starts the "me"
		// request, and a closed state re-enables the buttons. Any other state, such as opening,
		// only rebinds the button.
		updateFacebookLoginButton();
		if (exception != null) {
			Toast.makeText(AuthPromptActivity.this, getString(R.string.error_facebook_login_issue), Toast.LENGTH_SHORT).show();
			Log.e("DrariDor", "Error in Facebook StatusCallback", exception);
			toggleButtonStatus(true);
		} else if (state.isOpened()) {
			Log.i("DrariDor", "onSessionStateChange Logged in...");
			makeFacebookMeRequest(session);
		} else if (state.isClosed()) {
			Log.i("DrariDor", "onSessionStateChange Logged out...");
			// TODO:
			// notify SERVER that user is logging out?
			toggleButtonStatus(true);
		}
	}

	/**
	 * The click action is swapped rather than the label: logout while the session is open, login
	 * otherwise. It is called from onCreate and from every status callback.
	 */
	private void updateFacebookLoginButton() {
		Session facebookSession = Session.getActiveSession();
		if (facebookSession.isOpened()) {
			facebookLoginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onFacebookClickLogout();
				}
			});
		} else {
			facebookLoginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onFacebookClickLogin();
				}
			});
		}
	}

	private void makeFacebookMeRequest(final Session session) {
		Log.d("DrariDor", "makeFacebookMeRequest");
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				// only handle the result if the session is still the active one
				if (session == Session.getActiveSession()) {
					if (user != null) {
						// we are logged in, so call all snow
						draridorFacebookLogin(user);
					} else {
						Toast.makeText(AuthPromptActivity.this, getString(R.string.error_facebook_login_issue), Toast.LENGTH_SHORT).show();
						Log.e("DrariDor", "Facebook ME error, user NULL");
						toggleButtonStatus(true);
					}
				}
				// This check is independent of the active-session check above, so a response error
				// is reported even for a session that is no longer active.
				if (response.getError() != null) {
					Toast.makeText(AuthPromptActivity.this, getString(R.string.error_facebook_login_issue), Toast.LENGTH_SHORT).show();
					Log.e("DrariDor", "Facebook ME error:" + response.getError());
					toggleButtonStatus(true);
				}
			}
		});
		request.executeAsync();

	}

	private void draridorFacebookLogin(GraphUser user) {
		Log.d("DrariDor", "draridorFacebookLogin");
		// The token and expiry are read from the current active session, not from the session the
		// "me" request used. The guard catches the case where that session is no longer open.
		Session facebookSession = Session.getActiveSession();
		if (!facebookSession.isOpened()) {
			Log.e("DrariDor", "invalid state, facebook session not open, but invoked draridorFacebookLogin");
			Toast.makeText(AuthPromptActivity.this, getString(R.string.error_facebook_login_issue), Toast.LENGTH_SHORT).show();
			toggleButtonStatus(true);
			return;
		}
		String accessToken = facebookSession.getAccessToken();
		String expiresOn = facebookSession.getExpirationDate().toGMTString();
		String externalId = user.getId();
		double lat = 0.0d;
		double lng = 0.0d;
		Location gpsLocation = app.getLocationMonitor().getLastKnownLocation(true);
		// Without a last known fix, 0.0/0.0 is sent as the location. For example, a device that
		// has never had a location sends lat=0.0, lng=0.0.
		if (gpsLocation != null) {
			lat = gpsLocation.getLatitude();
			lng = gpsLocation.getLongitude();
		}

		// The dialog is skipped on a finishing activity. The API call is still made either way,
		// but its reply event reaches this activity only while it is registered on the bus
		// (onResume to onPause in the base class).
		if (!isFinishing()) {
			progressDialog.setMessage(getString(R.string.message_sending_facebook_login));
			progressDialog.show();
		}
		app.getApiClient().facebookAuth(externalId, accessToken, expiresOn, lat, lng);
	}

	@Subscribe
	public void draridorFacebookLoginResponse(ApiClientFacebookAuthResponseEvent event) {

		Log.d("DrariDor", "draridorFacebookLoginResponse");

		// The dialog is dismissed before either outcome is handled. A null result, user or
		// permissions counts as failure just like an error.
		progressDialog.dismiss();
		if (event.getErr() != null) {
			FlurryAgent.logEvent("facebook_failed");
			Toast.makeText(this, getString(R.string.error_facebook_login_issue), Toast.LENGTH_LONG).show();
			Log.e("DrariDor", "Facebook login/auth error:" + event.getErr());
			toggleButtonStatus(true);
		} else {
			Log.d("DrariDor", "facebook auth succeeded:" + event.getResult());

			// check if login was really successful
			// event contains data, and toast messages
			// to at least get RESULT and we would get the user object
			LoginRegisterResponse lrr = event.getResult();
			User user = null;
			Permissions permissions = null;
			if (lrr != null) {
				user = event.getResult().getUser();
				permissions = event.getResult().getPermissions();
			}

			if (user != null && permissions != null) {

				Toast.makeText(this, getString(R.string.message_registration_success, user.getFirst_name()), Toast.LENGTH_LONG).show();

				Session facebookSession = Session.getActiveSession();
				String accessToken = "";
				String expiresOn = "";
				if (facebookSession != null) {
					accessToken = facebookSession.getAccessToken();
					expiresOn = facebookSession.getExpirationDate().toGMTString();
				}

				// store auth data
				app.getAuthenticationManager().storeFacebookAuthInfo(user, permissions, accessToken, expiresOn);

				// since we have new auth data, with access token, send push
				// registration manually to keep in sync
				app.getPushManager().sendPushRegToServer();

				// go to the home page
				Intent mainIntent = new Intent(this, HomeActivity.class);
				// This activity is not finished here. If the user comes back to it, the onResume
				// pass-through finishes it because the user is now logged in.
				startActivity(mainIntent);
			} else {
				// NULL!
				Toast.makeText(this, getString(R.string.error_facebook_login_issue), Toast.LENGTH_LONG).show();
				Log.e("DrariDor", "Facebook login/auth error, user and or permissions returned NULL");
				// allow user to do something else
				toggleButtonStatus(true);
			}

		}
	}

	/**
	 * Enables or disables all four buttons together, so no second action can start while a
	 * Facebook login is pending.
	 */
	private void toggleButtonStatus(boolean enabled) {
		buttonSkip.setEnabled(enabled);
		buttonLoginDrariDor.setEnabled(enabled);
		buttonRegisterDrariDor.setEnabled(enabled);
		facebookLoginButton.setEnabled(enabled);
	}

}
