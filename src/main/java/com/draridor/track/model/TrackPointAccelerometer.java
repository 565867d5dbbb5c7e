package com.draridor.track.model;

import java.io.Serializable;

/**
 * Has no fields and does not override equals, so a set of these keeps every instance even when
 * their contents match.
 */
public class TrackPointAccelerometer implements Serializable {

  private static final long serialVersionUID = 1L;

  //TODO: Add data points
  
  //TODO: generate hashcode and equals
}
