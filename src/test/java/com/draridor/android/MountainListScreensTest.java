/*
 * Tests the home screen's mountain lists end to end under Robolectric, from the launcher or from a
 * built HomeActivity through the nearby, search and favourites lists and the profile tab. A
 * Geocoder shadow stands in for place lookups in every test here. Most tests wait on the list
 * adapter with waitUntil and then read it through names() and footer(), because the lists fill
 * asynchronously. The signed-out tests pass through the auth prompt's Skip button in skipSignIn().
 * The favourites tests sign in and then drive the sync services by hand with runStartedService.
 */
package com.draridor.android;

import static com.draridor.android.ScreenTestSupport.clickMenuItem;
import static com.draridor.android.ScreenTestSupport.homeNearAlta;
import static com.draridor.android.ScreenTestSupport.launch;
import static com.draridor.android.ScreenTestSupport.next;
import static com.draridor.android.ScreenTestSupport.runStartedService;
import static com.draridor.android.ScreenTestSupport.showProfileTab;
import static com.draridor.android.ScreenTestSupport.shownList;
import static com.draridor.android.TestSupport.app;
import static com.draridor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draridor.android.service.MountainSyncFavoritesIntentService;
import com.draridor.android.service.MountainSyncIntentService;
import com.draridor.model.Mountain;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The home screen's mountain lists from the launcher: nearby (a GPS fix or a typed place), search,
 * favourites with their sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountainListScreensTest.PlacesGeocoder.class)
public class MountainListScreensTest {

	/** The phone's geocoding service, knowing two places; reverse lookups answer the nearest. */
	@Implements(Geocoder.class)
	public static class PlacesGeocoder {
		/**
		 * Builds a US-locale address whose locality, admin area and country make up the footer
		 * text the lists show, for example "Alta, Utah, United States".
		 */
		private static Address place(String town, String state, double lat, double lng) {
			Address a = new Address(Locale.US);
			a.setLocality(town);
			a.setAdminArea(state);
			a.setCountryName("United States");
			a.setLatitude(lat);
			a.setLongitude(lng);
			return a;
		}

		/**
		 * List.of is immutable, and the order matters: Alta is first, so it is the default answer
		 * for a reverse lookup and wins any tie.
		 */
		private static final List<Address> PLACES = List.of(place("Alta", "Utah", 40.59, -111.64),
				place("Stowe", "Vermont", 44.47, -72.69));

