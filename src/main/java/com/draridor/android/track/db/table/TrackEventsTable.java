/*
 * Creates the events table, where each row carries a track id, a segment id, start and stop times,
 * a type, and distance, speed, elevation and grade figures. It also adds an index on track_id.
 * Column names come from TrackEventsColumns, so renaming a constant's value renames the column in
 * this DDL.
 */
package com.draridor.android.track.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Database table to store the events of a track.
 */
public final class TrackEventsTable {
	public static final String TABLE_NAME = "trackevents";

	public static void onCreate(SQLiteDatabase db) {
		final StringBuilder statement = new StringBuilder();
		statement.append("CREATE TABLE ");
		statement.append(TABLE_NAME);
		statement.append(" (");
		// INTEGER PRIMARY KEY makes _id the SQLite rowid, assigned automatically when an insert
		// leaves it out.
		statement.append(BaseColumns._ID + " INTEGER PRIMARY KEY, ");
		// Both ids are NOT NULL, so every event insert must give the track and segment it belongs
		// to.
		statement.append(TrackEventsColumns.TRACK_ID + " INTEGER NOT NULL, ");
		statement.append(TrackEventsColumns.SEGMENT_ID + " INTEGER NOT NULL, ");
		statement.append(TrackEventsColumns.STARTTIME + " INTEGER, ");
		statement.append(TrackEventsColumns.STOPTIME + " INTEGER, ");
		statement.append(TrackEventsColumns.TYPE + " INTEGER, ");
		statement.append(TrackEventsColumns.TOTALDISTANCE + " FLOAT, ");
		statement.append(TrackEventsColumns.MAXSPEED + " FLOAT, ");
		statement.append(TrackEventsColumns.AVGSPEED + " FLOAT, ");
		statement.append(TrackEventsColumns.MINELEVATION + " FLOAT, ");
		statement.append(TrackEventsColumns.MAXELEVATION + " FLOAT, ");
		statement.append(TrackEventsColumns.ELEVATIONGAIN + " FLOAT, ");
		statement.append(TrackEventsColumns.ELEVATIONLOSS + " FLOAT, ");
		statement.append(TrackEventsColumns.MINGRADE + " FLOAT, ");
		// The last column has no trailing comma before the closing parenthesis, so a new column
		// needs a comma added here or must go before this line.
		statement.append(TrackEventsColumns.MAXGRADE + " FLOAT");
		statement.append(");");
		db.execSQL(statement.toString());
		// The index serves queries that filter events by track id; a filter on segment_id alone
		// has no index to use.
		db.execSQL("CREATE INDEX idx_trkevents_trkid on " + TABLE_NAME + "("
				+ TrackEventsColumns.TRACK_ID + ")");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}

	/**
	 * Each constant's value is the SQL column name used both in the DDL above and in queries.
	 */
	public static class TrackEventsColumns {
		public static final String TRACK_ID = "track_id";
		public static final String SEGMENT_ID = "segment_id";
		/** begin from timestamp */
		public static final String STARTTIME = "starttime";
		public static final String STOPTIME = "stoptime";
		/** event type */
		public static final String TYPE = "type";
		public static final String TOTALDISTANCE = "totaldistance";
		public static final String MAXSPEED = "maxspeed";
		public static final String AVGSPEED = "avgspeed";
		public static final String MINELEVATION = "minelevation";
		public static final String MAXELEVATION = "maxelevation";
		public static final String ELEVATIONGAIN = "elevationgain";
		public static final String ELEVATIONLOSS = "elevationloss";
		public static final String MINGRADE = "mingrade";
		public static final String MAXGRADE = "maxgrade";
	}
}
