/*
 * Names the mountains table and its columns, which match DbMountain's fields one for one,
 * including the raw JSON and the last-sync timestamp. Its upgrade hook does nothing.
 */
package com.draridor.android.db.table;

import android.database.sqlite.SQLiteDatabase;

public final class MountainsTable
{

	// -------------------------------------------
	// Necessary / plausible columns

	public static class MountainsColumns
	{
		// Mountain identity
		public static final String NAME = "name";
		public static final String NAME_MISSPELLINGS = "name_misspellings";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";

		// Mountain location
		public static final String CITY = "city";
		public static final String STATE = "state";
		public static final String COUNTRY = "country";

		// Mountain snow-related data
		public static final String SNOW_24 = "snow_24";
		public static final String SNOW_48 = "snow_48";
		public static final String SNOW_BASE_LOWER = "snow_base_lower";
		public static final String SNOW_BASE_UPPER = "snow_base_upper";
		/**
		 * These strings are the column names themselves, so changing a value changes the name used
		 * wherever it is referenced.
		 */
		public static final String SNOW_SURFACE_PRIMARY = "snow_surface_primary";

		public static final String POPULARITY = "popularity";


		/**
		 * Matches DbMountain.lastSyncTimestamp, a long.
		 */
		public static final String LAST_SYNC_TIMESTAMP = "last_sync_timestamp";

		/**
		 * Holds the serialized API Mountain that ModelUtil.toExpandedApiModel parses back.
		 */
		public static final String JSON = "json";

	}

	// ------------------------------
	// Data

	public static final String TABLE_NAME = "mountains";

	// ------------------------------
	// Schema

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}


}
