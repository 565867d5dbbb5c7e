/*
 * Keeps one favorite status per pair of mountain system id and user id in the mountain_favorites
 * table. New rows go through a statement compiled once in the constructor, and later changes are
 * updates matched on both ids, including three mark methods that each set a fixed status constant.
 * Reads map the three columns system_id, user_id and status by position through buildFromCursor.
 */
package com.draridor.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draridor.android.db.model.DbMountainFavorite;
import com.draridor.android.db.table.MountainFavoritesTable;

import java.util.ArrayList;
import java.util.List;

public class MountainFavoriteDao {

	private SQLiteDatabase db = null;
	private SQLiteStatement insertStatement;
	private static final String INSERT = "insert into mountain_favorites(system_id, user_id, status) values (?, ?, ?)";
	
	public MountainFavoriteDao(SQLiteDatabase dbase) {
		this.db = dbase;
		insertStatement = db.compileStatement(INSERT);
	}
	
	/**
	 * bindString throws on null, so both ids are required. The return value is the new row id, or
	 * -1 if the insert failed.
	 */
	public long insert(DbMountainFavorite entRecord) {
		long result = -1;
		// Clears values from the previous insert before binding the new ones.
		insertStatement.clearBindings();
		insertStatement.bindString(1, entRecord.systemId);
		insertStatement.bindString(2, entRecord.userId);
		insertStatement.bindLong(3, entRecord.status);
		result = insertStatement.executeInsert();
		return result;
	}
	
	/**
	 * Rewrites status for the row matching both ids and returns the number of rows changed; 0
	 * means the pair has no row, and none is created.
	 */
	public int update(DbMountainFavorite mtnFav) {
		int result = -1;
		ContentValues values = new ContentValues();
		values.put("system_id", mtnFav.systemId);
		values.put("user_id", mtnFav.userId);
		values.put("status", mtnFav.status);
		result = db.update("mountain_favorites", values, "system_id = ? AND user_id = ?", new String[] {mtnFav.systemId, mtnFav.userId});
		return result;
	}
	
	/**
	 * Sets the status without removing the row, so the pair stays in the table; returns the
	 * changed row count, 0 when the pair was never inserted.
	 */
	public int markAsUnfavorited(String mtn, String user) {
		int result = -1;
		ContentValues values = new ContentValues();
		values.put("system_id", mtn);
		values.put("user_id", user);
		values.put("status", MountainFavoritesTable.STATUS_UNFAVORITED);
		result = db.update("mountain_favorites", values, "system_id = ? AND user_id = ?", new String[] {mtn, user});
		return result;
	}
	
	public int markAsFavorited(String mtn, String user) {
		int result = -1;
		ContentValues values = new ContentValues();
		values.put("system_id", mtn);
		values.put("user_id", user);
		values.put("status", MountainFavoritesTable.STATUS_FAVORITED);
		result = db.update("mountain_favorites", values, "system_id = ? AND user_id = ?", new String[] {mtn, user});
		return result;
	}
	
	/**
	 * Same as markAsFavorited, but stores STATUS_FAVORITED_SYNCED.
	 */
	public int markAsFavoritedSynced(String mtn, String user) {
		int result = -1;
		ContentValues values = new ContentValues();
		values.put("system_id", mtn);
		values.put("user_id", user);
		values.put("status", MountainFavoritesTable.STATUS_FAVORITED_SYNCED);
		result = db.update("mountain_favorites", values, "system_id = ? AND user_id = ?", new String[] {mtn, user});
		return result;
	}

	public void delete(String mountainId, String userId) {
		db.delete("mountain_favorites", "system_id = ? AND user_id = ?", new String[]{mountainId, userId});
	}
	
	/**
	 * Removes this mountain's favorite rows for every user at once.
	 */
	public void deleteForAll(String mountainId) {
		db.delete("mountain_favorites", "system_id = ?", new String[]{mountainId});
	}
	
	
	/**
	 * Returns null when the pair has no row.
	 */
	public DbMountainFavorite get(String mountainId, String userId) {
		DbMountainFavorite mfav = null;
		Cursor c = db.query("mountain_favorites", new String[]{"system_id", "user_id", "status"}, 
				"system_id = ? AND user_id = ?", new String[]{mountainId, userId}, 
				null, null, null, "1");
		if(c.moveToFirst()) {
			mfav = buildFromCursor(c);
		}
		if(!c.isClosed()) {
			c.close();
		}
		return mfav;
	}
	
	
	public List<DbMountainFavorite> getAll(String userId) {
		List<DbMountainFavorite> mfavs = new ArrayList<DbMountainFavorite>();
		DbMountainFavorite mfav;
		Cursor c = db.query("mountain_favorites", new String[]{"system_id", "user_id", "status"}, 
				"user_id = ?", new String[]{userId}, null, null, "system_id", null);
		if(c.moveToFirst()) {
			do {
				mfav = buildFromCursor(c);
				if(mfav != null) {
					mfavs.add(mfav);
				}
			} while(c.moveToNext());
		}
		if(!c.isClosed()) {
			c.close();
		}
		return mfavs;
	}
	
	
	/**
	 * Lists one user's rows with exactly the given status, ordered by system id; the list is empty
	 * when there are none.
	 */
	public List<DbMountainFavorite> getAllByStatus(String userId, int status) {
		List<DbMountainFavorite> mfavs = new ArrayList<DbMountainFavorite>();
		DbMountainFavorite mfav;
		Cursor c = db.query("mountain_favorites", new String[]{"system_id", "user_id", "status"}, 
				"user_id = ? AND status = ?", new String[]{userId, String.valueOf(status)}, null, null, "system_id", null);
		if(c.moveToFirst()) {
			do {
				mfav = buildFromCursor(c);
				if(mfav != null) {
					mfavs.add(mfav);
				}
			} while(c.moveToNext());
		}
		if(!c.isClosed()) {
			c.close();
		}
		return mfavs;
	}
	
	
	/**
	 * Counts the user's rows with status 0 or 1 as active. COUNT(*) always yields one row, so the
	 * -1 start value is returned only if that row cannot be read.
	 */
	public int getNumberOfActiveFavs(String userId) {
		
		int count = -1;
		
		String sql = "SELECT COUNT(*) FROM mountain_favorites WHERE user_id = ? AND status in (0, 1)";
		// String.valueOf turns a null user id into the text "null" instead of failing.
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(userId)});
		if(c.moveToFirst()) {
			count = c.getInt(0);
		}
		if(!c.isClosed()) {
			c.close();
		}
		return count;
	}
	
	
	/**
	 * Always returns an object; with a null cursor its fields keep their defaults, so the null
	 * checks in the list methods never skip a row.
	 */
	private DbMountainFavorite buildFromCursor(Cursor c) {
		DbMountainFavorite f = new DbMountainFavorite();
		if(c != null) {
			f.systemId = c.getString(0);
			f.userId = c.getString(1);
			f.status = c.getInt(2);
		}
		return f;
	}
	
}
