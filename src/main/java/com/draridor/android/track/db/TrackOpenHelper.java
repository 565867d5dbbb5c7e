/*
 * Opens the tracks SQLite database at version 1 and builds its schema by delegating to one table
 * class per table. onCreate checks sqlite_master for each of the five tables and creates only the
 * missing ones, while onUpgrade hands the old and new versions to each table class in turn.
 */
package com.draridor.android.track.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.draridor.android.track.db.table.TrackEventsTable;
import com.draridor.android.track.db.table.TrackPointsTable;
import com.draridor.android.track.db.table.TrackSegmentsTable;
import com.draridor.android.track.db.table.TrackStatsTable;
import com.draridor.android.track.db.table.TracksTable;

public class TrackOpenHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "tracks";
	/**
	 * SQLiteOpenHelper calls onUpgrade only when a stored database has a lower version than this,
	 * so raising it is what runs the table upgrade code.
	 */
	public static final int DB_VERSION = 1;

	public TrackOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		Log.d("DrariDor", "TrackOpenHelper instantiated");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs when the database file is first created; the existence checks keep a table already
		// present from being created a second time.
		createTablesIfNotExist(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("DrariDor", "TrackOpenHelper onUpgrade -- oldVersion:" + oldVersion + " newVersion:" + newVersion);
		// Upgrade order is tracks, trackstats, trackevents, tracksegments, trackpoints, which
		// differs from the creation order below, where trackevents comes last.
		TracksTable.onUpgrade(db, oldVersion, newVersion);
		TrackStatsTable.onUpgrade(db, oldVersion, newVersion);
		TrackEventsTable.onUpgrade(db, oldVersion, newVersion);
		TrackSegmentsTable.onUpgrade(db, oldVersion, newVersion);
		TrackPointsTable.onUpgrade(db, oldVersion, newVersion);
	}
	
	private void createTablesIfNotExist(SQLiteDatabase db) {
		if (!tableExists("tracks", db)) {
			Log.d("DrariDor", "TrackOpenHelper creating table tracks");
			TracksTable.onCreate(db);
		}
		if (!tableExists("trackstats", db)) {
			Log.d("DrariDor", "TrackOpenHelper creating table trackstats");
			TrackStatsTable.onCreate(db);
		}
		if (!tableExists("tracksegments", db)) {
			Log.d("DrariDor", "TrackOpenHelper creating table tracksegments");
			TrackSegmentsTable.onCreate(db);
		}
		if (!tableExists("trackpoints", db)) {
			Log.d("DrariDor", "TrackOpenHelper creating table trackpoints");
			TrackPointsTable.onCreate(db);
		}
		if (!tableExists("trackevents", db)) {
			Log.d("DrariDor", "TrackOpenHelper creating table trackevents");
			TrackEventsTable.onCreate(db);
		}
	}

	private boolean tableExists(String tableName, SQLiteDatabase db) {
		boolean exists = true;
		// Any row from sqlite_master means the table exists; no row sets exists to false.
		Cursor c = db.rawQuery("SELECT name from sqlite_master WHERE type='table' AND name='" + tableName + "'", null);

		if (!c.moveToFirst()) {
			exists = false;
		}
		if (!c.isClosed()) {
			c.close();
		}
		return exists;
	}

}
