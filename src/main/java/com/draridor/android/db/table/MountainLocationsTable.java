package com.draridor.android.db.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * Used for partial location-based queries
 */
public final class MountainLocationsTable
{

	public static class MountainLocationsColumns
	{
		/**
		 * Column names differ from those in the mountains table, lat and lng rather than latitude
		 * and longitude.
		 */
		public static final String LATITUDE = "lat";
		public static final String LONGITUDE = "lng";

		public static final String SIN_LAT = "sinlat";
		public static final String COS_LAT = "coslat";

		public static final String SIN_LNG = "sinlng";
		public static final String COS_LNG = "coslng";
	}

	//------------------------------
	// Data

	public static final String TABLE_NAME = "mountain_locations";

	//------------------------------
	// Schema

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public static void onCreate(SQLiteDatabase db)
	{
		StringBuilder createSql = new StringBuilder();
		createSql.append("CREATE TABLE ");
		createSql.append(TABLE_NAME);
		createSql.append(" (");
		createSql.append(BaseColumns._ID + " INTEGER PRIMARY KEY, ");

		// Some system ID, which is tied back to the mountains table
		createSql.append(BaseColumns.SYSTEM_ID).append(" TEXT UNIQUE NOT NULL, ");

		// Latitude in degrees
		createSql.append(MountainLocationsColumns.LATITUDE).append(" DOUBLE, ");
		
		// Longitude in degrees
		createSql.append(MountainLocationsColumns.LONGITUDE).append(" DOUBLE, ");

		// Cosine latitude
		createSql.append(MountainLocationsColumns.COS_LAT).append(" DOUBLE, ");

		// Sin latitude
		createSql.append(MountainLocationsColumns.SIN_LAT).append(" DOUBLE, ");

		// Cosine longitude
		createSql.append(MountainLocationsColumns.COS_LNG).append(" DOUBLE, ");

		// Sin longitude
		createSql.append(MountainLocationsColumns.SIN_LNG).append(" DOUBLE ");

		createSql.append(");");
		db.execSQL(createSql.toString());

		/*
		 * Right now, system IDs are required to be UNIQUE.
		 */
		db.execSQL("CREATE INDEX idx_mtnlocs_sysid on " + TABLE_NAME + "(" + BaseColumns.SYSTEM_ID + " ASC)");
	}
}
