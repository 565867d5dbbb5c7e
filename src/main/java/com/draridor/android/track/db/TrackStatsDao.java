/*
 * Saves, updates, deletes and loads the statistics row of a track in the stats table. save binds
 * seventeen values to a statement compiled once in the constructor. update rewrites every
 * statistic column of the row with the entity's id. Both read paths project the same sixteen
 * columns, which buildTrackStatsFromCursor maps by position. Bounding box coordinates are written
 * as whole numbers through LocationUtils.get1E6 and turned back into degrees on read by dividing
 * by 1E6. Each lookup closes its cursor and returns null when no row matches.
 */
package com.draridor.android.track.db;

import static com.draridor.android.track.db.table.TrackStatsTable.TABLE_NAME;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.draridor.android.track.db.table.TrackStatsTable.TrackStatsColumns;
import com.draridor.android.track.util.LocationUtils;
import com.draridor.track.model.TrackStats;

@SuppressLint("DefaultLocale")
public class TrackStatsDao {

	/**
	 * The column order here fixes the bind positions in save: 1 is track_id and 17 is maxgrade,
	 * with the four bounding box columns at 5 to 8.
	 */
	private static final String INSERT = "insert into "
			+ TABLE_NAME
			+ "(track_id, totaldistance, totaltime, movingtime, minlat, maxlat, minlon, maxlon, avgspeed, avgmovingspeed, maxspeed, minelevation, maxelevation, elevationgain, elevationloss, mingrade, maxgrade)"
			+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private SQLiteDatabase db;
	private SQLiteStatement insertStatement;

	public TrackStatsDao(SQLiteDatabase db) {
		this.db = db;

		// One compiled insert is shared by every save call on this DAO.
		insertStatement = db.compileStatement(INSERT);
	}

	public long save(TrackStats entity) {
		// Clears values left bound by the previous save on the shared statement.
		insertStatement.clearBindings();
		insertStatement.bindLong(1, entity.getTrackId());
		insertStatement.bindDouble(2, entity.getTotalDistance());
		// Total and moving time are bound as doubles into FLOAT columns, while the read side takes
		// them back with getLong.
		insertStatement.bindDouble(3, entity.getTotalTime());
		insertStatement.bindDouble(4, entity.getMovingTime());
		// Positions 5 to 8 take the latitude and longitude bounds, converted by get1E6 into whole
		// numbers for the INTEGER columns.
		insertStatement.bindLong(5,
				LocationUtils.get1E6(entity.getMinLat()));
		insertStatement.bindLong(6,
				LocationUtils.get1E6(entity.getMaxLat()));
		insertStatement.bindLong(7,
				LocationUtils.get1E6(entity.getMinLng()));
		insertStatement.bindLong(8,
				LocationUtils.get1E6(entity.getMaxLng()));
		insertStatement.bindDouble(9, entity.getAvgSpeed());
		insertStatement.bindDouble(10, entity.getAvgMovingSpeed());
		insertStatement.bindDouble(11, entity.getMaxSpeed());
		insertStatement.bindDouble(12, entity.getMinElevation());
		insertStatement.bindDouble(13, entity.getMaxElevation());
		insertStatement.bindDouble(14, entity.getElevationGain());
		insertStatement.bindDouble(15, entity.getElevationLoss());
		insertStatement.bindDouble(16, entity.getMinGrade());
		insertStatement.bindDouble(17, entity.getMaxGrade());

		// Returns the new row id, which is the value get and delete take.
		return insertStatement.executeInsert();
	}

	/**
	 * Writes every statistic column but not track_id, so the row stays attached to its track.
	 */
	public int update(TrackStats entity) {
		ContentValues cvs = new ContentValues();
		cvs.put(TrackStatsColumns.TOTALDISTANCE, entity.getTotalDistance());
		cvs.put(TrackStatsColumns.TOTALTIME, entity.getTotalTime());
		cvs.put(TrackStatsColumns.MOVINGTIME, entity.getMovingTime());
		cvs.put(TrackStatsColumns.MINLAT,
				LocationUtils.get1E6(entity.getMinLat()));
		cvs.put(TrackStatsColumns.MAXLAT,
				LocationUtils.get1E6(entity.getMaxLat()));
		cvs.put(TrackStatsColumns.MINLON,
				LocationUtils.get1E6(entity.getMinLng()));
		cvs.put(TrackStatsColumns.MAXLON,
				LocationUtils.get1E6(entity.getMaxLng()));
		cvs.put(TrackStatsColumns.AVGSPEED, entity.getAvgSpeed());
		cvs.put(TrackStatsColumns.AVGMOVINGSPEED, entity.getAvgMovingSpeed());
		cvs.put(TrackStatsColumns.MAXSPEED, entity.getMaxSpeed());
		cvs.put(TrackStatsColumns.MINELEVATION, entity.getMinElevation());
		cvs.put(TrackStatsColumns.MAXELEVATION, entity.getMaxElevation());
		cvs.put(TrackStatsColumns.ELEVATIONGAIN, entity.getElevationGain());
		cvs.put(TrackStatsColumns.ELEVATIONLOSS, entity.getElevationLoss());
		cvs.put(TrackStatsColumns.MINGRADE, entity.getMinGrade());
		cvs.put(TrackStatsColumns.MAXGRADE, entity.getMaxGrade());

		// Returns the number of rows changed; 0 means no stats row had the entity's id.
		return db.update(TABLE_NAME, cvs, BaseColumns._ID + " = ?",
				new String[] { String.valueOf(entity.getId()) });
	}

