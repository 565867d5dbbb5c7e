/*
 * Converts between the Track model and TrackPolylineData in both directions. buildFromTrack copies
 * the track's identifiers, times, stats and events, and turns each segment's location points into
 * rows of a default location PolylineData, paired with an accelerometer PolylineData sized to the
 * segment's accelerometer point count. buildFromTrackPolylineData goes the other way, rebuilding
 * segments and their location points by reading each row column by column according to the
 * format's dimensions. Times are milliseconds on the Track side and seconds in the polyline rows.
 */
package com.draridor.track.internal.trackpolylinedata;

import com.draridor.track.internal.polyline.Dimension;
import com.draridor.track.internal.polyline.PolylineData;
import com.draridor.track.internal.polyline.PolylineEncodingFormat;
import com.draridor.track.model.Track;
import com.draridor.track.model.TrackPointLocation;
import com.draridor.track.model.TrackSegment;

import java.util.Set;

/**
 * A utility class for transforming Track.java objects 
 * into TrackPolylineData objects and other utilities.
 */
public final class TrackPolylineDataUtil {
  
  private TrackPolylineDataUtil() {
    
  }
  
  public static Track buildFromTrackPolylineData(TrackPolylineData tpd) {
    if (tpd == null) {
      throw new IllegalArgumentException("TrackPolylineData cannot be null");
    }
    
    Track track = new Track();
    track.setDeviceId(tpd.getDeviceId());
    track.setId(tpd.getTrackId());
    track.setMtnName(tpd.getMtnName());
    track.setMtnSystemId(tpd.getMtnSystemId());
    track.setStartTime(tpd.getStartTime());
    track.setStopTime(tpd.getStopTime());
    track.setSystemId(tpd.getSystemId());
    track.setUserId(tpd.getUserId());
    track.setStats(tpd.getStats());
    track.addAllEvents(tpd.getEvents());
    for (TrackPolylineDataSegment tpdSegment : tpd.getSegments()) {
      // Passes track.getId(), which holds the id copied from tpd a few lines above, so that
      // assignment must stay before this loop.
      TrackSegment segment = buildFromTrackPolylineDataSegment(track.getId(), tpdSegment);
      track.addSegment(segment);
    }
    
    return track;
  }
  
  private static TrackSegment buildFromTrackPolylineDataSegment(long trackId, TrackPolylineDataSegment tpds) {
    TrackSegment segment = new TrackSegment();
    // Rebuilt segments have no stored id yet, so they get -1, and each point below copies it as
    // its segment id. Segments with equal track id, second-truncated times and points are then
    // equal, and the track's set keeps only the first.
    segment.setId(-1);
    segment.setTrackId(trackId);
    segment.setStartTime(tpds.getStartTime());
    segment.setStopTime(tpds.getStopTime());
    
    PolylineData locationData = tpds.getLocationData();
    // A segment whose location data is null throws a NullPointerException here.
    PolylineEncodingFormat format = tpds.getLocationData().getFormat();
    Dimension[] dims = format.getDimensions();
    double[][] points = locationData.getPoints();
    // Row i is one point and column j is dimension j, so each row needs at least dims.length
    // values.
    for (int i=0;i<points.length; i++) {
      TrackPointLocation point = new TrackPointLocation();
      point.setId(-1);
      point.setTrackId(trackId);
      point.setSegmentId(segment.getId());
      // Maps each value by its dimension name rather than by column position, so any column order
      // in the format can be decoded. Unknown dimensions are ignored.
      for (int j=0; j<dims.length; j++) {
        Dimension d = dims[j];
        double value = points[i][j];
        if (d.equals(Dimension.LATITUDE)) {
          point.setLatitude(value);
        } else if (d.equals(Dimension.LONGITUDE)) {
          point.setLongitude(value);
        } else if (d.equals(Dimension.ELEVATION)) {
          point.setAltitude(value);
        } else if (d.equals(Dimension.HACCURACY)) {
          point.setAccuracy((float)value);
        } else if (d.equals(Dimension.TIMESTAMP)) {
          // polyline timestamps are in seconds
          point.setTime((long)(value * 1000));
        }
      }
      segment.addLocationPoint(point);
    }
    
    return segment;
  }
  
  /**
   * Builds a TrackPolylineData object from a passed in Track object
   * @param track
   * @return
   */
  public static TrackPolylineData buildFromTrack(Track track) {
    if (track == null) {
      throw new IllegalArgumentException("Track cannot be null");
    }
    
    // The constructor fixes all scalar fields; segments and events are filled in afterwards.
    TrackPolylineData tpd = new TrackPolylineData(track.getDeviceId(), track.getId(), track.getSystemId(), track.getUserId(), track.getMtnSystemId(),
        track.getMtnName(), track.getStartTime(), track.getStopTime(), 
        track.getStats());
    
    Set<TrackSegment> segments = track.getSegments();
    
    for(TrackSegment segment : segments) {
      PolylineData locationPolylineData = buildLocationPolylineDataFromTrackSegment(segment);
      PolylineData accelPolylineData = buildAccelerometerPolylineDataFromTrackSegment(segment);
      TrackPolylineDataSegment tps = new TrackPolylineDataSegment(segment.getStartTime(), 
          segment.getStopTime(), locationPolylineData, accelPolylineData);
      // getSegments returns the object's own set, so adding here fills tpd directly, in the
      // track's segment order.
      tpd.getSegments().add(tps);
    }
    
    // Track.getEvents returns an unmodifiable view, so tpd's events follow later changes to the
    // track and cannot be edited through tpd.
    tpd.setEvents(track.getEvents());
    
    return tpd;
  }
  
  public static PolylineData buildLocationPolylineDataFromTrackSegment(TrackSegment segment) {
    // The row count equals the number of points, and rows are filled in the set's iteration order.
    PolylineData pd = PolylineData.getDefaultLocationDataInstance(segment.getLocationPoints().size());
    
    int row=0;
    for(TrackPointLocation tp : segment.getLocationPoints()) {
      // If getTime returns a long, the division drops the milliseconds: 1500 becomes 1 and decodes
      // back as 1000.
      double[] point = new double[] {
          tp.getLatitude(),
          tp.getLongitude(),
          tp.getAltitude(),
          tp.getTime()/1000,
          tp.getAccuracy()
      };
      pd.setPoint(row, point);
      row++;
    }
    
    return pd;
  }
  
  public static PolylineData buildAccelerometerPolylineDataFromTrackSegment(TrackSegment segment) {
    PolylineData pd = PolylineData.getDefaultAccelerometerDataInstance(segment.getAccelerometerPoints().size());
    //TODO: make this work
    
    return pd;
  }
}
