/*
 * Saves a fully built track through TrackDataManager, between start and stop, and reads it back by
 * the new id in two ways: whole, and through getAllTracksWithEvents. The whole copy also goes
 * through Java serialization before it is checked, so its segments, points, stats and events must
 * survive that round trip too.
 */
package com.draridor.android.track.db;

import static org.junit.Assert.assertEquals;

import com.draridor.track.model.Track;
import com.draridor.track.model.TrackEvent;
import com.draridor.track.model.TrackEventType;
import com.draridor.track.model.TrackPointLocation;
import com.draridor.track.model.TrackSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackDataManagerTest {

	@Test
	public void fullTrackIsSavedAndReadBackWholeWithItsEventsUnderTheNewId() throws Exception {
		TrackDataManager manager = new TrackDataManager(RuntimeEnvironment.getApplication());
		manager.start();

		// shaped as an imported track: nothing stored yet, every id -1
		Track track = new Track(-1, 77, 42, 12, "Vail", "dev1");
		track.setStartTime(1387000000000L);
		track.setStopTime(1387003600000L);
		track.getStats().setTotalDistance(5230.5);
		track.getStats().setMaxLat(39.65);
		for (int s = 0; s < 2; s++) {
			TrackSegment segment = new TrackSegment(-1, -1);
			segment.setStartTime(1387000000000L + s * 1800000);
			segment.setStopTime(1387001700000L + s * 1800000);
			// Segment 0 gets 2 points and segment 1 gets 3, each one second apart. Latitude rises
			// 0.01 per segment and 0.001 per point, so segment 1's third point is 39.652.
			for (int p = 0; p < 2 + s; p++) {
				TrackPointLocation point = new TrackPointLocation();
				point.setId(-1);
				point.setLatitude(39.64 + s * 0.01 + p * 0.001);
				point.setLongitude(-106.37);
				point.setTime(segment.getStartTime() + p * 1000);
				segment.addLocationPoint(point);
			}
			track.addSegment(segment);
		}
		TrackEvent run = new TrackEvent(-1, -1, -1, TrackEventType.SKI_RUN);
		run.setStartTime(1387000000000L);
		run.setStopTime(1387000900000L);
		run.setTotalDistance(1320.5);
		track.addEvent(run);
		track.addEvent(new TrackEvent(-1, -1, -1, TrackEventType.SKI_LIFT));

		// The returned id is what every later read and event check compares against.
		long id = manager.saveTrackFull(track);

		Track back = serializedCopy(manager.getTrackFull(id));
		assertEquals(id, back.getId());
		assertEquals(1387003600000L, back.getStopTime());
		assertEquals(5230.5, back.getStats().getTotalDistance(), 0);
		assertEquals(39.65, back.getStats().getMaxLat(), 1e-6);
		assertEquals(2, back.getSegments().size());
		Iterator<TrackSegment> segments = back.getSegments().iterator();
		for (int s = 0; s < 2; s++) {
			TrackSegment segment = segments.next();
			assertEquals(1387001700000L + s * 1800000, segment.getStopTime());
			List<TrackPointLocation> points = new ArrayList<TrackPointLocation>(segment.getLocationPoints());
			assertEquals(2 + s, points.size());
			for (int p = 0; p < points.size(); p++) {
				// Each point must carry its reloaded segment's id, which shows the ids were
				// assigned on save.
				assertEquals(segment.getId(), points.get(p).getSegmentId());
				assertEquals(39.64 + s * 0.01 + p * 0.001, points.get(p).getLatitude(), 1e-6);
				assertEquals(segment.getStartTime() + p * 1000, points.get(p).getTime());
			}
		}
		assertEvents(id, back);

		// Lists the tracks for the value 42 given at construction; only this one is stored.
		List<Track> all = manager.getAllTracksWithEvents("42");
		assertEquals(1, all.size());
		assertEvents(id, all.get(0));
		manager.stop();
	}

	/** The track written and read back through Java serialization, as Track being Serializable invites. */
	private static Track serializedCopy(Track track) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(track);
		}
		// The stream holds only what was just written, so the cast always sees a Track.
		return (Track) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	private static void assertEvents(long trackId, Track track) {
		// Events come back in the order they were added: the run, then the lift.
		assertEquals(2, track.getEvents().size());
		Iterator<TrackEvent> events = track.getEvents().iterator();
		TrackEvent run = events.next();
		assertEquals(TrackEventType.SKI_RUN, run.getTrackEventType());
		assertEquals(1387000900000L, run.getStopTime());
		assertEquals(1320.5, run.getTotalDistance(), 0);
		assertEquals(TrackEventType.SKI_LIFT, events.next().getTrackEventType());
		// Each event was created with track id -1, so this shows saving gave them the new id.
		for (TrackEvent event : track.getEvents()) {
			assertEquals(trackId, event.getTrackId());
		}
	}
}
