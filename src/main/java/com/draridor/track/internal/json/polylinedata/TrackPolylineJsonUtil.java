/*
 * Converts between the in-memory track (TrackPolylineData with its segments, events and
 * TrackStats) and the JSON-shaped TrackPolylineJson in both directions. Going out,
 * buildTrackPolylineJson encodes each segment's location and motion data as polyline strings and
 * formats times through TrackInternetDateFormat. It also derives whole-track stats and per-event
 * stats. Coming back, buildTrackPolylineData first rebuilds the encoding formats, because every
 * segment decode needs them, then decodes the segments and turns Stats and Geo back into
 * TrackStats. The round trip does not return every value: fields with no JSON counterpart come
 * back as -1, -1L or -1.0.
 */
package com.draridor.track.internal.json.polylinedata;

import com.draridor.track.internal.json.model.AppData;
import com.draridor.track.internal.json.model.Device;
import com.draridor.track.internal.json.model.Event;
import com.draridor.track.internal.json.model.EventData;
import com.draridor.track.internal.json.model.Geo;
import com.draridor.track.internal.json.model.GeoBounds;
import com.draridor.track.internal.json.model.Metadata;
import com.draridor.track.internal.json.model.Stats;
import com.draridor.track.internal.json.model.StatsCounts;
import com.draridor.track.internal.json.model.StatsDistance;
import com.draridor.track.internal.json.model.StatsElevation;
import com.draridor.track.internal.json.model.StatsSpeed;
import com.draridor.track.internal.json.model.StatsTime;
import com.draridor.track.internal.polyline.Dimension;
import com.draridor.track.internal.polyline.PolylineData;
import com.draridor.track.internal.polyline.PolylineDecoder;
import com.draridor.track.internal.polyline.PolylineEncoder;
import com.draridor.track.internal.polyline.PolylineEncodingFormat;
import com.draridor.track.internal.trackpolylinedata.TrackPolylineData;
import com.draridor.track.internal.trackpolylinedata.TrackPolylineDataSegment;
import com.draridor.track.model.TrackEvent;
import com.draridor.track.model.TrackStats;
import com.draridor.track.util.TrackEventsCumulativeStatsUtil;
import com.draridor.track.util.TrackInternetDateFormat;

import java.util.LinkedHashSet;
import java.util.Set;

public final class TrackPolylineJsonUtil {

	/**
	 * Private constructor: the class only offers static conversion methods.
	 */
	private TrackPolylineJsonUtil() {}
	
	/**
	 * Copies each dimension's name() in lower case and casts each double precision to int, which
	 * truncates toward zero; for example 5.9 becomes 5. Both arrays keep the source order, so
	 * index i in each still refers to the same dimension.
	 */
	public static TrackPolylineEncodingFormatJson buildTrackPolylineEncodingFormatJson(PolylineEncodingFormat format) {
		
		String[] dimens = new String[ format.getDimensions().length ];
		int i;
		for ( i = 0; i < format.getDimensions().length; ++i ) {
			dimens[ i ] = format.getDimensions()[ i ].name().toLowerCase();
		}
		
		int[] precs = new int[ format.getPrecisions().length ];
		for ( i = 0; i < format.getPrecisions().length ; ++i ) {
			precs[ i ] = (int) format.getPrecisions()[ i ];
		}
		
		return new TrackPolylineEncodingFormatJson( dimens, precs );
	}
	
	/**
	 * Reverse of the method above. Returns null when the format is null or has no dimensions.
	 * Otherwise each name goes through Dimension.fromString, and each int precision widens to
	 * double without loss.
	 */
	public static PolylineEncodingFormat buildPolylineEncodingFormat(TrackPolylineEncodingFormatJson format) {
		
		PolylineEncodingFormat encodingFormat;
		
		if ( format == null || format.getDimensions().length <= 0 ) {
			encodingFormat = null;
		} else {
			Dimension[] dimens = new Dimension[ format.getDimensions().length ];
			int i;
			for ( i = 0; i < format.getDimensions().length; ++i ) {
				dimens[ i ] = Dimension.fromString( format.getDimensions()[ i ] );
			}
			
			double[] precs = new double[ format.getPrecisions().length ];
			for ( i = 0; i < format.getPrecisions().length ; ++i ) {
				precs[ i ] = format.getPrecisions()[ i ];
			}
			
			encodingFormat = new PolylineEncodingFormat( dimens, precs );
		}
		
		return encodingFormat;
	}
	
