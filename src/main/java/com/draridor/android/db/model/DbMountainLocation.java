/*
 * Mutable holder for a mountain_locations row: double coordinates plus their precomputed sines and
 * cosines, and a partialDistanceFactor value that the table's schema has no column for.
 */
package com.draridor.android.db.model;

public class DbMountainLocation
{

	public String systemId;
	public String userId;

	public double latitude;
	public double longitude;

	public double sinlat;
	public double coslat;
	public double sinlng;
	public double coslng;

	public double partialDistanceFactor;

	@Override
	public String toString()
	{
		return "DbMountainLocation [systemId=" + systemId + ", userId=" + userId + ", latitude=" + latitude
				+ ", longitude=" + longitude + ", sinlat=" + sinlat + ", coslat=" + coslat + ", sinlng=" + sinlng
				+ ", coslng=" + coslng + ", partialDistanceFactor=" + partialDistanceFactor + "]";
	}
}
