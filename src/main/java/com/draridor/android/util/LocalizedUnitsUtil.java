package com.draridor.android.util;

/**
 * Convenience utility for centralizing all localized unit translations.
 */
public class LocalizedUnitsUtil {

    /**
     * Converts an inches value (ex. snow depth) to a cm or inches value, as
     * mandated by the specified param.
     * @param inches The value to convert, in inches
     * @param metric Whether to convert to metric or not
     * @return The converted value, as an int
     * @see MathUtil#inchesToCm(int)
     */
    public static int localizedLength(final int inches, final boolean metric) {
        // Converting to cm truncates toward zero. For example, 10 in gives 25.4, which becomes 25.
        return metric ? MathUtil.inchesToCm(inches) : inches;
    }

    /**
     * Converts a fahrenheit value to a degrees fahrenheit or
     * celsius value, as mandated by the specified param.
     * @param fahrenheit The value to convert, in fahrenheit
     * @param metric Whether to convert to metric or not
     * @return The converted value, as an int
     * @see MathUtil#fahrenheitToCelcius(int)
     */
    public static int localizedTemperature(
            final int fahrenheit, final boolean metric) {

        // Celsius uses integer arithmetic, so fractions are dropped toward zero. For example, 40 F
        // gives 5 * 8 / 9 = 4, and 0 F gives -160 / 9 = -17.
        return metric ? MathUtil.fahrenheitToCelcius(fahrenheit) : fahrenheit;
    }

    /**
     * Converts an meters/second value (ex. track speed metric) to km/hr or
     * miles/hour, as mandated by the specified param.
     * @param mps The value to convert, in meters/second
     * @param metric Whether to convert to metric or not
     * @see MathUtil#metersPerSecondToKilometersPerHour(double)
     * @see MathUtil#metersPerSecondToMilesPerHour(double)
     */
    public static double localizedSpeedFromTrack(
            final double mps, final boolean metric) {

        // Metric gives km/h and imperial gives mph. The result keeps its fraction for the caller
        // to format.
        if (metric) {
            return MathUtil.metersPerSecondToKilometersPerHour(mps);
        } else {
            return MathUtil.metersPerSecondToMilesPerHour(mps);
        }
    }

    /**
     * Converts an meters value (ex. elevation metric) to meters or
     * feet, as mandated by the specified param.
     * @param meters The value to convert, in meters
     * @param metric Whether to convert to metric or not
     * @see MathUtil#metersToFt(double)
     */
    public static double localizedDropFromTrack(
            final double meters, final boolean metric) {

        // Metric drop stays in meters, not km. Only the imperial branch changes scale.
        if (metric) {
            return meters;
        } else {
            return MathUtil.metersToFt(meters);
        }
    }

    /**
     * Converts an meters value (ex. track distance metric) to km
     * or miles, as mandated by the specified param.
     * @param meters The value to convert, in meters
     * @param metric Whether to convert to metric or not
     * @see MathUtil#metersToKilometers(double)
     * @see MathUtil#metersToMiles(double)
     */
    public static double localizedDistanceFromTrack(
            final double meters, final boolean metric) {

        // Metric distance is scaled to km. For example, 1500 m gives 1.5.
        if (metric) {
            return MathUtil.metersToKilometers(meters);
        } else {
            return MathUtil.metersToMiles(meters);
        }
    }
}
