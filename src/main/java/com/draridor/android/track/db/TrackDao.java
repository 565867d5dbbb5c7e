/*
 * Reads and writes rows of the tracks table and maps them to and from Track objects. A single
 * insert statement is compiled once per database connection and rebound for every save. Reads pass
 * fixed projection arrays, and buildTrackFromCursor reads columns by position, so those arrays and
 * the mapper must keep the same column order. Stats, segments, points and events are not handled
 * here; only the track row is.
 */
package com.draridor.android.track.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draridor.track.model.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Track - Data Access Object
 * <P>
 * Tablename: <code>tracks</code>
 */
@SuppressLint("DefaultLocale")
public class TrackDao {
    private SQLiteDatabase db;
    /**
     * Compiled against the connection given to the constructor, so a TrackDao is only usable while
     * that connection stays open.
     */
    private SQLiteStatement insertStatement;
    
	private static final String INSERT = "insert into tracks(created_at, user_id, mtn_system_id, mtnname, name, system_id, starttime, stoptime) values (?, ?, ?, ?, ?, ?, ?, ?)";

	public TrackDao(SQLiteDatabase database) {
		this.db = database;
        this.insertStatement = this.db.compileStatement(INSERT);
	}
	
    /**
     * Returns the new row id from executeInsert; created_at is always the current time, not a
     * value from the entity.
     */
    public long save(Track entity) {
    	// Require a track have a user id.
    	if (entity.getUserId() <= 0) {
    		throw new IllegalArgumentException("Error, track must have associated userId");
    	}
    	// The statement is reused across saves, so old bindings must be cleared; otherwise a null
    	// mtn name or device id would silently reuse the previous track's value instead of storing
    	// NULL.
    	insertStatement.clearBindings();
    	insertStatement.bindLong(1, System.currentTimeMillis());
    	insertStatement.bindLong(2, entity.getUserId());
    	insertStatement.bindLong(3, entity.getMtnSystemId());
        if (entity.getMtnName() != null) {
            insertStatement.bindString(4, entity.getMtnName());
        }
        if (entity.getDeviceId() != null) {
        	// The device id is stored in the name column.
        	insertStatement.bindString(5, entity.getDeviceId());
        }
        insertStatement.bindLong(6, entity.getSystemId());
        insertStatement.bindLong(7, entity.getStartTime());
        insertStatement.bindLong(8, entity.getStopTime());
    	return insertStatement.executeInsert();
    }

    /**
     * Returns the number of rows changed for the entity's _id, which is 0 if no such row exists.
     */
    public int update(Track entity) {
    	ContentValues values = new ContentValues();
    	// A mtn system id of zero or less leaves the stored value untouched instead of overwriting
    	// it.
    	if (entity.getMtnSystemId() > 0) {
	        values.put("mtn_system_id", entity.getMtnSystemId());
    	}
        values.put("updated_at", System.currentTimeMillis());
        // Null device id or mtn name also leave the existing columns as they are, so update can't
        // clear them.
        if (entity.getDeviceId() != null) {
        	values.put("name", entity.getDeviceId());
        }
        if (entity.getMtnName() != null) {
        	values.put("mtnname", entity.getMtnName());
        }
        values.put("system_id", entity.getSystemId());
        values.put("starttime", entity.getStartTime());
        values.put("stoptime", entity.getStopTime());
        return db.update("tracks", 
        		values, 
        		"_id = ?", 
        		new String[] { String.valueOf(entity.getId()) });
    }

    public void delete(long id) {
		// Ids of zero or less are ignored, since they can't belong to a saved row.
		if (id > 0) {
			// Delete the track row
    		db.delete("tracks",
    				"_id = ?", 
    				new String[] { String.valueOf(id) });
    	}
    }

    public Track get(long id) {
        Track entity = null;
        Cursor cursor = db.query("tracks",
        		new String[] { "_id", "user_id", "mtn_system_id", "mtnname", "name", "system_id", "starttime", "stoptime" }, 
        		"_id = ?", 
        		new String[] { String.valueOf(id) }, 
        		null, null, null, "1"); // limit 1
        // Returns null when no row matches the id.
        if (cursor.moveToFirst()) {
		    entity = buildTrackFromCursor(cursor);
		}
		if (!cursor.isClosed()) cursor.close();
		return entity;
    }
    
    public List<Track> getAll() {
        List<Track> list = new ArrayList<Track>();
        // Loads every track for every user, ordered by _id.
        Cursor cursor = db.query("tracks",
        		new String[] { "_id", "user_id", "mtn_system_id", "mtnname", "name", "system_id", "starttime", "stoptime" }, 
        		null, null, null, null, "_id", null);
        if (cursor.moveToFirst()) {
        	Track entity = null;
        	do {
				entity = buildTrackFromCursor(cursor);
				if(entity != null) {
					list.add(entity);
				}
			} while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) cursor.close();
		return list;
    }
    
    /**
     * The user id is bound as a string parameter and results are ordered by _id; an unknown user
     * gives an empty list.
     */
    public List<Track> getAll(String userId) {
        List<Track> list = new ArrayList<Track>();
        Cursor cursor = db.query("tracks",
        		new String[] { "_id", "user_id", "mtn_system_id", "mtnname", "name", "system_id", "starttime", "stoptime" }, 
        		"user_id = ?",
                new String[] { userId },
        		null, null, "_id", null);
        if (cursor.moveToFirst()) {
        	Track entity = null;
        	do {
				entity = buildTrackFromCursor(cursor);
				if(entity != null) {
					list.add(entity);
				}
			} while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) cursor.close();
		return list;
    }

	/**
	 * Column indexes 0 to 7 follow the projection order used by get and getAll: _id, user_id,
	 * mtn_system_id, mtnname, name, system_id, starttime, stoptime.
	 */
	private Track buildTrackFromCursor(Cursor cursor) {
		Track entity = null;
        if(cursor != null) {
		    entity = new Track();
		    entity.setId(cursor.getLong(0));
		    entity.setUserId(cursor.getLong(1));
		    entity.setMtnSystemId(cursor.getLong(2));
		    if (cursor.getString(3) != null) {
		    	entity.setMtnName(cursor.getString(3));
		    }
		    if (cursor.getString(4) != null) {
		    	// The name column maps back to the device id, matching what save and update write.
		    	entity.setDeviceId(cursor.getString(4));
		    }
		    entity.setSystemId(cursor.getLong(5));
		    entity.setStartTime(cursor.getLong(6));
		    entity.setStopTime(cursor.getLong(7));
		}
		return entity;
	}
}
