package com.draridor.android.util;

import java.text.DecimalFormat;

/**
 * Math related helper functions
 */
public final class MathUtil {

    /**
     * '#' digits suppress leading and trailing zeros, and there is no grouping separator. The
     * default rounding is HALF_EVEN, so 2.5 formats as "2" and 3.5 formats as "4".
     */
    private static final DecimalFormat DECFMT_WHOLE = new DecimalFormat("################");
    /**
     * At most one fraction digit is kept. For example, 1.25 gives "1.2" and 1.0 gives "1".
     */
    private static final DecimalFormat DECFMT_SINGLE = new DecimalFormat("##############.#");
    private static final DecimalFormat DECFMT_DOUBLE = new DecimalFormat("##############.##");

    private MathUtil() {
    }

    /***
     * Converts deg to radians.  Thread safe.
     * @param deg The degrees value
     * @return The radians value
     */
    public static double deg2rad(final double deg) {
        return deg * Math.PI / 180.0;
    }

    /**
     * Converts inches to cm.  Thread safe.
     * @param inches The number of inches
     * @return The number of cm.
     */
    public static int inchesToCm(final int inches) {

        // The cast truncates the result. For example, 3 in gives 7.62, which becomes 7 cm.
        return (int) (inches * 2.54);
    }

    /**
     * Converts Fahrenheit to Celcius.  Thread safe.
     * @param fahrenheit The number of degrees Fahrenheit
     * @return The number of degrees Celcius.
     */
    public static int fahrenheitToCelcius(final int fahrenheit) {

        return 5 * (fahrenheit - 32) / 9;
    }

    /**
     * Rounds an input number, returning the whole number as a String.
     * Uses 64-bit precision on input.
     * @param number The number to round
     * @return The number as String
     */
    public static final String formatWholeNumber(final double number) {

        return DECFMT_WHOLE.format(number);
    }

    /**
     * Rounds an input number, returning the one decimal place
     * as a String.
     * Uses 64-bit precision on input.
     * @param number The number to round
     * @return The number as String
     */
    public static final String formatSingleDecimal(final double number) {

        return DECFMT_SINGLE.format(number);
    }

    /**
     * Rounds an input number, returning the two decimal places
     * as a String.
     * Uses 64-bit precision on input.
     * @param number The number to round
     * @return The number as String
     */
    public static final String formatDoubleDecimal(final double number) {

        return DECFMT_DOUBLE.format(number);
    }

    /**
     * Converts a meters/second speed to kilometers/hour.
     * This is a thread safe function.
     * Uses 64-bit precision on input.
     * @param mps The meters/second speed to convert
     * @return The kilometers/hour equivalent of the input speed
     */
    public static double metersPerSecondToKilometersPerHour(
            final double mps) {

        // This multiplies by 3.6. For example, 10 m/s gives 36 km/h.
        return mps * 3600 / 1000;
    }

    /**
     * Converts a meters/second speed to miles/hour.
     * Uses 64-bit precision on input.
     * @param mps The meters/second speed to convert
     * @return The mile/hour equivalent of the input speed
     */
    public static double metersPerSecondToMilesPerHour(
            final double mps) {

        // For example, 10 m/s gives about 22.37 mph.
        return mps * 2.23693629205440;
    }

    /**
     * Converts a meters measurement to ft.
     * This is a thread safe function.
     * Uses 64-bit precision on input.
     * @param m The meters measurement to convert
     * @return The ft equivalent of the input measurement
     */
    public static double metersToFt(
            final double m) {

        // For example, 100 m gives 328.08 ft.
        return m * 3.2808;
    }

    /**
     * Converts a meters measurement to kilometers.
     * This is a thread safe function.
     * Uses 64-bit precision on input.
     * @param m The meters measurement to convert
     * @return The kilometers equivalent of the input measurement
     */
    public static double metersToKilometers(
            final double m) {

        return m / 1000;
    }

    /**
     * Converts a meters measurement to miles.
     * This is a thread safe function.
     * Uses 64-bit precision on input.
     * @param m The meters measurement to convert
     * @return The miles equivalent of the input measurement
     */
    public static double metersToMiles(
            final double m) {

        // For example, 1609.34 m gives about 1.0 mile.
        return m * 0.000621371;
    }

    /**
     * Returns whether the value passed in is equal to or greater
     * than one mile in meters
     * @param meters The measurement to check, in meters
     * @return Whether this is at least one mile or not
     */
    public static boolean isEqualToOrGreaterThan1Mile(
            final double meters) {

        // 1609.34 m is one statute mile. The comparison is inclusive.
        return meters >= 1609.34;
    }

    /**
     * Returns whether the value passed in is equal to or greater
     * than one kilometer in meters
     * @param meters The measurement to check, in meters
     * @return Whether this is at least one kilometer or not
     */
    public static boolean isEqualToOrGreaterThan1Kilometer(
            final double meters) {

        return meters >= 1000;
    }

}
