/*
 * Walks a signed-out user from the launcher through the auth prompt's four buttons to the home
 * screen, and back to the prompt by logging out from the profile tab's menu. Each test starts from
 * launch(), which clears any in-memory Facebook session, and follows every screen change with
 * next(). The server rule runs a fresh API server around each test. TestSupport.signIn seeds an
 * account there and stores its session when a test needs a user who already exists.
 */
package com.draridor.android;

import static com.draridor.android.ScreenTestSupport.clickMenuItem;
import static com.draridor.android.ScreenTestSupport.launch;
import static com.draridor.android.ScreenTestSupport.lastToast;
import static com.draridor.android.ScreenTestSupport.next;
import static com.draridor.android.ScreenTestSupport.showProfileTab;
import static com.draridor.android.ScreenTestSupport.type;
import static com.draridor.android.TestSupport.app;
import static com.draridor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the launcher, signed out: the auth prompt and its four ways on to the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {

	@Rule
	public final TestRule server = TestSupport.server();

	private ActivityController<? extends Activity> prompt() {
		// Launch ends on the prompt only when no session is stored; a test that calls
		// TestSupport.signIn first lands straight on home instead, as logOutReturnsToThePrompt
		// does.
		ActivityController<? extends Activity> prompt = launch();
		assertEquals(AuthPromptActivity.class, prompt.get().getClass());
		return prompt;
	}

	private void assertSignedInHome(ActivityController<? extends Activity> screen) {
		assertEquals(HomeActivity.class, screen.get().getClass());
		// The class alone would not do, since skipping also lands on home but signed out.
		assertTrue(app().getAuthenticationManager().isLoggedIn());
	}

	@Test
	public void registerLandsOnHomeSignedIn() {
		ActivityController<? extends Activity> prompt = prompt();
		prompt.get().findViewById(R.id.button_register).performClick();
		ActivityController<? extends Activity> register = next(prompt);

		type(register.get(), R.id.register_firstname, "Ann");
		type(register.get(), R.id.register_lastname, "Lee");
		type(register.get(), R.id.register_email, "ann@example.com");
		type(register.get(), R.id.register_password, "secret12");
		register.get().findViewById(R.id.button_register).performClick();

		assertSignedInHome(next(register));
		// The success toast is formatted with the first name typed above.
		assertEquals(app().getString(R.string.message_registration_success, "Ann"), lastToast());
	}

	@Test
	public void signInChecksTheFormThenTheServerThenLandsOnHome() {
		TestSupport.signIn("bob@example.com"); // an account on the server, signed out on the phone
		// Clearing only the phone's session leaves the account on the server, so the correct
		// password later in this test can still succeed.
		app().getAuthenticationManager().logout();
		ActivityController<? extends Activity> prompt = prompt();
		prompt.get().findViewById(R.id.button_login_draridor).performClick();
		ActivityController<? extends Activity> login = next(prompt);

		// an empty e-mail: the form's own message, nothing sent
		type(login.get(), R.id.input_password, "secret12");
		login.get().findViewById(R.id.button_login).performClick();
		// Checked at once, with no wait, because the form's own check needs no server answer.
		assertEquals(app().getString(R.string.input_required_email), lastToast().trim());

		// a wrong password: the server's message
		type(login.get(), R.id.input_email, "bob@example.com");
		type(login.get(), R.id.input_password, "wrong-pass");
		login.get().findViewById(R.id.button_login).performClick();
		// The server's refusal arrives later, so the main looper is run until this toast appears.
		waitUntil(() -> "Invalid email or password".equals(lastToast().trim()));
		assertFalse(app().getAuthenticationManager().isLoggedIn());

		type(login.get(), R.id.input_password, "secret12");
		login.get().findViewById(R.id.button_login).performClick();
		assertSignedInHome(next(login));
	}

	@Test
	public void facebookLoginLandsOnHomeSignedIn() {
		ActivityController<? extends Activity> prompt = prompt();
		prompt.get().findViewById(R.id.button_login_facebook).performClick();

		assertSignedInHome(next(prompt));
		assertEquals(app().getString(R.string.message_registration_success, "Facebook"), lastToast());
	}

	/** No Facebook sign-in runs in the background: its progress dialog is not up. */
	private static void assertNoSignInUnderWay() {
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress == null || !progress.isShowing());
		assertFalse(app().getAuthenticationManager().isLoggedIn());
	}

	@Test
	public void facebookUserStaysLoggedOutUntilTheyTapFacebookAgain() {
		ActivityController<? extends Activity> prompt = prompt();
		prompt.get().findViewById(R.id.button_login_facebook).performClick();
		ActivityController<? extends Activity> home = next(prompt);
		assertSignedInHome(home);
		String userId = app().getAuthenticationManager().getUserId();

		showProfileTab(home.get());
		clickMenuItem(home.get(), R.id.menu_logout);
		// The prompt must be what logout opens, and neither a Facebook progress dialog nor a
		// session may come back on its own.
		assertEquals(AuthPromptActivity.class, next(home).get().getClass());
		assertNoSignInUnderWay();

		// Launching again must show the prompt rather than home, and again no sign-in may start
		// before the button is tapped.
		ActivityController<? extends Activity> again = prompt(); // a new launch
		assertNoSignInUnderWay();
		again.get().findViewById(R.id.button_login_facebook).performClick();
		assertSignedInHome(next(again));
		// Tapping Facebook again reaches the same account, not a new one.
		assertEquals(userId, app().getAuthenticationManager().getUserId());
	}

	@Test
	public void skipLandsOnHomeSignedOut() {
		ActivityController<? extends Activity> prompt = prompt();
		prompt.get().findViewById(R.id.button_skip_auth).performClick();

		assertEquals(HomeActivity.class, next(prompt).get().getClass());
		assertFalse(app().getAuthenticationManager().isLoggedIn());
	}

	@Test
	public void logOutReturnsToThePrompt() {
		TestSupport.signIn("cy@example.com");
		ActivityController<? extends Activity> home = launch();
		assertSignedInHome(home);

		// The profile tab is selected first so that the menu clickMenuItem builds holds that
		// fragment's items, where the logout item is expected.
		showProfileTab(home.get());
		clickMenuItem(home.get(), R.id.menu_logout);

		assertEquals(AuthPromptActivity.class, next(home).get().getClass());
		assertFalse(app().getAuthenticationManager().isLoggedIn());
	}
}
