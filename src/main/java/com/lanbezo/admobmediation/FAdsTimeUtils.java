package com.lanbezo.admobmediation;

public final class FAdsTimeUtils {
    public static final int MILLIS_PER_SECOND = 1000;

    /**
     * Truncates toward zero: 2.5 s gives 2500, 0.0009 s gives 0.
     */
    public static final long secondsToMillis(double timeSeconds) {
        return (long)(timeSeconds * (double)1000L);
    }

    public static final long minutesToMillis(double $this$minutesToMillis) {
        // Seconds are truncated before the ×60, for example 1.5 min gives 1500 × 60 = 90000.
        return 60 * secondsToMillis($this$minutesToMillis);
    }

    public static long millis$default(double value, int multiplier, int mask, Object marker) {
        // Bit 0 of mask means the multiplier was omitted, so 1000 is used.
        if ((mask & 1) != 0) {
            multiplier = 1000;
        }

        return millis(value, multiplier);
    }

    public static final long millis(double $this$millis, int multiplier) {
        return (long)($this$millis * (double)multiplier);
    }

    public static final boolean isPositiveSeconds(double $this$isPositiveSeconds) {
        return $this$isPositiveSeconds > (double)0.0F;
    }

    public static final boolean isPositiveMillis(long $this$isPositiveMillis) {
        return $this$isPositiveMillis > 0L;
    }

    public static final boolean isNonNegativeSeconds(double $this$isNonNegativeSeconds) {
        return $this$isNonNegativeSeconds >= (double)0.0F;
    }

    public static final long secondsLongToMillis(long $this$secondsToMillis) {
        // Overflows for inputs above Long.MAX_VALUE / 1000.
        return $this$secondsToMillis * 1000L;
    }

    public static final boolean isNonNegativeMillis(long $this$isNonNegativeMillis) {
        return $this$isNonNegativeMillis >= 0L;
    }
}
