/*
 * Stores GPS fixes as rows of the trackpoints table and reads them back as TrackPointLocation
 * objects through the SQLiteDatabase given to the constructor. save binds ten values to a
 * statement compiled once, while the other writes and all reads use the query, update and delete
 * helpers with bound arguments. Latitude and longitude pass through LocationUtils.get1E6 on the
 * way in and are divided by 1E6 on the way out. Reads select one point by _id or by time, an id
 * range, a segment or a whole track, and map each row through buildTrackPointLocationFromCursor by
 * column position.
 */
package com.draridor.android.track.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draridor.android.track.util.LocationUtils;
import com.draridor.track.model.TrackPointLocation;

import java.util.ArrayList;
import java.util.List;

public class TrackPointLocationDao {

	/**
	 * Ten placeholders are bound by position in save, in the same column order as the read
	 * projections but without _id.
	 */
	private static final String INSERT = "insert into trackpoints(track_id, segment_id, lat, lng, time, systemtime, elevation, accuracy, speed, bearing) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private SQLiteDatabase db;
	/**
	 * Compiled once per DAO and reused by each save call; bindings are cleared first so nothing
	 * from the previous point carries over.
	 */
	private SQLiteStatement insertStatement;

	public TrackPointLocationDao(SQLiteDatabase db) {
		this.db = db;
		this.insertStatement = this.db.compileStatement(INSERT);
	}

	public long save(TrackPointLocation entity) {
		insertStatement.clearBindings();
		insertStatement.bindLong(1, entity.getTrackId());
		insertStatement.bindLong(2, entity.getSegmentId());
		// Coordinates are bound as integers, and buildTrackPointLocationFromCursor divides them by
		// 1E6, so what get1E6 writes must match that division.
		insertStatement.bindLong(3, LocationUtils.get1E6(entity.getLatitude()));
		insertStatement.bindLong(4, LocationUtils.get1E6(entity.getLongitude()));
		insertStatement.bindLong(5, entity.getTime());
		insertStatement.bindLong(6, entity.getSystemTime());
		insertStatement.bindDouble(7, entity.getAltitude());
		insertStatement.bindDouble(8, entity.getAccuracy());
		insertStatement.bindDouble(9, entity.getSpeed());
		insertStatement.bindDouble(10, entity.getBearing());
		// Returns the new row id, or -1 if the insert fails.
		return insertStatement.executeInsert();
	}

	/**
	 * Changes position, times and readings of the row with the entity's _id and returns the count
	 * of rows changed; track_id and segment_id stay as saved.
	 */
	public int update(TrackPointLocation entity) {
		ContentValues updateValues = new ContentValues();
		updateValues.put("lat", LocationUtils.get1E6(entity.getLatitude()));
		updateValues.put("lng", LocationUtils.get1E6(entity.getLongitude()));
		updateValues.put("time", entity.getTime());
		updateValues.put("systemtime", entity.getSystemTime());
		updateValues.put("elevation", entity.getAltitude());
		updateValues.put("accuracy", entity.getAccuracy());
		updateValues.put("speed", entity.getSpeed());
		updateValues.put("bearing", entity.getBearing());

		String where = "_id = ?";
		String[] whereArgs = new String[] { String.valueOf(entity.getId()) };
		return this.db.update("trackpoints", updateValues, where, whereArgs);
	}

	/**
	 * Ids of zero or below issue no delete.
	 */
	public void delete(long id) {
		if (id > 0) {
			String where = "_id = ?";
			String[] whereArgs = new String[] { String.valueOf(id) };
			db.delete("trackpoints", where, whereArgs);
		}
	}

	public TrackPointLocation get(long id) {
		TrackPointLocation entity = null;
		String[] columns = new String[] { "_id", "track_id", "segment_id", "lat", "lng", "time", "systemtime",
				"elevation", "accuracy", "speed", "bearing" };
		String where = "_id = ?";
		String[] whereArgs = { String.valueOf(id) };
		Cursor c = db.query("trackpoints", columns, where, whereArgs,
				null, null, null, "1");

		if (c.moveToFirst()) {
			entity = buildTrackPointLocationFromCursor(c);
		}

		if (!c.isClosed()) {
			c.close();
		}

		return entity;
	}
	
	/**
	 * Matches the time exactly within one track; if several points share that time, the limit of 1
	 * returns one of them in no defined order, and null is returned when none match.
	 */
	public TrackPointLocation getByTime(long trackId, long gpsTime) {
		TrackPointLocation entity = null;
		String[] columns = new String[] { "_id", "track_id", "segment_id", "lat", "lng", "time", "systemtime",
				"elevation", "accuracy", "speed", "bearing" };
		String where = "track_id = ? AND time = ?";
		String[] whereArgs = { String.valueOf(trackId), String.valueOf(gpsTime) };
		Cursor c = db.query("trackpoints", columns, where, whereArgs,
				null, null, null, "1");

		if (c.moveToFirst()) {
			entity = buildTrackPointLocationFromCursor(c);
		}

		if (!c.isClosed()) {
			c.close();
		}

		return entity;
	}
	
