/*
 * Drives the home screen's options menu to the settings and about screens, with a fresh in-process
 * API server around each test from the rule. The units test reads the first mountain row's snow
 * figure and switches units in the preference list's choice dialog. It then checks the stored
 * preference, goes back in the order Android's back key would, and reads the figure again. The
 * about test checks the shown version, then counts taps on the label until hidden options turn on.
 */
package com.draridor.android;

import static com.draridor.android.ScreenTestSupport.clickMenuItem;
import static com.draridor.android.ScreenTestSupport.homeNearAlta;
import static com.draridor.android.ScreenTestSupport.next;
import static com.draridor.android.ScreenTestSupport.shownList;
import static com.draridor.android.TestSupport.app;
import static com.draridor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceActivity;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The home menu's settings and about screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	@Rule
	public final TestRule server = TestSupport.server();

	/** The first row's 24-hour snow as the list draws it (Alta: 11 inches). */
	private static String firstRowSnow(ListFragment list) {
		// Row 0 is inflated straight from the adapter with no recycled view, so callers must first
		// wait until the adapter holds a row, as both waitUntil calls in the units test do.
		ListView rows = list.getListView();
		return ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.mountain_list_snow_24)).getText().toString();
	}

	@Test
	public void unitsSwitchTheListsFigures() {
		ActivityController<? extends Activity> home = homeNearAlta();
		waitUntil(() -> shownList(home.get()).getListView().getAdapter().getCount() > 0);
		assertEquals("11\"", firstRowSnow(shownList(home.get())));

		clickMenuItem(home.get(), R.id.menu_prefs);
		ActivityController<? extends Activity> prefs = next(home);
		ListView rows = ((PreferenceActivity) prefs.get()).getListView();
		// The tap does not change the value itself; it opens an AlertDialog whose list holds the
		// unit choices, which the next lines pick from.
		shadowOf(rows).performItemClick(0); // units
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the choice is drawn
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		choice.getListView().performItemClick(null, 1, 1); // Metric
		ShadowLooper.idleMainLooper();
		assertFalse(choice.isShowing());
		assertEquals("METRIC", android.preference.PreferenceManager.getDefaultSharedPreferences(app()).getString("units", null));

		// Back by hand in Android's order: the finishing settings screen pauses, home restarts and
		// resumes, and only then does the settings screen stop and get destroyed. The list is then
		// waited on again before its figure is read.
		prefs.get().finish(); // back
		prefs.pause();
		home.restart().resume();
		prefs.stop().destroy();
		waitUntil(() -> shownList(home.get()).getListView().getAdapter().getCount() > 0);
		assertEquals("27\u339d", firstRowSnow(shownList(home.get()))); // 11 in = 27.9 cm, cut
	}

	@Test
	public void aboutShowsTheVersionAndFiveTapsToggleHiddenOptions() {
		ActivityController<? extends Activity> home = homeNearAlta();
		clickMenuItem(home.get(), R.id.menu_about);
		Activity about = next(home).get();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version_number)).getText().toString());

		TextView label = (TextView) about.findViewById(R.id.about_label);
		// Four taps leave the flag off and the fifth turns it on, so the test pins the threshold
		// at exactly five.
		for (int i = 0; i < 4; i++) {
			label.performClick();
		}
		assertFalse(app().isShowHiddenOptions());
		label.performClick();
		assertTrue(app().isShowHiddenOptions());
	}
}
