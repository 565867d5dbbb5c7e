/*
 * Starts each background job the way the app does. A service is built through Robolectric and its
 * onHandleIntent is called directly on the test thread with the extras the screens set, or the
 * broadcast that starts the job is sent. The main looper is then idled so the ResultReceiver,
 * bound to a main-looper handler, can record its code and bundle in result and resultData. The
 * server rule runs ApiServer around each test. Some tests stop it, or restart it with another key,
 * to reach the failure paths.
 */
package com.draridor.android.service;

import static com.draridor.android.TestSupport.app;
import static com.draridor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.draridor.android.StartActivity;
import com.draridor.android.TestSupport;
import com.draridor.android.db.DrariDorDataManager;
import com.draridor.android.db.model.DbMountain;
import com.draridor.android.db.model.DbMountainFavorite;
import com.draridor.android.manager.AuthenticationManager;
import com.draridor.android.push.service.GCMIntentService;
import com.draridor.android.trailmap.DownloadTrailMapSyncHandler;
import com.draridor.apiclient.ApiClientFactory;
import com.draridor.model.Permissions;
import com.draridor.model.SyncChangeRecord;
import com.draridor.model.User;
import com.draridor.model.request.MountainFavsSyncRequest;
import com.draridor.stubs.apiserver.ApiServer;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The jobs the app runs outside its screens (mountain and favourites sync, trail maps, push,
 * boot), each from the intent or broadcast that starts it, against the API server in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	/**
	 * The last result code delivered, 0 until a receiver answers; tests reset it between runs so
	 * an earlier code is not read again.
	 */
	private final int[] result = {0};
	/**
	 * The bundle from the last answer; the trail map test clears it so a run that sends none can't
	 * pass on an old value.
	 */
	private Bundle resultData;

	@Rule
	public final TestRule server = TestSupport.server();

	/** A receiver as the screens give the services: answered on the main thread. */
	private ResultReceiver receiver(Handler handler) {
		// ResultReceiver posts onReceiveResult to the given handler's looper, so the fields change
		// only once that looper is idled.
		return new ResultReceiver(handler) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle data) {
				result[0] = resultCode;
				resultData = data;
			}
		};
	}

	private int syncFavourites() {
		Intent i = new Intent(app(), MountainSyncFavoritesIntentService.class);
		i.putExtra("mountain_sync_favs_rr_key", receiver(new Handler(Looper.getMainLooper())));
		// Runs the sync on this thread; the idle below then delivers the posted result.
		Robolectric.buildIntentService(MountainSyncFavoritesIntentService.class, i).create().get().onHandleIntent(i);
		ShadowLooper.idleMainLooper();
		return result[0];
	}

	private Intent nextStarted(Class<?> service) {
		Intent started;
		// getNextStartedService consumes the queue, so services of other classes passed over here
		// are gone for later calls.
		while ((started = shadowOf(app()).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(service.getName())) {
				return started;
			}
		}
		throw new AssertionError("no " + service.getSimpleName() + " started");
	}

	@Test
	public void refreshMountainsStoresTheServersMountains() {
		DrariDorDataManager db = app().getDrariDorDataManager();
		// Removed so the sync has to add it back from the server.
		db.deleteMountain("105"); // one the device lacks
		// as the lists and the detail screen start it
		Intent i = new Intent(app(), MountainSyncIntentService.class);
		i.putExtra("mountain_sync_type_key", MountainSyncIntentService.SyncType.SPECIFIC_FULL.getKey());
		i.putStringArrayListExtra("mountain_sync_mtn_list_key", new ArrayList<String>(Arrays.asList("103", "105")));
		i.putExtra("mountain_sync_rr_key", receiver(new Handler(Looper.getMainLooper())));

		Robolectric.buildIntentService(MountainSyncIntentService.class, i).create().get().onHandleIntent(i);
		ShadowLooper.idleMainLooper();

		assertEquals(MountainSyncIntentService.MOUNTAIN_SYNC_RESULT_SUCCESS, result[0]);
		// 8 is the server's full mountain list, so the removed mountain came back.
		assertEquals(8, db.getAllMountains().size());
		DbMountain mammoth = db.getMountainBySystemId("105");
		assertEquals("Mammoth Mountain", mammoth.getName());
		// The stored JSON keeps the server's trail map hash for the mountain.
		assertTrue(mammoth.getJson().contains("\"trail_map_full_hash\":\"tm105"));
		assertTrue(mammoth.getLastSyncTimestamp() > 0);
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("LAST_SYNC_OVERALL_TIMESTAMP_KEY", null));
	}

	@Test
	public void mountainSyncReportsAServerErrorAndNoNetworkAsFailed() {
		Intent i = new Intent(app(), MountainSyncIntentService.class);
		i.putExtra("mountain_sync_type_key", MountainSyncIntentService.SyncType.ALL_SHALLOW.getKey());
		i.putExtra("mountain_sync_rr_key", receiver(new Handler(Looper.getMainLooper())));
		TestSupport.stopServer();
		ApiServer.start(app().getRuntimeLoader().getApiBaseUrl(), "another-key"); // answers 403
		Robolectric.buildIntentService(MountainSyncIntentService.class, i).create().get().onHandleIntent(i);
		ShadowLooper.idleMainLooper();
		assertEquals(MountainSyncIntentService.MOUNTAIN_SYNC_RESULT_FAIL, result[0]);

		// Reset so the second assertion can't pass on the code left by the first run.
		result[0] = 0;
		// With no active network, the same intent must fail without the server's answer deciding
		// it.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildIntentService(MountainSyncIntentService.class, i).create().get().onHandleIntent(i);
		ShadowLooper.idleMainLooper();
		assertEquals(MountainSyncIntentService.MOUNTAIN_SYNC_RESULT_FAIL, result[0]);
	}

	@Test
	public void favouritesSyncMergesBothSidesAndReportsAnUnknownToken() {
		TestSupport.signIn("ann@example.com");
		AuthenticationManager auth = app().getAuthenticationManager();
		String user = auth.getUserId();
		DrariDorDataManager db = app().getDrariDorDataManager();
		// 101 favourited on another device, 103 on this one
		ApiClientFactory.newInstance(app().getRuntimeLoader().getApiBaseUrl(), app().getRuntimeLoader().getApiKey())
				.syncMountainFavorites(null, new MountainFavsSyncRequest(
						Collections.singletonList(new SyncChangeRecord("101", null, "favorited"))),
						auth.getAuthToken(), (code, err, resp) -> { });
		db.favoriteMountain("103", user, false);

		// After the merge, 101 is a local favourite and both rows are marked synced.
		assertEquals(MountainSyncFavoritesIntentService.MOUNTAIN_SYNC_RESULT_SUCCESS, syncFavourites());
		assertTrue(db.isFavorite("101", user));
		assertEquals(2, db.getRawFavoriteMountainsForSync(user).size());
		for (DbMountainFavorite fav : db.getRawFavoriteMountainsForSync(user)) {
			assertEquals(1, fav.status); // both favourited and synced
		}
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("LAST_SYNC_FAVS_TIMESTAMP_KEY", null));

		// Same user but a token the server never issued, so the next sync must report
		// FAIL_AUTH_REQUIRED rather than plain failure.
		auth.storeNativeAuthInfo(new User(user, "Ann", "Lee", "ann@example.com"), new Permissions(user, "unknown-token",
				"2099-01-01T00:00:00Z", "Ann", "Lee", "ann@example.com", null, false, false, false, false), "password");
		assertEquals(MountainSyncFavoritesIntentService.MOUNTAIN_SYNC_RESULT_FAIL_AUTH_REQUIRED, syncFavourites());
	}

	@Test
	public void trailMapIsDownloadedIntoTheCacheOnce() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
		Intent i = new Intent(app(), MountainTrailMapIntentService.class);
		// The image is served by ApiServer under the API base URL.
		i.putExtra("mtmiuk", app().getRuntimeLoader().getApiBaseUrl() + "trailmaps/101.png");
		i.putExtra("mtmiik", "101");
		i.putExtra("mtmihk", "tm101v1");
		i.putExtra("mtmrrk", receiver(new DownloadTrailMapSyncHandler()));

		Robolectric.buildIntentService(MountainTrailMapIntentService.class, i).create().get().onHandleIntent(i);
		ShadowLooper.idleMainLooper();

		String path = resultData.getString("mtmipk");
		// The cache path is built from the mountain id and the hash, so a new hash means a new
		// file.
		assertTrue(path.endsWith("/cache/101/tm101v1.png"));
		byte[] png = Files.readAllBytes(new File(path).toPath());
		// The first four bytes of any PNG file, so a real image was written.
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

		// the next request takes the cached copy, even offline
		TestSupport.stopServer();
		resultData = null;
		Robolectric.buildIntentService(MountainTrailMapIntentService.class, i).create().get().onHandleIntent(i);
		ShadowLooper.idleMainLooper();
		assertEquals(path, resultData.getString("mtmipk"));

		// a map not yet in the cache can't be had offline: reported as failed
		i.putExtra("mtmihk", "tm101v2");
		Robolectric.buildIntentService(MountainTrailMapIntentService.class, i).create().get().onHandleIntent(i);
		ShadowLooper.idleMainLooper();
		assertEquals(MountainTrailMapIntentService.MOUNTAIN_TRAIL_MAP_RESULT_FAIL, result[0]);
	}

	@Test
	public void pushAfterLoginShowsItsNotification() {
		// the app start registered with GCM: its service stores the id
		ShadowLooper.idleMainLooper();
		GCMIntentService gcm = Robolectric.buildIntentService(GCMIntentService.class).create().get();
		int startId = 0;
		Intent started;
		// Every queued GCMIntentService start is handed to one service instance with rising start
		// ids; starts of other services are drained and dropped.
		while ((started = shadowOf(app()).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
				gcm.onStartCommand(started, 0, ++startId); // handled in order on its worker thread
			}
		}
		// not signed in yet, so the server turned the id down
		waitUntil(() -> ShadowLog.getLogsForTag("DrariDor").stream().anyMatch(l -> l.msg.contains("GCM NOT registered on server")));
		assertTrue(GCMRegistrar.getRegistrationId(app()).startsWith("APA91"));
		// The onServer flag in this preferences file stays false while the server has refused the
		// registration.
		SharedPreferences gcmPrefs = app().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
		assertFalse(gcmPrefs.getBoolean("onServer", false));

		// the login screen's step after signing in
		TestSupport.signIn("ann@example.com");
		app().getPushManager().sendPushRegToServer();
		// Registration succeeds once a signed-in user's token is sent.
		waitUntil(() -> gcmPrefs.getBoolean("onServer", false));

		app().setMetric(true); // the units setting's switch to Metric
		// Google's server delivers a nearby powder push
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.setPackage(app().getPackageName());
		push.addCategory(app().getPackageName());
		push.putExtra("json", "{\"powder_items\":[{\"mountain_id\":\"103\",\"mountain_name\":\"Alta Ski Area\",\"snow_24\":\"14\"}]}");
		push.putExtra("action_id", "2");
		app().sendBroadcast(push);
		ShadowLooper.idleMainLooper();
		gcm.onStartCommand(nextStarted(GCMIntentService.class), 0, ++startId);

		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// 14 inches is 35.56 cm, shown as 35, so the fraction is dropped rather than rounded.
		assertEquals("Alta Ski Area: 35\u339d new", shadowOf(n).getContentText().toString()); // 14" with Metric set
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
		// Tapping opens StartActivity with the launch source naming the nearby powder push.
		assertEquals("com.draridor.android.POWDER_PUSH_NEARBY", open.getStringExtra("com.draridor.android.LAUNCH_SOURCE"));
	}

	@Test
	public void bootResetsTheSyncThrottles() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		// commit writes synchronously, so the values are in place before the broadcast.
		prefs.edit().putLong("LAST_THROTTLE_FAVS_TIMESTAMP_KEY", 123456L).putLong("LAST_THROTTLE_PROX_TIMESTAMP_KEY", 654321L).commit();

		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();

		// The default -1 tells a key set to 0 apart from a missing key.
		assertEquals(0L, prefs.getLong("LAST_THROTTLE_FAVS_TIMESTAMP_KEY", -1));
		assertEquals(0L, prefs.getLong("LAST_THROTTLE_PROX_TIMESTAMP_KEY", -1));
	}
}
