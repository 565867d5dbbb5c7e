package com.draridor.android;

import static com.draridor.android.TestSupport.app;
import static com.draridor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen tests' way through the app as a user goes: the launcher intent, the splash, and each
 * activity the last one started.
 */
final class ScreenTestSupport {

	private ScreenTestSupport() {
	}

	/** Starts the app as the launcher does and lets the splash pass; returns the screen it opens. */
	static ActivityController<? extends Activity> launch() {
		com.facebook.Session.setActiveSession(null); // a new process: no Facebook session in memory
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertNotNull("no launcher activity", launcher);
		ActivityController<? extends Activity> start = Robolectric.buildActivity(activityClass(launcher), launcher).setup();
		return next(start);
	}

	/**
	 * Waits until the activity starts another one, then opens that one as Android does: pauses this
	 * one, creates and resumes the next, stops this one (and destroys it if it finished).
	 */
	static ActivityController<? extends Activity> next(ActivityController<? extends Activity> from) {
		Activity activity = from.get();
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		from.pause();
		ActivityController<? extends Activity> to = Robolectric.buildActivity(activityClass(intent), intent).setup();
		from.stop();
		if (activity.isFinishing()) {
			from.destroy();
		}
		ShadowLooper.idleMainLooper();
		return to;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the first service of that class the app started since the last call, as Android does. */
	static void runStartedService(Class<? extends Service> cls) {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(cls.getName())) {
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
				return;
			}
		}
		throw new AssertionError(cls.getSimpleName() + " not started");
	}

	/** Signed in, with a GPS fix a little north of Alta, started from the launcher: the home screen. */
	static ActivityController<? extends Activity> homeNearAlta() {
		TestSupport.signIn("ann@example.com");
		TestSupport.gpsFix(40.60, -111.63, 2600, System.currentTimeMillis());
		ActivityController<? extends Activity> home = launch();
		assertEquals(HomeActivity.class, home.get().getClass());
		return home;
	}

	/** Selects the home screen's profile tab and waits until it shows; returns the tab's view. */
	static View showProfileTab(Activity home) {
		HomeActivity homeActivity = (HomeActivity) home;
		homeActivity.getSupportActionBar().setSelectedNavigationItem(3);
		waitUntil(() -> homeActivity.getSupportFragmentManager().findFragmentById(R.id.home_fragment_container) instanceof ProfileFragment);
		return homeActivity.getSupportFragmentManager().findFragmentById(R.id.home_fragment_container).getView();
	}

	/** The list the home screen shows now. */
	static ListFragment shownList(Activity home) {
		return (ListFragment) ((HomeActivity) home).getSupportFragmentManager().findFragmentById(R.id.home_fragment_container);
	}

	/** Types into the activity's EditText as the keyboard does: the old text goes, the new comes. */
	static void type(Activity activity, int id, String text) {
		EditText edit = (EditText) activity.findViewById(id);
		edit.requestFocus();
		edit.setText(text);
	}

	/**
	 * Taps an item of the activity's options menu as the window's options panel does: the menu is
	 * created and prepared (the activity's and its fragments' items), then the item, shown and
	 * enabled, is selected.
	 */
	static void clickMenuItem(Activity activity, int id) {
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		assertNotNull("no menu item " + activity.getResources().getResourceEntryName(id), item);
		assertTrue(item.isVisible() && item.isEnabled());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		ShadowLooper.idleMainLooper();
	}

	/** The texts of the visible TextViews (buttons included) under the view, in layout order. */
	static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** The last toast's text, or null. */
	static String lastToast() {
		CharSequence text = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
		return text == null ? null : text.toString();
	}

}
