/*
 * Persists track segments, each a track id with start and stop times, in the segments table and
 * reads them back. Inserts go through one statement compiled in the constructor and reused by
 * every save, while updates, deletes and queries go through the database handle directly. Each
 * read projects _id, track_id, starttime and stoptime in that order, and
 * buildTrackSegmentFromCursor maps those positions, so the projections and the builder must change
 * together. Lookups return null, an empty list or -1 when nothing matches.
 */
package com.draridor.android.track.db;

import static com.draridor.android.track.db.table.TrackSegmentsTable.TABLE_NAME;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.draridor.android.track.db.table.TrackSegmentsTable.TrackSegmentsColumns;
import com.draridor.track.model.TrackSegment;

import java.util.ArrayList;
import java.util.List;

public class TrackSegmentDao {

	/**
	 * Placeholders are bound by position in save: 1 is track_id, 2 starttime and 3 stoptime. _id
	 * is left out so SQLite assigns it.
	 */
	private static final String INSERT = "insert into "
			+ TABLE_NAME
			+ "(track_id, starttime, stoptime) values (?, ?, ?)";

	private SQLiteDatabase db;
	private SQLiteStatement insertStatement;

	public TrackSegmentDao(SQLiteDatabase db) {
		this.db = db;

		// Compiling once here means the handle must be open when the DAO is built, and the
		// statement stays tied to this handle.
		insertStatement = db.compileStatement(INSERT);
	}

	public long save(TrackSegment entity) {
		// Clearing first keeps a value bound by an earlier save from carrying into this insert on
		// the shared statement.
		insertStatement.clearBindings();
		insertStatement.bindLong(1, entity.getTrackId());
		insertStatement.bindLong(2, entity.getStartTime());
		insertStatement.bindLong(3, entity.getStopTime());
		// Returns the new row id, which is the _id the segment is later updated, fetched or
		// deleted by.
		return insertStatement.executeInsert();
	}

	public int update(TrackSegment entity) {
		ContentValues cvs = new ContentValues();
		// 不需要update Track_Id
		cvs.put(TrackSegmentsColumns.STARTTIME, entity.getStartTime());
		cvs.put(TrackSegmentsColumns.STOPTIME, entity.getStopTime());
		// Matches on the entity's id and returns how many rows changed, so 0 means no segment had
		// that id.
		return db.update(TABLE_NAME, cvs, BaseColumns._ID + " = ?",
				new String[] { String.valueOf(entity.getId()) });
	}

	public void delete(long id) {
		// Ids of zero or below skip the delete entirely, so no row is touched.
		if (id > 0) {
			db.delete(TABLE_NAME, BaseColumns._ID + " = ?",
					new String[] { String.valueOf(id) });
		}
	}

	public TrackSegment get(long id) {
		TrackSegment entity = null;
		// The limit of "1" stops after the single matching row, since _id is the primary key.
		Cursor c = db.query(TABLE_NAME, new String[] { BaseColumns._ID,
				TrackSegmentsColumns.TRACK_ID, TrackSegmentsColumns.STARTTIME,
				TrackSegmentsColumns.STOPTIME }, BaseColumns._ID
				+ " = ?", new String[] { String.valueOf(id) }, null, null,
				null, "1");
		if (c.moveToFirst()) {
			entity = buildTrackSegmentFromCursor(c);
		}
		if (!c.isClosed()) {
			c.close();
		}
		return entity;
	}

	public List<TrackSegment> getAll(long trackId) {
		List<TrackSegment> lstSegments = new ArrayList<TrackSegment>();
		// Ordering by _id returns the track's segments in ascending id order, for example ids 4,
		// 7, 9.
		Cursor c = db.query(TABLE_NAME, new String[] { BaseColumns._ID,
				TrackSegmentsColumns.TRACK_ID, TrackSegmentsColumns.STARTTIME,
				TrackSegmentsColumns.STOPTIME },
				TrackSegmentsColumns.TRACK_ID + " = ?",
				new String[] { String.valueOf(trackId) }, null, null,
				BaseColumns._ID, null);
		if (c.moveToFirst()) {
			do {
				TrackSegment segment = buildTrackSegmentFromCursor(c);
				// The builder returns null only for a null cursor, so this check does not drop
				// rows read from a live cursor.
				if (segment != null) {
					lstSegments.add(segment);
				}
			} while (c.moveToNext());
		}

		if (!c.isClosed()) {
			c.close();
		}
		return lstSegments;
	}

	public long getLastSegmentId(long trackId) {
		long segmentId = -1;
		// Unlike delete and clearAllData, a track id of zero is still queried here; only negative
		// ids return -1 at once.
		if (trackId < 0) {
			return segmentId;
		}

		// The subquery picks the highest segment id of the track, so segments 4, 7 and 9 give 9.
		// With no segments max() is NULL, "_id = NULL" matches no row, and -1 is returned.
		final String where = BaseColumns._ID + " = (select max("
				+ BaseColumns._ID + ") from " + TABLE_NAME + " WHERE "
				+ TrackSegmentsColumns.TRACK_ID + "= ? )";

		final String[] selArgs = { Long.toString(trackId) };

		final Cursor c = db.query(TABLE_NAME, new String[] { BaseColumns._ID },
				where, selArgs, null, null, null, "1");

		if (c.moveToFirst()) {
			segmentId = c.getLong(0);
		}

		if (!c.isClosed()) {
			c.close();
		}
		return segmentId;
	}

	public long getFirstSegmentId(long trackId) {
		long segmentId = -1;
		if (trackId < 0) {
			return segmentId;
		}

		// Works like the last-segment lookup but with min(), so segments 4, 7 and 9 give 4.
		final String where = BaseColumns._ID + " = (select min("
				+ BaseColumns._ID + ") from " + TABLE_NAME + " WHERE "
				+ TrackSegmentsColumns.TRACK_ID + "= ? )";

		final String[] selArgs = { Long.toString(trackId) };

		final Cursor c = db.query(TABLE_NAME, new String[] { BaseColumns._ID },
				where, selArgs, null, null, null, "1");

		if (c.moveToFirst()) {
			segmentId = c.getLong(0);
		}

		if (!c.isClosed()) {
			c.close();
		}
		return segmentId;
	}

	public void clearAllData(long trackId) {
		// clean segment of specific track
		if (trackId > 0) {
			// Removes every segment row of the track in one statement; non-positive ids do
			// nothing.
			db.delete(TABLE_NAME, TrackSegmentsColumns.TRACK_ID + " = ?",
					new String[] { String.valueOf(trackId) });
		}
	}

	private TrackSegment buildTrackSegmentFromCursor(Cursor c) {
		TrackSegment entity = null;
		// Reads columns by position 0 to 3, so the cursor must come from a query projecting _id,
		// track_id, starttime and stoptime in that order.
		if (c != null) {
			entity = new TrackSegment();
			entity.setId(c.getLong(0));
			entity.setTrackId(c.getLong(1));
			entity.setStartTime(c.getLong(2));
			entity.setStopTime(c.getLong(3));
		}
		return entity;
	}
}
