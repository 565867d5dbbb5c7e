/*
 * Tests the mountains map screen, reached the way a user reaches it: through the map menu item of
 * the nearby or favourites list. Without a package registered under the Maps app's name, the map
 * screen finishes at once and shows no dialog. Registering that package through installGoogleMaps
 * lets the GoogleMap load markers and move the camera. openMapFromNearby sets a GPS fix, taps the
 * map item on the home screen and builds the map activity from the intent that tap started. Marker
 * taps and the favourites coverage type are then checked through the started intents.
 */
package com.draridor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.draridor.model.Mountain;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The mountains map as a user reaches it: the nearby list's map menu item after a GPS fix at Alta.
 */
@RunWith(RobolectricTestRunner.class)
public class MountainMapScreenTest {

	@Test
	public void nearbyMapShowsEveryMountainAndMarkerTapOpensIt() {
		installGoogleMaps();
		MountainMapActivity act = openMapFromNearby();
		GoogleMap map = map(act);
		// The nearby map gets one marker per shipped mountain.
		TestSupport.waitUntil(() -> map.getMarkers().size() == 8);
		// the first camera change fits the ten mountains nearest the fix, here all eight: its centre
		// lies midway from Mammoth to Whistler and from Whistler to Stowe
		TestSupport.waitUntil(() -> Math.abs(map.getCameraPosition().target.latitude - 43.8729) < 0.001);
		assertEquals(-97.865, map.getCameraPosition().target.longitude, 0.001);

		ScreenTestSupport.clickMenuItem(act, R.id.menu_mtn_map_satellite);
		// 4 and 1 are GoogleMap's hybrid and normal map types, so the satellite item toggles
		// between the two.
		assertEquals(4, map.getMapType());
		ScreenTestSupport.clickMenuItem(act, R.id.menu_mtn_map_satellite);
		assertEquals(1, map.getMapType());

		// Big Sky's marker is picked out by latitude alone. get() throws if no marker lies within
		// 0.001 of 45.2857.
		Marker bigSky = map.getMarkers().stream()
				.filter(m -> Math.abs(m.getPosition().latitude - 45.2857) < 0.001).findFirst().get();
		assertTrue(map.performMarkerClick(bigSky));
		// A marker tap starts the detail screen with the tapped Mountain serialized under
		// "mtn_key"; the detail activity is then built from that same intent.
		Intent detail = shadowOf(act).getNextStartedActivity();
		assertEquals("Big Sky Resort", ((Mountain) detail.getSerializableExtra("mtn_key")).getName());
		MountainDetailTabActivity opened = Robolectric.buildActivity(MountainDetailTabActivity.class, detail).setup().get();
		assertEquals("Big Sky Resort", opened.getSupportActionBar().getTitle());
	}

	@Test
	public void favouritesMapShowsOnlyFavourites() {
		installGoogleMaps();
		// The server runs only for the sign-in. Favouriting and opening the map below happen with
		// it stopped, so they rely on local data.
		TestSupport.startServer();
		try {
			TestSupport.signIn("map@example.com");
		} finally {
			TestSupport.stopServer();
		}
		TestSupport.app().getDrariDorDataManager().favoriteMountain("107",
				TestSupport.app().getAuthenticationManager().getUserId(), false);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Tab 1 is the favourites tab. The looper idle lets its fragment attach before the menu
		// item is clicked.
		home.getSupportActionBar().selectTab(home.getSupportActionBar().getTabAt(1));
		ShadowLooper.idleMainLooper();
		ScreenTestSupport.clickMenuItem(home, R.id.menu_mtn_list_map);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// getIntExtra falls back to 0 if the extra is missing, so this also checks that the extra
		// is present.
		assertEquals(MountainMapActivity.MAP_COVERAGE_TYPE_FAVS, intent.getIntExtra("MAP_COVERAGE_TYPE_KEY", 0));
		GoogleMap map = map(Robolectric.buildActivity(MountainMapActivity.class, intent).setup().get());
		TestSupport.waitUntil(() -> map.getMarkers().size() == 1);
		// With one favourite, the camera target latitude is checked at 50.115.
		TestSupport.waitUntil(() -> Math.abs(map.getCameraPosition().target.latitude - 50.115) < 0.001);
	}

	@Test
	public void favouritesMapWithNoFavouritesEndsItsLoadingDialog() {
		installGoogleMaps();
		// Opens the favourites map directly, with nothing favourited in this test, so there are no
		// markers to load.
		Robolectric.buildActivity(MountainMapActivity.class, new Intent(TestSupport.app(), MountainMapActivity.class)
				.putExtra(MountainMapActivity.MAP_COVERAGE_TYPE_KEY, MountainMapActivity.MAP_COVERAGE_TYPE_FAVS)).setup();
		// The loading dialog has to be dismissed even though the favourites load comes back empty.
		TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void mapFinishesWithoutGoogleMaps() {
		// No Maps package is installed in this test, so the screen finishes at once.
		assertTrue(openMapFromNearby().isFinishing());
		assertEquals(List.of(), ShadowDialog.getShownDialogs()); // no loading dialog on the way out
	}

	private static void installGoogleMaps() {
		PackageInfo maps = new PackageInfo();
		// Only the package name matters for the shadow package manager's installed-package lookup.
		maps.packageName = "com.google.android.apps.maps";
		maps.applicationInfo = new ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		shadowOf(TestSupport.app().getPackageManager()).installPackage(maps);
	}

	private static GoogleMap map(MountainMapActivity act) {
		return ((SupportMapFragment) act.getSupportFragmentManager().findFragmentById(R.id.mtn_map_fragment)).getMap();
	}

	private static MountainMapActivity openMapFromNearby() {
		// The fix sits on Alta's coordinates, so the nearby list, and hence the map, is centred on
		// Alta.
		TestSupport.gpsFix(40.59, -111.64, 2600, System.currentTimeMillis());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ScreenTestSupport.clickMenuItem(home, R.id.menu_mtn_list_map);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(MountainMapActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MountainMapActivity.class, intent).setup().get();
	}
}
