/*
 * Column names shared across tables; the favorites and locations tables build their _id and
 * system_id columns from these.
 */
package com.draridor.android.db.table;

public interface BaseColumns
{
	public static final String _ID = "_id";
	public static final String SYSTEM_ID = "system_id";
	public static final String CREATED_AT = "created_at";
	public static final String UPDATED_AT = "updated_at";
}
