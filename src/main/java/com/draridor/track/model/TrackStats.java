/*
 * Holds the totals of one track in plain fields that callers fill through the setters and through
 * the add methods, which sum pieces such as distance, moving time, elevation gain and elevation
 * loss one at a time. The two average speeds are not stored; each call derives them from the
 * distance and one of the two times. Equality and the hash read the same two keys, so stats that
 * compare equal always hash alike. The times in those keys are cut to whole seconds.
 */
package com.draridor.track.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Statistics of a whole track: distances in metres, times in milliseconds, speeds in metres per
 * second, bounds in degrees.
 */
public class TrackStats implements Serializable {

  private static final long serialVersionUID = 1L;

  private long id;
  private long trackId;
  private double totalDistance;
  private long totalTime, movingTime;
  private double minLat, maxLat, minLng, maxLng;
  private double maxSpeed;
  private double minElevation, maxElevation;
  /** Both kept as positive amounts. */
  private double elevationGain, elevationLoss;
  private double minGrade, maxGrade;

  /**
   * Sets only the two ids. Every other value starts at 0, so bounds such as minLat and
   * minElevation read 0 until a setter gives them a value.
   */
  public TrackStats(long id, long trackId) {
    this.id = id;
    this.trackId = trackId;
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

  public double getTotalDistance() {
    return totalDistance;
  }

  public void setTotalDistance(double totalDistance) {
    this.totalDistance = totalDistance;
  }

  /**
   * Adds to the running sum. Nothing checks the sign, so any amount passed is summed as given.
   */
  public void addTotalDistance(double distance) {
    this.totalDistance += distance;
  }

  public long getTotalTime() {
    return totalTime;
  }

  public void setTotalTime(long totalTime) {
    this.totalTime = totalTime;
  }

  public long getMovingTime() {
    return movingTime;
  }

  public void setMovingTime(long movingTime) {
    this.movingTime = movingTime;
  }

  public void addMovingTime(long time) {
    this.movingTime += time;
  }

  public double getMinLat() {
    return minLat;
  }

  public void setMinLat(double minLat) {
    this.minLat = minLat;
  }

  public double getMaxLat() {
    return maxLat;
  }

  public void setMaxLat(double maxLat) {
    this.maxLat = maxLat;
  }

  public double getMinLng() {
    return minLng;
  }

  public void setMinLng(double minLng) {
    this.minLng = minLng;
  }

  public double getMaxLng() {
    return maxLng;
  }

  public void setMaxLng(double maxLng) {
    this.maxLng = maxLng;
  }

  public double getMaxSpeed() {
    return maxSpeed;
  }

  public void setMaxSpeed(double maxSpeed) {
    this.maxSpeed = maxSpeed;
  }

  /**
   * Total distance over total time, 0 while no time has been counted.
   */
  public double getAvgSpeed() {
    // The time is turned into seconds before dividing. For example, 3000 m over 600000 ms is 3000
    // / 600 = 5.0 m/s. Without the guard, a zero time would give Infinity or NaN rather than 0.
    return totalTime > 0 ? totalDistance / (totalTime / 1000.0) : 0;
  }

  /**
   * Total distance over moving time, 0 while no moving time has been counted.
   */
  public double getAvgMovingSpeed() {
    // Uses the same distance as getAvgSpeed but divides by the moving time only, so it is at least
    // as high when both times are set. For example, 3000 m over 400000 ms is 7.5 m/s.
    return movingTime > 0 ? totalDistance / (movingTime / 1000.0) : 0;
  }

  public double getMinElevation() {
    return minElevation;
  }

  public void setMinElevation(double minElevation) {
    this.minElevation = minElevation;
  }

  public double getMaxElevation() {
    return maxElevation;
  }

  public void setMaxElevation(double maxElevation) {
    this.maxElevation = maxElevation;
  }

  public double getElevationGain() {
    return elevationGain;
  }

  public void setElevationGain(double elevationGain) {
    this.elevationGain = elevationGain;
  }

  public void addElevationGain(double gain) {
    this.elevationGain += gain;
  }

  public double getElevationLoss() {
    return elevationLoss;
  }

  public void setElevationLoss(double elevationLoss) {
    this.elevationLoss = elevationLoss;
  }

  public void addElevationLoss(double loss) {
    this.elevationLoss += loss;
  }

  public double getMinGrade() {
    return minGrade;
  }

  public void setMinGrade(double minGrade) {
    this.minGrade = minGrade;
  }

  public double getMaxGrade() {
    return maxGrade;
  }

  public void setMaxGrade(double maxGrade) {
    this.maxGrade = maxGrade;
  }

  @Override
  public String toString() {
    return "TrackStats [id=" + id + ", trackId=" + trackId + ", totalDistance=" + totalDistance
        + ", totalTime=" + totalTime + ", movingTime=" + movingTime + ", minLat=" + minLat
        + ", maxLat=" + maxLat + ", minLng=" + minLng + ", maxLng=" + maxLng + ", maxSpeed="
        + maxSpeed + ", minElevation=" + minElevation + ", maxElevation=" + maxElevation
        + ", elevationGain=" + elevationGain + ", elevationLoss=" + elevationLoss + ", minGrade="
        + minGrade + ", maxGrade=" + maxGrade + "]";
  }

  /**
   * Every stored value takes part; the two times are truncated to whole seconds, as TrackSegment
   * does with its times. The average speeds follow from these values.
   */
  private long[] longKey() {
    // Integer division truncates toward zero. So 1999 ms and 1000 ms both become 1000 and compare
    // equal, and -1 becomes 0.
    return new long[] { id, trackId, (totalTime / 1000) * 1000, (movingTime / 1000) * 1000 };
  }

  /**
   * Compared with Arrays.equals, which matches doubles by their bit patterns: NaN equals NaN, but
   * 0.0 and -0.0 differ.
   */
  private double[] doubleKey() {
    return new double[] { totalDistance, minLat, maxLat, minLng, maxLng, maxSpeed, minElevation,
        maxElevation, elevationGain, elevationLoss, minGrade, maxGrade };
  }

  @Override
  public int hashCode() {
    // Both parts are hashed from the same keys that equals compares, so equal stats get equal
    // hashes.
    return 31 * Arrays.hashCode(longKey()) + Arrays.hashCode(doubleKey());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof TrackStats)) {
      return false;
    }
    TrackStats other = (TrackStats) obj;
    // Both key arrays must match. The id and track id take part, so the same figures stored under
    // other ids are not equal.
    return Arrays.equals(longKey(), other.longKey()) && Arrays.equals(doubleKey(), other.doubleKey());
  }
}
