/*
 * Creates the tracks table, which holds each track's system id, creation and update stamps, user,
 * MTN_SYSTEM_ID and MTN_NAME values, device, and start and stop times. It adds a unique index on
 * _id with user_id and an index on mtn_system_id. Column names come from TrackBaseColumns and
 * TracksColumns.
 */
package com.draridor.android.track.db.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * Database table to store tracks.
 */
public final class TracksTable {
	public static final String TABLE_NAME = "tracks";

	public static void onCreate(SQLiteDatabase db) {
		final StringBuilder statement = new StringBuilder();
		statement.append("CREATE TABLE ");
		statement.append(TABLE_NAME);
		statement.append(" (");
		statement.append(TrackBaseColumns._ID + " INTEGER PRIMARY KEY, ");
		// system_id is NOT NULL, so every insert must supply it. The created and updated stamps
		// are TEXT, unlike the INTEGER start and stop times.
		statement.append(TrackBaseColumns.SYSTEM_ID + " INTEGER NOT NULL, ");
		statement.append(TrackBaseColumns.CREATED_AT + " TEXT, ");
		statement.append(TrackBaseColumns.UPDATED_AT + " TEXT, ");
		statement.append(TracksColumns.USER_ID + " INTEGER, ");
		statement.append(TracksColumns.MTN_SYSTEM_ID + " INTEGER, ");
		statement.append(TracksColumns.MTN_NAME + " TEXT, ");
		statement.append(TracksColumns.DEVICE_ID + " TEXT, ");
		statement.append(TracksColumns.STARTTIME + " INTEGER, ");
		statement.append(TracksColumns.STOPTIME + " INTEGER");
		statement.append(");");
		db.execSQL(statement.toString());
		db.execSQL("CREATE UNIQUE INDEX idx_trks_trkid_userid on " + TABLE_NAME
				+ "(" + TrackBaseColumns._ID + ", " + TracksColumns.USER_ID
				+ ")");
		// Speeds up finding tracks by mtn_system_id.
		db.execSQL("CREATE INDEX idx_trks_mtnid on " + TABLE_NAME + "("
				+ TracksColumns.MTN_SYSTEM_ID + ")");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}

	/**
	 * These are the column names used by the DDL above. DEVICE_ID names the column "name", so raw
	 * SQL must use that string.
	 */
	public static class TracksColumns {
		/** system-wide user id */
		public static final String USER_ID = "user_id";

		public static final String MTN_SYSTEM_ID = "mtn_system_id";
		public static final String MTN_NAME = "mtnname";

		/** name of the mobile device */
		public static final String DEVICE_ID = "name";

		/** start time stamp */
		public static final String STARTTIME = "starttime";
		public static final String STOPTIME = "stoptime";
	}
}
