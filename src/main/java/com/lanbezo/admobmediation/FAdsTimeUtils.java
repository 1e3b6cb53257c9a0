/*
 * Static helpers that convert seconds or minutes to milliseconds by truncating toward zero, and
 * that check whether a value is positive or non-negative.
 */
package com.lanbezo.admobmediation;

public final class FAdsTimeUtils {
    public static final int MILLIS_PER_SECOND = 1000;

    public static final long secondsToMillis(double timeSeconds) {
        // The cast truncates; for example, 1.9999 s becomes 1999.9, which gives 1999 ms.
        return (long)(timeSeconds * (double)MILLIS_PER_SECOND);
    }

    public static final long minutesToMillis(double minutes) {
        // Seconds are truncated before multiplying by 60; for example, 1.5 min gives 1500 and then
        // 90000 ms, and 0.0019 min gives 1 and then 60 ms.
        return 60 * secondsToMillis(minutes);
    }

    /**
     * When bit 0 of mask is set, the given multiplier is ignored and 1000 is used; marker is never
     * read.
     */
    public static long millis$default(double value, int multiplier, int mask, Object marker) {
        if ((mask & 1) != 0) {
            multiplier = 1000;
        }

        return millis(value, multiplier);
    }

    public static final long millis(double value, int multiplier) {
        return (long)(value * (double)multiplier);
    }

    public static final boolean isPositiveSeconds(double seconds) {
        return seconds > (double)0.0F;
    }

    public static final boolean isPositiveMillis(long millis) {
        return millis > 0L;
    }

    public static final boolean isNonNegativeSeconds(double seconds) {
        return seconds >= (double)0.0F;
    }

    public static final long secondsLongToMillis(long seconds) {
        return seconds * MILLIS_PER_SECOND;
    }

    public static final boolean isNonNegativeMillis(long millis) {
        return millis >= 0L;
    }
}