		@Implementation
		protected static boolean isPresent() {
			// Reports the service as present so that the app goes on to call the two lookups below
			// instead of treating geocoding as unavailable.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			for (Address a : PLACES) {
				// Case-insensitive prefix match on the locality, so "Stowe, VT" lowercases to
				// "stowe, vt", starts with "stowe" and answers Stowe. An empty name matches
				// neither place and gets an empty list.
				if (name.toLowerCase(Locale.US).startsWith(a.getLocality().toLowerCase(Locale.US))) {
					return List.of(a);
				}
			}
			return Collections.emptyList();
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address nearest = PLACES.get(0);
			for (Address a : PLACES) {
				// Plain Euclidean distance in degrees. For a fix at 40.60, -111.63, Alta is about
				// 0.014 away and Stowe about 39 away, so Alta is returned. Because the comparison
				// is strict, a tie keeps the earlier place.
				if (Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng)
						< Math.hypot(nearest.getLatitude() - lat, nearest.getLongitude() - lng)) {
					nearest = a;
				}
			}
			return List.of(nearest);
		}
	}

	/**
	 * A TestSupport rule applied around every test in this class; the favourites sync tests depend
	 * on it.
	 */
	@Rule
	public final TestRule server = TestSupport.server();

	/**
	 * Casts every adapter item to Mountain, so it only works on lists whose adapter holds nothing
	 * but mountains.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((Mountain) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/**
	 * Needs the fragment's view to exist; the footer text is empty until the list's place has been
	 * filled in.
	 */
	private static String footer(Fragment list) {
		return ((TextView) list.getView().findViewById(R.id.mountain_list_footer_text)).getText().toString();
	}

	/** From the launcher, Skip on the auth prompt: the home screen, signed out. */
	private static ActivityController<? extends Activity> skipSignIn() {
		// The launcher opens on the auth prompt, and next() follows the activity that the Skip
		// click starts.
		ActivityController<? extends Activity> prompt = launch();
		prompt.get().findViewById(R.id.button_skip_auth).performClick();
		return next(prompt);
	}

	@Test
	public void nearbyListShowsTheShippedMountainsNearestTheFix() {
		Activity home = homeNearAlta().get();
		ListFragment nearby = shownList(home);
		assertTrue(nearby instanceof MountainListProximityFragment);

		// Waits for both the rows and the footer, because the footer's reverse-geocoded place can
		// arrive after the rows do.
		waitUntil(() -> nearby.getListView().getAdapter().getCount() > 0 && footer(nearby).length() > 0);
		List<String> names = names(nearby.getListView());
		assertEquals(8, names.size()); // all eight shipped, nearest first
		assertEquals(List.of("Alta Ski Area", "Jackson Hole Mountain Resort", "Big Sky Resort"), names.subList(0, 3));
		// The reverse lookup of the fix answers Alta, and the footer joins its locality, state and
		// country.
		assertEquals("Alta, Utah, United States", footer(nearby));
	}

	@Test
	public void nearbyListShowsTheMountainsNearestATypedPlace() {
		Activity home = homeNearAlta().get();
		ListFragment nearby = shownList(home);
		waitUntil(() -> nearby.getListView().getAdapter().getCount() > 0);

		clickMenuItem(home, R.id.menu_mtn_list_proximity_set_location);
		// The tag string is the one the home screen uses when it shows the set-location dialog.
		DialogFragment dialog = (DialogFragment) ((HomeActivity) home).getSupportFragmentManager().findFragmentByTag("using_string_tags_is_dumb");
		EditText place = (EditText) dialog.getDialog().findViewById(R.id.set_location_source_custom_input);

		// an empty place: the code's own message, the dialog stays
		place.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Validation happens before any lookup: the toast carries the app's required-input string,
		// and the dialog is not dismissed.
		assertEquals(app().getString(R.string.input_required_general), ScreenTestSupport.lastToast());
		assertTrue(dialog.getDialog().isShowing());

		place.setText("Stowe, VT");
		place.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The forward lookup maps "Stowe, VT" to Stowe at 44.47, -72.69, so the list re-sorts with
		// Stowe's resort nearest.
		waitUntil(() -> "Stowe Mountain Resort".equals(names(nearby.getListView()).get(0)));
		assertEquals("Stowe, Vermont, United States", footer(nearby));
		// The typed place is kept as the location monitor's user-defined location, taking the
		// geocoded latitude rather than any GPS fix.
		assertEquals(44.47, app().getLocationMonitor().getUserDefinedLocation().getLatitude(), 1e-6);
	}

	@Test
	public void searchFindsAMountainByName() throws Exception {
		Activity home = homeNearAlta().get();
		clickMenuItem(home, R.id.menu_mtn_list_search);

		// the system's search UI: the query goes to the home screen's default searchable activity
		PackageManager pm = app().getPackageManager();
		String searchable = pm.getActivityInfo(new ComponentName(home, HomeActivity.class), PackageManager.GET_META_DATA)
				.metaData.getString("android.app.default_searchable");
		Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app().getPackageName()).putExtra(SearchManager.QUERY, "bachelor");
		ResolveInfo taker = pm.resolveActivity(search, 0);
		assertEquals(app().getPackageName() + searchable, taker.activityInfo.name);
		search.setClassName(app().getPackageName(), taker.activityInfo.name);

		// The resolved search intent is replayed into the results activity, the same way the
		// system would deliver a submitted query.
		Activity results = Robolectric.buildActivity(MountainListSearchActivity.class, search).setup().get();
		ListFragment list = (ListFragment) ((MountainListSearchActivity) results).getSupportFragmentManager()
				.findFragmentById(R.id.mountain_list_fragment_container);
		waitUntil(() -> list.getListView().getAdapter().getCount() > 0);
		// A lowercase query finds exactly "Mt. Bachelor", so the match ignores case and leaves out
		// the other seven mountains.
		assertEquals(List.of("Mt. Bachelor"), names(list.getListView()));
	}

	@Test
	public void longPressFavouritesAMountainThatTheFavouritesTabShowsAfterASync() {
		HomeActivity home = (HomeActivity) homeNearAlta().get();
		ListFragment nearby = shownList(home);
		waitUntil(() -> nearby.getListView().getAdapter().getCount() > 0);

		ListView list = nearby.getListView();
		// Row 0 is the nearest mountain, Alta Ski Area. Returning true shows that the signed-in
		// list consumed the long press and opened its dialog.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.button_favorite), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Tab 1 is the favourites tab; the wait below confirms that it swapped in the favourites
		// fragment.
		home.getSupportActionBar().getTabAt(1).select();
		waitUntil(() -> shownList(home) instanceof MountainListFavoritesFragment);
		// The favourites sync does not run on its own in the test, so the service that was started
		// is run here.
		runStartedService(MountainSyncFavoritesIntentService.class);
		ListFragment favourites = shownList(home);
		// Waits for the stored favourite's sync status to change before reading the list, so the
		// list shows the favourite after the sync.
		waitUntil(() -> app().getDrariDorDataManager().getRawFavoriteMountainsForSync(app().getAuthenticationManager().getUserId()).get(0).status == 1);
		waitUntil(() -> favourites.getListView().getAdapter().getCount() > 0);
		assertEquals(List.of("Alta Ski Area"), names(favourites.getListView()));
	}

	@Test
	public void favouritesMapItemFollowsTheFavourites() {
		TestSupport.signIn("menu@example.com");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.getSupportActionBar().getTabAt(1).select();
		waitUntil(() -> shownList(home) instanceof MountainListFavoritesFragment);
		// A RoboMenu lets the test call the panel callbacks directly and inspect the same menu
		// items between preparations.
		Menu menu = new RoboMenu(home);
		home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		home.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		// With no favourites yet, the map item is disabled.
		assertFalse(menu.findItem(R.id.menu_mtn_list_map).isEnabled());
		app().getDrariDorDataManager().favoriteMountain("103", app().getAuthenticationManager().getUserId(), false);
		// Preparing the menu again without re-creating it is enough to enable the item, so the
		// enabled state is recomputed on every prepare.
		home.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu); // the same menu shown again
		assertTrue(menu.findItem(R.id.menu_mtn_list_map).isEnabled());
	}

	@Test
	public void favouritesSyncAfterARebootResetTheUptime() {
		TestSupport.signIn("boot@example.com");
		app().getDrariDorDataManager().favoriteMountain("103", app().getAuthenticationManager().getUserId(), false);
		// the last sync's stamp, taken at an uptime the reboot has since reset
		app().getPreferencesManager().setLastSyncThrottleFavsTimestamp(SystemClock.elapsedRealtime() + 3600000L);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.getSupportActionBar().getTabAt(1).select();
		// Waits until the favourites tab lists the one mountain favourited above, before the sync
		// service is run.
		waitUntil(() -> shownList(home) instanceof MountainListFavoritesFragment && shownList(home).getListView().getCount() == 1);
		runStartedService(MountainSyncIntentService.class);
	}

	@Test
	public void signedOutALongPressIsIgnoredAndTheProfileTabOffersSignIn() {
		// A fix just off Alta; the reverse geocoder still answers Alta.
		TestSupport.gpsFix(40.60, -111.63, 2600, System.currentTimeMillis());
		ActivityController<? extends Activity> home = skipSignIn();
		HomeActivity homeActivity = (HomeActivity) home.get();

		ListView list = shownList(homeActivity).getListView();
		waitUntil(() -> list.getAdapter().getCount() > 0);
		// Signed out, the long press returns false and no dialog is created, which is unlike the
		// signed-in test above.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0));
		assertNull(ShadowDialog.getLatestDialog());

		View profile = showProfileTab(homeActivity);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_empty_layout).getVisibility());
		profile.findViewById(R.id.button_profile_empty).performClick();
		// The profile's empty-state button leads to the auth prompt.
		assertEquals(AuthPromptActivity.class, next(home).get().getClass());
	}

	@Test
	public void favouritesTabSignedOutOffersSignIn() {
		ActivityController<? extends Activity> home = skipSignIn();

		((HomeActivity) home.get()).getSupportActionBar().getTabAt(1).select();
		waitUntil(() -> shownList(home.get()) instanceof MountainListFavoritesFragment);
		// Signed out, the favourites panel shows the not-logged-in message and a button to sign
		// in, in place of a list.
		View panel = shownList(home.get()).getView();
		assertEquals(app().getString(R.string.message_favorites_not_logged_in),
				((TextView) panel.findViewById(R.id.mountain_list_favs_empty_text)).getText().toString());
		panel.findViewById(R.id.button_favs_empty).performClick();
		assertEquals(AuthPromptActivity.class, next(home).get().getClass());
	}
}
