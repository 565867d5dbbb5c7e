package com.draridor.android.track.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.draridor.android.DrariDorApplication;
import com.draridor.android.HomeActivity;
import com.draridor.android.R;
import com.draridor.android.db.model.DbMountain;
import com.draridor.android.task.TrackUploadTask;
import com.draridor.android.track.TrackConstants;
import com.draridor.android.track.listener.TrackEventDetectionStrategyNoCourseDev;
import com.draridor.android.track.listener.TrackEventDetector;
import com.draridor.android.track.listener.TrackRecordingListener;
import com.draridor.android.track.listener.TrackStatsUpdater;
import com.draridor.android.track.util.LocationUtils;
import com.draridor.android.track.util.TrackFileNameUtil;
import com.draridor.android.track.util.TrackPointLocationUtil;
import com.draridor.android.util.FileUtil;
import com.draridor.apiclient.util.InternetDateFormat;
import com.draridor.track.internal.json.model.AppData;
import com.draridor.track.internal.json.model.Device;
import com.draridor.track.internal.json.model.Metadata;
import com.draridor.track.model.Track;
import com.draridor.track.model.TrackPointLocation;
import com.draridor.track.model.TrackSegment;
import com.draridor.track.util.TrackJsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * @todo refactor such that the threaded model is isolated to a reusable base class
 */
public class TrackRecordingService extends Service {

	private static final long ONE_SECOND = 1000l;
	private static final long ONE_MINUTE = ONE_SECOND * 60l;

	/** The track format version. */
	public static final String TRACK_FORMAT_VERSION = "1.1";

	/** The track recording service has been started. */
	private static boolean SERVICE_STARTED;

	/** Preference key for the id of the current track. */
	public static final String TRACK_ID_KEY = "TRACK_ID";

	/** The current track status - defined by {@link TrackRecordingStatus}. */
	public static final String TRACK_STATUS_KEY = "TRACK_STATUS";

	/** Tracker preferences file name	 */
	public static final String TRACKER_PREFS_NAME = "TRACKER_PREFS";

	/** The context. */
	private Context context;

	/** Application. */
	private DrariDorApplication app;

	/** Current track. */
	private long trackId;
	private Location lastLocation;
	private TrackSegment trackSegment;

	/** Binder is the track recording service interface the bound activity uses */
	private IBinder binder;

	/** Single-thread executor for location processing and track file creation. */
	private ExecutorService executorService;

	/** The preferences. */
	private SharedPreferences trackerPrefs;

	/** The track status. For details, see {@link TrackRecordingStatus}. */
	private TrackRecordingStatus status;

	/** Partial wake lock held while recording. */
	private PowerManager.WakeLock wakeLock;

	/** The GPS location listener. */
	private LocationListener locationListener;

	private Handler locationManagerListenersHandler;
	private Timer locationManagerListenersTimer;
	private TimerTask locationManagerListenersTimerTask;

	/** Listeners for driving track stats, activity recognition. */
	private Set<TrackRecordingListener> trackRecordingListenerSet;

	/**
	 * The current recording session period - NOT including period spent while paused. It is
	 * kept in memory and advanced once per second by a timer while recording.
	 */
	private long trackTotalRecordingTime;
	private Timer trackTotalRecordingTimeTimer;
	private TimerTask trackTotalRecordingTimeTimerTask;
	
	/** Used to indicate that the current pause/resume operation being executed is programmatic, i.e. user is not
	    explicitly calling it, such as when a location jump is recorded as a pause/resume.
	 */
	private boolean internalPauseResume;

	/**
	 * Is the current track recording in progress?
	 * 
	 * WARNING: any TrackRecordingListener should specifically coordinate and interact with the following
	 * methods in TrackRecordService to ensure valid state:
	 * 
	 * - startRecording()
	 * - stopRecording()
	 */
	public enum TrackRecordingStatus {

		/** Is idle. */
		IDLE(0),
		/** Running. */
		RUNNING(1),
		/** Paused. */
		PAUSED(2);

		private int key;

		private TrackRecordingStatus(int key) {
			this.key = key;
		}

		public int getKey() {
			return key;
		}

		public static TrackRecordingStatus getFromKey(int key) {
			for (TrackRecordingStatus val : values()) {
				if (val.getKey() == key) {
					return val;
				}
			}
			return null;
		}
	}

	/**
	 * The binder.
	 */
	public class TrackRecordingServiceBinder extends Binder {

		/**
		 * Gets the service.
		 */
		public TrackRecordingService getService() {
			return TrackRecordingService.this;
		}
	}

