/*
 * Converts between the API Mountain and the stored DbMountain. toDbModel keeps the caller's JSON
 * alongside the copied fields. toLeanApiModel rebuilds a Mountain from the copied fields alone.
 * toExpandedApiModel prefers the parsed JSON and falls back to the lean result.
 */
package com.draridor.android.db.model;

import android.util.Log;

import com.draridor.model.Mountain;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to convert between API-level models and internal DB models
 */
public final class ModelUtil
{

	private ModelUtil()
	{
	}

	/**
	 * The json argument is stored as given and may be null, which later makes toExpandedApiModel
	 * return the lean model.
	 */
	public static DbMountain toDbModel(Mountain mtn, String json)
	{
		DbMountain mtnDb = new DbMountain();

		mtnDb.setCity(mtn.getCity());
		mtnDb.setCountry(mtn.getCountry());

		mtnDb.setJson(json);

		mtnDb.setLatitude(mtn.getLatitude());
		mtnDb.setLongitude(mtn.getLongitude());

		mtnDb.setName(mtn.getName());
		mtnDb.setPopularity(mtn.getPopularity());

		mtnDb.setSnow_24(mtn.getSnow_24());
		mtnDb.setSnow_48(mtn.getSnow_48());

		mtnDb.setSnow_base_lower(mtn.getSnow_base_lower());
		mtnDb.setSnow_base_upper(mtn.getSnow_base_upper());
		mtnDb.setSnow_surface_primary(mtn.getSnow_surface_primary());

		mtnDb.setState(mtn.getState());
		// The API id becomes the string system id via String.valueOf.
		mtnDb.setSystemId(String.valueOf(mtn.getId()));

		return mtnDb;
	}

	/**
	 * Never reads json, so it stays cheap for lists; fields not stored as columns stay at
	 * Mountain's defaults.
	 */
	public static Mountain toLeanApiModel(DbMountain mtnDb)
	{
		Mountain mountain = new Mountain();

		mountain.setId(mtnDb.getSystemId());
		mountain.setName(mtnDb.getName());

		// Location
		mountain.setCity(mtnDb.getCity());
		mountain.setState(mtnDb.getState());
		mountain.setCountry(mtnDb.getCountry());

		mountain.setLatitude(mtnDb.getLatitude());
		mountain.setLongitude(mtnDb.getLongitude());

		// Snow
		mountain.setSnow_24(mtnDb.getSnow_24());
		mountain.setSnow_48(mtnDb.getSnow_48());

		mountain.setSnow_base_lower(mtnDb.getSnow_base_lower());
		mountain.setSnow_base_upper(mtnDb.getSnow_base_upper());
		mountain.setSnow_surface_primary(mtnDb.getSnow_surface_primary());

		mountain.setPopularity(mtnDb.getPopularity());
		return mountain;
	}

	/**
	 * Returns the mountain parsed from the stored json, falling back to the lean model when there is no json or it
	 * cannot be parsed.
	 */
	public static Mountain toExpandedApiModel(DbMountain mtnDb, Gson gson)
	{
		Mountain mountain = toLeanApiModel(mtnDb);

		String json = mtnDb.getJson();
		if (json != null)
		{
			try
			{
				Mountain expandedMtn = gson.fromJson(json, Mountain.class);
				// Gson can return null, for example for empty input, in which case the lean model
				// is kept.
				if (expandedMtn != null)
				{
					mountain = expandedMtn;
				}
			}
			catch (Exception e)
			{
				// Parse errors are logged and swallowed, so callers always get a Mountain back.
				Log.e("DrariDor", "Error parsing json", e);
			}
		}

		return mountain;
	}


	/**
	 * Builds one lean model per entry, in the same order; a null list throws NullPointerException
	 * from the loop.
	 */
	public static List<Mountain> toLeanApiModelCollection(List<DbMountain> dbMtns)
	{
		List<Mountain> mtns = new ArrayList<Mountain>();

		for (DbMountain mtnDb : dbMtns)
		{
			mtns.add(toLeanApiModel(mtnDb));
		}

		return mtns;
	}
}
