package com.draridor.track.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class TrackSegment implements Serializable {

  private static final long serialVersionUID = 1L;

  private long id;
  private long trackId;
  private long startTime = -1, stopTime = -1;
  /**
   * Points are kept in insertion order, and that order becomes the row order when a segment is
   * encoded as a polyline.
   */
  private final Set<TrackPointLocation> locationPoints;
  private final Set<TrackPointAccelerometer> accelerometerPoints;
  
  /**
   * Both times start at -1, meaning they are not set.
   */
  public TrackSegment() {
    locationPoints = new LinkedHashSet<TrackPointLocation>();
    accelerometerPoints = new LinkedHashSet<TrackPointAccelerometer>();
  }
  
  public TrackSegment(long id, long trackId) {
    this();
    this.id = id;
    this.trackId = trackId;
  }
  
  /**
   * Adds a location point to the TrackSegment
   * @param point
   */
  public void addLocationPoint(TrackPointLocation point) {
    locationPoints.add(point);
  }
  
  /**
   * Used to remove a track location point.
   * <br>Note: this may have unintended consequences if other entities reference the TrackPointLocation
   * that is being removed.  The TrackPointLocation should likely be deleted if called.
   * @param point
   */
  public void removeLocationPoint(TrackPointLocation point) {
    locationPoints.remove(point);
  }
  
  /**
   * Adds all location points to the segment
   * @param points
   */
  public void addAllLocationPoints(Collection<TrackPointLocation> points) {
    locationPoints.addAll(points);
  }
  
  /**
   * Clears all location points.
   */
  public void clearAllLocationPoints() {
    locationPoints.clear();
  }
  
  /**
   * Adds an accelerometer point to the TrackSegment
   * @param point
   */
  public void addAccelerometerPoint(TrackPointAccelerometer point) {
    accelerometerPoints.add(point);
  }
  
  /**
   * Used to remove a track accelerometer point.
   * <br>Note: this may have unintended consequences if other entities reference the TrackPointAccelerometer
   * that is being removed.  The TrackPointAccelerometer should likely be deleted if called.
   * @param point
   */
  public void removeAccelerometerPoint(TrackPointAccelerometer point) {
    accelerometerPoints.remove(point);
  }
  
  /**
   * Adds all accelerometer points to the segment
   * @param points
   */
  public void addAllAccelerometerPoints(Collection<TrackPointAccelerometer> points) {
    accelerometerPoints.addAll(points);
  }
  
  /**
   * Clears all accelerometer points.
   */
  public void clearAllAccelerometerPoints() {
    accelerometerPoints.clear();
  }
  
  //TODO: add normalize timestamps method to cut off extraneous data
  
  public long getId() {
    return this.id;
  }
  
  public void setId(long id) {
    this.id = id;
  }
  
  public long getTrackId() {
    return this.trackId;
  }
  
  public void setTrackId(long trackId) {
    this.trackId = trackId;
  }
  
  /**
   * <p><b>Start of Segment.</b></p>
   *
   * <p>Represents the UTC time when the ski segment was started.</p>
   * <p>Optional - Defaults to -1.</p>
   *
   * @return long start time in milliseconds
   */
  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  /**
   * <p><b>End of Segment.</b></p>
   *
   * <p>Represents the UTC time when the ski segment was stopped.</p>
   * <p>Optional - Defaults to -1.</p>
   *
   * @return long stop time in milliseconds
   */
  public long getStopTime() {
    return stopTime;
  }

  public void setStopTime(long stopTime) {
    this.stopTime = stopTime;
  }
  
  public Set<TrackPointLocation> getLocationPoints() {
    return Collections.unmodifiableSet(locationPoints);
  }
  
  public Set<TrackPointAccelerometer> getAccelerometerPoints() {
    return Collections.unmodifiableSet(accelerometerPoints);
  }
  
  @Override
  public String toString() {
    return "TrackSegment [id=" + id + ", trackId=" + trackId + ", startTime="
        + startTime + ", stopTime=" + stopTime + ", locationPpoints="
        + locationPoints + ", accelerometerPpoints=" + accelerometerPoints
        + "]";
  }

  /**
   * Must stay consistent with equals: both use the same fields and truncate the times to whole
   * seconds.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (id ^ (id >>> 32));
    // locationPoints changes when points are added, so the hash changes with it. The same
    // TrackSegment may then be missed in the Track's segment set.
    result = prime * result
        + ((locationPoints == null) ? 0 : locationPoints.hashCode());
    
    //truncates times to whole seconds
    long truncatedStartTime = startTime;
    long truncatedStopTime = stopTime;
    // Division truncates toward zero, so the result is the same with or without this check. For
    // example, 12345 becomes 12000 and the -1 default becomes 0.
    if(startTime % 1000 != 0) {
      truncatedStartTime = startTime / 1000;
      truncatedStartTime = truncatedStartTime * 1000;
    }
    if(stopTime % 1000 != 0) {
      truncatedStopTime = stopTime / 1000;
      truncatedStopTime = truncatedStopTime * 1000;
    }
    
    result = prime * result + (int) (truncatedStartTime ^ (truncatedStartTime >>> 32));
    result = prime * result + (int) (truncatedStopTime ^ (truncatedStopTime >>> 32));
    result = prime * result + (int) (trackId ^ (trackId >>> 32));
    return result;
  }

  /**
   * Times that differ only below one second compare equal, so segments rebuilt from
   * second-precision polylines still match. For example, 12345 and 12999 both become 12000.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Accelerometer points are left out of equality and the hash.
    if (!(obj instanceof TrackSegment)) {
      return false;
    }
    TrackSegment other = (TrackSegment) obj;
    if (id != other.id) {
      return false;
    }
    if (locationPoints == null) {
      if (other.locationPoints != null) {
        return false;
      }
    } else if (!locationPoints.equals(other.locationPoints)) {
      return false;
    }
    
    //Compares times truncated to whole seconds
    long truncatedStartTime = startTime;
    long truncatedStopTime = stopTime;
    long otherTruncatedStartTime = other.startTime;
    long otherTruncatedStopTime = other.stopTime;
    if(truncatedStartTime % 1000 != 0) {
      truncatedStartTime = truncatedStartTime / 1000;
      truncatedStartTime = truncatedStartTime * 1000;
    }
    if(truncatedStopTime % 1000 != 0) {
      truncatedStopTime = truncatedStopTime / 1000;
      truncatedStopTime = truncatedStopTime * 1000;
    }
    if(otherTruncatedStartTime % 1000 != 0) {
      otherTruncatedStartTime = otherTruncatedStartTime / 1000;
      otherTruncatedStartTime = otherTruncatedStartTime * 1000;
    }
    if(otherTruncatedStopTime % 1000 != 0) {
      otherTruncatedStopTime = otherTruncatedStopTime / 1000;
      otherTruncatedStopTime = otherTruncatedStopTime * 1000;
    }
    
    if (truncatedStartTime != otherTruncatedStartTime) {
      return false;
    }
    if (truncatedStopTime != otherTruncatedStopTime) {
      return false;
    }
    
    
    if (trackId != other.trackId) {
      return false;
    }
    return true;
  }
}
