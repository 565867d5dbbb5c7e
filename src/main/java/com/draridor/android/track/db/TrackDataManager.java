/*
 * Wraps the track database and routes each operation to the DAO for tracks, stats, segments, point
 * locations or events. start must run before any data call, since it opens the connection and
 * builds every DAO on it; stop closes the connection, and a later start reopens it and builds
 * fresh DAOs. The composite methods chain the DAOs in a fixed order: saves write the track row
 * first so its id can be stamped on children, deletes remove children before the track row, and
 * loads layer stats, events, segments and points onto the track in stages.
 */
package com.draridor.android.track.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;

import com.draridor.android.util.BaseStartStop;
import com.draridor.track.model.Track;
import com.draridor.track.model.TrackEvent;
import com.draridor.track.model.TrackEventType;
import com.draridor.track.model.TrackPointLocation;
import com.draridor.track.model.TrackSegment;
import com.draridor.track.model.TrackStats;

import java.util.List;
import java.util.Set;

/**
 * Provides database CRUD operations for Tracks.
 * <P>
 * The actual database read/write operations occur in the Dao objects.
 */
public class TrackDataManager extends BaseStartStop {
	
	private Context context;
	
	/**
	 * Each DAO is bound to the current db connection and is rebuilt whenever that connection is
	 * replaced.
	 */
	private TrackDao trackDao;
	private TrackStatsDao trackStatsDao;
	private TrackSegmentDao trackSegmentDao;
	private TrackPointLocationDao trackPointDao;
	private TrackEventDao trackEventDao;
	
    private SQLiteDatabase db;
    
	public TrackDataManager(Context context) {
		this.context = context;
	}

	public SQLiteDatabase getDb() {
		return db;
	}
    
    @Override
    public void start() {
    	// On the first start the helper opens the database and all DAOs are built on it.
    	if (db == null) {
    		SQLiteOpenHelper dbHelper = new TrackOpenHelper(context);
        	db = dbHelper.getWritableDatabase();
        	trackDao = new TrackDao(db);
        	trackStatsDao = new TrackStatsDao(db);
        	trackSegmentDao = new TrackSegmentDao(db);
        	trackPointDao = new TrackPointLocationDao(db);
        	trackEventDao = new TrackEventDao(db);
    	} else if (db != null) {
    		// After stop the connection is closed, so it is reopened by its path and every DAO is
    		// rebuilt, because the old ones, including TrackDao's compiled insert, belong to the
    		// closed connection.
    		if (!db.isOpen()) {
    			db = SQLiteDatabase.openDatabase(
    	    				this.context.getDatabasePath("tracks").getAbsolutePath(), 
    	    				null, SQLiteDatabase.OPEN_READWRITE);
    	    	
				trackDao = new TrackDao(db);
				trackStatsDao = new TrackStatsDao(db);
				trackSegmentDao = new TrackSegmentDao(db);
				trackPointDao = new TrackPointLocationDao(db);
				trackEventDao = new TrackEventDao(db);
    		}
    	}
    	Log.i("DrariDor", "TrackDataManager start, db open status: " + db.isOpen());
    	super.start();
    }

    @Override
    public void stop() {
    	if (db.isOpen()) {
    		db.close();
    	}
    	super.stop();
    }
    
    /**
     * Closes and reopens the database with a one second pause in between, ending with new DAO
     * instances.
     */
    public void bounce() {
    	stop();
    	SystemClock.sleep(1000);
    	start();
    }
	
	// TRACK ===========================================================================
    public long saveTrack(Track track) {
    	// The track row is saved first because its generated id is needed as the stats row's track
    	// id.
    	long id = trackDao.save(track);
    	// Save Stats
    	track.getStats().setTrackId(id);
    	long statsId = trackStatsDao.save(track.getStats());
    	// The stats object gets its new id, but the track's own id is not set here; saveTrackFull
    	// does that.
    	track.getStats().setId(statsId);
    	
    	return id;
    }
    
    /**
     * Save entire track to database
     * <p>
     * Track id's are set for TrackStats, TrackSegment, TrackPointLocation and TrackEvent
     */
    public long saveTrackFull(Track track) {
    	// Save Track and Stats
    	long id = saveTrack(track);
		// Setting the id here lets callers keep using the same Track object as a saved track.
		track.setId(id); // set track id

    	// Save Segments and track points
		for (TrackSegment s : track.getSegments()) {
			// TrackSegment - Save and then set the id
			s.setTrackId(id);
			// Each segment is saved before its points so the new segment id can be stamped on each
			// point.
			long segId = saveTrackSegment(s);
			// TrackPointLocation - save
			for (TrackPointLocation point : s.getLocationPoints()) {
				point.setTrackId(id);
				point.setSegmentId(segId);
				saveTrackPointLocation(point);
			}
		}
    	
    	// Save Track Events
		for (TrackEvent event : track.getEvents()) {
			event.setTrackId(id);
			saveTrackEvent(event);
		}
    	
    	return id;
    }
    
