/*
 * Creates the segments table, where each row links a start and stop time to a track id. It adds
 * one index on track_id and a unique index on _id with track_id.
 */
package com.draridor.android.track.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Database table to store the segments of a track.
 */
public final class TrackSegmentsTable {
	public static final String TABLE_NAME = "tracksegments";

	public static void onCreate(SQLiteDatabase db) {
		final StringBuilder statement = new StringBuilder();
		statement.append("CREATE TABLE ");
		statement.append(TABLE_NAME);
		statement.append(" (");
		statement.append(BaseColumns._ID + " INTEGER PRIMARY KEY, ");
		// track_id is NOT NULL, so a segment cannot be stored without its track.
		statement.append(TrackSegmentsColumns.TRACK_ID + " INTEGER NOT NULL, ");
		statement.append(TrackSegmentsColumns.STARTTIME + " INTEGER, ");
		statement.append(TrackSegmentsColumns.STOPTIME + " INTEGER ");
		statement.append(");");
		db.execSQL(statement.toString());
		db.execSQL("CREATE INDEX idx_trksegs_trkid on " + TABLE_NAME + "("
				+ TrackSegmentsColumns.TRACK_ID + ")");
		// _id alone is already the primary key, so this index adds lookups keyed on _id together
		// with track_id.
		db.execSQL("CREATE UNIQUE INDEX idx_trkid_segid on " + TABLE_NAME + "("
				+ BaseColumns._ID + ", " + TrackSegmentsColumns.TRACK_ID + ")");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}

	public static class TrackSegmentsColumns {
		public static final String TRACK_ID = "track_id";
		public static final String STARTTIME = "starttime";
		public static final String STOPTIME = "stoptime";
	}
}