	@Override
	public void onCreate() {

		super.onCreate();

		Log.d("DrariDor", "TrackRecordingService onCreate");

		context = this;
		app = (DrariDorApplication) this.getApplication();

		binder = new TrackRecordingServiceBinder();
		executorService = Executors.newSingleThreadExecutor();
		trackerPrefs = context.getSharedPreferences(TRACKER_PREFS_NAME, MODE_PRIVATE);
		status = TrackRecordingStatus.IDLE;

		trackTotalRecordingTimeTimer = new Timer();

		locationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(final Location location) {

				// After onDestroy shuts the executor down, late callbacks from the location
				// manager are logged and dropped rather than submitted, which would be rejected.
				if ((executorService == null) || executorService.isShutdown() || executorService.isTerminated()) {
					Log.d("DrariDor", "TrackRecordingService ignoring location update, internal state invalid, executor shut down");
				} else {
					executorService.submit(new Runnable() {
						@Override
						public void run() {
							onLocationChangedAsync(location);
						}
					});
				}
			}
		};

		locationManagerListenersHandler = new Handler();

		locationManagerListenersTimer = new Timer();
		locationManagerListenersTimerTask = new TimerTask() {
			public void run() {
				// Only while RUNNING; the re-registration is posted to the handler so
				// requestLocationUpdates is called on the thread that created the service.
				if (status.equals(TrackRecordingStatus.RUNNING)) {
					locationManagerListenersHandler.post(new Runnable() {
						public void run() {
							registerLocationManagerListeners();
						}
					});
				}
			}
		};

		// Re-register the location listeners every minute while recording
		locationManagerListenersTimer.schedule(locationManagerListenersTimerTask, 0, ONE_MINUTE);

		setupTrackRecordingListeners();
		initTrack();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d("DrariDor", "TrackRecordingService onStartCommand");
		if (! SERVICE_STARTED) {
			SERVICE_STARTED = true;
		}

		checkForegroundService();

