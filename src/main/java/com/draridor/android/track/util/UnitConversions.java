/*
 * Multiplying a value in the source unit by one of these constants converts distances, speeds and
 * degrees into the target unit named; for example, 10 m/s times MS_TO_KMH gives 36 km/h. The
 * private constructor keeps the class from being instantiated.
 */
package com.draridor.android.track.util;

/**
 * Conversion factors for metric and imperial units.
 *
 */
public class UnitConversions {

  public static final double KM_TO_MI = 0.621371192;
  
  public static final double MI_TO_KM = 1.6093440006146922;
  
  public static final double M_TO_KM = 0.001;
  
  public static final double MS_TO_KMH = 3.6;
  
  public static final double M_TO_FT = 3.280839893760000;
  
  public static final double FT_TO_MI = 1 / 5280.0d;
  
  public static final double MI_TO_FT = 5280.d;
  
  public static final double M_TO_MI = 0.000621371192;
  
  // Degrees to Radians
  public static final double DEG_TO_RAD = 0.017453292519943295;
  
  private UnitConversions() {
  }
}
