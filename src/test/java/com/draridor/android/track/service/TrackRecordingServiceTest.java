/*
 * Drives TrackRecordingService under Robolectric against an in-process API server, in the order
 * the control screen uses it. Each test starts and binds the service and feeds simulated GPS fixes
 * through the location manager shadow. It then stops the tracker and checks the stored track, its
 * events and stats, the gzipped track file, and the upload and delete task queues. fix advances a
 * shared clock, position and altitude, so fixes stay 3 s apart. drain reaches the service's
 * private executor by reflection, so a test sees the worker's results before it asserts.
 * runStarted takes a queued task-service intent off the shadow application and runs that
 * IntentService itself.
 */
package com.draridor.android.track.service;

import static com.draridor.android.TestSupport.app;
import static com.draridor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;

import com.draridor.android.R;
import com.draridor.android.TestSupport;
import com.draridor.android.task.TrackDeleteTask;
import com.draridor.android.task.service.TrackDeleteTaskIntentService;
import com.draridor.android.task.service.TrackUploadTaskIntentService;
import com.draridor.android.util.FileUtil;
import com.draridor.apiclient.ApiClientFactory;
import com.draridor.model.Profile;
import com.draridor.track.model.Track;
import com.draridor.track.model.TrackEvent;
import com.draridor.track.model.TrackEventType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;

