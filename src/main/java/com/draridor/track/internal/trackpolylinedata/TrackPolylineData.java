package com.draridor.track.internal.trackpolylinedata;

import com.draridor.track.model.TrackEvent;
import com.draridor.track.model.TrackStats;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * <p>TrackPolylineData defines the required properties of a TrackPolylineData object.  Additionally,
 * it exposes appropriate set methods for those objects that need them.</p>
 *
 */
public class TrackPolylineData {

  private final String deviceId;
  private final long trackId, systemId, userId;
  private final long mtnSystemId;
  private final String mtnName;
  private final long startTime, stopTime;
  private final TrackStats stats;
  /**
   * Segments and events are kept in insertion order; setSegments and setEvents replace the set by
   * reference, so the caller's set becomes the live one.
   */
  private Set<TrackPolylineDataSegment> segments = new LinkedHashSet<TrackPolylineDataSegment>();
  private Set<TrackEvent> events = new LinkedHashSet<TrackEvent>();

  
  /**
   * No argument is checked, so deviceId, mtnName and stats may be null; segments and events start
   * empty.
   */
  public TrackPolylineData(String deviceId, long trackId, long systemId, long userId, long mtnSystemId, String mtnName, long startTime, long stopTime, TrackStats stats) {
    this.deviceId = deviceId;
    this.trackId = trackId;
    this.systemId = systemId;
    this.userId = userId;
    this.mtnSystemId = mtnSystemId;
    this.mtnName = mtnName;
    this.startTime = startTime;
    this.stopTime = stopTime;
    this.stats = stats;
  }
  
  /**
   * <p><b>A mobile device UUID.</b></p>
   *
   * @return String device id
   */
  public String getDeviceId() {
    return deviceId;
  }
  
  /**
   * <p><b>A mobile client locally unique track id (rowid).</b></p>
   *
   * @return long track id (rowid)
   */
  public long getTrackId() {
    return trackId;
  }
  
  /**
   * The ski system id of the user
   */
  public long getUserId() {
    return userId;
  }
  
  /**
   * An integer identifying the mountain
   */
  public long getMtnSystemId() {
    return mtnSystemId;
  }
  
  /**
   * A String to identify the mountain
   */
  public String getMtnName() {
    return mtnName;
  }
  
  /**
   * A locally unique track id.
   */
  public long getSystemId() {
    return systemId;
  }

  /**
   * <p><b>Start of Track.</b></p>
   *
   * <p>Represents the UTC time when the ski session was started.</p>
   *
   * @return long start time in milliseconds
   */
  public long getStartTime() {
    return startTime;
  }

  /**
   * <p><b>End of Track.</b></p>
   *
   * <p>Represents the UTC time when the ski session was stopped.</p>
   *
   * @return long stop time in milliseconds
   */
  public long getStopTime() {
    return stopTime;
  }
  
  /**
   * The TrackStats associated with the track
   */
  public TrackStats getStats() {
    return stats;
  }
  
  /**
   * A Set of TrackPolylineDataSegment objects included in this TrackPolyline Data model.
   * @return The track segments in set form.
   */
  public Set<TrackPolylineDataSegment> getSegments() {
    // Returns the live set, not a copy; TrackPolylineDataUtil.buildFromTrack adds segments to it
    // directly.
    return segments;
  }
  
  public void setSegments(Set<TrackPolylineDataSegment> segments) {
    this.segments = segments;
  }
  
  public Set<TrackEvent> getEvents() {
    return events;
  }
  
  /**
   * If this receives Track.getEvents(), that view cannot be changed, so adding to getEvents()
   * afterwards throws UnsupportedOperationException.
   */
  public void setEvents(Set<TrackEvent> events) {
    this.events = events;
  }

  /**
   * Events are left out of the string; only the scalar fields, stats and segments are printed.
   */
  @Override
  public String toString() {
    return "TrackPolylineData [deviceId=" + deviceId + ", trackId=" + trackId
        + ", systemId=" + systemId + ", userId=" + userId + ", mtnSystemId=" + mtnSystemId
        + ", mtnName=" + mtnName
        + ", startTime=" + startTime + ", stopTime=" + stopTime
        + ", stats=" + stats
        + ", segments=" + segments + "]";
  }

  /**
   * Covers the same fields as equals; stats, segments and events are left out, so two objects with
   * different content but the same identifiers are equal.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds each long into an int by XOR-ing its high and low 32 bits, as Long.hashCode does.
    result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
    result = prime * result + ((mtnName == null) ? 0 : mtnName.hashCode());
    result = prime * result + (int) (mtnSystemId ^ (mtnSystemId >>> 32));
    result = prime * result + (int) (startTime ^ (startTime >>> 32));
    result = prime * result + (int) (stopTime ^ (stopTime >>> 32));
    result = prime * result + (int) (systemId ^ (systemId >>> 32));
    result = prime * result + (int) (trackId ^ (trackId >>> 32));
    result = prime * result + (int) (userId ^ (userId >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Because this uses instanceof, a subclass instance can compare equal to a TrackPolylineData.
    if (!(obj instanceof TrackPolylineData)) {
      return false;
    }
    TrackPolylineData other = (TrackPolylineData) obj;
    if (deviceId == null) {
      if (other.deviceId != null) {
        return false;
      }
    } else 
      if (!deviceId.equals(other.deviceId)) {
        return false;
      }
    if (mtnName == null) {
      if (other.mtnName != null) {
        return false;
      }
    } else if (!mtnName.equals(other.mtnName)) {
      return false;
    }
    if (mtnSystemId != other.mtnSystemId) {
      return false;
    }
    if (startTime != other.startTime) {
      return false;
    }
    if (stopTime != other.stopTime) {
      return false;
    }
    if (systemId != other.systemId) {
      return false;
    }
    if (trackId != other.trackId) {
      return false;
    }
    if (userId != other.userId) {
      return false;
    }
    return true;
  }
}
