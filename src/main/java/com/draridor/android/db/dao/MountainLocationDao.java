/*
 * Stores each mountain's position in mountain_locations together with sines and cosines of its
 * latitude and longitude, and ranks mountains by closeness with plain SQL arithmetic on those
 * columns. getByProximity builds the cosine of the angular distance from a query point as an SQL
 * expression with the point's own trig values inlined, sorts rows by it in descending order and
 * returns system id plus that factor. The stored trig columns are taken as given from the caller
 * in insert and update, so they must be computed from the same coordinates in radians, as
 * buildDistanceQuery does for the query point.
 */
package com.draridor.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draridor.android.db.model.DbMountainLocation;
import com.draridor.android.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

public class MountainLocationDao {
	

	private SQLiteDatabase db = null;
	private SQLiteStatement insertStatement;
	/**
	 * lat and lng are bound next to their trig values; nothing here derives the trig columns from
	 * them.
	 */
	private static final String INSERT = "insert into mountain_locations(system_id, lat, lng, coslat, sinlat, coslng, sinlng) values (?, ?, ?, ?, ?, ?, ?)";
	
	public MountainLocationDao(SQLiteDatabase datab) {
		this.db = datab;
		insertStatement = db.compileStatement(INSERT);
	}
	
	public long insert(DbMountainLocation mtnLoc) {
		
		long result = -1;
		
		// Clears values from the previous insert before binding the new ones.
		insertStatement.clearBindings();
		insertStatement.bindString(1, mtnLoc.systemId);
		insertStatement.bindDouble(2, mtnLoc.latitude);
		insertStatement.bindDouble(3, mtnLoc.longitude);
		insertStatement.bindDouble(4, mtnLoc.coslat);
		insertStatement.bindDouble(5, mtnLoc.sinlat);
		insertStatement.bindDouble(6, mtnLoc.coslng);
		insertStatement.bindDouble(7, mtnLoc.sinlng);
		result = insertStatement.executeInsert();
		
		return result;
		
	}
	

	/**
	 * Rewrites position and trig columns for the matching system id; system_id itself is not
	 * changed and no row is created when none matches.
	 */
	public void update(DbMountainLocation mtnLoc) {
		
		ContentValues values = new ContentValues();
		values.put("lat", mtnLoc.latitude);
		values.put("lng", mtnLoc.longitude);
		values.put("coslat", mtnLoc.coslat);
		values.put("sinlat", mtnLoc.sinlat);
		values.put("coslng", mtnLoc.coslng);
		values.put("sinlng", mtnLoc.sinlng);
		
		db.update("mountain_locations", values, "system_id = ?", new String[] {mtnLoc.systemId});
		
	}
	
		
	public void delete(String mountainId) {
		
		db.delete("mountain_locations", "system_id = ?", new String[]{mountainId});
		
	}
	
	
	public DbMountainLocation get(String mountainId) {
		
		DbMountainLocation mtnLoc = null;
		
		// The projection lists sinlat before coslat and sinlng before coslng, the reverse of
		// INSERT; buildFromCursor reads by these positions.
		Cursor c = db.query("mountain_locations", new String[]{"system_id", "lat", "lng", "sinlat", "coslat", "sinlng", "coslng"}, 
				"system_id = ?", new String[]{mountainId}, null, null, null, "1");
		
		if(c.moveToFirst()) {
			mtnLoc = buildFromCursor(c);
		}
		
		if(!c.isClosed()) {
			c.close();
		}
		
		return mtnLoc;
		
	}
	
	
	public List<DbMountainLocation> getAll() {
		
		List<DbMountainLocation> mtns = new ArrayList<DbMountainLocation>();
		DbMountainLocation mtnLoc;
		
		Cursor c = db.query("mountain_locations", new String[]{"system_id", "lat", "lng", "sinlat", "coslat", "sinlng", "coslng"}, 
				null, null, null, null, "system_id", null);
		
		if(c.moveToFirst()) {
			do {
				mtnLoc = buildFromCursor(c);
				if(mtnLoc != null) {
					mtns.add(mtnLoc);
				}
			} while(c.moveToNext());
		}
		
		if(!c.isClosed()) {
			c.close();
		}
		
		return mtns;
		
	}
	
	
	/**
	 * limit is used as the SQL LIMIT text, e.g. "10" for the ten closest, and null returns every
	 * row. The returned objects carry only systemId and partialDistanceFactor.
	 */
	public List<DbMountainLocation> getByProximity(double latitude, double longitude, String limit) {
		
		List<DbMountainLocation> locs = new ArrayList<DbMountainLocation>();
		DbMountainLocation loc;
		
		Cursor c = db.query("mountain_locations", 
				new String[]{"system_id", buildDistanceQuery(latitude, longitude) + " as distance_factor"}, 
				null, null, null, null, "distance_factor DESC", limit);
		
		if(c.moveToFirst()) {
			do {
				loc = buildFromCursorForDistanceFactor(c);
				if(loc != null) {
					locs.add(loc);
				}
			} while(c.moveToNext());
		}
		
		if(!c.isClosed()) {
			c.close();
		}
		
		return locs;
		
	}
	
	
	private String buildDistanceQuery(double lat, double lng) {
		// cosine of the angular distance (spherical law of cosines); larger means closer
				
		double coslat = Math.cos(MathUtil.deg2rad(lat));
		double sinlat = Math.sin(MathUtil.deg2rad(lat));
		double coslng = Math.cos(MathUtil.deg2rad(lng));
		double sinlng = Math.sin(MathUtil.deg2rad(lng));
		
		// Worked case, query at lat 0, lng 0: a stored point at 0, 0 gives 1*1*(1*1+0*0)+0*0 = 1,
		// and one at lat 0, lng 90 gives 1*1*(0*1+1*0)+0 = 0. Doubles are concatenated with Java's
		// default formatting, such as 6.123233995736766E-17, which SQLite reads as a numeric
		// literal.
		return "(" + coslat + "*coslat*(coslng*" + coslng + "+sinlng*" + sinlng + ")+" + sinlat + "*sinlat)";
	}
	
	
	private DbMountainLocation buildFromCursor(Cursor c) {
		
		DbMountainLocation mtnLoc = new DbMountainLocation();
		
		if(c != null) {
			mtnLoc.systemId = c.getString(0);
			mtnLoc.latitude = c.getDouble(1);
			mtnLoc.longitude = c.getDouble(2);
			mtnLoc.sinlat = c.getDouble(3);
			mtnLoc.coslat = c.getDouble(4);
			mtnLoc.sinlng = c.getDouble(5);
			mtnLoc.coslng = c.getDouble(6);
		}
		
		return mtnLoc;
		
	}
	
	
	/**
	 * Column 1 is the distance factor computed in SQL; position and trig fields stay unset.
	 */
	private DbMountainLocation buildFromCursorForDistanceFactor(Cursor c) {
		
		DbMountainLocation mtnLoc = new DbMountainLocation();
		
		if(c != null) {
			mtnLoc.systemId = c.getString(0);
			mtnLoc.partialDistanceFactor = c.getDouble(1);
		}
		
		return mtnLoc;
		
	}

}
