package com.draridor.track.util;

import com.draridor.apiclient.util.InternetDateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * RFC 3339 date strings of the track JSON, written in UTC to whole seconds, e.g.
 * "2013-01-05T10:00:00Z". Milliseconds are truncated toward zero, as TrackSegment compares its
 * times, so -1 (not set) is written as 1970-01-01T00:00:00Z.
 */
public final class TrackInternetDateFormat {

	private final long millis;

	private TrackInternetDateFormat(long millis) {
		this.millis = millis;
	}

	public static TrackInternetDateFormat valueOf(long millis) {
		return new TrackInternetDateFormat(millis);
	}

	@Override
	public String toString() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date((millis / 1000) * 1000));
	}

	/**
	 * Reads any RFC 3339 date-time (fraction and offset optional parts) as epoch milliseconds.
	 * Throws IllegalArgumentException for other text.
	 */
	public static long toMillis(String date) {
		return InternetDateFormat.toCalendar(date).getTimeInMillis();
	}
}
