/*
 * Creates the points table, one row per recorded position with its track and segment ids,
 * coordinates, two times, elevation, accuracy, speed and bearing. It also adds two indexes, one
 * for lookups by track and one for lookups by track and segment.
 */
package com.draridor.android.track.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Database table to store the points of a track.
 */
public final class TrackPointsTable {
	public static final String TABLE_NAME = "trackpoints";

	public static void onCreate(SQLiteDatabase db) {
		final StringBuilder statement = new StringBuilder();
		statement.append("CREATE TABLE ");
		statement.append(TABLE_NAME);
		statement.append(" (");
		// _id is the SQLite rowid, assigned when an insert leaves it out.
		statement.append(BaseColumns._ID + " INTEGER PRIMARY KEY, ");
		statement.append(TrackPointsColumns.TRACK_ID + " INTEGER NOT NULL, ");
		statement.append(TrackPointsColumns.SEGMENT_ID + " INTEGER NOT NULL, ");
		// Latitude and longitude are declared INTEGER, unlike the FLOAT columns that follow.
		statement.append(TrackPointsColumns.LATITUDE + " INTEGER, ");
		statement.append(TrackPointsColumns.LONGITUDE + " INTEGER, ");
		statement.append(TrackPointsColumns.TIME + " INTEGER, ");
		statement.append(TrackPointsColumns.SYSTEM_TIME + " INTEGER, ");
		statement.append(TrackPointsColumns.ALTITUDE + " FLOAT, ");
		statement.append(TrackPointsColumns.ACCURACY + " FLOAT, ");
		statement.append(TrackPointsColumns.SPEED + " FLOAT, ");
		statement.append(TrackPointsColumns.BEARING + " FLOAT ");
		statement.append(");");
		db.execSQL(statement.toString());
		db.execSQL("CREATE INDEX idx_trkpts_trkid on " + TABLE_NAME + "("
				+ TrackPointsColumns.TRACK_ID + ")");
		// The composite index covers filters on track_id and segment_id together, and also on
		// track_id alone as its leading column.
		db.execSQL("CREATE INDEX idx_trkpts_trksegid on " + TABLE_NAME + "("
				+ TrackPointsColumns.TRACK_ID + ", "
				+ TrackPointsColumns.SEGMENT_ID + ")");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}

	public static class TrackPointsColumns {
		public static final String TRACK_ID = "track_id";
		public static final String SEGMENT_ID = "segment_id";
		/**
		 * The column strings differ from the constant names: LATITUDE is "lat", LONGITUDE is "lng"
		 * and ALTITUDE is "elevation", so raw SQL must use the strings.
		 */
		public static final String LATITUDE = "lat";
		public static final String LONGITUDE = "lng";
		public static final String TIME = "time";
		public static final String SYSTEM_TIME = "systemtime";
		public static final String ALTITUDE = "elevation";
		public static final String ACCURACY = "accuracy";
		public static final String SPEED = "speed";
		public static final String BEARING = "bearing";
	}
}
