/*
 * Maps track events to and from rows of the trackevents table through the SQLiteDatabase passed to
 * the constructor. save binds values to an insert statement that is compiled once and reused.
 * Updates, deletes and reads use the database helpers with _id, track_id or type as bound
 * arguments. Every read projects the same fifteen columns in the same order and turns each row
 * into a TrackEvent through buildTrackEventFromCursor, which reads them by position, so the column
 * arrays and that method must change together. Two aggregate queries return a count and a distance
 * sum for one track and event type.
 */
package com.draridor.android.track.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draridor.track.model.TrackEvent;
import com.draridor.track.model.TrackEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class TrackEventDao {

	/**
	 * Placeholders are bound by position in save; here maxspeed comes before avgspeed, the reverse
	 * of their order in the read projections.
	 */
	private static final String INSERT = "insert into trackevents(track_id, segment_id, starttime, stoptime, type, totaldistance, maxspeed, avgspeed, minelevation, maxelevation, elevationgain, elevationloss, mingrade, maxgrade) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private SQLiteDatabase db;
	/**
	 * Compiled once per DAO and shared by every save call on this instance, so bindings are
	 * cleared before each use.
	 */
	private SQLiteStatement insertStatement;

	public TrackEventDao(SQLiteDatabase db) {
		this.db = db;
		this.insertStatement = this.db.compileStatement(INSERT);
	}

	public long save(TrackEvent entity) {
		insertStatement.clearBindings();
		insertStatement.bindLong(1, entity.getTrackId());
		insertStatement.bindLong(2, entity.getTrackSegmentId());
		insertStatement.bindLong(3, entity.getStartTime());
		insertStatement.bindLong(4, entity.getStopTime());
		// Stores the type as its integer code; getTrackEventType must return a non-null type,
		// since typeInt is read from it.
		insertStatement.bindLong(5, entity.getTrackEventType().typeInt);
		insertStatement.bindDouble(6, entity.getTotalDistance());
		insertStatement.bindDouble(7, entity.getMaxSpeed());
		insertStatement.bindDouble(8, entity.getAvgSpeed());
		insertStatement.bindDouble(9, entity.getMinElevation());
		insertStatement.bindDouble(10, entity.getMaxElevation());
		insertStatement.bindDouble(11, entity.getElevationGain());
		insertStatement.bindDouble(12, entity.getElevationLoss());
		insertStatement.bindDouble(13, entity.getMinGrade());
		insertStatement.bindDouble(14, entity.getMaxGrade());
		// Returns the new row id, or -1 if the insert fails.
		return insertStatement.executeInsert();
	}

	/**
	 * Rewrites the times, type and statistics of the row whose _id equals the entity's id, and
	 * returns the number of rows changed, 0 when no such row exists; track_id and segment_id are
	 * not written, so an event keeps the track and segment it was saved with.
	 */
	public int update(TrackEvent entity) {
		ContentValues updateValues = new ContentValues();
		updateValues.put("starttime", entity.getStartTime());
		updateValues.put("stoptime", entity.getStopTime());
		updateValues.put("type", entity.getTrackEventType().typeInt);
		updateValues.put("totaldistance", entity.getTotalDistance());
		updateValues.put("avgspeed", entity.getAvgSpeed());
		updateValues.put("maxspeed", entity.getMaxSpeed());
		updateValues.put("minelevation", entity.getMinElevation());
		updateValues.put("maxelevation", entity.getMaxElevation());
		updateValues.put("elevationgain", entity.getElevationGain());
		updateValues.put("elevationloss", entity.getElevationLoss());
		updateValues.put("mingrade", entity.getMinGrade());
		updateValues.put("maxgrade", entity.getMaxGrade());

		String where = "_id = ?";
		String[] whereArgs = new String[] { String.valueOf(entity.getId()) };
		return this.db.update("trackevents", updateValues, where, whereArgs);
	}

	public void delete(long eventId) {
		// Ids of zero or below issue no delete.
		if (eventId > 0) {
			String where = "_id = ?";
			String[] whereArgs = new String[] { String.valueOf(eventId) };
			db.delete("trackevents", where, whereArgs);
		}
	}

	public void deleteByTrackId(long trackId) {
		// Removes every event of one track; a trackId of zero or below deletes nothing.
		if (trackId > 0) {
			String where = "track_id = ?";
			String[] whereArgs = new String[] { String.valueOf(trackId) };
			db.delete("trackevents", where, whereArgs);
		}
	}

	public TrackEvent get(long id) {
		TrackEvent entity = null;
		// Each name's position is the index buildTrackEventFromCursor reads: type is 5, avgspeed 7
		// and maxspeed 8.
		String[] columns = new String[] { "_id", "track_id", "segment_id", "starttime", "stoptime", "type",
				"totaldistance", "avgspeed", "maxspeed", "minelevation", "maxelevation", "elevationgain",
				"elevationloss", "mingrade", "maxgrade" };
		String where = "_id = ?";
		String[] whereArgs = { String.valueOf(id) };
		// The limit of 1 returns at most one row; when none matches, entity stays null and null is
		// returned.
		Cursor c = db.query("trackevents", columns, where, whereArgs,
				null, null, null, "1");

		if (c.moveToFirst()) {
			entity = buildTrackEventFromCursor(c);
		}

		if (!c.isClosed()) {
			c.close();
		}

		return entity;
	}

	public List<TrackEvent> getAll(long trackId) {
		List<TrackEvent> list = new ArrayList<TrackEvent>();
		String[] columns = new String[] { "_id", "track_id", "segment_id", "starttime", "stoptime", "type",
				"totaldistance", "avgspeed", "maxspeed", "minelevation", "maxelevation", "elevationgain",
				"elevationloss", "mingrade", "maxgrade" };
		String where = "track_id = ?";
		String[] whereArgs = { String.valueOf(trackId) };
		// Rows come back in ascending _id order; an unknown trackId gives an empty list, not null.
		Cursor c = db.query("trackevents", columns, where, whereArgs,
				null, null, "_id", null);
		if (c.moveToFirst()) {
			do {
				TrackEvent entity = buildTrackEventFromCursor(c);
				if (entity != null) {
					list.add(entity);
				}
			} while (c.moveToNext());
		}
		if (!c.isClosed()) {
			c.close();
		}

		return list;
	}
	
	public List<TrackEvent> getAllByType(long trackId, TrackEventType type) {
		List<TrackEvent> list = new ArrayList<TrackEvent>();
		String[] columns = new String[] { "_id", "track_id", "segment_id", "starttime", "stoptime", "type",
				"totaldistance", "avgspeed", "maxspeed", "minelevation", "maxelevation", "elevationgain",
				"elevationloss", "mingrade", "maxgrade" };
		String where = "track_id = ? AND type = ?";
		String[] whereArgs = { String.valueOf(trackId), String.valueOf(type.typeInt) };
		Cursor c = db.query("trackevents", columns, where, whereArgs,
				null, null, "_id", null);
		if (c.moveToFirst()) {
			do {
				TrackEvent entity = buildTrackEventFromCursor(c);
				if (entity != null) {
					list.add(entity);
				}
			} while (c.moveToNext());
		}
		if (!c.isClosed()) {
			c.close();
		}

		return list;
	}

	public List<TrackEvent> getAllByTypes(long trackId, Set<TrackEventType> eventTypes) {
		List<TrackEvent> list = new ArrayList<TrackEvent>();
		String[] columns = new String[] { "_id", "track_id", "segment_id", "starttime", "stoptime", "type",
				"totaldistance", "avgspeed", "maxspeed", "minelevation", "maxelevation", "elevationgain",
				"elevationloss", "mingrade", "maxgrade" };
		
		// comma-separated list of type ints for the IN clause
		String inPhrase = "";
		// The IN list is built by hand because the number of types varies; the counter adds a
		// comma after every code but the last, so codes 1 and 3 give "1, 3", in the set's
		// iteration order.
		if (eventTypes != null && !eventTypes.isEmpty()) {
			int i = 0;
			for (TrackEventType type : eventTypes) {
				inPhrase += String.valueOf(type.typeInt);
				if (i < (eventTypes.size() - 1)) {
					inPhrase += ", ";
				}
				i++;
			}
		}
		
		// Only track_id is a bound argument; the type codes are written into the SQL text as
		// integers.
		String where = "track_id = ? AND type IN ( " + inPhrase + ")";
		String[] whereArgs = { String.valueOf(trackId) };
		Cursor c = db.query("trackevents", columns, where, whereArgs,
				null, null, "_id", null);
		if (c.moveToFirst()) {
			do {
				TrackEvent entity = buildTrackEventFromCursor(c);
				if (entity != null) {
					list.add(entity);
				}
			} while (c.moveToNext());
		}
		if (!c.isClosed()) {
			c.close();
		}

		return list;
	}
	
	public int getNumberOfEvents(long trackId, TrackEventType type) {
		// Stays -1 only if the query returns no row; otherwise it holds the COUNT(*) result, 0
		// when the track has no events of that type.
		int count = -1;
		String sql = "SELECT COUNT(*) FROM trackevents WHERE track_id = ? AND type = ?";
		String[] selectionArgs = new String[] { String.valueOf(trackId), String.valueOf(type.typeInt) };
		Cursor c = db.rawQuery(sql, selectionArgs);
		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		if (!c.isClosed()) {
			c.close();
		}

		return count;
	}
	
	public double getTotalDistanceByEventType(long trackId, TrackEventType type) {
		double totalDistance = 0.0;
		// sum() over no matching rows yields SQL NULL rather than 0.
		String sql = "SELECT sum(totaldistance) FROM trackevents WHERE track_id = ? AND type = ?";
		String[] selectionArgs = new String[] { String.valueOf(trackId), String.valueOf(type.typeInt) };
		Cursor c = db.rawQuery(sql, selectionArgs);
		if (c.moveToFirst()) {
			totalDistance = c.getDouble(0);
		}
		if (!c.isClosed()) {
			c.close();
		}

		return totalDistance;
	}

	private TrackEvent buildTrackEventFromCursor(Cursor c) {
		TrackEvent trackEvent = null;
		if (c != null) {
			TrackEventType eventType = null;
			// A type code of 0 or below leaves eventType null instead of passing it to
			// fromIntType, so such rows come back as events with no type.
			if (c.getLong(5) > 0) {
				eventType = TrackEventType.fromIntType((int) c.getLong(5));
			}
			// The constructor takes _id, track_id, segment_id and the type; every other field is
			// then set by cursor position.
			trackEvent = new TrackEvent(c.getLong(0), c.getLong(1), c.getLong(2), eventType);
			trackEvent.setStartTime(c.getLong(3));
			trackEvent.setStopTime(c.getLong(4));
			trackEvent.setTotalDistance(c.getDouble(6));
			trackEvent.setAvgSpeed(c.getDouble(7));
			trackEvent.setMaxSpeed(c.getDouble(8));
			trackEvent.setMinElevation(c.getDouble(9));
			trackEvent.setMaxElevation(c.getDouble(10));
			trackEvent.setElevationGain(c.getDouble(11));
			trackEvent.setElevationLoss(c.getDouble(12));
			trackEvent.setMinGrade(c.getDouble(13));
			trackEvent.setMaxGrade(c.getDouble(14));
		}
		return trackEvent;
	}
}