    public int updateTrack(Track track) {
    	// Only the track row count is returned; the stats update result is ignored.
    	int rows = trackDao.update(track);
    	trackStatsDao.update(track.getStats());
    	return rows;
    }

    public void deleteTrack(long trackId) {
		// Points, segments, stats and events are removed before the track row itself, so no child
		// rows outlive the track.
		trackPointDao.clearAllData(trackId);
		trackSegmentDao.clearAllData(trackId);
		trackStatsDao.deleteByTrackId(trackId);
		trackEventDao.deleteByTrackId(trackId);
		trackDao.delete(trackId);
    }
    
    public Track getTrack(long trackId) {
    	Track track = trackDao.get(trackId);
    	
    	// Add stats to track
    	TrackStats stats = trackStatsDao.getByTrackId(trackId);
    	if (stats != null) {
    		// When no stats row exists the track keeps whatever stats it was built with.
    		track.setStats(stats);
    	}
    	
    	return track;
    }

    public Track getTrackWithEvents(long trackId) {
    	Track track = getTrack(trackId);
    	
    	// Add TrackEvents to track
    	List<TrackEvent> events = trackEventDao.getAll(trackId);
    	if (events != null && !events.isEmpty()) {
    		track.addAllEvents(events);
    	}
    	
        return track;
    }
    
    public Track getTrackWithEventsAndSegments(long trackId) {
    	Track track = getTrackWithEvents(trackId);
    	
    	// Add Segments - do NOT add TrackPoints here
    	List<TrackSegment> segments = trackSegmentDao.getAll(trackId);
    	// Segments are added without their points; getTrackFull loads points per segment.
    	if (segments != null && !segments.isEmpty()) {
    		track.addAllSegments(segments);
    	}
    	
        return track;
    }
    
    public Track getTrackFull(long trackId) {
    	Track track = getTrackWithEventsAndSegments(trackId);
    	
    	// Add TrackPointLocations. 
    	if (track != null) {
	    	for (TrackSegment seg : track.getSegments()) {
	        	// Points are looked up by both track id and segment id, so each segment only gets
	        	// its own points.
	        	List<TrackPointLocation> points = trackPointDao.getAll(trackId, seg.getId());
	        	seg.addAllLocationPoints(points);
	        }
    	}
    	
        return track;
    }

    public List<Track> getAllTracks(String userId) {
    	List<Track> tracks = trackDao.getAll(userId);
		for (Track t : tracks) {
    		// Add stats to track
	    	TrackStats stats = trackStatsDao.getByTrackId(t.getId());
	    	// Stats are set even when none are found, so a track may end up with null stats here.
	    	t.setStats(stats);
    	}
    	return tracks;
    }

    public List<Track> getAllTracksWithEvents(String userId) {
    	// First load all tracks and stats
    	List<Track> tracks = getAllTracks(userId);
		for (Track t : tracks) {
    		// Add all events to track
	    	List<TrackEvent> events = trackEventDao.getAll(t.getId());
	    	t.addAllEvents(events);
    	}
    	return tracks;
    }
    
    public List<Track> getAllTracksWithEventsAndSegments(String userId) {
    	// First load all tracks and stats
    	List<Track> tracks = getAllTracksWithEvents(userId);
		for (Track t : tracks) {
    		// Add all segments to track
	    	List<TrackSegment> segments = trackSegmentDao.getAll(t.getId());
	    	t.addAllSegments(segments);
    	}
    	return tracks;
    }
    
    // SEGMENT ===========================================================================
    public long saveTrackSegment(TrackSegment segment) {
    	return trackSegmentDao.save(segment);
    }
    
    public int updateTrackSegment(TrackSegment segment) {
    	return trackSegmentDao.update(segment);
    }
    
    public TrackSegment getTrackSegment(long segmentId) {
    	return trackSegmentDao.get(segmentId);
    }
    
    public List<TrackSegment> getAllTrackSegments(long trackId) {
    	return trackSegmentDao.getAll(trackId);
    }
    
