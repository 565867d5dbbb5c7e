package com.draridor.track.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RFC 3339 date strings of the track JSON, written in UTC to whole seconds, e.g.
 * "2013-01-05T10:00:00Z". Milliseconds are truncated toward zero, as TrackSegment compares its
 * times, so -1 (not set) is written as 1970-01-01T00:00:00Z.
 */
public final class TrackInternetDateFormat {

	private static final Pattern RFC3339 = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?([Zz]|([+-])(\\d{2}):?(\\d{2}))");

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
		Matcher m = date == null ? null : RFC3339.matcher(date.trim());
		if (m == null || !m.matches()) {
			throw new IllegalArgumentException("Not an RFC 3339 date: " + date);
		}
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
		c.clear();
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		long millis = c.getTimeInMillis();
		if (m.group(7) != null) {
			String fraction = (m.group(7).substring(1) + "00").substring(0, 3);
			millis += Integer.parseInt(fraction);
		}
		if (m.group(9) != null) {
			long offset = (Integer.parseInt(m.group(10)) * 60L + Integer.parseInt(m.group(11))) * 60000L;
			millis += m.group(9).equals("+") ? -offset : offset;
		}
		return millis;
	}
}
