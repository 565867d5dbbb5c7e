/*
 * Mutable holder for one favorites row: a mountain system id, a user id and a status code whose
 * values MountainFavoritesTable defines as 0, 1 and -1.
 */
package com.draridor.android.db.model;

public class DbMountainFavorite
{

	public String systemId;
	public String userId;
	public int status;

	public DbMountainFavorite()
	{
	}

	public DbMountainFavorite(String systemId, String userId, int status)
	{
		this.systemId = systemId;
		this.userId = userId;
		this.status = status;
	}

	@Override
	public String toString()
	{
		return "DbMountainFavorite [systemId=" + systemId + ", userId=" + userId + ", status=" + status + "]";
	}

}
