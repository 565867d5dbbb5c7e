package com.draridor.android.track;

public final class TrackConstants {
	
	private TrackConstants(){}
	
	/**
	* Maximum expected acceleration of a person in meters per second squared.
	*/
	public final static double MAX_ACCELERATION = 0.02;
	
	/**
	 * Maximum no movement speed in meters per second.  Used to determine if a person isn't moving.
	 * 0.224 m/s is 0.5mph
	 */
	public final static double MAX_NO_MOVEMENT_SPEED = 0.224;
	
	/**
	 * Minimum desired recording distance in meters.
	 * By default, set to zero which means use time recording interval.
	 */
	public final static int MIN_RECORDING_DISTANCE = 0;
	
	/**
	 * Minimum desired recording distance for statistics filtering in meters.
	 */
	public final static int MIN_RECORDING_DISTANCE_STATS_FILTER = 2;
	
	/**
	 * Maximum desired recording distance in meters.
	 */
	public final static int MAX_RECORDING_DISTANCE = 200;
	
	/**
	 * The minimum desired time for location recording in milliseconds.
	 */
	public final static int MIN_RECORDING_TIME = 3000;
	
    /**
    * The minimum accuracy for a point to be sent to the viewer in meters.
    */
    public final static int MIN_RECORDING_ACCURACY = 200;
    
    /**
    * The number of the points to average for speed and distance smoothing, must be at least 2
    */
    public final static int SPEED_SMOOTHING_FACTOR = 10;
    
    /**
    * The number of the points to average for elevation smoothing, must be at least 2
    */
    public final static int ELEVATION_SMOOTHING_FACTOR = 5;
   
    /**
    * The number of the points to average for distance smoothing, must be at least 2
    */
    public final static int DISTANCE_SMOOTHING_FACTOR = 10;
    
    /**
    * The number of the points to average for grade smoothing, must be at least 2
    */
    public final static int GRADE_SMOOTHING_FACTOR = 5;
    
    
	/**
	 * Maximum distance in meters between an mtn and start of track
	 * when searching for nearest mtn.
	 * 40233.6 meters == 25 miles
	 */
	public final static int NEAREST_MTN_MIN_DISTANCE_METERS = 40233;
}