	/**
	 * The segment's accelerometer data is written to the JSON motion field. Both data sets become
	 * polyline strings through PolylineEncoder, and start and stop times become
	 * TrackInternetDateFormat strings.
	 */
	public static TrackPolylineSegmentJson buildTrackPolylineSegmentJson(TrackPolylineDataSegment segment) {
		
		String locationString = PolylineEncoder.encode( segment.getLocationData()     );
		String motionString   = PolylineEncoder.encode( segment.getAccelerometerData() );
		String startDateString = TrackInternetDateFormat.valueOf( segment.getStartTime() ).toString();
		String stopDateString  = TrackInternetDateFormat.valueOf( segment.getStopTime()  ).toString();
		
		TrackPolylineSegmentJson segmentJson =   new TrackPolylineSegmentJson(
		                                                                      startDateString,
		                                                                      stopDateString, 
		                                                                      locationString, 
		                                                                      motionString
		                                                                     );
		return segmentJson;
	}
	
	/**
	 * A null location or motion string skips decoding and leaves that data null. Times are parsed
	 * back to milliseconds with TrackInternetDateFormat.toMillis. The formats passed must be the
	 * ones that encoded the strings, which is why buildTrackPolylineData rebuilds them from the
	 * track JSON before calling this.
	 */
	public static TrackPolylineDataSegment buildTrackPolylineDataSegment(
											PolylineEncodingFormat locationFormat,
											PolylineEncodingFormat motionFormat,
											TrackPolylineSegmentJson segment) {
		PolylineData locationData = null;
		if ( segment.getLocation_data() != null ) {
			locationData = PolylineDecoder.decode( segment.getLocation_data(), locationFormat );
		}
		
		PolylineData motionData = null;
		if ( segment.getMotion_data() != null ) {
			motionData = PolylineDecoder.decode( segment.getMotion_data(), motionFormat );
		}
		
		TrackPolylineDataSegment segmentData = new TrackPolylineDataSegment(
		                                                                    TrackInternetDateFormat.toMillis( segment.getStart_time() ),
		                                                                    TrackInternetDateFormat.toMillis( segment.getStop_time()  ),
		                                                                    locationData,
		                                                                    motionData
		                                                                   );
		return segmentData;
	}
	
	/**
	 * Throws IllegalArgumentException when tpd is null. The location format written is always the
	 * default location instance rather than one read from tpd. The motion format is always null.
	 */
	public static TrackPolylineJson buildTrackPolylineJson(
	                                                        TrackPolylineData tpd,
	                                                        AppData appData,
	                                                        Device device,
	                                                        Metadata metadata
	                                                       ) { 	
		if ( tpd == null ) {
			throw new IllegalArgumentException( "Track cannot be null" );
		}
		
		TrackPolylineEncodingFormatJson locationFormat = 
		                                  buildTrackPolylineEncodingFormatJson( 
		                                                  PolylineEncodingFormat.getDefaultLocationInstance()
		                                                                      );
		
		TrackPolylineEncodingFormatJson motionFormat = null;
		
		TrackPolylineJson tpj = new TrackPolylineJson( 
		                                               tpd.getSystemId(), 
		                                               tpd.getDeviceId(),
		                                               tpd.getUserId(), 
		                                               tpd.getMtnSystemId(),
		                                               tpd.getMtnName(),
		                                               tpd.getStartTime(),
		                                               tpd.getStopTime(),
		                                               locationFormat,
		                                               motionFormat
		                                              );
		tpj.setApp_data( appData );
		tpj.setDevice( device );
		tpj.setMetadata( metadata );
		
		// Events are converted before segments. Each event carries its own stats from
		// buildStatsJsonForEvent, separate from the whole-track stats set below.
		for ( TrackEvent event : tpd.getEvents() ) {
			tpj.addEvent( buildEventJson(event) );
		}
		
		// Position of the track is taken from the first point of the first segment
		double lat = 0.0d;
		double lng = 0.0d;
		// "First" means first in the set's iteration order. If segments are missing, the first
		// segment or its location data is null, or there are no points, lat and lng stay 0.0.
		// Otherwise index 0 of the first point is used as latitude and index 1 as longitude.
		if ( tpd.getSegments() != null && !tpd.getSegments().isEmpty() ) {
			TrackPolylineDataSegment firstSegment = tpd.getSegments().iterator().next();
			if ( firstSegment != null && firstSegment.getLocationData() != null ) {
				PolylineData firstData = firstSegment.getLocationData();
				if ( firstData != null && firstData.getPoints() != null && firstData.getPoints().length > 0 ) {
					lat = firstData.getPoints()[0][0];
					lng = firstData.getPoints()[0][1];
				}
			}
		}
		// Both calls dereference tpd.getStats(), so a track without stats fails here with a
		// NullPointerException.
		tpj.setGeo( buildGeoJson( lat, lng, tpd.getStats() ) );
		
		tpj.setStats( buildStatsJson( tpd.getEvents(), tpd.getStats() ) );
		
		// Unlike the guarded read above, this loop needs getSegments() to be non-null.
		for ( TrackPolylineDataSegment seg : tpd.getSegments() ) {
			tpj.addSegment( buildTrackPolylineSegmentJson(seg) );
		}
		
		return tpj;
	}
	
