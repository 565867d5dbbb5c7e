/*
 * Starts the application from the manifest under Robolectric, then checks what its start leaves in
 * place and how its managers behave afterwards. The checks cover the open database, the two queue
 * alarms and the GCM registration, then the launch count, the lookup of nearby mountains, native
 * login and logout, single location updates posted to the bus, and the powder notification switch.
 * Each test gets its application through app() and sets any preferences it depends on itself
 * before it acts.
 */
package com.draridor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.draridor.android.db.model.DbMountain;
import com.draridor.android.event.LocationNoProviderEvent;
import com.draridor.android.event.LocationUpdateEvent;
import com.draridor.android.location.LocationMonitor;
import com.draridor.android.manager.AuthenticationManager;
import com.draridor.android.push.model.PowderItem;
import com.draridor.android.push.model.PowderPushMessage;
import com.draridor.android.push.service.GCMIntentService;
import com.draridor.model.Permissions;
import com.draridor.model.User;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The application as Robolectric starts it from the manifest: every manager built and started.
 */
@RunWith(RobolectricTestRunner.class)
public class DrariDorApplicationTest {

	/**
	 * The cast holds only while the manifest's application class is DrariDorApplication; otherwise
	 * each test fails with a ClassCastException.
	 */
	private DrariDorApplication app() {
		return (DrariDorApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void startsEveryManagerFromTheManifest() {
		DrariDorApplication app = app();

		assertTrue(app.getDrariDorDataManager().getDb().isOpen());
		// Any non-null list, even an empty one, shows that the track store answers queries once
		// the app has started.
		assertNotNull(app.getTrackDataManager().getAllTracksWithEvents("1"));
		// TaskQueueManager arms the upload and delete queue alarms
		assertEquals(2, shadowOf(app.getAlarmManager()).getScheduledAlarms().size());
		// The installation id made at start must contain no underscore.
		assertFalse(app.getInstallationId().contains("_"));

		// PushManager registers with GCM on the first start: the id reaches the app's GCM service
		ShadowLooper.idleMainLooper();
		// The main looper was run just before this, so posted registration work has finished. The
		// loop drains every started service and keeps the last intent carrying registration_id,
		// because services started for other reasons sit in the same queue.
		Intent registration = null;
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.hasExtra("registration_id")) {
				registration = started;
			}
		}
		assertNotNull(registration);
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
	}

	@Test
	public void countsTheFirstLaunchOnce() {
		DrariDorApplication app = app();
		// Robolectric's first start of the app counts as the first launch.
		assertTrue(app.getPreferencesManager().isFirstLaunch());

		// Calling onCreate again plays the next start. After it the flag is false, the stored
		// launch count is 2, and the log tag holds just one line, so the install is reported on
		// the first start only.
		app.onCreate(); // the next start of the app
		assertFalse(app.getPreferencesManager().isFirstLaunch());
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("APP_LAUNCH_COUNT_KEY", 0));
		assertEquals(1, ShadowLog.getLogsForTag("FacebookStandIn").size()); // install reported once
	}

	@Test
	public void findsNearbyMountainsInTheShippedDatabase() {
		// a little north of Alta (103); Big Sky (108) and Jackson Hole (104) are the next nearest
		List<DbMountain> near = app().getDrariDorDataManager().getMountainsWithinProximity(40.60, -111.63, "2");

		// Called with the argument "2", the shipped database returns two mountains, and the first
		// of them is 103.
		assertEquals(2, near.size());
		assertEquals("103", near.get(0).getSystemId());
		assertEquals("Alta Ski Area", near.get(0).getName());
	}

	@Test
	public void nativeLoginThenLogout() {
		DrariDorApplication app = app();
		AuthenticationManager auth = app.getAuthenticationManager();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// A sync timestamp is stored before login so that the test can show logout leaves it
		// removed.
		prefs.edit().putString("LAST_SYNC_FAVS_TIMESTAMP_KEY", "T1").commit();
		assertFalse(auth.isLoggedIn());

		// Storing a user and permissions is enough to count as logged in. The user id "42" reads
		// back as the number 42, and the token comes from the permissions.
		auth.storeNativeAuthInfo(new User("42", "Ann", "Lee", "ann@example.com"),
				new Permissions("42", "tok-42", "2099-01-01T00:00:00Z", "Ann", "Lee", "ann@example.com", null,
						false, false, false, false), "password");
		assertTrue(auth.isLoggedIn());
		assertEquals(42L, Long.valueOf(auth.getUserId()).longValue());
		assertEquals("tok-42", auth.getAuthToken());

		// HomeActivity's log out: the favourites sync starts over for the next user
		app.getPreferencesManager().bustLastSyncFavsTimestamps();
		// The timestamps are cleared first, as the log out does, then logout. Afterwards the key
		// is gone from the default preferences.
		auth.logout();
		assertFalse(auth.isLoggedIn());
		assertFalse(prefs.contains("LAST_SYNC_FAVS_TIMESTAMP_KEY"));
	}

	@Test
	public void singleLocationUpdateReachesTheBus() {
		DrariDorApplication app = app();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		LocationMonitor monitor = app.getLocationMonitor();
		// Filled in posting order: a no-provider event is stored as itself, and an update is
		// stored as its Location.
		final List<Object> events = new ArrayList<Object>();
		app.getBus().register(new Object() {
			@Subscribe
			public void noProvider(LocationNoProviderEvent e) {
				events.add(e);
			}

			@Subscribe
			public void updated(LocationUpdateEvent e) {
				events.add(e.getLocation());
			}
		});

		// With both GPS and passive disabled, scheduling an update posts the no-provider event at
		// once, since the assertion runs without idling the looper. No last known location exists
		// yet.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		monitor.scheduleSingleLocationUpdate(true);
		assertTrue(events.get(0) instanceof LocationNoProviderEvent);
		assertNull(monitor.getLastKnownLocation(true));

		// Once GPS is enabled, the simulated fix is delivered when the main looper idles. The
		// second event is that fix, and the monitor returns it as its last known location.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		monitor.scheduleSingleLocationUpdate(true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.6);
		fix.setLongitude(-111.6);
		shadowOf(lm).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		assertEquals(2, events.size());
		assertEquals(40.6, ((Location) events.get(1)).getLatitude(), 1e-9);
		assertEquals(40.6, monitor.getLastKnownLocation(true).getLatitude(), 1e-9);
	}

	@Test
	public void powderNotificationFollowsItsSwitch() {
		DrariDorApplication app = app();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		PowderPushMessage push = new PowderPushMessage(null,
				Collections.singletonList(new PowderItem("103", "Alta Ski Area", "12")));

		// With the favourites switch off, showing the push leaves no notification at all.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("powder_notifications_favorites", false).commit();
		app.getDrariDorNotificationManager().showPowderNotificationFavorites(push);
		assertEquals(0, shadowOf(nm).size());

		// With the switch on, the notification with id 1 names the mountain. Its content intent
		// opens StartActivity and carries the powder-push launch source and the favourites content
		// as extras.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("powder_notifications_favorites", true).commit();
		app.getDrariDorNotificationManager().showPowderNotificationFavorites(push);
		Notification n = shadowOf(nm).getNotification(1);
		assertTrue(shadowOf(n).getContentText().toString().contains("Alta Ski Area"));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("com.draridor.android.POWDER_PUSH_FAVORITES", open.getStringExtra("com.draridor.android.LAUNCH_SOURCE"));
		assertEquals("com.draridor.android.FAVORITE_RESORTS", open.getStringExtra("com.draridor.android.LAUNCH_CONTENT"));
	}
}
