package com.almedex.admobmediation;

import androidx.annotation.VisibleForTesting;

/**
 * Holder of available ready state codes
 */
@VisibleForTesting(otherwise = 3)
public final class FadsCommonKeys {

    /**
     * Only static codes live here, so the class is never instantiated.
     */
    private FadsCommonKeys() {
    }

    /**
     * Loaded
     */
    @VisibleForTesting(otherwise = 3)
    public static int READY_STATE_LOADED = 0;

    /**
     * Already shown
     */
    @VisibleForTesting(otherwise = 3)
    public static int READY_STATE_SOMETHING_PRESENTED = 1;

    /**
     * Disabled
     */
    @VisibleForTesting(otherwise = 3)
    public static int READY_STATE_NOT_ENABLED = 2;

    /**
     * Not cached
     */
    @VisibleForTesting(otherwise = 3)
    public static int READY_STATE_NOT_CACHED = 3;

    /**
     * Skipped by delay
     */
    @VisibleForTesting(otherwise = 3)
    public static int READY_STATE_SKIP_BY_DELAY = 4;

    /**
     * Skipped by rewarded delay
     */
    @VisibleForTesting(otherwise = 3)
    public static int READY_STATE_SKIP_BY_REWARDED_DELAY = 5;
}
