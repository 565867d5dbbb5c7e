package com.draridor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.draridor.android.task.service.TrackUploadTaskIntentService;
import com.draridor.android.track.db.TrackDataManager;
import com.draridor.android.track.event.TrackEventDetectorBufferProcessEvent;
import com.draridor.android.track.service.TrackRecordingService;
import com.draridor.android.util.FileUtil;
import com.draridor.android.util.LocalizedUnitsUtil;
import com.draridor.android.util.MathUtil;
import com.draridor.apiclient.ApiClientFactory;
import com.draridor.model.Profile;
import com.draridor.model.response.ProfileResponse;
import com.draridor.track.model.Track;
import com.draridor.track.model.TrackEventType;
import com.squareup.otto.Subscribe;
import com.squareup.tape.TaskQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The tracker tab from home, driving the real recording service: start, a lift and a run, save
 * (profile list, upload, server totals) and the hidden import; the helpers serve the profile and
 * track detail tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerScreensTest {

	/** Home and the recording service of one test, built as Android would build them. */
	static final class Tracker {
		ActivityController<HomeActivity> home;
		ServiceController<TrackRecordingService> service;
		TrackControlFragment fragment;

		View view(int id) {
			return fragment.getView().findViewById(id);
		}

		String text(int id) {
			return ((TextView) view(id)).getText().toString();
		}

		void close() {
			home.pause().stop().destroy();
			service.destroy();
			ShadowLooper.idleMainLooper();
		}
	}

	/** Makes bindService reach a real service (Robolectric only records the bind) and opens the tracker tab. */
	static Tracker openTracker() {
		Tracker t = new Tracker();
		DrariDorApplication app = TestSupport.app();
		t.service = Robolectric.buildService(TrackRecordingService.class).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackRecordingService.class),
				t.service.get().onBind(new Intent(app, TrackRecordingService.class)));
		t.home = Robolectric.buildActivity(HomeActivity.class).setup();
		t.home.get().getSupportActionBar().setSelectedNavigationItem(2);
		ShadowLooper.idleMainLooper();
		t.fragment = (TrackControlFragment) t.home.get().getSupportFragmentManager().findFragmentById(R.id.home_fragment_container);
		return t;
	}

	/**
	 * A GPS fix with the speed the phone's GPS reports (TestSupport.gpsFix gives none, and the event
	 * detector reads it) and its clock time (Robolectric drops fixes closer than the 3 s asked for).
	 */
	static void fix(double lat, double alt, long time, float speed) {
		LocationManager lm = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(-111.6);
		fix.setAltitude(alt);
		fix.setAccuracy(5);
		fix.setSpeed(speed);
		fix.setTime(time);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
	}

	/**
	 * Starts the tracker and rides a lift (4 m/s, up 6 m a fix), a run (12 m/s, down 12 m a fix) and a
	 * second lift, a fix every 3 s; returns the recording track's id.
	 */
	static long recordLiftRunLift(Tracker t) {
		FixesDone done = new FixesDone();
		TestSupport.app().getBus().register(done);
		t.view(R.id.track_control_start_button).performClick();
		long trackId = TestSupport.app().getSharedPreferences("TRACKER_PREFS", Context.MODE_PRIVATE).getLong("TRACK_ID", -1);
		long time = System.currentTimeMillis();
		double lat = 40.6;
		double alt = 2000;
		for (int i = 0; i < 56; i++) {
			boolean run = i >= 20 && i < 40;
			lat += run ? 0.000324 : 0.000108;
			alt += i == 0 ? 0 : run ? -12 : (i < 20 ? 6 : 20);
			fix(lat, alt, time + 3000L * i, run ? 12 : 4);
			// the service asks for a fix at most every 3 s: the phone's clock moves on as the GPS's does
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		}
		// the service works the fixes off on its own thread; the event detector reports each but the first
		TestSupport.waitUntil(() -> done.count == 55);
		TestSupport.app().getBus().unregister(done);
		return trackId;
	}

	public static final class FixesDone {
		int count;

		@Subscribe
		public void detectorProcessed(TrackEventDetectorBufferProcessEvent e) {
			count++;
		}
	}

	/** Finish, then Save in the finish dialog; waits until the saved track's file is queued for upload. */
	static void finishWithSave(Tracker t) {
		t.view(R.id.track_control_finish_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// the upload queue starts its service once the export is queued (Robolectric records the start)
		TestSupport.waitUntil(() -> {
			Intent started = shadowOf(TestSupport.app()).getNextStartedService();
			return started != null && started.getComponent().getClassName().equals(TrackUploadTaskIntentService.class.getName());
		});
	}

	/** Runs a queue's IntentService as Android does on startService, until its queue is worked off. */
	static void runQueueService(Class<? extends IntentService> serviceClass, TaskQueue<?> queue) {
		Robolectric.buildService(serviceClass, new Intent(TestSupport.app(), serviceClass)).create().startCommand(0, 1);
		TestSupport.waitUntil(() -> queue.size() == 0);
	}

	/** The user's profile as the server has it now. */
	static Profile serverProfile() {
		final ProfileResponse[] result = new ProfileResponse[1];
		DrariDorApplication app = TestSupport.app();
		ApiClientFactory.newInstance(app.getRuntimeLoader().getApiBaseUrl(), app.getRuntimeLoader().getApiKey())
				.getProfile(app.getAuthenticationManager().getAuthToken(), (code, err, resp) -> result[0] = resp);
		return result[0].getProfile();
	}

	private Tracker tracker;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		if (tracker != null) {
			tracker.close();
		}
		TestSupport.stopServer();
	}

	@Test
	public void recordsALiftAndARunAndShowsTimeListAndDrop() {
		TestSupport.signIn("ann@example.com");
		tracker = openTracker();
		final Tracker t = tracker;

		final long trackId = recordLiftRunLift(t);

		final ListView list = (ListView) t.view(R.id.track_control_event_list);
		final DrariDorApplication app = TestSupport.app();
		// the screen polls the service each second
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 2 && !t.text(R.id.track_control_time).equals("0:00:00")
				&& t.text(R.id.track_control_drop).equals(MathUtil.formatWholeNumber(LocalizedUnitsUtil.localizedDropFromTrack(
						app.getTrackDataManager().getTrack(trackId).getStats().getElevationLoss(), app.isMetric()))));
		assertNotEquals("0", t.text(R.id.track_control_drop));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(app.getString(R.string.run), text(list.getAdapter().getView(0, null, list), R.id.event_name));
		assertEquals(app.getString(R.string.lift), text(list.getAdapter().getView(1, null, list), R.id.event_name));
		assertEquals("1", t.text(R.id.track_control_runs));
	}

	@Test
	public void savedTrackIsListedOnTheProfileAndItsUploadMakesTheServerTotals() {
		TestSupport.signIn("ann@example.com");
		tracker = openTracker();
		long trackId = recordLiftRunLift(tracker);
		finishWithSave(tracker);

		tracker.home.get().getSupportActionBar().setSelectedNavigationItem(3);
		ShadowLooper.idleMainLooper();
		final View profile = tracker.home.get().findViewById(R.id.home_fragment_container);
		ListView tracks = (ListView) profile.findViewById(R.id.profile_track_list);
		assertEquals(1, tracks.getAdapter().getCount());
		assertEquals(trackId, ((Track) tracks.getAdapter().getItem(0)).getId());

		runQueueService(TrackUploadTaskIntentService.class, TestSupport.app().getTaskQueueManager().getTrackUploadTaskQueue());
		assertEquals("1", serverProfile().getTotal_runs());

		// back on the profile tab, it asks the server again
		tracker.home.get().getSupportActionBar().setSelectedNavigationItem(2);
		ShadowLooper.idleMainLooper();
		tracker.home.get().getSupportActionBar().setSelectedNavigationItem(3);
		TestSupport.waitUntil(() -> "1".equals(text(profile, R.id.profile_runs_count)));
		assertEquals("1", text(profile, R.id.profile_days_count));
		assertEquals(serverProfile().getTotal_resorts(), text(profile, R.id.profile_resort_count));
		assertEquals("Ann Lee", text(profile, R.id.profile_name));
	}

	@Test
	public void importsAnExportedTrackJsonWithItsTimesAndRuns() throws IOException {
		TestSupport.signIn("ann@example.com");
		tracker = openTracker();
		long trackId = recordLiftRunLift(tracker);
		finishWithSave(tracker);
		// the saved track's export, unzipped as the import wants it
		File dir = FileUtil.getExternalFilesDirAllApiLevels(TestSupport.app().getPackageName());
		File[] exported = dir.listFiles((d, name) -> name.endsWith("_track.json.gz"));
		assertEquals(1, exported.length);
		try (InputStream in = new GZIPInputStream(new FileInputStream(exported[0]))) {
			Files.copy(in, new File(dir, "ride_track.json").toPath());
		}

		TestSupport.app().setShowHiddenOptions(true);
		HomeActivity home = tracker.home.get();
		// the options menu as the window builds it; ActionBarSherlock hands it to the tab's fragment
		Menu menu = new RoboMenu(home);
		home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		home.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertFalse(menu.findItem(R.id.menu_about).isVisible());
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_track_importfile));
		ListView files = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		assertEquals("ride_track.json", files.getAdapter().getItem(0));
		files.performItemClick(null, 0, 0);
		// the import saves the track row before its points and events: wait for the task's progress dialog to go
		final AlertDialog importing = (AlertDialog) ShadowDialog.getLatestDialog();
		TestSupport.waitUntil(() -> !importing.isShowing());

		final TrackDataManager data = TestSupport.app().getTrackDataManager();
		final String userId = TestSupport.app().getAuthenticationManager().getUserId();
		TestSupport.waitUntil(() -> data.getAllTracksWithEvents(userId).size() == 2);
		Track original = data.getTrack(trackId);
		Track imported = null;
		for (Track track : data.getAllTracksWithEvents(userId)) {
			if (track.getId() != trackId) {
				imported = track;
			}
		}
		assertEquals(original.getStartTime(), imported.getStartTime());
		assertEquals(original.getStopTime(), imported.getStopTime());
		assertEquals(1, data.getAllTrackEventsByType(imported.getId(), TrackEventType.SKI_RUN).size());
		assertEquals(2, data.getAllTrackEventsByType(imported.getId(), TrackEventType.SKI_LIFT).size());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void startNeedsASignedInUserThenGps() {
		DrariDorApplication app = TestSupport.app();
		tracker = openTracker();

		tracker.view(R.id.track_control_start_button).performClick();
		AlertDialog notSignedIn = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dialog_tracker_auth_message), shadowOf(notSignedIn).getMessage().toString());
		notSignedIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent prompt = shadowOf(tracker.home.get()).getNextStartedActivity();
		assertEquals(AuthPromptActivity.class.getName(), prompt.getComponent().getClassName());
		assertTrue(prompt.getBooleanExtra("skip_finish", false));

		TestSupport.signIn("ann@example.com");
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		tracker.view(R.id.track_control_start_button).performClick();
		AlertDialog gpsOff = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(gpsOff.isShowing());
		assertEquals(app.getString(R.string.message_location_settings_gps), shadowOf(gpsOff).getMessage().toString());
		assertEquals(-1, app.getSharedPreferences("TRACKER_PREFS", Context.MODE_PRIVATE).getLong("TRACK_ID", -1));
	}
}
