/*
 * Keeps a recording track's statistics (distance, moving time, speed, elevation gain and loss,
 * grade, and latitude, longitude, elevation and grade bounds) current as locations arrive.
 * trackStarted or trackResumed loads the Track by id, which lets addLocation run. trackPaused and
 * trackStopped write the total time of all segments and save the track. trackStopped also clears
 * all smoothing, bounds and last-location state and drops the track, so later locations are
 * ignored. addLocation filters and accepts a point, then passes its values to private helpers that
 * feed the buffers and monitors and copy results into TrackStats.
 */
package com.draridor.android.track.listener;

import android.location.Location;
import android.util.Log;

import com.draridor.android.DrariDorApplication;
import com.draridor.android.track.TrackConstants;
import com.draridor.android.track.util.ExtremityMonitor;
import com.draridor.track.model.Track;
import com.draridor.track.model.TrackStats;
import com.draridor.track.util.DoubleBuffer;

public class TrackStatsUpdater implements TrackRecordingListener {

	/**
	 * Supplies the track data manager that every load and save goes through.
	 */
	private final DrariDorApplication app;
	/**
	 * Kept from trackStarted or trackResumed so that trackPaused and trackStopped can reload the
	 * track without being given an id.
	 */
	private long trackId;
	/**
	 * A null track means nothing is recording, so addLocation returns at once; it is set on start
	 * and resume and cleared on stop.
	 */
	private Track track;
	/**
	 * Advances on every location that passes the distance filter, including points later skipped;
	 * the filter and moving time are measured from it.
	 */
	private Location lastLocation;
	/**
	 * Advances only when statistics are added; distance is measured from it.
	 */
	private Location lastMovingLocation;

	private final DoubleBuffer speedBuffer = new DoubleBuffer(TrackConstants.SPEED_SMOOTHING_FACTOR);
	private final DoubleBuffer elevationBuffer = new DoubleBuffer(TrackConstants.ELEVATION_SMOOTHING_FACTOR);
	private final DoubleBuffer distanceBuffer = new DoubleBuffer(TrackConstants.DISTANCE_SMOOTHING_FACTOR);
	private final DoubleBuffer gradeBuffer = new DoubleBuffer(TrackConstants.GRADE_SMOOTHING_FACTOR);
	/**
	 * Bounds persist for the whole track, so each min and max spans every accepted point until
	 * trackStopped resets them.
	 */
	private final ExtremityMonitor latExtremities = new ExtremityMonitor();
	private final ExtremityMonitor lngExtremities = new ExtremityMonitor();
	private final ExtremityMonitor elevationExtremities = new ExtremityMonitor();
	private final ExtremityMonitor gradeExtremities = new ExtremityMonitor();

	public TrackStatsUpdater(DrariDorApplication app) {
		this.app = app;
	}

	@Override
	public void trackStarted(long trackId) {
		this.trackId = trackId;
		track = app.getTrackDataManager().getTrack(trackId);
		if (track == null) {
			throw new RuntimeException("Error, cannot establish track:"+trackId);
		}
	}

	@Override
	public void trackStopped() {
		// Smoothing, extremity and last location state is cleared so the next track starts fresh
		// and adds no distance from this track's end.
		lastLocation = null;
		lastMovingLocation = null;
		speedBuffer.reset();
		elevationBuffer.reset();
		distanceBuffer.reset();
		gradeBuffer.reset();
		latExtremities.reset();
		lngExtremities.reset();
		elevationExtremities.reset();
		gradeExtremities.reset();
		
		// Reloads the track by the stored id so that the current stored stats are what gets the
		// total time and is saved.
		track = app.getTrackDataManager().getTrack(trackId);
		if (track == null) {  //trackId specifies an unknown track: do nothing
			Log.e("DrariDor", "TrackStatsUpdater track NULL in trackStopped");
			return;
		}
		// Total time is recomputed from every segment on each call rather than accumulated by this
		// class.
		long totalTime = app.getTrackDataManager().getTotalTimeAllSegments(track.getId());
		track.getStats().setTotalTime(totalTime);
		app.getTrackDataManager().updateTrack(track);
		// Dropping the track makes addLocation ignore locations until the next start or resume.
		track = null;
	}

