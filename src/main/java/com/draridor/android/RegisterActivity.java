/*
 * Registration screen that checks first name, last name, email and password locally, then sends
 * them through the API client with the last known location. Without a network connection it shows
 * a toast and finishes straight away. Both the register button and the keyboard Done action on the
 * password field run submitForm. The server's reply arrives as an ApiClientRegisterResponseEvent
 * in the @Subscribe method, which stores the auth info and opens HomeActivity on success, or shows
 * an error toast.
 */
package com.draridor.android;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.draridor.android.apiclient.ApiClientWrapper;
import com.draridor.android.apiclient.event.ApiClientRegisterResponseEvent;
import com.draridor.android.util.NetworkUtil;
import com.draridor.android.util.Validator;
import com.draridor.model.Permissions;
import com.draridor.model.User;
import com.draridor.model.response.RegisterResponse;
import com.flurry.android.FlurryAgent;
import com.squareup.otto.Subscribe;

public class RegisterActivity extends BaseFragmentActivity {

	/**
	 * Passwords shorter than this many characters are rejected, so "abc12" (5) fails and "abc123"
	 * (6) passes.
	 */
	private static final int PASS_MIN_LENGTH = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();

		setContentView(R.layout.activity_register);

		// Checked before any listeners are wired, so a finishing activity has no live form.
		if (!NetworkUtil.connectionPresent(app.getConnectivityManager())) {
			// cannot call server
			Toast.makeText(this, getString(R.string.error_internet_connection_not_available), Toast.LENGTH_LONG).show();
			finish();
		} else {

			Button buttonRegisterDrariDor = (Button) findViewById(R.id.button_register);
			final EditText firstName = (EditText) findViewById(R.id.register_firstname);
			final EditText lastName = (EditText) findViewById(R.id.register_lastname);
			final EditText email = (EditText) findViewById(R.id.register_email);
			final EditText pass = (EditText) findViewById(R.id.register_password);

			buttonRegisterDrariDor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					submitForm(firstName, lastName, email, pass);
				}
			});

			pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Only the Done action submits; any other action returns false and keeps its
					// default handling.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						submitForm(firstName, lastName, email, pass);
						handled = true;
					}
					return handled;
				}
			});

		}

	}

	@Override
	protected String getViewName() {
		return "Register";
	}

	private void submitForm(EditText firstName, EditText lastName, EditText email, EditText pass) {
		String error = validate(firstName, lastName, email, pass);
		// validate returns "" when every check passes, so a blank string means the form is valid.
		if (error != null && !error.trim().equals("")) {
			Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_LONG).show();
		} else {
			RegisterBean in = new RegisterBean();
			in.first = firstName.getText().toString();
			in.last = lastName.getText().toString();
			// The username is always sent as null; only the email and password come from the form.
			in.user = null;
			in.pass = pass.getText().toString();
			in.email = email.getText().toString();
			Location location = app.getLocationMonitor().getLastKnownLocation(true);
			// Without a known location, lat and lng keep the double default of 0.0 and are still
			// sent.
			if (location != null) {
				in.lat = location.getLatitude();
				in.lng = location.getLongitude();
			}
			callRegister(in);
		}
	}

	/**
	 * Collects every failing message rather than stopping at the first, one per line; for an empty
	 * first name and a 4-character password the toast shows two messages. Email format is checked
	 * only when email is non-empty, password length only when the password is non-empty.
	 */
	private String validate(EditText firstName, EditText lastName, EditText email, EditText pass) {
		StringBuilder sb = new StringBuilder();
		if (isEmpty(firstName)) {
			sb.append(getString(R.string.input_required_firstname) + "\n");
		}
		if (isEmpty(lastName)) {
			sb.append(getString(R.string.input_required_lastname) + "\n");
		}
		if (isEmpty(email)) {
			sb.append(getString(R.string.input_required_email) + "\n");
		} else if (!Validator.isValidEmail(email.getText().toString())) {
			sb.append(getString(R.string.input_rule_email_invalid) + "\n");
		}
		if (isEmpty(pass)) {
			sb.append(getString(R.string.input_required_password) + "\n");
		} else if (pass.getText().toString().length() < PASS_MIN_LENGTH) {
			sb.append(getString(R.string.input_rule_password_length));
		}
		return sb.toString();
	}

	private void callRegister(RegisterBean in) {
		// The progress dialog stays up until registerResponse dismisses it, on success and on
		// failure alike.
		progressDialog.setMessage(getString(R.string.message_sending_registration));
		progressDialog.show();
		FlurryAgent.logEvent("call_register");
		app.getApiClient().register(in.first, in.last, in.user, in.pass, in.email, in.lat, in.lng);
	}

	/**
	 * Called with the register reply; the progress dialog is dismissed first so it never stays up
	 * after any reply.
	 */
	@Subscribe
	public void registerResponse(ApiClientRegisterResponseEvent event) {
		Log.d("DrariDor", "register event caught");
		progressDialog.dismiss();
		if (event.getErr() != null) {
			FlurryAgent.logEvent("register_failed");
			Toast.makeText(this, ApiClientWrapper.getErrorMessage(event.getErr()), Toast.LENGTH_LONG).show();
		} else {
			Log.d("DrariDor", "registration succeeded:" + event.getResult());
			RegisterResponse result = event.getResult();
			User user = null;
			Permissions permissions = null;
			if (result != null) {
				user = result.getUser();
				permissions = result.getPermissions();
			}

			// also ensure user and permissions were returned

			if (user != null && permissions != null) {
				// The stored login is recorded with "password" as its sign-in type.
				app.getAuthenticationManager().storeNativeAuthInfo(user, permissions, "password");
				Toast.makeText(this, getString(R.string.message_registration_success, user.getFirst_name()), Toast.LENGTH_LONG).show();
				app.getPushManager().sendPushRegToServer(); // attempt sending push reg to server
				startActivity(new Intent(RegisterActivity.this, HomeActivity.class));
				finish(); // the filled form leaves the back stack
			} else {
				Toast.makeText(this, getString(R.string.error_general_registration_failure), Toast.LENGTH_LONG).show();
				Log.e("DrariDor", "Registration error, response did not contain user and or permissions");
			}
		}
	}

	/**
	 * Holds the form values between submitForm and callRegister; lat and lng stay 0.0 when no
	 * location was found.
	 */
	private class RegisterBean {
		String first;
		String last;
		String user;
		String pass;
		String email;
		double lat;
		double lng;

		@Override
		public String toString() {
			return "RegisterBean [first=" + first + ", last=" + last + ", user=" + user + ", pass=" + pass + ", email=" + email + ", lat="
					+ lat + ", lng=" + lng + "]";
		}

	}

}
