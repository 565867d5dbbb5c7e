package com.draridor.track.model;

/**
 * typeInt and typeString are the stored and exchanged forms of the type. Changing either one
 * breaks lookups of data that is already stored.
 */
public enum TrackEventType {
  /** Short string indicating there was no movement. */
  NON_MOVING(1, "non_moving"),
  /** Short string indicating uncategorized movement. */
  UNCAT_MOVEMENT(2, "uncat_mvmnt"),
  /** Short string indicating skiing down a run. */
  SKI_RUN(3, "at-tracker-segment-run"),
  /** Short string indicating lift riding. */
  SKI_LIFT(4, "at-tracker-segment-lift"),
  /** Short string indicating walking. */
  WALKING(5, "walking");


  /**
   * These fields are public and not final, so any code can reassign them and so change what the
   * lookups below match.
   */
  public String typeString;
  public int typeInt;

  private TrackEventType(final int intType, final String stringType) {
    this.typeString = stringType;
    this.typeInt = intType;
  }

  /**
   * Returns null, rather than throwing, when no constant has the given int.
   */
  public static TrackEventType fromIntType(final int intType) {
    for (final TrackEventType type : values()) {
      if (type.typeInt == intType) {
        return type;
      }
    }
    return null;
  }

  /**
   * Matching ignores case. A null or unknown string returns null.
   */
  public static TrackEventType fromStringType(final String stringType) {
    for (final TrackEventType type : values()) {
      if (type.typeString.equalsIgnoreCase(stringType)) {
        return type;
      }
    }
    return null;
  }
}
