package com.draridor.track.internal.trackpolylinedata;

import com.draridor.track.internal.polyline.PolylineData;

/**
 * An immutable pair of location and accelerometer polylines for one time span; either polyline may
 * be null.
 */
public class TrackPolylineDataSegment {

  private final PolylineData locationData;
  private final PolylineData accelerometerData;
  private final long startTime, stopTime;
  
  
  /**
   * Note the argument order: the times come first and the two polylines follow.
   */
  public TrackPolylineDataSegment(long startTime, long stopTime, PolylineData locationData, PolylineData accelerometerData) {
    this.locationData = locationData;
    this.accelerometerData = accelerometerData;
    this.startTime = startTime;
    this.stopTime = stopTime;
  }
  
  /**
   * <p><b>Start of Segment.</b></p>
   *
   * <p>Represents the UTC time when the ski segment was started.</p>
   *
   * @return long start time in milliseconds
   */
  public long getStartTime() {
    return startTime;
  }

  /**
   * <p><b>End of Segment.</b></p>
   *
   * <p>Represents the UTC time when the ski segment was stopped.</p>
   *
   * @return long stop time in milliseconds
   */
  public long getStopTime() {
    return stopTime;
  }
  
  /**
   * A PolylineData object associated with this track segment
   * that encodes locational data
   */
  public PolylineData getLocationData() {
    return locationData;
  }

  /**
   * A PolylineData object associated with this track segment
   * that encodes accelerometer data.
   */
  public PolylineData getAccelerometerData() {
    return accelerometerData;
  }
  
  @Override
  public String toString() {
    return "TrackPolylineDataSegment [locationData=" + locationData
        + ", accelerometerData=" + accelerometerData + ", startTime="
        + startTime + ", stopTime=" + stopTime + "]";
  }

  /**
   * Unlike TrackSegment, the times are hashed exactly to the millisecond, not truncated to
   * seconds.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime
        * result
        + ((accelerometerData == null) ? 0 : accelerometerData.hashCode());
    result = prime * result
        + ((locationData == null) ? 0 : locationData.hashCode());
    result = prime * result + (int) (startTime ^ (startTime >>> 32));
    result = prime * result + (int) (stopTime ^ (stopTime >>> 32));
    return result;
  }

  /**
   * Equality depends on PolylineData.equals for both polylines, so two segments are equal only if
   * their encoded data is equal as that class defines it.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof TrackPolylineDataSegment)) {
      return false;
    }
    TrackPolylineDataSegment other = (TrackPolylineDataSegment) obj;
    if (accelerometerData == null) {
      if (other.accelerometerData != null) {
        return false;
      }
    } else if (!accelerometerData.equals(other.accelerometerData)) {
      return false;
    }
    if (locationData == null) {
      if (other.locationData != null) {
        return false;
      }
    } else if (!locationData.equals(other.locationData)) {
      return false;
    }
    if (startTime != other.startTime) {
      return false;
    }
    if (stopTime != other.stopTime) {
      return false;
    }
    return true;
  }
}
