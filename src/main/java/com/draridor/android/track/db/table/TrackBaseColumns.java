package com.draridor.android.track.db.table;

import android.provider.BaseColumns;

/**
 * Column names shared by tables that carry a system id and created and updated times.
 */
public interface TrackBaseColumns {

	/**
	 * Same name as the platform _ID so these tables work with code that expects it.
	 */
	String _ID = BaseColumns._ID;

	/** System-wide unique id */
	String SYSTEM_ID = "system_id";

	/** Time when item is first created */
	String CREATED_AT = "created_at";

	/** Time when item is last updated */
	String UPDATED_AT = "updated_at";
}
