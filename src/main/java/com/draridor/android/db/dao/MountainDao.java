/*
 * Stores and reads mountain rows in the mountains table of an SQLite database passed in by the
 * caller. Inserts go through one statement compiled in the constructor and reused by each save,
 * while updates, deletes and queries build their SQL on each call. Every read that returns full
 * records uses the same nineteen-column projection and maps it by position through
 * buildMountainFromCursor. The lookups by name or system id first find the row id and then hand it
 * to get, falling back to id 0 when nothing matches.
 */
package com.draridor.android.db.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draridor.android.db.model.DbMountain;
import com.draridor.apiclient.util.InternetDateFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Silences the lint warning for the locale-dependent toUpperCase calls in getByName and
 * getBySystemId.
 */
@SuppressLint("DefaultLocale")
public class MountainDao implements BaseDao<DbMountain> {
	
	/**
	 * Database handle owned by the caller; this class closes only its own cursors, never the
	 * database.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Bound values stay on this statement between calls until cleared, which is why save clears
	 * them first.
	 */
	private SQLiteStatement insertStatement;
	/**
	 * Seventeen placeholders in column order; the bind indexes in save follow this list, so adding
	 * a column means renumbering them. updated_at is not part of the insert.
	 */
	private static final String INSERT = "insert into mountains(system_id, created_at, name, name_misspellings, city, state, country, latitude, longitude, popularity, snow_24, snow_48, snow_base_lower, snow_base_upper, snow_surface_primary, json, last_sync_timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	public MountainDao(SQLiteDatabase datab) {
		this.db = datab;
		// Compiling here means the database must already have a mountains table with these columns
		// when the DAO is built, or construction fails.
		insertStatement = db.compileStatement(INSERT);
	}
	
	/**
	 * Inserts a new row and returns its row id from executeInsert, or -1 if the insert failed;
	 * created_at is stamped with the current time here and updated_at is left NULL.
	 */
	@Override
	public long save(DbMountain entRecord) {
		long result = -1;
		// System id and name are the only required fields and both are trimmed, so a null in
		// either throws before anything is bound.
		if(entRecord.getSystemId() == null || entRecord.getName() == null) {
			throw new RuntimeException("ERROR, can't save mtn without name and system id");
		} else {
			// Without this, a null optional field such as city would reuse the previous mountain's
			// city instead of staying NULL, because those binds are skipped when the value is
			// null.
			insertStatement.clearBindings();
			insertStatement.bindString(1, entRecord.getSystemId().trim());
			insertStatement.bindString(2, InternetDateFormat.nowToString());
			insertStatement.bindString(3, entRecord.getName().trim());
			if(entRecord.getName_misspellings() != null) {
				insertStatement.bindString(4, entRecord.getName_misspellings());
			}
			if(entRecord.getCity() != null) {
				insertStatement.bindString(5, entRecord.getCity());
			}
			if(entRecord.getState() != null) {
				insertStatement.bindString(6, entRecord.getState());
			}
			if(entRecord.getCountry() != null) {
				insertStatement.bindString(7, entRecord.getCountry());
			}
			// Latitude and longitude are bound as their String.valueOf text, e.g. a latitude of
			// 46.5 is bound as the text 46.5.
			insertStatement.bindString(8, String.valueOf(entRecord.getLatitude()));
			insertStatement.bindString(9, String.valueOf(entRecord.getLongitude()));
			insertStatement.bindDouble(10, entRecord.getPopularity());
			insertStatement.bindLong(11, entRecord.getSnow_24());
			insertStatement.bindLong(12, entRecord.getSnow_48());
			insertStatement.bindLong(13, entRecord.getSnow_base_lower());
			insertStatement.bindLong(14, entRecord.getSnow_base_upper());
			if(entRecord.getSnow_surface_primary() != null) {
				insertStatement.bindString(15, entRecord.getSnow_surface_primary());
			}
			if(entRecord.getJson() != null) {
				insertStatement.bindString(16, String.valueOf(entRecord.getJson()));
			}
			insertStatement.bindLong(17, entRecord.getLastSyncTimestamp());
			result = insertStatement.executeInsert();
		}
		return result;
	}
	
	/**
	 * Updates the row whose system_id matches and returns the number of rows changed, 0 when none
	 * match; system_id, created_at and name_misspellings are never written here.
	 */
	@Override
	public int update(DbMountain mtn) {
		int result = -1;
		ContentValues values = new ContentValues();
		values.put("updated_at", InternetDateFormat.nowToString()); // override this, one place that it gets updated.
		// These fields are written unconditionally, so a null name, city, state or country is
		// stored as NULL over the old value.
		values.put("name", mtn.getName());
		values.put("city", mtn.getCity());
		values.put("state", mtn.getState());
		values.put("country", mtn.getCountry());
		values.put("latitude", mtn.getLatitude());
		values.put("longitude", mtn.getLongitude());
		values.put("popularity", mtn.getPopularity());
		values.put("snow_24", mtn.getSnow_24());
		values.put("snow_48", mtn.getSnow_48());
		values.put("snow_base_lower", mtn.getSnow_base_lower());
		values.put("snow_base_upper", mtn.getSnow_base_upper());
		// Optional text fields are written only when set, so a null keeps whatever the row already
		// holds.
		if(mtn.getSnow_surface_primary() != null) {
			values.put("snow_surface_primary", mtn.getSnow_surface_primary());
		}
		if(mtn.getJson() != null) {
			values.put("json", mtn.getJson());
		}
		// A timestamp of zero or less counts as unset; e.g. 0 leaves the stored
		// last_sync_timestamp unchanged.
		if(mtn.getLastSyncTimestamp() > 0) {
			values.put("last_sync_timestamp", mtn.getLastSyncTimestamp());
		}
		// String.valueOf turns a null system id into the text "null", which matches only a row
		// stored with that text.
		result = db.update("mountains", values, "system_id = ?", new String[] {String.valueOf(mtn.getSystemId())});
		return result;
	}
	
	
	/**
	 * Ids of zero or less are ignored without touching the table.
	 */
	@Override
	public void delete(long mountainId) {
		if(mountainId > 0) {
			db.delete("mountains", "_id = ?", new String[]{String.valueOf(mountainId)});
		}
	}
	
	/**
	 * Deletes every row with exactly this system id, case included, unlike the upper-cased match
	 * in getBySystemId; a null id does nothing.
	 */
	public void delete(String systemId) {
		if(systemId != null) {
			db.delete("mountains", "system_id = ?", new String[]{systemId});
		}
	}
	
	/**
	 * Returns the mountain with this row id, or null when no row has it.
	 */
	@Override
	public DbMountain get(long mountainId) {
		
		DbMountain mtn = null;
		
		// This projection order fixes the indexes read in buildMountainFromCursor: _id is index 0
		// and last_sync_timestamp index 18.
		Cursor c = db.query("mountains", new String[]{"_id", "system_id", "created_at", "updated_at", "name", "name_misspellings", 
				"city", "state", "country", "latitude", "longitude", "popularity", 
				"snow_24", "snow_48", "snow_base_lower", "snow_base_upper", 
				"snow_surface_primary", "json", "last_sync_timestamp"}, "_id = ?", 
				new String[]{String.valueOf(mountainId)}, 
				null, null, null, "1");
		
		if(c.moveToFirst()) {
			mtn = buildMountainFromCursor(c);
		}
		
		if(!c.isClosed()) {
			c.close();
		}
		
		return mtn;
	}
	
	/**
	 * Returns every mountain ordered by name, or an empty list when the table is empty.
	 */
	@Override
	public List<DbMountain> getAll() {
		List<DbMountain> mtns = new ArrayList<DbMountain>();
		
		DbMountain mountain;
		
		Cursor c = db.query("mountains", new String[]{"_id", "system_id", "created_at", "updated_at", "name", "name_misspellings", 
				"city", "state", "country", "latitude", "longitude", "popularity", 
				"snow_24", "snow_48", "snow_base_lower", "snow_base_upper", 
				"snow_surface_primary", "json", "last_sync_timestamp"}, null, null, 
				null, null, "name", null);
		
		if(c.moveToFirst()) {
			// moveToFirst has already placed the cursor on the first row, so the do/while reads
			// that row before advancing.
			do {
				mountain = buildMountainFromCursor(c);
				if(mountain != null) {
					mtns.add(mountain);
				}
			} while(c.moveToNext());
		}
		
		if(!c.isClosed()) {
			c.close();
		}
		
		return mtns;
	}
	
	/**
	 * Loads only _id, system_id and last_sync_timestamp for each row, ordered by system_id; all
	 * other fields of the returned mountains are left unset.
	 */
	public List<DbMountain> getAllIdsOnly() {
		List<DbMountain> mtns = new ArrayList<DbMountain>();
		
		DbMountain mountain;
		
		Cursor c = db.query("mountains", new String[]{"_id", "system_id", "last_sync_timestamp"}, null, null, 
				null, null, "system_id", null);
		
		if(c.moveToFirst()) {
			do {
				mountain = buildMountainFromCursorIdsOnly(c);
				if(mountain != null) {
					mtns.add(mountain);
				}
			} while(c.moveToNext());
		}
		
		if(!c.isClosed()) {
			c.close();
		}
		
		return mtns;
	}
	
	
	/**
	 * Matches the name case-insensitively by upper-casing both sides, e.g. "big peak" finds a row
	 * named "Big Peak"; a null name throws before any query runs.
	 */
	public DbMountain getByName(String name) {
		long id = 0;
		String sql = "select _id from mountains where upper(name) = ? limit 1";
		Cursor c = db.rawQuery(sql, new String[]{name.toUpperCase()});
		if(c.moveToFirst()) {
			id = c.getLong(0);
		}
		if(!c.isClosed()) {
			c.close();
		}
		// When nothing matched, id stays 0 and get(0) runs, which returns null unless some row has
		// _id 0.
		return get(id);
	}
	
	
	/**
	 * Same two-step lookup as getByName, but on system_id compared upper-cased.
	 */
	public DbMountain getBySystemId(String sid) {
		long id = 0;
		String sql = "select _id from mountains where upper(system_id) = ? limit 1";
		Cursor c = db.rawQuery(sql, new String[]{sid.toUpperCase()});
		if(c.moveToFirst()) {
			id = c.getLong(0);
		}
		if(!c.isClosed()) {
			c.close();
		}
		return get(id);
	}
	
	
	/**
	 * Returns system ids synced strictly after the given timestamp, oldest sync first; e.g. with
	 * rows at 100, 200 and 300, passing 200 returns only the id of the row at 300.
	 */
	public List<String> getSystemIdsWithLastSyncTimestampNewerThan(long timestamp) {
		List<String> sids = new ArrayList<String>();
		String sql = "select system_id from mountains where last_sync_timestamp > ? order by last_sync_timestamp ASC";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(timestamp)});
		if(c.moveToFirst()) {
			do {
				sids.add(c.getString(0));
			} while(c.moveToNext());
		}
		if(!c.isClosed()) {
			c.close();
		}
		return sids;
	}
	
	
	/**
	 * Finds distinct mountains whose name or name_misspellings contains the query anywhere,
	 * ordered by name; any % or _ in the query acts as a LIKE wildcard because it is not escaped.
	 */
	public List<DbMountain> searchByName(String searchQuery) {
		List<DbMountain> mountains = new ArrayList<DbMountain>();
		
		Cursor c = db.query(true, "mountains", new String[]{"_id", "system_id", "created_at", "updated_at", "name", "name_misspellings", 
				"city", "state", "country", "latitude", "longitude", "popularity", 
				"snow_24", "snow_48", "snow_base_lower", "snow_base_upper", 
				"snow_surface_primary", "json", "last_sync_timestamp"}, "(name LIKE ?) OR (name_misspellings LIKE ?)", 
				new String[]{"%" + searchQuery + "%", "%" + searchQuery + "%"},
				null, null, "name", null);
		
		if(c.moveToFirst()) {
			do {
				// No null check here, since buildMountainFromCursor returns null only for a null
				// cursor.
				mountains.add(buildMountainFromCursor(c));
			} while(c.moveToNext());
		}
		
		if(!c.isClosed()) {
			c.close();
		}
		
		return mountains;
	}
	
	
	/**
	 * Builds a mountain by grabbing values returned from db
	 * @param c - cursor containing mountain data object
	 * @return - built mountain
	 */
	private DbMountain buildMountainFromCursor(Cursor c) {
		
		// Reads by position, not by column name, so the cursor must follow the projection order
		// used in get, getAll and searchByName.
		DbMountain mtn = null;
		
		if(c != null) {
			mtn = new DbMountain();
			mtn.setId(c.getLong(0));
			mtn.setSystemId(c.getString(1));
			
			String tmpCdate = c.getString(2);
			// Dates are stored as text from InternetDateFormat and parsed back here; updated_at is
			// NULL until the first update, so it stays unset on never-updated rows.
			if(tmpCdate != null) {
				mtn.setCreatedAt(InternetDateFormat.toCalendar(tmpCdate).getTime());
			}
			
			String tmpUdate = c.getString(3);
			if(tmpUdate != null) {
				mtn.setUpdatedAt(InternetDateFormat.toCalendar(tmpUdate).getTime());
			}
			
			mtn.setName(c.getString(4));
			mtn.setName_misspellings(c.getString(5));
			mtn.setCity(c.getString(6));
			mtn.setState(c.getString(7));
			mtn.setCountry(c.getString(8));
			mtn.setLatitude(c.getFloat(9));
			mtn.setLongitude(c.getFloat(10));
			mtn.setPopularity(c.getInt(11));
			mtn.setSnow_24(c.getInt(12));
			mtn.setSnow_48(c.getInt(13));
			mtn.setSnow_base_lower(c.getInt(14));
			mtn.setSnow_base_upper(c.getInt(15));
			mtn.setSnow_surface_primary(c.getString(16));
			mtn.setJson(c.getString(17));
			mtn.setLastSyncTimestamp(c.getLong(18));
		}
		
		return mtn;
	}
	
	
	/**
	 * Builds a mountain holding only its id, system id and last sync timestamp
	 * @param c - cursor with those three columns
	 * @return - partially built mountain
	 */
	private DbMountain buildMountainFromCursorIdsOnly(Cursor c) {
		
		DbMountain mtn = null;
		
		if(c != null) {
			mtn = new DbMountain();
			mtn.setId(c.getLong(0));
			mtn.setSystemId(c.getString(1));
			mtn.setLastSyncTimestamp(c.getLong(2));
		}
		
		return mtn;
	}

}
