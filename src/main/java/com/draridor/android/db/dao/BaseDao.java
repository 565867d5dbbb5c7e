/*
 * Generic contract for saving, updating, deleting and loading records by numeric id.
 */
package com.draridor.android.db.dao;

import java.util.List;

public interface BaseDao<T> {
	long save(T entRecord);
	int update(T entRecord);
	void delete(long id);
	T get(long id);
	List<T> getAll();
}