	/**
	 * Rebuilds the in-memory track. The second constructor argument is fixed at -1L and the JSON
	 * id is passed third. tpj, its stats and its geo with bounds must be non-null, because
	 * buildTrackStats reads them without checks.
	 */
	public static TrackPolylineData buildTrackPolylineData(TrackPolylineJson tpj) {
		
		// Built first because TrackPolylineData takes its TrackStats in the constructor.
		TrackStats trackStats = buildTrackStats( tpj.getStats(), tpj.getGeo() );
		TrackPolylineData tpd = new TrackPolylineData(
		                                              tpj.getDevice_id(), 
		                                              -1L,
		                                              tpj.getId(),
		                                              tpj.getUser_id(), 
		                                              tpj.getMountain_id(),
		                                              tpj.getMountain_name(), 
		                                              tpj.getStart_time(),
		                                              tpj.getStop_time(),
		                                              trackStats
		                                             );
		
		// Each format is rebuilt once and shared by every segment decode; either may be null when
		// the JSON has no format or one with no dimensions.
		PolylineEncodingFormat locationFormat = buildPolylineEncodingFormat( tpj.getLocation_data_encoding_format() );
		PolylineEncodingFormat motionFormat   = buildPolylineEncodingFormat( tpj.getMotion_data_encoding_format()   );
		
		// LinkedHashSet keeps the JSON segment order; a decoded segment equal to one already added
		// is dropped.
		Set< TrackPolylineDataSegment > segments = new LinkedHashSet< TrackPolylineDataSegment >();
		for ( TrackPolylineSegmentJson jseg : tpj.getSegments() ) {
			segments.add( buildTrackPolylineDataSegment( locationFormat, motionFormat, jseg ) );
		}
		// Replaces the track's segments with the decoded set.
		tpd.setSegments( segments );
		
		return tpd;
	}
	
	/**
	 * Whole-track stats. Lift and run time, lift and run distance and the counts come from
	 * TrackEventsCumulativeStatsUtil.parse over the events. Totals, speeds and elevation come from
	 * trackStats, and waiting time is written as 0. trackStats must be non-null, since it is read
	 * without checks.
	 */
	public static Stats buildStatsJson(Set<TrackEvent> events, TrackStats trackStats) {
		
		TrackEventsCumulativeStatsUtil.TrackEventsCumulativeStats tecStats = TrackEventsCumulativeStatsUtil.parse( events );
		StatsTime statsTime = new StatsTime(
		                                    trackStats.getTotalTime(), 
		                                    tecStats.totalTimeLifts, 
		                                    tecStats.totalTimeRuns, 
		                                    0
		                                   );
		
		StatsDistance statsDistance = new StatsDistance( 
		                                                 trackStats.getTotalDistance(), 
		                                                 tecStats.totalDistanceLifts, 
		                                                 tecStats.totalDistanceRuns
		                                               );
		
		StatsSpeed statsSpeed = new StatsSpeed(
		                                       trackStats.getMaxSpeed(), 
		                                       trackStats.getAvgMovingSpeed()
		                                      );
		
		StatsElevation statsElevation = new StatsElevation( 
		                                                    trackStats.getMinElevation(), 
		                                                    trackStats.getMaxElevation(), 
		                                                    trackStats.getElevationGain(), 
		                                                    trackStats.getElevationLoss(), 
		                                                    trackStats.getMaxGrade() 
		                                                  );
		
		StatsCounts statsCounts = new StatsCounts( 
		                                           tecStats.numLifts,
		                                           tecStats.numRuns
		                                         );
		
		Stats stats = new Stats( statsTime, statsDistance, statsSpeed, statsElevation, statsCounts );
		
		return stats;
	}
	