	public void delete(long id) {
		// Non-positive ids are ignored.
		if (id > 0) {
			db.delete(TABLE_NAME, BaseColumns._ID + " = ?",
					new String[] { String.valueOf(id) });
		}
	}

	public void deleteByTrackId(long trackId) {
		if (trackId > 0) {
			// Deletes by track rather than by row id. Because of the unique index on track_id,
			// this removes at most one row.
			db.delete(TABLE_NAME, TrackStatsColumns.TRACK_ID + " = ?",
					new String[] { String.valueOf(trackId) });
		}
	}

	public TrackStats get(long id) {
		TrackStats entity = null;
		// The projection leaves out avgspeed and avgmovingspeed, so index 9 is maxspeed; the
		// builder's indices depend on exactly this order.
		Cursor c = db
				.query(TABLE_NAME, new String[] { BaseColumns._ID,
						TrackStatsColumns.TRACK_ID,
						TrackStatsColumns.TOTALDISTANCE,
						TrackStatsColumns.TOTALTIME,
						TrackStatsColumns.MOVINGTIME,
						TrackStatsColumns.MINLAT, TrackStatsColumns.MAXLAT,
						TrackStatsColumns.MINLON, TrackStatsColumns.MAXLON,
						TrackStatsColumns.MAXSPEED,
						TrackStatsColumns.MINELEVATION,
						TrackStatsColumns.MAXELEVATION,
						TrackStatsColumns.ELEVATIONGAIN,
						TrackStatsColumns.ELEVATIONLOSS,
						TrackStatsColumns.MINGRADE,
						TrackStatsColumns.MAXGRADE }, BaseColumns._ID + " = ?",
						new String[] { String.valueOf(id) }, null, null, null,
						"1");
		if (c.moveToFirst()) {
			entity = buildTrackStatsFromCursor(c);
		}
		if (!c.isClosed()) {
			c.close();
		}
		return entity;
	}

	public TrackStats getByTrackId(long trackId) {
		TrackStats entity = null;
		// Uses the same projection as get but filters by track id. The limit of one matches the
		// single stats row a track can have.
		Cursor c = db
				.query(TABLE_NAME, new String[] { BaseColumns._ID,
						TrackStatsColumns.TRACK_ID,
						TrackStatsColumns.TOTALDISTANCE,
						TrackStatsColumns.TOTALTIME,
						TrackStatsColumns.MOVINGTIME,
						TrackStatsColumns.MINLAT, TrackStatsColumns.MAXLAT,
						TrackStatsColumns.MINLON, TrackStatsColumns.MAXLON,
						TrackStatsColumns.MAXSPEED,
						TrackStatsColumns.MINELEVATION,
						TrackStatsColumns.MAXELEVATION,
						TrackStatsColumns.ELEVATIONGAIN,
						TrackStatsColumns.ELEVATIONLOSS,
						TrackStatsColumns.MINGRADE,
						TrackStatsColumns.MAXGRADE }, TrackStatsColumns.TRACK_ID
						+ " = ?",
						new String[] { String.valueOf(trackId) }, null, null,
						null, "1");
		if (c.moveToFirst()) {
			entity = buildTrackStatsFromCursor(c);
		}
		if (!c.isClosed()) {
			c.close();
		}
		return entity;
	}

	private TrackStats buildTrackStatsFromCursor(Cursor c) {
		TrackStats entity = null;
		if (c != null) {
			// Positions 0 and 1 are the row id and the track id, and both are passed to the
			// constructor.
			entity = new TrackStats(c.getLong(0), c.getLong(1));

			entity.setTotalDistance(c.getDouble(2));
			entity.setTotalTime(c.getLong(3));
			entity.setMovingTime(c.getLong(4));

			// Dividing by 1E6 restores degrees, so a stored 39904200 reads back as 39.9042. getInt
			// holds any scaled value within ±180 degrees, since 180000000 is below 2147483647.
			final double minLat = c.getInt(5) / 1E6;
			final double maxLat = c.getInt(6) / 1E6;
			final double minLng = c.getInt(7) / 1E6;
			final double maxLng = c.getInt(8) / 1E6;

			entity.setMinLat(minLat);
			entity.setMaxLat(maxLat);
			entity.setMinLng(minLng);
			entity.setMaxLng(maxLng);

			// From index 9 on, values follow the projection: max speed, then the elevation
			// figures, then the grades up to index 15.
			entity.setMaxSpeed(c.getDouble(9));
			entity.setMinElevation(c.getDouble(10));
			entity.setMaxElevation(c.getDouble(11));
			entity.setElevationGain(c.getDouble(12));
			entity.setElevationLoss(c.getDouble(13));
			entity.setMinGrade(c.getDouble(14));
			entity.setMaxGrade(c.getDouble(15));
		}
		return entity;
	}
}