	@Override
	public void trackPaused() {
		track = app.getTrackDataManager().getTrack(trackId);
		if (track == null) {  //trackId specifies an unknown track: do nothing
			Log.e("DrariDor", "TrackStatsUpdater track NULL in trackPaused");
			return;
		}
		long totalTime = app.getTrackDataManager().getTotalTimeAllSegments(track.getId());
		track.getStats().setTotalTime(totalTime);
		app.getTrackDataManager().updateTrack(track);
	}

	@Override
	public void trackResumed(long trackId) {
		this.trackId = trackId;
		
		// Because both last locations survive a pause, the first point after resuming adds the
		// distance from the pre-pause point, plus the time since lastLocation.
		track = app.getTrackDataManager().getTrack(trackId);
		if (track == null) {
			throw new RuntimeException("Error, cannot establish track:"+trackId);
		}
		//intentionally do not update lastLocation and lastMovingLocation, leave as is
	}

	@Override
	public void addLocation(Location location) {
		if (track == null) {
			return; //no track being recorded, ignore the location
		}
		
		// Starting at the threshold lets the first location, with no lastLocation, pass the strict
		// less-than test below.
		double distanceToLast = TrackConstants.MIN_RECORDING_DISTANCE_STATS_FILTER;
		if (lastLocation != null) {
			distanceToLast = location.distanceTo(lastLocation);
		}
		
		if (distanceToLast < TrackConstants.MIN_RECORDING_DISTANCE_STATS_FILTER) {
			Log.d("DrariDor", "TrackStatsUpdater ignore addLocation, distance less than MIN_RECORDING_DISTANCE_STATS_FILTER");
			return;
		}
		
		/*
		maxSpeed, speedBuffer
				- handled by updateSpeed
		maxElevation, minElevation, elevationBuffer
				- handled by updateElevation
		elevationGain, elevationLoss
				- handled by updateElevation
		minLat, maxLat
				- handled by updateLatitudeExtremities
		minLng, maxLng
				- handled by updateLongitudeExtremities
		maxGrade, minGrade, gradeBuffer
				- handled by updateGrade
		totalDistance, movingTime
				- handled below
		 */
		
		long recordTimestamp = location.getTime();
		
		// Bounds are updated before the first-point check, so even the seeding location counts
		// toward the bounding box.
		updateLatitudeExtremities(location.getLatitude(), track.getStats());
		updateLongitudeExtremities(location.getLongitude(), track.getStats());
		
		
		// A single point gives no distance or time difference, so it only seeds both references.
		if (lastLocation == null || lastMovingLocation == null) {
			Log.v("DrariDor", "   lastLocation or lastMovingLocation null, setting them and returning");
			lastLocation = location;  //there are no stats to update until we get a second location
			lastMovingLocation = location;
			return;
			
		}
	
		double distance = lastMovingLocation.distanceTo(location);
		boolean didMove = distance >= 0;
		if (!didMove && location.getSpeed() < TrackConstants.MAX_NO_MOVEMENT_SPEED) {
			lastLocation = location;
			return;
		}
		
		long timeDiff = recordTimestamp - lastLocation.getTime();
		// Returning before any stats are added keeps negative time out of moving time, and
		// advancing lastLocation makes the next difference start from this time.
		if (timeDiff < 0) {
			//reported GPS device time went backwards
			lastLocation = location;
			return;
		}
		
		// Distance comes from lastMovingLocation, in meters as Location.distanceTo returns.
		track.getStats().addTotalDistance(distance);
		
		track.getStats().addMovingTime(timeDiff);
		
		
		updateSpeed(location.getTime(), location.getSpeed(), lastLocation.getTime(), lastLocation.getSpeed(), track.getStats());
		
		// Non-positive altitude, including the 0 that Location reports when a fix has none, skips
		// both elevation and grade.
		if (location.getAltitude() > 0) {
			double elevationDiff = updateElevation(location.getAltitude(), track.getStats());
			updateGrade(distanceToLast, elevationDiff, track.getStats());
		}

	
		lastLocation = location;
		lastMovingLocation = location;
		// The track is saved after every accepted point.
		app.getTrackDataManager().updateTrack(track);
	}

	/**
	 * Each bounds helper feeds one monitor and then copies both its min and max into the stats.
	 */
	private void updateLatitudeExtremities(double latitude, TrackStats trackStats) {
		latExtremities.update(latitude);
		trackStats.setMaxLat(latExtremities.getMax());
		trackStats.setMinLat(latExtremities.getMin());
	}

