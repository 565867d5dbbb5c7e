package com.draridor.apiclient.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RFC 3339 date-times: written in UTC with milliseconds, e.g. "2014-01-05T08:30:00.123Z"; read
 * with or without a fraction, and with "Z" or a numeric offset.
 */
public final class InternetDateFormat {

	private static final Pattern RFC3339 = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?([Zz]|([+-])(\\d{2}):?(\\d{2}))");

	private InternetDateFormat() {
	}

	public static String nowToString() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/**
	 * Parses an RFC 3339 date-time into a UTC calendar; throws IllegalArgumentException for other
	 * text.
	 */
	public static Calendar toCalendar(String date) {
		Matcher m = date == null ? null : RFC3339.matcher(date.trim());
		if (m == null || !m.matches()) {
			throw new IllegalArgumentException("Not an RFC 3339 date: " + date);
		}
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
		c.clear();
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		if (m.group(7) != null) {
			c.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7).substring(1) + "00").substring(0, 3)));
		}
		if (m.group(9) != null) {
			int offset = (Integer.parseInt(m.group(10)) * 60 + Integer.parseInt(m.group(11))) * 60000;
			c.add(Calendar.MILLISECOND, m.group(9).equals("+") ? -offset : offset);
		}
		return c;
	}
}