		// Have the system recreate the service if its process is killed
		return START_STICKY;
	}

	/**
	 *  Initialize current track and track recording status info by retrieving
	 *  values in the app preferences and local raw data db. If the track was
	 *  recording and the user has not stopped tracking, reanimate any current data
	 *  state to reflect this.
	 */
	private void initTrack() {

		boolean reanimateZombie = false;

		// -1 marks no current track; stopRecording writes it back when a track ends.
		trackId = trackerPrefs.getLong(TRACK_ID_KEY, -1l);

		if ((trackId > 0l)) {

			// getFromKey returns null for an unknown key, which would fail at the equals call
			// below.
			status = TrackRecordingStatus.getFromKey(trackerPrefs.getInt(TRACK_STATUS_KEY, 0));

			// A stored RUNNING status means the process ended mid-recording; such a track is
			// rejoined and then paused rather than left running.
			if (status.equals(TrackRecordingStatus.RUNNING)) {
				reanimateZombie = true;
			}
		}

		Log.d("DrariDor", "TrackRecordingService initTrack, trackId:" + trackId + " status:" + status + " reanimateZombie:" + reanimateZombie);

		if (trackId > 0l) {
			rejoinTrack(reanimateZombie);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("DrariDor", "TrackRecordingService onBind");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("DrariDor", "TrackRecordingService onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d("DrariDor", "TrackRecordingService onRebind");
		super.onRebind(intent);
	}

	@Override
	public void onLowMemory() {
		Log.d("DrariDor", "TrackRecordingService onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {

		// Always ensure the foreground notification is canceled and things are cleaned up
		checkForegroundService();

		Log.d("DrariDor", "TrackRecordingService onDestroy");

		stopRecordingTimer();
		tearDownTrackRecordingListeners();
		unregisterLocationManagerListeners();
		releaseWakeLock();

		executorService.shutdown();
		// Ends both timer threads, so none re-registers the GPS listener after this.
		locationManagerListenersTimer.cancel();
		trackTotalRecordingTimeTimer.cancel();
		SERVICE_STARTED = false;

		super.onDestroy();
	}

	/* Public API methods */

	public TrackRecordingStatus getStatus() {
		return status;
	}

	public long startTracker() {

		long id = -1l;

		Log.d("DrariDor", "TrackRecordingService startTracker");

		if (! status.equals(TrackRecordingStatus.IDLE)) {
			Log.w("DrariDor", "TrackRecordingService not IDLE, cannot start");
		} else {

			long startEventTime = System.currentTimeMillis();
			String userIdAsString = app.getAuthenticationManager().getUserId();
			
			// Allow tracking within an authenticated user context only
			if ((userIdAsString == null) || userIdAsString.equals("")) {
				Log.w("DrariDor", "TrackRecordingService cannot determine userId (not logged in?), cannot start");
			} else {
			
				Track t = createNewTrack(startEventTime, userIdAsString);
				// createNewTrack returns null when the save fails; -1 then skips the start.
				trackId = (t == null) ? -1l : t.getId();

				if (trackId > 0l) {

					trackSegment = createNewSegment(startEventTime);
					
					// createNewSegment returns null on a failed save, which skips the start too.
					if (trackSegment != null) {
						// Zero starts a new session; resume passes the track's stored total time
						// instead.
						startRecording(0l);

						// Notify listeners
						for (TrackRecordingListener listener : trackRecordingListenerSet) {
							listener.trackStarted(trackId);
						}

						// Start with a trackpoint with the last and most acccurate location
						// before new segment was created
						Location lastLoc = getLastKnownCurrentAndAccurateGPSLocation();
						if (lastLoc != null) {
							processLocationChange(t, lastLoc);
						}

						id = trackId;
					}
				}
			}
		}

		return id;
	}

	public void stopTracker(boolean persist) {

		Log.d("DrariDor", "TrackRecordingService stopTracker");

		if ((! status.equals(TrackRecordingStatus.RUNNING)) && (! status.equals(TrackRecordingStatus.PAUSED))) {
			Log.w("DrariDor", "TrackRecordingService not RUNNING/PAUSED, cannot stop");
		} else {

			// Mark the track end
			Track track = app.getTrackDataManager().getTrack(trackId);
			if (track != null) {

				long stopEventTime = System.currentTimeMillis();

				// After a restart the segment may not be held in memory, so the last stored one is
				// loaded before it is closed. A paused track's segment already ends at the pause.
				if (status.equals(TrackRecordingStatus.RUNNING)) {
					if (trackSegment == null) {
						trackSegment = app.getTrackDataManager().getLastTrackSegment(trackId);		
					}
					trackSegment.setStopTime(stopEventTime);
					app.getTrackDataManager().updateTrackSegment(trackSegment);
				}

				track.setStopTime(stopEventTime);
				app.getTrackDataManager().updateTrack(track);

				Log.w("DrariDor", "TrackRecordingService stopped track:" + track.getId());
			}

			// Clear the current segment and location
			trackSegment = null;
			lastLocation = null;

			// Notify listeners
			// They go first: they wrap up the last event and write its stats, which the track
			// file must carry.
			for (TrackRecordingListener listener : trackRecordingListenerSet) {
				listener.trackStopped();
			}

			// With persist set, this queues the track file on the executor; without it no file is
			// written and the track is deleted below.
			stopRecording(false, persist);

			// If the user doesn't want to keep the track, delete it here, notice that this 
			// needs to be done after listeners have been notified, they may need to write
			// db data to the specific track reference
			if (! persist) {
				app.getTrackDataManager().deleteTrack(trackId);
			}
		}
	}

	/**
	 * Pause the current tracking session. Flow is:
	 * 
	 * 1. persist current trackSegment and current track to stop time (pause time)
	 * 2. any current TrackRecordingListener operations are halted
	 * 3. reset status
	 * 4. stop receiving GPS updates (unregisterLocationManagerListeners)
	 * 5. release any lock on wake ups from power management
	 * 
	 * @param stopTime The optional time that the track recording was stopped. If the number is greater than zero,
	 *                 it will be used as the stop time instead of the current time.
	 */
	public void pauseTracker(long stopTime) {

		Log.d("DrariDor", "TrackRecordingService pauseTracker");

		if ((! status.equals(TrackRecordingStatus.RUNNING))) {
			Log.w("DrariDor", "TrackRecordingService not RUNNING, cannot pause");
		} else {

			// Update the current track segment stats
			Track t = app.getTrackDataManager().getTrack(trackId);
			if (t != null) {

				long pauseEventTime = System.currentTimeMillis();

				// A positive stopTime backdates the pause, as rejoinTrack does with the last
				// recorded point time; -1 means now.
				if (stopTime > 0l) {
					pauseEventTime = stopTime;
				}

				// Persist current segment
				trackSegment.setStopTime(pauseEventTime);
				app.getTrackDataManager().updateTrackSegment(trackSegment);

				t.setStopTime(pauseEventTime);
				app.getTrackDataManager().updateTrack(t);

				Log.d("DrariDor", "TrackRecordingService paused track:" + t.getId());
			}

			// Clear the current segment and location
			trackSegment = null;
			lastLocation = null;

			// Notify listeners
			for (TrackRecordingListener listener : trackRecordingListenerSet) {
				listener.trackPaused();
			}

			// Listeners are told before the status changes to PAUSED, the reverse of stopTracker
			// which changes status first.
			stopRecording(true, false);
		}
	}

	/**
	 * Resume the current tracking session. Flow is:
	 * 
	 * 1. create new track segment (persisted)
	 * 2. resume any current TrackRecordingListener operations
	 * 3. update status
	 * 4. start receiving GPS updates (registerLocationManagerListeners)
	 * 5. acquire lock on wake ups from power management
	 */
	public void resumeTracker() {

		Log.d("DrariDor", "TrackRecordingService resumeTracker");

		if ((! status.equals(TrackRecordingStatus.PAUSED))) {
			Log.w("DrariDor", "TrackRecordingService not PAUSED, cannot resume");
		} else {

			// Update the current track segment stats
			Track t = app.getTrackDataManager().getTrack(trackId);
			if (t != null) {

				// Create a new segment
				long resumeEventTime = System.currentTimeMillis();
				trackSegment = createNewSegment(resumeEventTime);

				// Initialize elapsed recording time
				long trackTotalRecordingTime = 0;
				long totalRecordingTime = t.getStats().getTotalTime(); 
				// Zero or negative stored time restarts the counter at 0 with a warning rather
				// than failing.
				if (totalRecordingTime > 0) {
					trackTotalRecordingTime = totalRecordingTime;
				} else {
					Log.w("DrariDor", "TrackRecordingService resume cannot determine track time duration so far");
				}

				startRecording(trackTotalRecordingTime);

				// Notify listeners
				for (TrackRecordingListener listener : trackRecordingListenerSet) {
					listener.trackResumed(trackId);
				}

				// Resume trackpoint with the last and most acccurate location
				// before new segment was created
				Location lastLoc = getLastKnownCurrentAndAccurateGPSLocation();
				if (lastLoc != null) {
					processLocationChange(t, lastLoc);
				}
			}
		}
	}

	public Track getCurrentTrack() {
		if (! (status.equals(TrackRecordingStatus.PAUSED) || status.equals(TrackRecordingStatus.RUNNING))) {
			return null;
		}
		return app.getTrackDataManager().getTrack(trackId);
	}

	public long getCurrentTrackRecordingTime() {

		// If the tracking activity is running, the total recording time is cached
		// in the containing service, so use it
		long totalRecordingTime = 0;
		// While running, the in-memory counter is current; while paused, the figure comes from the
		// stored track stats.
		if (status.equals(TrackRecordingStatus.RUNNING)) {

			totalRecordingTime = trackTotalRecordingTime;

		} else if (status.equals(TrackRecordingStatus.PAUSED)) {

			// If paused, we need to pull out the elapsed time stats from the track
			Track t = app.getTrackDataManager().getTrack(trackId);

			if (t == null) {
				Log.e("DrariDor", "State error, we have a trackId, but can't get a track using that id:" + trackId);
			} else {
				totalRecordingTime = t.getStats().getTotalTime();
			}
		}

		return totalRecordingTime;
	}

	/* END public API methods */

	/**
	 * Listeners for processing incoming track recording points.
	 */
	private void setupTrackRecordingListeners() {

		// Insertion order is kept, so the stats updater always sees each event before the event
		// detector.
		trackRecordingListenerSet = new LinkedHashSet<TrackRecordingListener>(2);
		trackRecordingListenerSet.clear();

		// Attach a stats updater to each addLocation request
		TrackStatsUpdater trackStatsUpdater = new TrackStatsUpdater(app);
		TrackEventDetector trackEventDetector = new TrackEventDetector(
				app,
				new TrackEventDetectionStrategyNoCourseDev(app));

		trackRecordingListenerSet.add(trackStatsUpdater);
		trackRecordingListenerSet.add(trackEventDetector);
	}

	private void tearDownTrackRecordingListeners() {
		trackRecordingListenerSet = null;
	}

	private void startRecordingTimer() {
		trackTotalRecordingTimeTimerTask = createRecordingTimeTask();
		// The first tick fires at once, so the counter is 1000 ms ahead of the true elapsed time
		// for most of each second.
		trackTotalRecordingTimeTimer.schedule(trackTotalRecordingTimeTimerTask, 0, ONE_SECOND);
	}

	/**
	 * purge only removes cancelled tasks; the Timer itself stays usable for the next start.
	 */
	private void stopRecordingTimer() {
		if (trackTotalRecordingTimeTimerTask != null) {
			trackTotalRecordingTimeTimerTask.cancel();
			trackTotalRecordingTimeTimerTask = null;
		}
		if (trackTotalRecordingTimeTimer != null) {
			trackTotalRecordingTimeTimer.purge();
		}
	}

	private TimerTask createRecordingTimeTask() {
		// Runs on the Timer thread while the public API reads the same field on other threads;
		// each tick adds 1000 ms, so 90 ticks after resuming from 60000 ms yields 150000 ms.
		return new TimerTask() {
			public void run() {
				trackTotalRecordingTime = trackTotalRecordingTime + ONE_SECOND;
			}
		};
	}

	/**
	 * Pause and resume the tracker, controlled internally and not by a user, e.g. when a
	 * new location lies too far from the last one.
	 */
	private void pauseResumeTrackerInternal() {
		// Set before the pause so startRecording and stopRecording skip the wake lock, GPS
		// listener and foreground notification steps; the GPS registration, wake lock and
		// notification stay as they are across the split.
		internalPauseResume = true;
		try {
			pauseTracker(-1);
			resumeTracker();
		} finally {
			internalPauseResume = false;
		}
	}

	private void startRecording(long trackCumulativeDuration) {

		Log.d("DrariDor", "TrackRecordingService startRecording, setting status to RUNNING");

		status = TrackRecordingStatus.RUNNING;
		// Id and status are committed synchronously so a restarted process can find and rejoin the
		// track in initTrack.
		trackerPrefs.edit().putLong(TRACK_ID_KEY, trackId).commit();
		trackerPrefs.edit().putInt(TRACK_STATUS_KEY, status.getKey()).commit();

		trackTotalRecordingTime = trackCumulativeDuration;
		startRecordingTimer();

		if (! internalPauseResume) {
			acquireWakeLock();
			registerLocationManagerListeners();
			checkForegroundService();
		}
	}

	/**
	 * Stop recording GPS (pause).
	 * @param pause Set true for pausing a track recording. For this case, not complete stop activities
	 *              will occur, such as writing to the files system and external service uploading.
	 * @param persist Set true if the track should be persisted.
	 */
	private void stopRecording(boolean pause, boolean persist) {

		Log.d("DrariDor", "TrackRecordingService stopRecording, setting status to IDLE or PAUSE (pause:" + pause + ")");

		if (! pause) {
			status = TrackRecordingStatus.IDLE;
			// Storing -1 keeps initTrack from rejoining a finished track.
			trackerPrefs.edit().putLong(TRACK_ID_KEY, -1l).commit();
			trackerPrefs.edit().putInt(TRACK_STATUS_KEY, TrackRecordingStatus.IDLE.getKey()).commit();
		} else {
			status = TrackRecordingStatus.PAUSED;
			trackerPrefs.edit().putLong(TRACK_ID_KEY, trackId).commit();
			trackerPrefs.edit().putInt(TRACK_STATUS_KEY, status.getKey()).commit();
		}

		stopRecordingTimer();
		// The counter is reset even on pause; resume rebuilds it from the stored track total.
		trackTotalRecordingTime = 0l;

		if (! internalPauseResume) {
			// Important to stop listeners for power reasons
			unregisterLocationManagerListeners();

			checkForegroundService();
			releaseWakeLock();
		}

		if (! pause) {
			if (persist) {
				createTrackFile();
			}
		}
	}

	private Track createNewTrack(long eventTime, String userId) {

		int mtnId = -1;

		String installationId = app.getInstallationId();

		// Set the mountain if one is near enough
		String mtnName = null;
		DbMountain mtn = getNearestMountain();
		if (mtn != null) {
			// The mountain id is only set when a mountain lies within range; otherwise the track
			// keeps -1 and a null name.
			mtnId = Integer.valueOf(mtn.getSystemId());
			mtnName = mtn.getName();
		}

		// Create a new track in the db
		Track t = new Track(-1, -1, Long.valueOf(userId), mtnId, mtnName, installationId);
		t.setStartTime(eventTime);
		long trackId = app.getTrackDataManager().saveTrack(t);
		// A non-positive id means the save failed; null is returned and startTracker returns -1.
		if (trackId <= 0) {
			Log.w("DrariDor", "TrackRecordingService cannot create track, data error (ID less than zero)");
			t = null;
		} else {
			// Re-hit the database to get additional record info
			t = app.getTrackDataManager().getTrack(trackId);
			Log.d("DrariDor", "TrackRecordingService created new track:" + t.getId() + " deviceId:" + t.getDeviceId());
		}

		return t;
	}

	private TrackSegment createNewSegment(long startTime) {

		// Create a new track segment
		TrackSegment trackSegment = new TrackSegment();
		trackSegment.setTrackId(trackId);
		trackSegment.setStartTime(startTime);
		long segmentId = app.getTrackDataManager().saveTrackSegment(trackSegment);
		trackSegment.setId(segmentId);
		if (segmentId <= 0) {
			Log.w("DrariDor", "TrackRecordingService cannot create segment, data error (ID less than zero)");
			trackSegment = null;
		} else {
			Log.d("DrariDor", "TrackRecordingService created segment:" + trackSegment.getId());
		}

		return trackSegment;
	}

	private void rejoinTrack(boolean reanimateZombie) {

		Track track = app.getTrackDataManager().getTrack(trackId);
		Log.d("DrariDor", "TrackRecordingService rejoinTrack trackId:" + trackId + " status:" + status + " reanimateZombie:" + reanimateZombie);

		if (track == null) {
			Log.e("DrariDor", "TrackRecordingService cannot reestablish track, track not found");
		} else {

			// Assumes at least one segment exists for the track; a null segment would throw on
			// getId.
			trackSegment = app.getTrackDataManager().getLastTrackSegment(trackId);
			TrackPointLocation pointLoc = 
					app.getTrackDataManager().getLastTrackPointLocation(trackId, trackSegment.getId());
			if (pointLoc != null) {
				lastLocation = TrackPointLocationUtil.getLocation(pointLoc);
			}

			// A track that was still running is resumed and then paused as of its last recorded point,
			// or as of the segment start if there is no such point
			if (reanimateZombie) {
				for (TrackRecordingListener listener : trackRecordingListenerSet) {
					listener.trackResumed(trackId);
				}

				long pauseTime;
				// A point without a positive system time falls back to the segment start as the
				// pause time.
				if ((pointLoc != null) && (pointLoc.getSystemTime() > 0l)) {
					pauseTime = pointLoc.getSystemTime();
				} else {
					pauseTime = trackSegment.getStartTime();
				}
				// status is RUNNING here, so the pause succeeds and leaves the track PAUSED with
				// trackSegment cleared.
				pauseTracker(pauseTime); 
			}
			long trackTotalRecordingTimeToDate = track.getStats().getTotalTime();
			if (trackTotalRecordingTimeToDate > 0) {
				trackTotalRecordingTime = trackTotalRecordingTimeToDate;
			} else {
				Log.e("DrariDor", "TrackRecordingService rejoinTrack stats total time zero, do not know previous duration");
			}

			// Record the last known location; a paused track takes no point (its last one is
			// stored already), as in onLocationChangedAsync.
			if (status.equals(TrackRecordingStatus.RUNNING)) {
				processLocationChange(track, lastLocation);
			}
		}	
	}

	private void onLocationChangedAsync(Location location) {

		// Runs on the single executor thread, so location points and track file writes are handled
		// one at a time in submission order.
		if (! status.equals(TrackRecordingStatus.RUNNING)) {
			Log.w("DrariDor", "TrackRecordingService ignore onLocationChangedAsync, not RUNNING");
		} else if (! LocationUtils.isValidLocation(location)) {
			Log.w("DrariDor", "TrackRecordingService ignore onLocationChangedAsync, location is invalid");
		} else if (location.getAccuracy() > TrackConstants.MIN_RECORDING_ACCURACY) {
			Log.d("DrariDor", "TrackRecordingService ignore onLocationChangedAsync, poor accuracy");
		} else if ((lastLocation != null) && (lastLocation.getTime() == location.getTime())) {
			Log.d("DrariDor", "TrackRecordingService ignore onLocationChangedAsync, time same as last location time");
			
		} else {

			// Check distances, if it exceeds some amount, it is rather a leap/jump and could skew
			// stats/treatments on a processing sense
			double distanceToLastPointMetres = 0;
			if (lastLocation != null) {
				distanceToLastPointMetres = location.distanceTo(lastLocation);
			}
			// A jump of more than 200 m from the previous accepted fix closes the current segment
			// and opens a new one, so the gap is not counted as travelled distance; the point is
			// then stored in the new segment.
			if (distanceToLastPointMetres > TrackConstants.MAX_RECORDING_DISTANCE) {
				Log.v("DrariDor", "TrackRecordingService location greater than MAX_RECORDING_DISTANCE, will be tracked as a pause/resume");
				pauseResumeTrackerInternal();
			}

			// Make sure the track is still valid
			Track t = app.getTrackDataManager().getTrack(trackId);
			if (t == null) {
				Log.w("DrariDor", "TrackRecordingService track null, cannot process update (id:" + trackId + ")");
			} else {
				try {

					Log.d("DrariDor", "TrackRecordingService onLocationChangedAsync, location:" + location.getLatitude() + " " + location.getLongitude());
					processLocationChange(t, location);
					// lastLocation is set only after the point is stored and listeners have run,
					// so a failed insert still leaves the previous fix as the reference for the
					// jump and duplicate-time checks.
					lastLocation = location;

				} catch (Error e) {
					Log.e("DrariDor", "   error in onLocationChangedAsync", e);
					throw e;
				} catch (RuntimeException e) {
					Log.e("DrariDor", "   RuntimeException in onLocationChangedAsync", e);
					throw e;
				}
			}
		}
	}

	/**
	 * Insert the location as a trackpointlocation into the current
	 * recording session and notify the track recording listeners.
	 * @param track 
	 */
	private void processLocationChange(Track track, Location location) {

		if (location != null) {
			// Insert the track point
			insertTrackPointLocation(track, location);

			// Notify listeners
			for (TrackRecordingListener listener : trackRecordingListenerSet) {
				listener.addLocation(location);
			}
		}
	}

	/**	
	 * Insert a trackpoint. 
	 * 
	 * @param location the location.
	 */
	private void insertTrackPointLocation(Track track, Location location) {

		try {
			TrackPointLocation trackPointLocation = new TrackPointLocation();

			trackPointLocation.setTrackId(track.getId());
			trackPointLocation.setSegmentId(trackSegment.getId());
			// System time is stored alongside the fix time and is what rejoinTrack uses as the
			// pause time after a restart.
			trackPointLocation.setSystemTime(System.currentTimeMillis());
			TrackPointLocationUtil.populateFromLocation(trackPointLocation, location);

			long trackPointId = app.getTrackDataManager().saveTrackPointLocation(trackPointLocation);

			Log.d("DrariDor", "   trackId:" + trackId + " segmentId:" + trackSegment.getId() + " trackPointId:" + trackPointId + 
					" location:" + location.getLatitude() + " " + location.getLongitude());

		} catch (SQLiteException e) {
			// Insert failure: SQLite error.
			Log.w("DrariDor", "   cannot insertLocation, SQLiteException", e);
		}
	}


	/**
	 * Register this service's GPS listener with the location manager,
	 * replacing any earlier registration.
	 */
	private void registerLocationManagerListeners() {
		LocationManager mgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Removing first keeps the periodic re-registration from stacking duplicate registrations
		// of the same listener.
		unregisterLocationManagerListeners();
		try {

			// Asks for GPS fixes at most every 3 s with no minimum distance; the 200 m and
			// accuracy filters are applied on arrival.
			mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, TrackConstants.MIN_RECORDING_TIME,
					TrackConstants.MIN_RECORDING_DISTANCE, locationListener);

		} catch (RuntimeException e) {
			Log.e("DrariDor", "TrackRecordingService could not register location manager listeners", e);
		}
	}

	/**
	 * Unregister this service's GPS listener from the location manager.
	 */
	private void unregisterLocationManagerListeners() {
		LocationManager mgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		mgr.removeUpdates(locationListener);
	}

	private Location getLastKnownCurrentAndAccurateGPSLocation() {

		Location loc = null;

		LocationManager mgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		loc = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		if (loc != null) {
			float accuracy = loc.getAccuracy();
			long ageMillis = System.currentTimeMillis() - loc.getTime();
			// Rejects fixes less accurate than 200 m or older than 5 s; for example a fix taken
			// 8000 ms ago is discarded.
			if ((accuracy > TrackConstants.MIN_RECORDING_ACCURACY) ||
					(ageMillis > 5000l)) {
				loc = null;
			}
		}

		return loc;
	}

	private void acquireWakeLock() {
		try {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (powerManager == null) {
				Log.e("DrariDor", "TrackRecordingService powerManager is null.");
			} else {
				// One wake lock object is reused; isHeld guards against acquiring it twice, since
				// each acquire would need its own release.
				if (wakeLock == null) {
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DrariDor");
					if (wakeLock == null) {
						Log.e("DrariDor", "TrackRecordingService wakeLock is null.");
						return;
					}
				}

				if (! wakeLock.isHeld()) {
					wakeLock.acquire();
					if (! wakeLock.isHeld()) {
						Log.e("DrariDor", "TrackRecordingService unable to hold wakeLock.");
					}
				}
			}
		} catch (RuntimeException e) {
			Log.e("DrariDor", "TrackRecordingService caught unexpected exception in aquireWakeLock", e);
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			// The reference is dropped only when it was held, so an unheld lock is reused by the
			// next acquire.
			wakeLock = null;
		}
	}

	/**
	 * Check a foreground service to prevent this process from ending with
	 * the current activity.
	 */
	private void checkForegroundService() {

		// The notification exists only while RUNNING; a paused or idle service drops foreground
		// state and removes the notification.
		if ((status.equals(TrackRecordingStatus.RUNNING))) {

			Intent intent = new Intent(this, HomeActivity.class)
					.putExtra(TRACK_ID_KEY, trackId)
					.putExtra("com.draridor.android.LAUNCH_CONTENT", "com.draridor.android.TRACKER");

			TaskStackBuilder stackBuilder = TaskStackBuilder.from(this);
			stackBuilder.addNextIntent(intent);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
			.setContentText(getString(R.string.notification_tracker_text))
			.setContentTitle(getString(R.string.notification_tracker_title))
			.setOngoing(true)
			// View note in standard notification area.
			.setSmallIcon(R.drawable.tracker_notification)
			.setWhen(System.currentTimeMillis());

			Notification notification = builder.getNotification(); 
			startForegroundService(notification);

		} else {
			stopForegroundService();
		}
	}

	private void startForegroundService(Notification notification) {
		// Id 1 is reused, so each call replaces the same notification rather than adding another.
		startForeground(1, notification);
	}

	private void stopForegroundService() {
		stopForeground(true);
	}

	/**
	 * Create a gzipped JSON track file in the external files dir and queue
	 * it for upload.
	 */
	private void createTrackFile() {

		Runnable r = new Runnable() {
			public void run() {

				// Runs later on the executor; trackId is read then, not when the task was queued.
				Track trackFromDb = app.getTrackDataManager().getTrack(trackId);
				String deviceId = trackFromDb.getDeviceId();
				long mtnId = trackFromDb.getMtnSystemId();

				// Validate
				if (deviceId == null) {
					String err = "TrackRecordingService can't create track file, deviceId for track null, trackId:" + trackId;
					Log.e("DrariDor", err);
				} else if (! FileUtil.isExternalStorageWritable()) {
					String err = "TrackRecordingService can't create track file, external storage not writable at this time";
					Log.e("DrariDor", err);
				} else {

					File writeToDir = FileUtil.getExternalFilesDirAllApiLevels(getPackageName());
					if ((writeToDir == null) || (! writeToDir.exists()) || (! writeToDir.isDirectory()) || (! writeToDir.canRead())) {
						String err = "TrackRecordingService can't create track file, cannot access or read package files dir";
						Log.e("DrariDor", err);
					} else {

						Track track = app.getTrackDataManager().getTrackFull(trackId);
						if (track == null) {
							Log.e("DrariDor", "TrackRecordingService can't create track file, unable to get track from db");
						} else {

							// Create/initialize the JSON track data
							String versionName = null;
							PackageInfo packageInfo = null;
							try {
								packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
							} catch (PackageManager.NameNotFoundException e) {
								Log.e("DrariDor", "package info name not found", e);
							}
							if (packageInfo != null) {
								versionName = packageInfo.versionCode + " " + packageInfo.versionName;
							}
							AppData appData = new AppData(versionName);
							Device device = new Device(
									Build.MODEL,
									"android",
									Build.VERSION.RELEASE);
							Metadata metadata = new Metadata(TrackRecordingService.TRACK_FORMAT_VERSION, InternetDateFormat.nowToString(), null, null);
							String trackAsJSON = TrackJsonUtil.fromTrack(track, appData, device, metadata);

							// Store to the file system
							String jsonTrackFileName = TrackFileNameUtil.getNewTrackFileAbsolutePath(
									context,
									trackId,
									deviceId,
									mtnId,
									false);

							File jsonTrackFile = new File(jsonTrackFileName);

							try {
								// Sanity check if file already exists
								if (jsonTrackFile.exists()) {
									Log.w("DrariDor", "TrackRecordingService JSON file for that track already exists, will be deleted to proceed");
									jsonTrackFile.delete();
								}

								// Create and write the JSON data to the file
								jsonTrackFile.createNewFile();
								if (! jsonTrackFile.exists()) {
									Log.e("DrariDor", "TrackRecordingService can't create track file, unable to create JSON track file");
								} else {

									if (! FileUtil.writeStringAsFile(trackAsJSON, jsonTrackFile)) {
										Log.e("DrariDor", "TrackRecordingService can't create track file, unable to write JSON data to track file");
									} else {

										// Gzip the JSON file
										File zippedJSONTrackFile = new File(jsonTrackFileName + ".gz");
										if (zippedJSONTrackFile.exists()) {
											zippedJSONTrackFile.delete();
										}
										// A partial gzip output is deleted so no broken archive is
										// left for upload.
										if (! FileUtil.gzip(jsonTrackFile, zippedJSONTrackFile)) {
											zippedJSONTrackFile.delete();
											Log.e("DrariDor", "TrackRecordingService can't create track file, unable to gzip JSON track file");
										} else {
											// Only the gzipped file is kept; the plain JSON is
											// removed once compression succeeds.
											jsonTrackFile.delete();

											TrackFileNameUtil.TrackFilePartInfoBean trackPartInfo = 
													TrackFileNameUtil.getTrackPartInfoBean(zippedJSONTrackFile.getName());

											// Submit an upload job to the queue
											app.getTaskQueueManager().getTrackUploadTaskQueue().add(
													new TrackUploadTask(
															trackId,
															mtnId, 
															trackPartInfo.deviceIdUnique));

											Log.d("DrariDor", "TrackRecordingService track file created:" + zippedJSONTrackFile.getAbsolutePath());
										}
									}
								}

							} catch (IOException e) {
								String err = "TrackRecordingService can't create track file, IO error:" + e.getMessage();
								Log.e("DrariDor", err, e);
								return;
							}
						}
					}
				}
			}
		};

		// Shares the location executor, so the file is written after any location work already
		// queued.
		executorService.submit(r);  
	}

	/**
	 * Find the nearest mountain or return null.
	 */
	private DbMountain getNearestMountain() {

		DbMountain mtn = null;

		Location myLoc = app.getLocationMonitor().getLastKnownLocation(true);
		if (myLoc != null) {
			List<DbMountain> mtnList = app.getDrariDorDataManager().
					getMountainsWithinProximity(myLoc.getLatitude(), myLoc.getLongitude(), "1");
			if ((mtnList != null) && (! mtnList.isEmpty())) {
				// Nearest mtn is first
				mtn = mtnList.get(0);

				// Check the distance to the mountain
				Location mtnLoc = new Location("");
				mtnLoc.setLatitude(mtn.getLatitude());
				mtnLoc.setLongitude(mtn.getLongitude());
				Log.d("DrariDor", "TrackRecordingService nearest mtn name:" + mtn.getName() + " systemId:" + mtn.getSystemId());
				Log.d("DrariDor", "TrackRecordingService nearest mtn lat/lng:" + mtnLoc.getLatitude() + "/" + mtnLoc.getLongitude());
				float distMetres = myLoc.distanceTo(mtnLoc);
				Log.d("DrariDor", "TrackRecordingService nearest mtn distance:" + distMetres);
				// Mountains farther than 40233 m are not attached to the track.
				if (distMetres > TrackConstants.NEAREST_MTN_MIN_DISTANCE_METERS) {
					mtn = null;
				} else {
					Log.d("DrariDor", "TrackRecordingService distance within criteria range, setting mtnId into track");
				}
			}
		}

		return mtn;
	}
}