	/**
	 * Reverse of buildStatsJson plus buildGeoJson. Bounds north and south become max and min
	 * latitude, and east and west become max and min longitude. Min grade and moving time have no
	 * JSON source and are set to -1.0 and -1. TrackStats is created with both constructor
	 * arguments -1L. Lift and run figures, counts and the average speed are not read back.
	 */
	public static TrackStats buildTrackStats(Stats stats, Geo geo) {
		
		TrackStats trackStats = new TrackStats( -1L, -1L );
		trackStats.setMaxElevation(  stats.getElevation().getMax()   );
		trackStats.setMaxGrade(      stats.getElevation().getSlope_max());
		trackStats.setMaxLat(        geo.getBounds().getNorth()      );
		trackStats.setMaxLng(        geo.getBounds().getEast()       );
		trackStats.setMaxSpeed(      stats.getSpeed().getMax()      );
		trackStats.setMinElevation(  stats.getElevation().getMin()   );
		trackStats.setMinGrade(      -1.0                            );
		trackStats.setMinLat(        geo.getBounds().getSouth()      );
		trackStats.setMinLng(        geo.getBounds().getWest()       );
		trackStats.setMovingTime(    -1                             );
		trackStats.setTotalDistance( stats.getDistance().getTotal()  );
		trackStats.setElevationGain( stats.getElevation().getAscent());
		trackStats.setElevationLoss( stats.getElevation().getDescent());
		trackStats.setTotalTime(     stats.getTime().getTotal()      );
		
		return trackStats;
	}
	
	/**
	 * buildTrackStats reads getNorth, getSouth, getEast and getWest back into max lat, min lat,
	 * max lng and min lng. This argument order must therefore stay in step with GeoBounds'
	 * constructor for a round trip to return the same bounds.
	 */
	public static Geo buildGeoJson( double latitude, double longitude, TrackStats stats ) 
	{	
		GeoBounds geoBounds = new GeoBounds( 
		                                     stats.getMaxLat(),
		                                     stats.getMinLat(),
		                                     stats.getMaxLng(),
		                                     stats.getMinLng()
		                                   );
		Geo geo = new Geo( latitude, longitude, geoBounds );
		return geo;
	}
	
	/**
	 * The type is written as TrackEventType's typeString, times as TrackInternetDateFormat
	 * strings, and the event's stats are wrapped in a new EventData.
	 */
	public static Event buildEventJson( TrackEvent trackEvent ) {
		
		String startTime = TrackInternetDateFormat.valueOf( trackEvent.getStartTime() ).toString();
		String stopTime  = TrackInternetDateFormat.valueOf( trackEvent.getStopTime()  ).toString();
		EventData data   = new EventData();
		Stats stats      = buildStatsJsonForEvent( trackEvent );
	
		data.setStats( stats );
		
		Event event = new Event( 
		                         trackEvent.getTrackEventType().typeString, 
		                         startTime, 
		                         stopTime, 
		                         data 
		                       );
		return event;
	}
	
	/**
	 * Per-event stats. Total time is stop minus start, in the unit of the event's times; for
	 * example start 1000 and stop 61000 give 60000. Lift, run and waiting time and lift and run
	 * distance have no per-event source and get -1. Counts are null.
	 */
	public static Stats buildStatsJsonForEvent(TrackEvent event) {
		
		StatsTime statsTime = new StatsTime(
		                                    ( event.getStopTime() - event.getStartTime() ),
		                                    -1, 
		                                    -1, 
		                                    -1 
		                                   );
		
		StatsDistance statsDistance = new StatsDistance( 
		                                                 event.getTotalDistance(),
		                                                 -1,
		                                                 -1
		                                               );
		
		StatsSpeed statsSpeed = new StatsSpeed(
		                                       event.getMaxSpeed(), 
		                                       event.getAvgSpeed()
		                                      );
		
		StatsElevation statsElevation = new StatsElevation( 
		                                                    event.getMinElevation(), 
		                                                    event.getMaxElevation(), 
		                                                    event.getElevationGain(), 
		                                                    event.getElevationLoss(), 
		                                                    event.getMaxGrade() 
		                                                  );
		
		Stats stats = new Stats( statsTime, statsDistance, statsSpeed, statsElevation, null );
		
		return stats;
	}
}
