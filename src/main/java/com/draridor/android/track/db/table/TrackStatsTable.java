/*
 * Creates the statistics table, which holds one row per track with distance and time totals, a
 * latitude and longitude bounding box, speeds, elevation figures and grades. A unique index on
 * track_id allows at most one stats row per track. A second insert for the same track is therefore
 * rejected, and the existing row has to be updated instead. TrackStatsColumns supplies the names
 * used by this DDL and by the data access code.
 */
package com.draridor.android.track.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Database table to store the statistics of a track.
 */
public final class TrackStatsTable {
	public static final String TABLE_NAME = "trackstats";

	public static void onCreate(SQLiteDatabase db) {
		final StringBuilder statement = new StringBuilder();
		statement.append("CREATE TABLE ");
		statement.append(TABLE_NAME);
		statement.append(" (");
		statement.append(BaseColumns._ID + " INTEGER PRIMARY KEY, ");
		statement.append(TrackStatsColumns.TRACK_ID + " INTEGER NOT NULL, ");
		statement.append(TrackStatsColumns.TOTALDISTANCE + " FLOAT, ");
		// Total and moving time use FLOAT affinity like the distance, so whole numbers stored here
		// are kept as real values.
		statement.append(TrackStatsColumns.TOTALTIME + " FLOAT, ");
		statement.append(TrackStatsColumns.MOVINGTIME + " FLOAT, ");
		// The bounding box columns are INTEGER because coordinates are stored as degrees times a
		// million, for example 39.9042 as 39904200.
		statement.append(TrackStatsColumns.MINLAT + " INTEGER, ");
		statement.append(TrackStatsColumns.MAXLAT + " INTEGER, ");
		statement.append(TrackStatsColumns.MINLON + " INTEGER, ");
		statement.append(TrackStatsColumns.MAXLON + " INTEGER, ");
		statement.append(TrackStatsColumns.AVGSPEED + " FLOAT, ");
		statement.append(TrackStatsColumns.AVGMOVINGSPEED + " FLOAT, ");
		statement.append(TrackStatsColumns.MAXSPEED + " FLOAT, ");
		statement.append(TrackStatsColumns.MINELEVATION + " FLOAT, ");
		statement.append(TrackStatsColumns.MAXELEVATION + " FLOAT, ");
		statement.append(TrackStatsColumns.ELEVATIONGAIN + " FLOAT, ");
		statement.append(TrackStatsColumns.ELEVATIONLOSS + " FLOAT, ");
		statement.append(TrackStatsColumns.MINGRADE + " FLOAT, ");
		statement.append(TrackStatsColumns.MAXGRADE + " FLOAT");
		statement.append(");");
		db.execSQL(statement.toString());
		// Because the index is unique on track_id, inserting stats for a track that already has a
		// row fails with a constraint error.
		db.execSQL("CREATE UNIQUE INDEX idx_trkstats_trackid on " + TABLE_NAME
				+ "(" + TrackStatsColumns.TRACK_ID + ")");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}

	public static class TrackStatsColumns {
		public static final String TRACK_ID = "track_id";
		/**
		 * Length of the track.
		 */
		public static final String TOTALDISTANCE = "totaldistance";

		/**
		 * Total time including stop time.
		 */
		public static final String TOTALTIME = "totaltime";

		/**
		 * Moving time.
		 */
		public static final String MOVINGTIME = "movingtime";

		/**
		 * bounding box for a track
		 */
		public static final String MINLAT = "minlat";
		/**
		 * MAXLAT, MINLON and MAXLON complete the box begun by MINLAT. The column names say "lon"
		 * while the DAO getters say Lng.
		 */
		public static final String MAXLAT = "maxlat";
		public static final String MINLON = "minlon";
		public static final String MAXLON = "maxlon";

		/**
		 * These are the speed columns; avgspeed and avgmovingspeed are written on save and update.
		 */
		public static final String AVGSPEED = "avgspeed";
		public static final String AVGMOVINGSPEED = "avgmovingspeed";
		public static final String MAXSPEED = "maxspeed";

		/**
		 * These hold the elevation extremes plus the accumulated gain and loss.
		 */
		public static final String MINELEVATION = "minelevation";
		public static final String MAXELEVATION = "maxelevation";
		public static final String ELEVATIONGAIN = "elevationgain";
		public static final String ELEVATIONLOSS = "elevationloss";

		public static final String MINGRADE = "mingrade";
		public static final String MAXGRADE = "maxgrade";
	}
}