    public TrackSegment getFirstTrackSegment(long trackId) {
    	// Resolves the id first and then loads that segment by id; getLastTrackSegment works the
    	// same way.
    	long segmentId = trackSegmentDao.getFirstSegmentId(trackId);
    	return getTrackSegment(segmentId);
    }

    public TrackSegment getLastTrackSegment(long trackId) {
    	long segmentId = trackSegmentDao.getLastSegmentId(trackId);
    	return getTrackSegment(segmentId);
    }
    
    /**
     * Sums each segment's stop minus start time, so pauses between segments are not counted;
     * segments 0 to 60000 and 120000 to 150000 give 90000.
     */
    public long getTotalTimeAllSegments(long trackId) {
    	long totalTime = 0;
    	List<TrackSegment> segments = this.getAllTrackSegments(trackId);
    	for(TrackSegment seg : segments) {
    		// Start and stop times are used as stored; a segment that has not stopped yet can make
    		// this value negative.
    		long segmentTime = seg.getStopTime() - seg.getStartTime();
    		totalTime += segmentTime;
    	}
    	return totalTime;
    }
    
    // EVENT ===========================================================================
    public long saveTrackEvent(TrackEvent event) {
    	return trackEventDao.save(event);
    }
    
    public int updateTrackEvent(TrackEvent event) {
    	return trackEventDao.update(event);
    }
    
    public TrackEvent getTrackEvent(long eventId) {
    	return trackEventDao.get(eventId);
    }
    
    public List<TrackEvent> getAllTrackEvents(long trackId) {
    	return trackEventDao.getAll(trackId);
    }
    
    public List<TrackEvent> getAllTrackEventsByType(long trackId, TrackEventType eventType) {
    	return trackEventDao.getAllByType(trackId, eventType);
    }
    
    public List<TrackEvent> getAllTrackEventsByTypes(long trackId, Set<TrackEventType> eventTypes) {
    	return trackEventDao.getAllByTypes(trackId, eventTypes);
    }
    
    public int getNumberOfEvents(long trackId, TrackEventType eventType) {
    	return trackEventDao.getNumberOfEvents(trackId, eventType);
    }
    
    public double getTotalDistance(long trackId, TrackEventType eventType) {
    	// Summed by the event DAO over events of the given type for this track.
    	return trackEventDao.getTotalDistanceByEventType(trackId, eventType);
    }

    // TRACK POINT LOCATION ===========================================================================
    public long saveTrackPointLocation(TrackPointLocation point) {
    	return trackPointDao.save(point);
    }
    
    public int updateTrackPointLocation(TrackPointLocation point) {
    	return trackPointDao.update(point);
    }
    
    public List<TrackPointLocation> getTrackPointLocations(long trackId, long segmentId) {
    	return trackPointDao.getAll(trackId, segmentId);
    }

    public List<TrackPointLocation> getTrackPointLocations(long trackId) {
    	return trackPointDao.getAll(trackId);
    }
    
    /**
     * Passes the track id and the start and stop ids through to the point DAO unchanged.
     */
    public List<TrackPointLocation> getTrackPointLocationsBetween(long trackId, long startId, long stopId) {
    	return trackPointDao.getBetween(trackId, startId, stopId);
    }
    
    public TrackPointLocation getTrackPointLocation(long trackPointId) {
    	return trackPointDao.get(trackPointId);
    }
    
    public TrackPointLocation getTrackPointLocationByTime(long trackId, long time) {
    	return trackPointDao.getByTime(trackId, time);
    }

    public TrackPointLocation getFirstTrackPointLocation(long trackId, long segmentId) {
    	// Like the segment lookups, this resolves the first point's id and then fetches that point
    	// by id.
    	long trackPointId = trackPointDao.getFirstTrackPointLocationId(trackId, segmentId);
    	return getTrackPointLocation(trackPointId);
    }

    public TrackPointLocation getLastTrackPointLocation(long trackId, long segmentId) {
    	long trackPointId = trackPointDao.getLastTrackPointLocationId(trackId, segmentId);
    	return getTrackPointLocation(trackPointId);
    }
    
    public void deleteAllDataYesIKnowWhatIAmDoing() {
    	// Loads tracks of all users and removes each one with deleteTrack, so its stats, segments,
    	// points and events are deleted too.
    	List<Track> tracks = trackDao.getAll();
    	for(Track track : tracks) {
    		this.deleteTrack(track.getId());
    	}
    }

}
