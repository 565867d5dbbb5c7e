/*
 * Holds one event of a track: its id, owning track and segment, its type, its start and stop times
 * in milliseconds, and stats. The ids, times and stats can be changed through setters, while the
 * segment and type are fixed at construction. equals and hashCode agree on the same key, which
 * covers the times only to the whole second, so two events recorded a few milliseconds apart in
 * the same second count as one.
 */
package com.draridor.track.model;

import java.io.Serializable;

/**
 * A span of a track with one kind of activity (a run, a lift ride, a stop...) and the stats
 * measured over it.
 */
public class TrackEvent implements Serializable {

  /**
   * Keeping this at 1 lets stored serialized events be read back after compatible changes.
   */
  private static final long serialVersionUID = 1L;

  /**
   * id and trackId take part in hashCode, so changing them with setId or setTrackId while the
   * event is a HashMap key or in a HashSet leaves it filed under its old hash.
   */
  private long id;
  private long trackId;
  private final long segmentId;
  private final TrackEventType trackEventType;
  /**
   * The times also feed hashCode, but only to the second: moving startTime from 12345 to 12900
   * keeps the hash, while moving it to 13000 changes it.
   */
  private long startTime = -1, stopTime = -1;
  /**
   * The stats start at 0.0 until their setters are called, and they are not part of equals or
   * hashCode.
   */
  private double totalDistance;
  private double maxSpeed, avgSpeed;
  private double minElevation, maxElevation;
  private double elevationGain, elevationLoss;
  private double minGrade, maxGrade;

  /**
   * Both times start at -1, meaning they are not set.
   */
  public TrackEvent(long id, long trackId, long segmentId, TrackEventType trackEventType) {
    this.id = id;
    this.trackId = trackId;
    this.segmentId = segmentId;
    this.trackEventType = trackEventType;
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

  public long getTrackSegmentId() {
    return segmentId;
  }

  /**
   * May be null for an event read back with an unknown stored type.
   */
  public TrackEventType getTrackEventType() {
    return trackEventType;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getStopTime() {
    return stopTime;
  }

  public void setStopTime(long stopTime) {
    this.stopTime = stopTime;
  }

  public double getTotalDistance() {
    return totalDistance;
  }

  public void setTotalDistance(double totalDistance) {
    this.totalDistance = totalDistance;
  }

  public double getMaxSpeed() {
    return maxSpeed;
  }

  public void setMaxSpeed(double maxSpeed) {
    this.maxSpeed = maxSpeed;
  }

  public double getAvgSpeed() {
    return avgSpeed;
  }

  public void setAvgSpeed(double avgSpeed) {
    this.avgSpeed = avgSpeed;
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

  public double getElevationLoss() {
    return elevationLoss;
  }

  public void setElevationLoss(double elevationLoss) {
    this.elevationLoss = elevationLoss;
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
    return "TrackEvent [id=" + id + ", trackId=" + trackId + ", segmentId=" + segmentId
        + ", type=" + trackEventType + ", startTime=" + startTime + ", stopTime=" + stopTime
        + ", totalDistance=" + totalDistance + ", maxSpeed=" + maxSpeed + ", avgSpeed=" + avgSpeed
        + ", minElevation=" + minElevation + ", maxElevation=" + maxElevation
        + ", elevationGain=" + elevationGain + ", elevationLoss=" + elevationLoss
        + ", minGrade=" + minGrade + ", maxGrade=" + maxGrade + "]";
  }

  /**
   * An event is its track, segment, type and time span; the times are truncated to whole seconds,
   * as the track JSON's dates carry them (12345 and 12999 both become 12000). The stats measured
   * over the span are left out: they are recomputed after the span ends.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds the 64-bit id into 32 bits by XOR-ing its high half into its low half, which is the
    // same method Long.hashCode uses; an id of 1 gives 1.
    result = prime * result + (int) (id ^ (id >>> 32));
    result = prime * result + (int) (trackId ^ (trackId >>> 32));
    result = prime * result + (int) (segmentId ^ (segmentId >>> 32));
    result = prime * result + ((trackEventType == null) ? 0 : trackEventType.hashCode());
    // This multiplies back after dividing, while equals compares the quotients alone; both reduce
    // 12345 and 12999 to the same second, which keeps equal events on equal hashes. Division
    // truncates toward zero, so an unset -1 and any time from 0 to 999 all become 0.
    long start = (startTime / 1000) * 1000;
    long stop = (stopTime / 1000) * 1000;
    result = prime * result + (int) (start ^ (start >>> 32));
    result = prime * result + (int) (stop ^ (stop >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // instanceof is false for null, so equals(null) returns false with no separate check. It is
    // also true for subclass instances.
    if (!(obj instanceof TrackEvent)) {
      return false;
    }
    TrackEvent other = (TrackEvent) obj;
    // Types are compared by reference, and two null types count as equal; the times are compared
    // to the second in the same way hashCode truncates them.
    return id == other.id && trackId == other.trackId && segmentId == other.segmentId
        && trackEventType == other.trackEventType
        && startTime / 1000 == other.startTime / 1000 && stopTime / 1000 == other.stopTime / 1000;
  }
}
