/*
 * Builds a track in memory with full stats, two segments of points and a run and a lift event. It
 * writes the track out with TrackJsonUtil.fromTrack and reads it back with fromJsonString. The
 * test then checks that the two tracks are equal, and separately checks the event stats that
 * equality does not cover. Every time is an offset in ms from T0, and every id is -1.
 */
package com.draridor.track.util;

import static org.junit.Assert.assertEquals;

import com.draridor.track.internal.json.model.AppData;
import com.draridor.track.internal.json.model.Device;
import com.draridor.track.internal.json.model.Metadata;
import com.draridor.track.model.Track;
import com.draridor.track.model.TrackEvent;
import com.draridor.track.model.TrackEventType;
import com.draridor.track.model.TrackPointLocation;
import com.draridor.track.model.TrackSegment;
import com.draridor.track.model.TrackStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackJsonUtilTest {

	/**
	 * Base time in epoch milliseconds; all track, segment, event and point times are offsets from
	 * it.
	 */
	private static final long T0 = 1387000000000L;

	@Test
	public void trackWrittenAsJsonReadsBackAsTheSameTrack() {
		// ids are -1, as on a track that has not been stored (what the import reads back)
		Track track = new Track(-1, 77, 5, 12, "Vail", "dev1");
		// The odd 123 ms offset checks that the track's start time keeps millisecond precision, as
		// asserted after the read.
		track.setStartTime(T0 + 123);
		track.setStopTime(T0 + 3600456);
		TrackStats stats = track.getStats();
		stats.setTotalDistance(5230.5);
		stats.setTotalTime(3600000);
		stats.setMovingTime(-1); // neither moving time nor minimum grade is in the JSON: both come back -1
		stats.setMinGrade(-1);
		stats.setMaxGrade(0.31);
		stats.setMinLat(39.6);
		stats.setMaxLat(39.65);
		stats.setMinLng(-106.4);
		stats.setMaxLng(-106.35);
		stats.setMaxSpeed(17.2);
		stats.setMinElevation(2401);
		stats.setMaxElevation(3100.25);
		stats.setElevationGain(700);
		stats.setElevationLoss(690.5);

		TrackSegment first = segment(T0 + 500, T0 + 1800700);
		// The coordinates carry seven decimals and the altitude three, so the round trip goes
		// through the polyline precisions.
		first.addLocationPoint(point(39.6403123, -106.3742049, 2475.254, T0 + 1999, 5.2f));
		first.addLocationPoint(point(39.6411207, -106.3755501, 2490.5, T0 + 4001, 8f));
		TrackSegment second = segment(T0 + 1900000, T0 + 3600000);
		second.addLocationPoint(point(39.6390149, -106.3701138, 2401.0, T0 + 1900250, 3.4f));
		track.addSegment(first);
		track.addSegment(second);

		// The events are added run first, then lift.
		TrackEvent run = new TrackEvent(-1, -1, -1, TrackEventType.SKI_RUN);
		run.setStartTime(T0 + 1200);
		run.setStopTime(T0 + 900900);
		run.setTotalDistance(1320.5);
		run.setMaxSpeed(17.2);
		run.setAvgSpeed(9.5);
		run.setMinElevation(2401);
		run.setMaxElevation(3100);
		run.setElevationLoss(690.5);
		run.setMaxGrade(0.31);
		TrackEvent lift = new TrackEvent(-1, -1, -1, TrackEventType.SKI_LIFT);
		lift.setStartTime(T0 + 900900);
		lift.setStopTime(T0 + 1800000);
		track.addEvent(run);
		track.addEvent(lift);

		// The app, device and metadata values are written into the JSON, but no assertion reads
		// them back.
		String json = TrackJsonUtil.fromTrack(track, new AppData("3 1.0"), new Device("Nexus", "android", "4.4"),
				new Metadata("1.1", "2013-12-14T06:00:00Z", null, null));
		Track back = TrackJsonUtil.fromJsonString(json);

		// Track.equals covers the ids, the times (the track's to the millisecond), every segment with
		// its points, the events and the stats
		assertEquals(track, back);
		assertEquals(T0 + 123, back.getStartTime());
		// an event's stats are outside TrackEvent.equals
		TrackEvent runBack = back.getEvents().iterator().next();
		assertEquals(TrackEventType.SKI_RUN, runBack.getTrackEventType());
		assertEquals(1320.5, runBack.getTotalDistance(), 0);
		assertEquals(9.5, runBack.getAvgSpeed(), 0);
		assertEquals(690.5, runBack.getElevationLoss(), 0);
	}

	private static TrackSegment segment(long start, long stop) {
		// Segment ids stay -1, like those of the points.
		TrackSegment segment = new TrackSegment(-1, -1);
		segment.setStartTime(start);
		segment.setStopTime(stop);
		return segment;
	}

	private static TrackPointLocation point(double lat, double lng, double alt, long time, float accuracy) {
		TrackPointLocation p = new TrackPointLocation();
		// All three ids are -1, so the points match what reading the JSON back gives.
		p.setId(-1);
		p.setTrackId(-1);
		p.setSegmentId(-1);
		p.setLatitude(lat);
		p.setLongitude(lng);
		p.setAltitude(alt);
		p.setTime(time);
		p.setAccuracy(accuracy);
		p.setSpeed(4.5f); // speed and bearing are not in the polyline
		p.setBearing(90);
		return p;
	}
}
