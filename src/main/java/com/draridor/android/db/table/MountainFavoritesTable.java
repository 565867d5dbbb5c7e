package com.draridor.android.db.table;

import android.database.sqlite.SQLiteDatabase;

public final class MountainFavoritesTable
{

	public static class MountainFavoritesColumns
	{
		public static final String USER_ID = "user_id";
		public static final String STATUS = "status";
	}

	//------------------------------
	// Data

	public static final String TABLE_NAME = "mountain_favorites";

	/**
	 * Favorited locally but not yet known to be on the server.
	 */
	public static final int STATUS_FAVORITED = 0;

	/**
	 * A favorite, which is also synced with the server
	 */
	public static final int STATUS_FAVORITED_SYNCED = 1;

	/**
	 * Kept as a row rather than deleted, so an unfavorite can still be told apart from a mountain
	 * never favorited.
	 */
	public static final int STATUS_UNFAVORITED = -1;

	//------------------------------
	// Schema

	public static void onCreate(SQLiteDatabase db)
	{
		/*
		 * System ID is simply the ID of the mountain - used to tie mountains to favorites
		 * 
		 * User ID is the ID of the user to which the favorite has been synced
		 * 
		 * Status indicates whether the mountain is favorited, favorited and synced, or unfavorited
		 */

		StringBuilder createSql = new StringBuilder();
		createSql.append("CREATE TABLE ");
		createSql.append(TABLE_NAME);
		createSql.append(" (");
		createSql.append(BaseColumns._ID + " INTEGER PRIMARY KEY, ");

		// Some mountain system id, which is tied back to a Mountain
		createSql.append(BaseColumns.SYSTEM_ID).append(" TEXT NOT NULL, ");

		// The user ID for which this favoriting has been associated
		createSql.append(MountainFavoritesColumns.USER_ID).append(" TEXT NOT NULL, ");
		// Holds one of the STATUS_ constants above; the schema itself does not restrict the
		// values.
		createSql.append(MountainFavoritesColumns.STATUS).append(" INTEGER NOT NULL ");

		createSql.append(");");
		db.execSQL(createSql.toString());

		// Only one favorite is allowed for a given system ID and a given user ID

		db.execSQL("CREATE UNIQUE INDEX idx_mtnfavs_sysid_userid on " + TABLE_NAME + "(" + BaseColumns.SYSTEM_ID + ", " + MountainFavoritesColumns.USER_ID + ")");
	}

	/**
	 * Empty, so a version bump leaves this table's schema and data unchanged.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
