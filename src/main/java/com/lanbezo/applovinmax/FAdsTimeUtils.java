/*
 * Converts doubles and longs into scaled longs and tests their signs. Each double-to-long step is
 * a cast, which truncates toward zero.
 */
package com.lanbezo.applovinmax;

public abstract class FAdsTimeUtils {

    public static final long scaleToLong(double value, int scale) {
        // The cast truncates toward zero: 1.9 with scale 1 gives 1. Values beyond the long range
        // clamp to Long.MIN_VALUE or Long.MAX_VALUE, and NaN gives 0.
        return (long) (value * scale);
    }

    /** Uses a scale of 1000 when bit 0 of {@code mask} is set. */
    public static long scaleToLongDefault(double value, int scale, int mask, Object marker) {
        // Example: value 2.5 and scale 10 give 2500 when mask is 1, but 25 when mask is 2. The
        // marker argument is ignored.
        return scaleToLong(value, (mask & 1) != 0 ? 1000 : scale);
    }

    public static final long doubleSecondsToMillis(double seconds) {
        return (long) (seconds * 1000);
    }

    /**
     * A plain long multiply, so inputs beyond Long.MAX_VALUE / 1000 wrap around.
     */
    public static final long secondsToMillis(long seconds) {
        return seconds * 1000;
    }

    /**
     * Truncates to the thousands-scaled long first and then multiplies by 60. So 0.0015 becomes 1
     * and then 60, not 90.
     */
    public static final long minutesToMillis(double minutes) {
        return doubleSecondsToMillis(minutes) * 60;
    }

    public static final boolean isPositive(long value) {
        return value > 0;
    }

    public static final boolean isPositiveDouble(double value) {
        return value > 0.0;
    }

    public static final boolean isNotPositive(double value) {
        return value <= 0.0;
    }

    public static final boolean isNotNegative(long value) {
        return value >= 0;
    }

    public static final boolean isNotNegativeDouble(double value) {
        return value >= 0.0;
    }

    public static final long truncateToLong(double value) {
        return (long) value;
    }
}
