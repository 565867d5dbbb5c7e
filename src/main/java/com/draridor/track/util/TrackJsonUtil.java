package com.draridor.track.util;

import com.draridor.track.internal.json.model.AppData;
import com.draridor.track.internal.json.model.Device;
import com.draridor.track.internal.json.model.Event;
import com.draridor.track.internal.json.model.Metadata;
import com.draridor.track.internal.json.model.Stats;
import com.draridor.track.internal.json.polylinedata.TrackPolylineJson;
import com.draridor.track.internal.json.polylinedata.TrackPolylineJsonUtil;
import com.draridor.track.internal.trackpolylinedata.TrackPolylineData;
import com.draridor.track.internal.trackpolylinedata.TrackPolylineDataUtil;
import com.draridor.track.model.Track;
import com.draridor.track.model.TrackEvent;
import com.draridor.track.model.TrackEventType;
import com.google.gson.Gson;

/**
 * The track file format: a Track as polyline JSON and back.
 */
public final class TrackJsonUtil {

	private TrackJsonUtil() {}

	/**
	 * The track must have stats; its segments are written as polylines and its events with their
	 * stats.
	 */
	public static String fromTrack(Track track, AppData appData, Device device, Metadata metadata) {
		TrackPolylineData tpd = TrackPolylineDataUtil.buildFromTrack(track);
		TrackPolylineJson tpj = TrackPolylineJsonUtil.buildTrackPolylineJson(tpd, appData, device, metadata);
		return new Gson().toJson(tpj);
	}

	/**
	 * The track read back has not been stored: its id and the ids of its segments, points and
	 * events are -1, and its system id is the JSON's id. Values the JSON does not carry stay at
	 * -1 or 0 (see TrackPolylineJsonUtil.buildTrackStats); events of an unknown type are skipped.
	 */
	public static Track fromJsonString(String json) {
		TrackPolylineJson tpj = new Gson().fromJson(json, TrackPolylineJson.class);
		TrackPolylineData tpd = TrackPolylineJsonUtil.buildTrackPolylineData(tpj);
		for (Event event : tpj.getEvents()) {
			TrackEventType type = TrackEventType.fromStringType(event.getType());
			if (type != null) {
				tpd.getEvents().add(buildTrackEvent(tpd.getTrackId(), type, event));
			}
		}
		return TrackPolylineDataUtil.buildFromTrackPolylineData(tpd);
	}

	/**
	 * The reverse of TrackPolylineJsonUtil.buildEventJson; the minimum grade is not written there
	 * and stays 0.
	 */
	private static TrackEvent buildTrackEvent(long trackId, TrackEventType type, Event event) {
		TrackEvent trackEvent = new TrackEvent(-1L, trackId, -1L, type);
		trackEvent.setStartTime(TrackInternetDateFormat.toMillis(event.getStart_time()));
		trackEvent.setStopTime(TrackInternetDateFormat.toMillis(event.getStop_time()));
		Stats stats = event.getData() == null ? null : event.getData().getStats();
		if (stats != null) {
			trackEvent.setTotalDistance(stats.getDistance().getTotal());
			trackEvent.setMaxSpeed(stats.getSpeed().getMax());
			trackEvent.setAvgSpeed(stats.getSpeed().getAverage_run());
			trackEvent.setMinElevation(stats.getElevation().getMin());
			trackEvent.setMaxElevation(stats.getElevation().getMax());
			trackEvent.setElevationGain(stats.getElevation().getAscent());
			trackEvent.setElevationLoss(stats.getElevation().getDescent());
			trackEvent.setMaxGrade(stats.getElevation().getSlope_max());
		}
		return trackEvent;
	}
}
