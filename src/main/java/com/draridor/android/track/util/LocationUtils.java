package com.draridor.android.track.util;

import android.location.Location;

import com.google.android.maps.GeoPoint;

/**
 * A utility class for operations related to GPS Locations.
 *
 */
public class LocationUtils {

  private LocationUtils() {}

  /**
   * Gets the distance in meters from a point to a line segment.
   *
   * @param p the point
   * @param a the beginning of the line segment
   * @param b the end of the line segment
   * @return the distance in meters from p to ab
   */
  public static double distancePointToLineSegment(final Location p, final Location a,
      final Location b) {
    // Endpoints at the same coordinates would make the projection denominator below zero, so the
    // distance to that single point is returned.
    if (a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude()) {
      return b.distanceTo(p);
    }

    // Convert to radians.
    final double pLatRadians = p.getLatitude() * UnitConversions.DEG_TO_RAD;
    final double pLonRadians = p.getLongitude() * UnitConversions.DEG_TO_RAD;
    final double aLatRadians = a.getLatitude() * UnitConversions.DEG_TO_RAD;
    final double aLonRadians = a.getLongitude() * UnitConversions.DEG_TO_RAD;
    final double bLatRadians = b.getLatitude() * UnitConversions.DEG_TO_RAD;
    final double bLonRadians = b.getLongitude() * UnitConversions.DEG_TO_RAD;

    // Only latitude and longitude are used in the calculations.

    // Vector ab.
    final double abdLat = bLatRadians - aLatRadians;
    final double abdLon = bLonRadians - aLonRadians;

    // Vector ap.
    final double apdLat = pLatRadians - aLatRadians;
    final double apdLon = pLonRadians - aLonRadians;

    // Projection of ap onto ab:
    // t = dot(ap, ab) / dot(ab, ab)
    final double t = (apdLat * abdLat + apdLon * abdLon) / (abdLat * abdLat + abdLon * abdLon);

    if (t <= 0.0) {
      // We are closest to a.
      return p.distanceTo(a);
    } else if (t >= 1.0) {
      // We are closest to b.
      return p.distanceTo(b);
    } else {
      // Distance between p and its projection a + t*ab.
      Location closest = new Location("");
      // Both Locations hold where the points lie, so the distance is measured at their latitude.
      closest.setLatitude(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * t);
      closest.setLongitude(a.getLongitude() + (b.getLongitude() - a.getLongitude()) * t);
      Location other = new Location("");
      other.setLatitude(p.getLatitude());
      other.setLongitude(p.getLongitude());
      return closest.distanceTo(other);
    }
  }
  
  public static boolean isValidGeoPoint(GeoPoint gp) {
	  // Values are micro-degrees, so 9E7 is 90°. Latitude is checked strictly and longitude
	  // inclusively.
	  return Math.abs(gp.getLatitudeE6()) < 9E7 && Math.abs(gp.getLongitudeE6()) <= 180E6;
  }
  
  public static boolean isValidLocation(Location l) {
	  return l != null && Math.abs(l.getLatitude()) <= 90f && Math.abs(l.getLongitude()) <= 180f;
  }

  public static Location getLocation(GeoPoint gp) {
	  Location l = new Location("");
	  l.setLatitude(gp.getLatitudeE6() / 1E6);
	  l.setLongitude(gp.getLongitudeE6() / 1E6);
	  return l;
  }

  public static GeoPoint getGeoPoint(Location l) {
	  // The int cast truncates toward zero, e.g. 12.3456789 becomes 12345678.
	  return new GeoPoint((int)(l.getLatitude() * 1E6), (int)(l.getLongitude() * 1E6));
  }

  public static int get1E6(double x) {
	  return (int)(1E6 * x);
  }

}