/**
 * The tracker as TrackControlFragment drives it (start, bind, startTracker, pause/resume,
 * stopTracker), fed GPS fixes through the location manager, then the upload and delete queues
 * against the API server in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackRecordingServiceTest {

	private static final double LAT = 40.5884; // Alta's base
	private static final double LNG = -111.6386;

	private ServiceController<TrackRecordingService> controller;
	private TrackRecordingService service;
	/**
	 * Wall-clock time of the last fix in ms; fix adds 3000 before each use.
	 */
	private long time;
	/**
	 * The wall clock and the elapsed-realtime clock are sampled together here, so fix can give
	 * each fix matching values on both.
	 */
	private final long startTime = System.currentTimeMillis();
	private final long startElapsed = SystemClock.elapsedRealtimeNanos();
	private double north; // metres north of the base
	/**
	 * Running altitude in metres; fix adds each climb to it.
	 */
	private double altitude = 2600;

	@Before
	public void setUp() {
		// One fix at rest is fed before the service starts. Every point count below is one more
		// than the fixes fed after startTracker, so the last fix before the start becomes the
		// track's first point.
		TestSupport.startServer();
		// trackFiles looks in the external files directory, where the tests expect the track files
		// to be.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
		TestSupport.signIn("ann@example.com");
		time = startTime;
		fix(0, 0, 0);
		startService();
	}

	/** TrackControlFragment's startBindService. */
	private void startService() {
		// Starting the service before binding to it mirrors a started-and-bound service; the
		// binder hands back the instance the tests call.
		controller = Robolectric.buildService(TrackRecordingService.class).create().startCommand(0, 1);
		service = ((TrackRecordingService.TrackRecordingServiceBinder) controller.get().onBind(new Intent())).getService();
	}

	@After
	public void tearDown() {
		// The service is destroyed before the server stops, so the server is still up while the
		// service shuts down.
		controller.destroy();
		TestSupport.stopServer();
	}

	/** A GPS fix 3 s after the last one, moved and climbed by the given metres, as the phone's GPS gives it. */
	private void fix(double metresNorth, double climb, float speed) {
		// north and altitude are running totals, so a negative step moves the next fix back south
		// or down.
		north += metresNorth;
		altitude += climb;
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// Dividing by 111195 turns metres into degrees of latitude; for example, 12 m north adds
		// about 0.000108 degrees.
		fix.setLatitude(LAT + north / 111195d);
		fix.setLongitude(LNG);
		fix.setAltitude(altitude);
		fix.setSpeed(speed);
		// Bearing is 0 for northward or standing fixes and 180 for southward ones.
		fix.setBearing(metresNorth >= 0 ? 0 : 180);
		fix.setAccuracy(5);
		// The clock is advanced before it is stamped, so the fix in setUp is at startTime + 3000
		// ms and the third fix at startTime + 9000 ms.
		fix.setTime(time += 3000);
		// The ms offset since startTime becomes nanoseconds on top of startElapsed; 3000 ms adds
		// 3,000,000,000 ns.
		fix.setElapsedRealtimeNanos((time - startTime) * 1000000L + startElapsed);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling the main looper runs any work the fix posted there, so each fix is handled before
		// the next one is fed.
		ShadowLooper.idleMainLooper();
	}

	/** The service's worker field, which runs its fixes and builds its files. */
	private static Field worker() throws NoSuchFieldException {
		// The name must match the service's private field; drain and the inline-executor test both
		// depend on it.
		Field worker = TrackRecordingService.class.getDeclaredField("executorService");
		worker.setAccessible(true);
		return worker;
	}

	/** Waits until the service's worker has handled every fix (and file) handed to it so far. */
	private void drain() {
		try {
			((ExecutorService) worker().get(controller.get())).submit(() -> { }).get();
		} catch (Exception e) {
			// A reflection failure or a failed job turns into a test failure.
			throw new AssertionError(e);
		}
		// Anything the worker posted back to the main thread is then run as well.
		ShadowLooper.idleMainLooper();
	}

	private int points(long trackId) {
		// Counts the stored location points; this is 0 once the track is deleted.
		return app().getTrackDataManager().getTrackPointLocations(trackId).size();
	}

	/** Runs the next started task queue service as Android would, on its worker thread. */
	private <T extends IntentService> T runStarted(Class<T> type) {
		// A one-element array lets the lambda below set the match, since a captured local must be
		// effectively final.
		final Intent[] started = new Intent[1];
		waitUntil(() -> {
			Intent i;
			// Started intents are taken off the queue until one for the wanted class turns up;
			// intents for other services taken off on the way are dropped.
			while (started[0] == null && (i = shadowOf(app()).getNextStartedService()) != null) {
				if (i.getComponent().getClassName().equals(type.getName())) {
					started[0] = i;
				}
			}
			return started[0] != null;
		});
		// The service instance is returned so a caller can check whether it stopped itself.
		return Robolectric.buildIntentService(type, started[0]).create().startCommand(0, 1).get();
	}

	private Profile profile() {
		// p[0] is read right after getProfile returns, so this expects the callback to have run by
		// then; otherwise it returns null.
		final Profile[] p = new Profile[1];
		ApiClientFactory.newInstance(app().getRuntimeLoader().getApiBaseUrl(), app().getRuntimeLoader().getApiKey())
				.getProfile(app().getAuthenticationManager().getAuthToken(), (code, err, resp) -> p[0] = resp.getProfile());
		return p[0];
	}

	private File[] trackFiles() {
		return FileUtil.getExternalFilesDirAllApiLevels(app().getPackageName()).listFiles((d, name) -> name.endsWith("_track.json.gz"));
	}

	/** A few fixes walked on the flat, then a saved stop. */
	private long recordShortTrack() {
		// Four 3 m steps give 5 points, counting the fix known before the start; the saved stop
		// then queues the upload.
		long id = service.startTracker();
		for (int i = 0; i < 4; i++) {
			fix(3, 0, 1);
		}
		drain();
		assertEquals(5, points(id));
		service.stopTracker(true);
		drain();
		return id;
	}

	@Test
	public void recordsALiftThenARunAndUploadsIt() {
		long id = service.startTracker();
		assertTrue(id > 0);
		assertEquals(103, app().getTrackDataManager().getTrack(id).getMtnSystemId());
		// Recording puts the service in the foreground with the tracker's notification.
		Notification ongoing = shadowOf(controller.get()).getLastForegroundNotification();
		assertEquals(app().getString(R.string.notification_tracker_title), shadowOf(ongoing).getContentTitle());

		// 40 fixes of 12 m north and 4 m up give 480 m along and 160 m of climb.
		for (int i = 0; i < 40; i++) {
			fix(12, 4, 4.2f); // the chair: 4 m/s along, 1.3 m/s up
		}
		// 30 fixes of 30 m south and 9 m down give 900 m and a 270 m drop, so total distance is
		// about 1380 m (over 1000), gain is 160 m (over 100) and loss is 270 m (over 200).
		for (int i = 0; i < 30; i++) {
			fix(-30, -9, 10.5f); // the run down
		}
		drain();
		// 1 starting point + 40 + 30 = 71.
		assertEquals(71, points(id));
		service.pauseTracker(-1); // a stop at the bottom
		assertEquals(TrackRecordingService.TrackRecordingStatus.PAUSED, service.getStatus());
		service.resumeTracker();
		// The fix after resuming starts the track's second segment; it adds no event, because only
		// the lift and the run are expected.
		fix(5, 0, 1);
		drain();
		service.stopTracker(true);
		drain();
		assertEquals(TrackRecordingService.TrackRecordingStatus.IDLE, service.getStatus());

		Track track = app().getTrackDataManager().getTrackFull(id);
		List<TrackEventType> types = new ArrayList<TrackEventType>();
		for (TrackEvent e : track.getEvents()) {
			types.add(e.getTrackEventType());
			assertTrue(e.getStopTime() > e.getStartTime());
			assertTrue(e.getTotalDistance() > 0);
		}
		assertEquals(List.of(TrackEventType.SKI_LIFT, TrackEventType.SKI_RUN), types);
		assertEquals(2, track.getSegments().size());
		// The maximum speed comes from the run's fixes at 10.5 m/s.
		assertEquals(10.5, track.getStats().getMaxSpeed(), 0.01);
		assertTrue(track.getStats().getElevationGain() > 100 && track.getStats().getElevationLoss() > 200);
		assertTrue(track.getStats().getTotalDistance() > 1000);

		// the saved stop wrote the file and queued its upload
		runStarted(TrackUploadTaskIntentService.class);
		// The track gets a server id once it is uploaded, and its local file is then removed.
		waitUntil(() -> app().getTrackDataManager().getTrack(id).getSystemId() > 0);
		waitUntil(() -> trackFiles().length == 0);
		Profile p = profile();
		assertEquals("1", p.getTotal_runs());
		assertEquals("1", p.getTotal_days());
		assertEquals("1", p.getTotal_resorts());
	}

	@Test
	public void aSecondTrackCountsNoDistanceFromTheFirst() {
		recordShortTrack();
		// Moves 80 km north between the two tracks, so the second track starts far from where the
		// first ended.
		fix(80000, 0, 0); // driven to the next mountain between the two
		long second = recordShortTrack();
		// The second track's own walk is 4 × 3 = 12 m, with 3 m tolerance; counting the gap would
		// add about 80 km.
		assertEquals(12, app().getTrackDataManager().getTrack(second).getStats().getTotalDistance(), 3);
	}

	@Test
	public void trackFileCarriesTheRunThatTheStopEnds() throws Exception {
		// the worker runs each job at once, so the file is built the moment the stop asks for it
		((ExecutorService) worker().get(controller.get())).shutdown();
		// With the inline executor each job runs on the calling thread, so the file exists as soon
		// as stopTracker returns and no drain is needed.
		worker().set(controller.get(), new InlineExecutorService());
		service.startTracker();
		// 30 fixes of 30 m over 3 s each come to 900 m in 90 s, well above the 300 m and 30000 ms
		// checked below.
		for (int i = 0; i < 30; i++) {
			fix(-30, -9, 10.5f); // one run down, then the stop
		}
		service.stopTracker(true);

		JsonObject stats;
		// This test saves only one track, so the first file listed is that track's gzipped JSON.
		try (Reader in = new InputStreamReader(new GZIPInputStream(new FileInputStream(trackFiles()[0])))) {
			stats = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("stats");
		}
		assertTrue(stats.getAsJsonObject("distance").get("run").getAsDouble() > 300);
		assertTrue(stats.getAsJsonObject("time").get("run").getAsLong() > 30000);
	}

	@Test
	public void aPausedTrackOutlivesItsServiceAndStopsAtItsPause() throws InterruptedException {
		long id = service.startTracker();
		fix(3, 0, 1);
		drain();
		service.pauseTracker(-1);
		// The total segment time is taken at the pause, for comparison after the stop.
		long recorded = app().getTrackDataManager().getTotalTimeAllSegments(id);
		// the system ends the service and starts it again, which rejoins the paused track
		controller.destroy();
		// A snapshot of the live threads lets only the threads created while the service restarts
		// be picked out below.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		startService();
		List<Thread> timers = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
		// Keeps only the new threads named like java.util.Timer's default "Timer-" threads.
		timers.removeIf(t -> before.contains(t) || !t.getName().startsWith("Timer-"));
		assertEquals(TrackRecordingService.TrackRecordingStatus.PAUSED, service.getStatus());
		// The restarted service still sees the starting point plus the one fix.
		assertEquals(2, points(id));

		Thread.sleep(20); // stopped a while after the pause
		service.stopTracker(true);
		drain();
		// The time between the pause and the stop adds nothing to the segments' total.
		assertEquals(recorded, app().getTrackDataManager().getTotalTimeAllSegments(id));
		controller.destroy(); // its timers end with it
		waitUntil(() -> timers.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void aRunGoingOnAfterAStopIsRecordedAsARun() {
		long id = service.startTracker();
		for (int i = 0; i < 90; i++) {
			// 30 fixes down the run, then 30 standing fixes creeping 1 m at 0.2 m/s, then 30 more
			// down.
			boolean stopped = i >= 30 && i < 60; // a run down, a stop, then on down
			fix(stopped ? 1 : -30, stopped ? 0 : -9, stopped ? 0.2f : 10.5f);
		}
		drain();
		service.stopTracker(true);
		drain();
		List<TrackEventType> types = new ArrayList<TrackEventType>();
		for (TrackEvent e : app().getTrackDataManager().getAllTrackEvents(id)) {
			types.add(e.getTrackEventType());
		}
		assertEquals(List.of(TrackEventType.SKI_RUN, TrackEventType.NON_MOVING, TrackEventType.SKI_RUN), types);
	}

	@Test
	public void discardedStopDeletesTheTrack() {
		long id = service.startTracker();
		fix(3, 0, 1);
		drain();
		assertEquals(2, points(id));

		// A discarding stop removes the track and its points and queues no upload.
		service.stopTracker(false);
		drain();

		assertNull(app().getTrackDataManager().getTrack(id));
		assertEquals(0, points(id));
		assertEquals(0, app().getTaskQueueManager().getTrackUploadTaskQueue().size());
	}

	@Test
	public void uploadsTriedOfflineStayQueuedAndGoUpOnceOnline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device offline for the first upload pass.
		shadowOf(cm).setActiveNetworkInfo(null);
		long first = recordShortTrack();
		long second = recordShortTrack();
		// The offline pass ends with both tasks still queued and both files kept.
		TrackUploadTaskIntentService pass = runStarted(TrackUploadTaskIntentService.class);
		waitUntil(() -> shadowOf(pass).isStoppedBySelf()); // the pass ended
		assertEquals(2, app().getTaskQueueManager().getTrackUploadTaskQueue().size());
		assertEquals(2, trackFiles().length);

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// the queue's ten-minute alarm: one pass takes the whole queue
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Fires only the pending intent aimed at the upload service, which starts it again for
		// runStarted to pick up.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
					.equals(TrackUploadTaskIntentService.class.getName())) {
				alarm.operation.send();
			}
		}
		runStarted(TrackUploadTaskIntentService.class);
		waitUntil(() -> app().getTaskQueueManager().getTrackUploadTaskQueue().size() == 0);
		// Both tracks get server ids in that single pass.
		assertTrue(app().getTrackDataManager().getTrack(first).getSystemId() > 0);
		assertTrue(app().getTrackDataManager().getTrack(second).getSystemId() > 0);
		waitUntil(() -> trackFiles().length == 0);
	}

	@Test
	public void deleteTaskRemovesAnUploadedTrackFromServerAndDevice() {
		long id = recordShortTrack();
		runStarted(TrackUploadTaskIntentService.class);
		waitUntil(() -> app().getTrackDataManager().getTrack(id).getSystemId() > 0);
		assertEquals("1", profile().getTotal_days());

		// the profile screen's delete
		app().getTaskQueueManager().getTrackDeleteTaskQueue().add(new TrackDeleteTask(id));
		// The delete service removes the track from the device, and the server's profile totals
		// fall back to zero.
		runStarted(TrackDeleteTaskIntentService.class);

		waitUntil(() -> app().getTrackDataManager().getTrack(id) == null);
		waitUntil(() -> "0".equals(profile().getTotal_days()));
		assertEquals(0, app().getTaskQueueManager().getTrackDeleteTaskQueue().size());
	}
}
