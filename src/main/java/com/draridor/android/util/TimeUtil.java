package com.draridor.android.util;

public class TimeUtil {

    /**
     * Given seconds, returns an "hms" format time string
     * @param secondsIn The seconds to convert
     * @return The string in "hms" format
     */
    public static String getHmsFromSeconds(final int secondsIn) {

        // Hours are not wrapped at 24. For example, 90000 s gives "25:00:00", and 3725 s gives
        // "1:02:05".
        final int hour = secondsIn / 3600;

        final int remainder = secondsIn % 3600;
        final int minute = remainder / 60;

        final int second = remainder % 60;

        final StringBuffer buf = new StringBuffer();
        // Start with hours, as it always shows
        numberToAppend(hour, false, buf);
        buf.append(":");

        // Minutes, which always show
        numberToAppend(minute, true, buf);
        buf.append(":");

        // Seconds, which always show
        numberToAppend(second, true, buf);

        return buf.toString();
    }

    private static void numberToAppend(final int num, final boolean doubleDigit, final StringBuffer buf) {

        // Zero and negative values both render as zeros, so a negative input shows as "0:00:00".
        if (num <= 0) {

            if (doubleDigit) {
                buf.append("00");
            } else {
                buf.append("0");
            }

        } else if (num < 10){

            if (doubleDigit) {
                buf.append("0");
            }

            buf.append(num);

        } else {
            buf.append(num);
        }
    }
}
