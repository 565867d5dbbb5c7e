package com.draridor.track.model;

/**
 * Has no fields and does not override equals, so a set of these keeps every instance even when
 * their contents match.
 */
public class TrackPointAccelerometer {
  //TODO: Add data points
  
  //TODO: generate hashcode and equals
}
