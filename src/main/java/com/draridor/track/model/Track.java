package com.draridor.track.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * <p>Track defines the required properties of a Track object. Additionally, it exposes appropriate add
 * methods for those objects that need them.</p>
 *
 */
public class Track implements Serializable {

  
  private static final long serialVersionUID = 1L;
  
  // Required
  private long id;
  private long systemId, userId;
  private long mtnSystemId;
  private String mtnName;
  private String deviceId;

  // Optional Data Points
  private long startTime = -1, stopTime = -1;
  /**
   * Both sets keep insertion order. Callers get read-only views of them and must change them
   * through the add, remove and clear methods.
   */
  private final Set<TrackSegment> segments;
  private final Set<TrackEvent> events;
  private TrackStats stats;
  
  /**
   * id and the other identifiers default to 0, and stats stays null until set.
   */
  public Track() {
    segments = new LinkedHashSet<TrackSegment>();
    events = new LinkedHashSet<TrackEvent>();
  }

  /**
   * Creates a placeholder TrackStats for this id; -1 is passed as its first argument.
   */
  public Track(long id, long systemId, long userId, long mtnId, String mtnName,
      String deviceId) {
    this.id = id;
    this.systemId = systemId;
    this.userId = userId;
    this.mtnSystemId = mtnId;
    this.mtnName = mtnName;
    this.deviceId = deviceId;
    segments = new LinkedHashSet<TrackSegment>();
    events = new LinkedHashSet<TrackEvent>();
    this.stats = new TrackStats(-1, this.id);
  }

  /**
   * Adds a new user generated TrackSegment
   * @param segment
   */
  public void addSegment(TrackSegment segment) {
    // Segments are kept in a hash set, so a segment that is equal to one already present is
    // dropped silently. A segment changed after it was added may no longer be found by
    // removeSegment.
    segments.add(segment);
  }
  
  /**
   * Used to remove a track segment.
   * <br>Note: this may have unintended consequences if other segment entities reference the
   * TrackSegment that is being removed.  The TrackSegment should likely be deleted if called.
   * @param segment
   */
  public void removeSegment(TrackSegment segment) {
    segments.remove(segment);
  }
  
  /**
   * Adds all items to the Track's segment set
   * @param segs
   */
  public void addAllSegments(Collection<TrackSegment> segs) {
    segments.addAll(segs);
  }
  
  /**
   * Clears all segments from the Track's set of segments.
   */
  public void clearAllSegments() {
    segments.clear();
  }
  
  /**
   * Add a new event.
   * @param event
   */
  public void addEvent(TrackEvent event) {
    events.add(event);
  }
  
  /**
   * Used to remove a track event.
   * <br>Note: this may have unintended consequences if other event entities reference the
   * TrackEvent that is being removed.  The TrackEvent should likely be deleted if called.
   * @param event
   */
  public void removeEvent(TrackEvent event) {
    events.remove(event);
  }
  
  /**
   * Adds all items to the Track's events set
   * @param evts
   */
  public void addAllEvents(Collection<TrackEvent> evts) {
    // Throws NullPointerException if evts is null.
    events.addAll(evts);
  }
  
  /**
   * Clears all events from the Track's set of events.
   */
  public void clearAllEvents() {
    events.clear();
  }
  
  /**
   * A ski system id
   */
  public long getUserId() {
    return userId;
  }

  /**
   * <p><b>A mobile client locally unique track id (rowid).</b></p>
   *
   * @return long track id
   */
  public long getId() {
    return id;
  }
  
  public void setId(long id) {
    this.id = id;
  }

  /**
   * ID of Track in back end ski system
   */
  public long getSystemId() {
    return systemId;
  }

  public void setSystemId(long systemId) {
    this.systemId = systemId;
  }
  
  public void setUserId(long userId) {
    this.userId = userId;
  }

  /**
   * An integer identifying a ski system mountain
   */
  public long getMtnSystemId() {
    return mtnSystemId;
  }
  
  public void setMtnSystemId(long mtnId) {
    this.mtnSystemId = mtnId;
  }
  
  /**
   * A String to identify the mountain at which Track occurred
   * @return String mountain name
   */
  public String getMtnName() {
    return mtnName;
  }
  
  public void setMtnName(String mtnName) {
    this.mtnName = mtnName;
  }

  /**
   * <p><b>Start of Track.</b></p>
   *
   * <p>Represents the UTC time when the ski session was started.</p>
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
   * <p><b>End of Track.</b></p>
   *
   * <p>Represents the UTC time when the ski session was stopped.</p>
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

  /**
   * A UUID generated by the mobile device.
   *
   * @return String device id
   */
  public String getDeviceId() {
    return deviceId;
  }
  
  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }
  
  /**
   * Any auto-generated or user-generated TrackSegments that occurred during a track.
   */
  public Set<TrackSegment> getSegments() {
    // This is a read-only view of the live set, so later changes to the track show through it.
    return Collections.unmodifiableSet(segments);
  }
  
  /**
   * Any auto-generated events that occurred during a track.
   */
  public Set<TrackEvent> getEvents() {
    return Collections.unmodifiableSet(events);
  }
  
  /**
   * Statistics calculated for the track.
   */
  public TrackStats getStats() {
    return stats;
  }
  
  /**
   * Replaces the track's statistics.
   * @param stats
   */
  public void setStats(TrackStats stats) {
    this.stats = stats;
  }

  @Override
  public String toString() {
    return "Track [id=" + id + ", systemId=" + systemId + ", userId="
        + userId + ", mtnSystemId=" + mtnSystemId + ", mtnName=" + mtnName
        + ", deviceId=" + deviceId + ", startTime=" + startTime + ", stopTime="
        + stopTime + ", segments=" + segments + ", events=" + events + ", stats=" + stats + "]";
  }

  /**
   * This includes the mutable segments, events and stats sets, so the hash changes when the track
   * is edited. Do not change a Track while it sits in a hash-based collection.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
    result = prime * result + ((events == null) ? 0 : events.hashCode());
    result = prime * result + (int) (id ^ (id >>> 32));
    result = prime * result + ((mtnName == null) ? 0 : mtnName.hashCode());
    result = prime * result + (int) (mtnSystemId ^ (mtnSystemId >>> 32));
    result = prime * result + ((segments == null) ? 0 : segments.hashCode());
    result = prime * result + (int) (startTime ^ (startTime >>> 32));
    result = prime * result + ((stats == null) ? 0 : stats.hashCode());
    result = prime * result + (int) (stopTime ^ (stopTime >>> 32));
    result = prime * result + (int) (systemId ^ (systemId >>> 32));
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
    // Every field takes part in equality, including each segment's points and all events.
    if (!(obj instanceof Track)) {
      return false;
    }
    Track other = (Track) obj;
    if (deviceId == null) {
      if (other.deviceId != null) {
        return false;
      }
    } else if (!deviceId.equals(other.deviceId)) {
      return false;
    }
    if (events == null) {
      if (other.events != null) {
        return false;
      }
    } else if (!events.equals(other.events)) {
      return false;
    }
    if (id != other.id) {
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
    if (segments == null) {
      if (other.segments != null) {
        return false;
      }
    } else if (!segments.equals(other.segments)) {
      return false;
    }
    if (startTime != other.startTime) {
      return false;
    }
    if (stats == null) {
      if (other.stats != null) {
        return false;
      }
    } else if (!stats.equals(other.stats)) {
      return false;
    }
    if (stopTime != other.stopTime) {
      return false;
    }
    if (systemId != other.systemId) {
      return false;
    }
    if (userId != other.userId) {
      return false;
    }
    return true;
  }
}
