/*
 * Tests the screens a saved track reaches after it is recorded on the tracker tab: its detail tabs
 * from the profile list, and its delete. Each test starts from the same @Before: a signed-in user
 * with mounted storage records a lift, a run and a lift on the tracker, saves it and switches to
 * the profile tab. The detail test reads the stored track back from TrackDataManager as the
 * expected values, then checks the stats, the map polyline and the elevation chart against them.
 * The delete test pushes the upload and delete task queues by hand and checks both local storage
 * and the server profile.
 */
package com.draridor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.draridor.android.TrackerScreensTest.Tracker;
import com.draridor.android.component.chart.ChartView;
import com.draridor.android.component.chart.LinearSeries;
import com.draridor.android.task.service.TrackDeleteTaskIntentService;
import com.draridor.android.task.service.TrackUploadTaskIntentService;
import com.draridor.android.track.db.TrackDataManager;
import com.draridor.android.util.LocalizedUnitsUtil;
import com.draridor.android.util.MathUtil;
import com.draridor.android.util.TimeUtil;
import com.draridor.track.model.Track;
import com.draridor.track.model.TrackPointLocation;
import com.draridor.track.model.TrackSegment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A track recorded on the tracker tab, then on the profile tab: its detail screen and its delete.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndTrackDetailScreensTest {

	private Tracker tracker;
	private long trackId;

	@Before
	public void recordAndSaveATrack() {
		TestSupport.startServer();
		// Saving a track needs mounted external storage, which Robolectric does not report by
		// default.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
		TestSupport.signIn("bo@example.com");
		tracker = TrackerScreensTest.openTracker();
		// Records through the tracker screens and keeps the new track's id for later reads of the
		// data manager.
		trackId = TrackerScreensTest.recordLiftRunLift(tracker);
		TrackerScreensTest.finishWithSave(tracker);
		// Navigation item 3 is the profile tab. The looper idle lets its track list load before a
		// test reads it.
		tracker.home.get().getSupportActionBar().setSelectedNavigationItem(3);
		ShadowLooper.idleMainLooper();
	}

	@After
	public void tearDown() {
		// Closing the tracker first, then stopping the server, undoes the setup in reverse order.
		tracker.close();
		TestSupport.stopServer();
	}

	private ListView profileTracks() {
		return (ListView) tracker.home.get().findViewById(R.id.profile_track_list);
	}

	@Test
	public void detailShowsTheTracksStatsPolylineAndElevationChart() throws Exception {
		ListView tracks = profileTracks();
		// Row 0 is the only saved track. The click starts the detail screen, which is then built
		// from the started intent.
		tracks.performItemClick(tracks.getAdapter().getView(0, null, tracks), 0, 0);
		Intent open = shadowOf(tracker.home.get()).getNextStartedActivity();
		ActivityController<TrackDetailTabActivity> detail = Robolectric.buildActivity(TrackDetailTabActivity.class, open).setup();
		TrackDetailTabActivity activity = detail.get();

		Track track = TestSupport.app().getTrackDataManager().getTrackFull(trackId);
		List<LatLng> points = new ArrayList<LatLng>();
		List<String> altitudeByTime = new ArrayList<String>();
		// Segments are flattened in stored order, giving the single list the polyline and chart
		// must match. A lift, run and lift recording yields 56 points.
		for (TrackSegment segment : track.getSegments()) {
			for (TrackPointLocation point : segment.getLocationPoints()) {
				points.add(new LatLng(point.getLatitude(), point.getLongitude()));
				altitudeByTime.add(point.getTime() + ":" + point.getAltitude());
			}
		}
		assertEquals(56, points.size());

		// Stats tab, shown first
		assertEquals(TimeUtil.getHmsFromSeconds((int) (track.getStats().getTotalTime() / 1000)), text(activity, R.id.track_control_time));
		assertEquals("1", text(activity, R.id.track_control_runs));
		// The drop is the elevation loss converted by the app's metric setting and formatted as a
		// whole number.
		assertEquals(MathUtil.formatWholeNumber(LocalizedUnitsUtil.localizedDropFromTrack(
				track.getStats().getElevationLoss(), TestSupport.app().isMetric())),
				text(activity, R.id.track_control_drop));
		// The stats list shows three rows for this recording.
		assertEquals(3, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());

		// Map tab: the track as one line through its points
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		ShadowLooper.idleMainLooper();
		final GoogleMap map = ((TrackDetailMapFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.track_detail_fragment_container)).getMap();
		// All segments appear as one polyline, and its points equal the flattened list in order.
		TestSupport.waitUntil(() -> map.getPolylines().size() == 1);
		assertEquals(points, map.getPolylines().get(0).getPoints());

		// Chart tab: altitude against time, a chart point per track point
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		ShadowLooper.idleMainLooper();
		final List<LinearSeries> series = chartSeries((ChartView) activity.findViewById(R.id.chart_elevation));
		TestSupport.waitUntil(() -> series.size() == 1);
		List<String> charted = new ArrayList<String>();
		for (LinearSeries.LinearPoint p : series.get(0).getPoints()) {
			// X is the point's time in milliseconds held as a double. Times of around 1.7e12 are
			// below 2^53, so the cast to long gives back the exact stored time.
			charted.add((long) p.getX() + ":" + p.getY());
		}
		assertEquals(altitudeByTime, charted);
		// Tears the activity down explicitly so that its map and chart work ends within the test.
		detail.pause().stop().destroy();
	}

	@Test
	public void detailOfATrackWithoutPointsIsReCreatedOnTheMapTab() {
		// a track started and stopped before any fix
		long empty = TestSupport.app().getTrackDataManager().saveTrack(new Track(-1, -1, 5, 103, "Alta", "dev1"));
		Intent open = new Intent(TestSupport.app(), TrackDetailTabActivity.class).putExtra(TrackDetailTabActivity.TRACK_ID_KEY, empty);
		ActivityController<TrackDetailTabActivity> detail = Robolectric.buildActivity(TrackDetailTabActivity.class, open).setup();
		detail.get().getSupportActionBar().setSelectedNavigationItem(1);
		ShadowLooper.idleMainLooper();
		Bundle saved = new Bundle();
		// The saved bundle carries the selected map tab into the re-created activity.
		detail.saveInstanceState(saved); // rotated
		detail.pause().stop().destroy();
		// Running AsyncTasks inline makes an exception thrown in the background surface in this
		// thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // a crash in a screen's background task fails the test
		// Re-created from the saved state, the detail screen must start directly on the map tab
		// with no points to draw, and survive its lifecycle.
		Robolectric.buildActivity(TrackDetailTabActivity.class, open).setup(saved).pause().stop().destroy();
	}

	@Test
	public void longPressDeleteRemovesTheTrackFromTheListAndTheServer() {
		// Runs the upload queue so that the server holds the track before it is deleted; its
		// profile shows one run.
		TrackerScreensTest.runQueueService(TrackUploadTaskIntentService.class,
				TestSupport.app().getTaskQueueManager().getTrackUploadTaskQueue());
		assertEquals("1", TrackerScreensTest.serverProfile().getTotal_runs());
		ListView tracks = profileTracks();

		tracks.getOnItemLongClickListener().onItemLongClick(tracks, tracks.getAdapter().getView(0, null, tracks), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, tracks.getAdapter().getCount());

		// The server-side delete is queued separately and only runs when this service is driven.
		TrackerScreensTest.runQueueService(TrackDeleteTaskIntentService.class,
				TestSupport.app().getTaskQueueManager().getTrackDeleteTaskQueue());
		TrackDataManager data = TestSupport.app().getTrackDataManager();
		assertNull(data.getTrack(trackId));
		// Polled, because the server's run total is read after the queued delete has been sent.
		TestSupport.waitUntil(() -> "0".equals(TrackerScreensTest.serverProfile().getTotal_runs()));
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The series the chart was given (the chart only draws them). */
	@SuppressWarnings("unchecked")
	private static List<LinearSeries> chartSeries(ChartView chart) throws ReflectiveOperationException {
		// getDeclaredField throws if ChartView's field is renamed; the unchecked cast assumes it
		// holds a list of LinearSeries.
		Field field = ChartView.class.getDeclaredField("series");
		field.setAccessible(true);
		return (List<LinearSeries>) field.get(chart);
	}
}