	public List<TrackPointLocation> getBetween(long trackId, long trackPointsStartId, long trackPointsEndId) {
		List<TrackPointLocation> list = new ArrayList<TrackPointLocation>();
		String[] columns = new String[] { "_id", "track_id", "segment_id", "lat", "lng", "time", "systemtime",
				"elevation", "accuracy", "speed", "bearing" };
		// BETWEEN includes both ends, so start 10 and end 12 return ids 10, 11 and 12 of that
		// track in ascending order; a start above the end returns an empty list.
		String where = "track_id = ? AND _id BETWEEN ? AND ?";
		String[] whereArgs = { String.valueOf(trackId), String.valueOf(trackPointsStartId),
				String.valueOf(trackPointsEndId) };
		Cursor c = db.query("trackpoints", columns, where, whereArgs,
				null, null, "_id", null);
		if (c.moveToFirst()) {
			do {
				TrackPointLocation entity = buildTrackPointLocationFromCursor(c);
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

	public List<TrackPointLocation> getAll(long trackId, long segmentId) {
		List<TrackPointLocation> list = new ArrayList<TrackPointLocation>();
		String[] columns = new String[] { "_id", "track_id", "segment_id", "lat", "lng", "time", "systemtime",
				"elevation", "accuracy", "speed", "bearing" };
		String where = "track_id = ? AND segment_id = ?";
		String[] whereArgs = { String.valueOf(trackId), String.valueOf(segmentId) };
		Cursor c = db.query("trackpoints", columns, where, whereArgs,
				null, null, "_id", null);
		if (c.moveToFirst()) {
			do {
				TrackPointLocation entity = buildTrackPointLocationFromCursor(c);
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
	
	public List<TrackPointLocation> getAll(long trackId) {
		List<TrackPointLocation> list = new ArrayList<TrackPointLocation>();
		String[] columns = new String[] { "_id", "track_id", "segment_id", "lat", "lng", "time", "systemtime",
				"elevation", "accuracy", "speed", "bearing" };
		String where = "track_id = ?";
		String[] whereArgs = { String.valueOf(trackId) };
		Cursor c = db.query("trackpoints", columns, where, whereArgs,
				null, null, "_id", null);
		if (c.moveToFirst()) {
			do {
				TrackPointLocation entity = buildTrackPointLocationFromCursor(c);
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

	public long getLastTrackPointLocationId(long trackId, long segmentId) {
		long id = -1;
		// A negative trackId returns -1 without a query; zero still runs the query.
		if (trackId < 0) {
			return id;
		}
		// The subquery finds the highest _id in the segment; with no points it yields NULL, _id =
		// NULL matches no row, and -1 is returned.
		String where = "_id = (select max(_id) from trackpoints WHERE track_id= ? AND segment_id = ?)";
		String[] whereArgs = { Long.toString(trackId), Long.toString(segmentId) };
		Cursor c = db.query("trackpoints", new String[] { "_id" }, where,
				whereArgs, null, null, null, "1");

		if (c.moveToFirst()) {
			id = c.getLong(0);
		}

		if (!c.isClosed()) {
			c.close();
		}

		return id;
	}

	public long getFirstTrackPointLocationId(long trackId, long segmentId) {
		long id = -1;
		if (trackId < 0) {
			return id;
		}
		// Works like getLastTrackPointLocationId but with min(_id), giving the segment's first
		// point id or -1.
		String where = "_id = (select min(_id) from trackpoints WHERE track_id= ? AND segment_id = ?)";
		String[] whereArgs = { Long.toString(trackId), Long.toString(segmentId) };
		Cursor c = db.query("trackpoints", new String[] { "_id" }, where,
				whereArgs, null, null, null, "1");

		if (c.moveToFirst()) {
			id = c.getLong(0);
		}

		if (!c.isClosed()) {
			c.close();
		}

		return id;
	}

	public void clearAllData(long trackId, long segmentId) {
		// Deletes one segment's points; a trackId of zero or below deletes nothing, whatever the
		// segmentId.
		if (trackId > 0) {
			String where = "track_id = ? AND segment_id = ?";
			String[] whereArgs = new String[] { String.valueOf(trackId), String.valueOf(segmentId) };
			db.delete("trackpoints", where, whereArgs);
		}
	}
	
	public void clearAllData(long trackId) {
		// Deletes every point of the track across all its segments, unless trackId is zero or
		// below.
		if (trackId > 0) {
			String where = "track_id = ?";
			String[] whereArgs = new String[] { String.valueOf(trackId) };
			db.delete("trackpoints", where, whereArgs);
		}
	}

	private TrackPointLocation buildTrackPointLocationFromCursor(Cursor c) {
		TrackPointLocation trackPointLocation = null;
		if (c != null) {
			trackPointLocation = new TrackPointLocation();
			trackPointLocation.setId(c.getLong(0));
			trackPointLocation.setTrackId(c.getLong(1));
			trackPointLocation.setSegmentId(c.getLong(2));
			// coordinates are stored as integer microdegrees
			trackPointLocation.setLatitude(c.getLong(3) / 1E6);
			trackPointLocation.setLongitude(c.getLong(4) / 1E6);
			trackPointLocation.setTime(c.getLong(5));
			trackPointLocation.setSystemTime(c.getLong(6));
			trackPointLocation.setAltitude(c.getDouble(7));
			// Accuracy, speed and bearing are read as floats, while elevation is read as a double.
			trackPointLocation.setAccuracy(c.getFloat(8));
			trackPointLocation.setSpeed(c.getFloat(9));
			trackPointLocation.setBearing(c.getFloat(10));
		}
		return trackPointLocation;
	}
}