	private void updateLongitudeExtremities(double longitude, TrackStats trackStats) {
		lngExtremities.update(longitude);
		trackStats.setMaxLng(lngExtremities.getMax());
		trackStats.setMinLng(lngExtremities.getMin());
	}

	private void updateElevationExtremities(double elevation, TrackStats trackStats) {
		elevationExtremities.update(elevation);
		trackStats.setMaxElevation(elevationExtremities.getMax());
		trackStats.setMinElevation(elevationExtremities.getMin());
	}
	
	private void updateGradeExtremities(double averageGrade, TrackStats trackStats) {
		gradeExtremities.update(averageGrade);
		trackStats.setMaxGrade(gradeExtremities.getMax());
		trackStats.setMinGrade(gradeExtremities.getMin());
	}

	/**
	 * Once the buffer is full, a new speed is checked by LocationVectorValidator against the
	 * buffer mean. A rejected speed neither enters the buffer nor raises the maximum. Before the
	 * buffer fills, every speed is accepted. The maximum uses the raw speed, not the smoothed one.
	 */
	private void updateSpeed(long time, double speed, long lastTime, double lastSpeed, TrackStats trackStats) {
		if (speedBuffer.isFull()) {
			double avgSpeed = speedBuffer.getStats().getMean();
			if (!LocationVectorValidator.isValidSpeed(time, speed, lastTime, lastSpeed, avgSpeed)) {
				Log.d("DrariDor","   invalid speed: "+speed);
				return;
			}
		}
		
		speedBuffer.addValue(speed);

		if (speed > trackStats.getMaxSpeed()) {
			trackStats.setMaxSpeed(speed);
		}
	}

	/**
	 * Reads the smoothed mean before and after adding the new value. Only once the buffer is full
	 * does their difference count; for example, means of 100.0 then 100.4 add a gain of 0.4. A
	 * difference of 0 goes to the loss branch and adds nothing. Elevation bounds use the smoothed
	 * mean, not the raw altitude.
	 */
	private double updateElevation(double elevation, TrackStats trackStats) {
		double previousSmoothedElevation = elevationBuffer.getStats().getMean();
		elevationBuffer.addValue(elevation);
		double currentSmoothedElevation = elevationBuffer.getStats().getMean();

		if (currentSmoothedElevation > 0) {
			updateElevationExtremities(currentSmoothedElevation, trackStats);
		}

		double elevationDifference = elevationBuffer.isFull() ? (currentSmoothedElevation - previousSmoothedElevation) : 0;
		if (elevationDifference > 0) {
			trackStats.addElevationGain(elevationDifference);
		} else {
			trackStats.addElevationLoss(Math.abs(elevationDifference));
		}
		return elevationDifference;
	}

	/**
	 * The distance argument is replaced by the smoothed distance mean. A grade is added only when
	 * both buffers are full and that mean is at least 5; for example, an elevation difference of
	 * 0.5 over a mean of 10 adds 0.05, and the bounds track the mean of the grade buffer.
	 */
	private void updateGrade(double distance, double elevationDifference, TrackStats trackStats) {
		distanceBuffer.addValue(distance);
		distance = distanceBuffer.getStats().getMean();

		if (elevationBuffer.isFull() && distanceBuffer.isFull() && !(distance < 5.0)) {
			gradeBuffer.addValue(elevationDifference / distance);
			double averageGrade = gradeBuffer.getStats().getMean();
			updateGradeExtremities(averageGrade, trackStats);
		}
	}

	@Override
	public String toString() {
		// Lists the smoothing and location state only; track and trackId are not included.
		return "TrackStatsUpdater [lastLocation=" + lastLocation
				+ ", lastMovingLocation=" + lastMovingLocation + ", speedBuffer="
				+ speedBuffer + ", elevationBuffer=" + elevationBuffer
				+ ", distanceBuffer=" + distanceBuffer + ", gradeBuffer="
				+ gradeBuffer + ", latExtremities=" + latExtremities
				+ ", lngExtremities=" + lngExtremities
				+ ", elevationExtremities=" + elevationExtremities
				+ ", gradeExtremities=" + gradeExtremities + "]";
	}
	
	
	
	
	
	
}
