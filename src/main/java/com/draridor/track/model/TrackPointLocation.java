package com.draridor.track.model;

import java.io.Serializable;

/**
 * One recorded GPS fix of a track segment.
 */
public class TrackPointLocation implements Serializable {

  private static final long serialVersionUID = 1L;

  private long id;
  private long trackId;
  private long segmentId;
  private double latitude, longitude;
  /** GPS time of the fix in milliseconds. */
  private long time;
  /** Wall-clock time in milliseconds when the fix was stored. */
  private long systemTime;
  private double altitude;
  private float accuracy, speed, bearing;

  public TrackPointLocation() {
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public long getTrackId() {
    return trackId;
  }

  public void setTrackId(long trackId) {
    this.trackId = trackId;
  }

  public long getSegmentId() {
    return segmentId;
  }

  public void setSegmentId(long segmentId) {
    this.segmentId = segmentId;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public long getSystemTime() {
    return systemTime;
  }

  public void setSystemTime(long systemTime) {
    this.systemTime = systemTime;
  }

  public double getAltitude() {
    return altitude;
  }

  public void setAltitude(double altitude) {
    this.altitude = altitude;
  }

  public float getAccuracy() {
    return accuracy;
  }

  public void setAccuracy(float accuracy) {
    this.accuracy = accuracy;
  }

  public float getSpeed() {
    return speed;
  }

  public void setSpeed(float speed) {
    this.speed = speed;
  }

  public float getBearing() {
    return bearing;
  }

  public void setBearing(float bearing) {
    this.bearing = bearing;
  }

  @Override
  public String toString() {
    return "TrackPointLocation [id=" + id + ", trackId=" + trackId + ", segmentId=" + segmentId
        + ", latitude=" + latitude + ", longitude=" + longitude + ", time=" + time
        + ", systemTime=" + systemTime + ", altitude=" + altitude + ", accuracy=" + accuracy
        + ", speed=" + speed + ", bearing=" + bearing + "]";
  }

  /**
   * The values compared are those a location polyline carries, at its precisions: latitude and
   * longitude to 1e-5 degrees, altitude to 0.01 m, accuracy to whole metres and the time truncated
   * to whole seconds, so points rebuilt from a polyline still match the recorded ones. Speed,
   * bearing and system time are not carried and are left out.
   */
  private long[] key() {
    return new long[] { id, trackId, segmentId, round(latitude, 1E5), round(longitude, 1E5),
        round(altitude, 100.0), round(accuracy, 1.0), (time / 1000) * 1000 };
  }

  /** Rounds as the polyline encoder does, halves away from zero. */
  private static long round(double value, double precision) {
    double precise = value * precision;
    return precise < 0 ? -Math.round(-precise) : Math.round(precise);
  }

  @Override
  public int hashCode() {
    return java.util.Arrays.hashCode(key());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof TrackPointLocation)) {
      return false;
    }
    return java.util.Arrays.equals(key(), ((TrackPointLocation) obj).key());
  }
}
