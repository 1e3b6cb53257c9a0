/*
 * Hands out a sequence of timeouts, one per nextTimeout call, stepping through the configured
 * array and then repeating its last value. With a null or empty array it returns the default.
 * Every returned value is at least one second.
 */
package com.almedex.admobmediation;

public class FAdsTimeoutSchedule {
    private long defaultTimeout = 10000; // 10 sec.
    private int index = 0;
    private long[] timeouts;

    private static final long minTimeout = 1000L; // 1 sec.

    protected FAdsTimeoutSchedule(long defaultTimeout) {
        this.defaultTimeout = Math.max(defaultTimeout, minTimeout);
    }

    public FAdsTimeoutSchedule(long defaultTimeout, long[] timeouts) {
        this.defaultTimeout = Math.max(defaultTimeout, minTimeout);
        this.timeouts = timeouts;
    }

    private void advanceIndex() {
        index++;
        if (index >= timeouts.length) {
            index = timeouts.length - 1;
        }
    }

    /**
     * Example: timeouts {500, 2000, 3000} give 1000, 2000, 3000, 3000 and so on, until reset or
     * setTimeouts moves the index back to 0.
     */
    public long nextTimeout() {
        if (timeouts == null || timeouts.length == 0) {
            return defaultTimeout;
        } else {
            if (index < 0) {
                index = 0;
            }
            if (index >= timeouts.length) {
                index = timeouts.length - 1;
            }
            long result = timeouts[index];
            result = Math.max(result, minTimeout);
            advanceIndex();
            return result;
        }
    }

    protected void setTimeouts(long[] timeouts) {
        this.timeouts = timeouts;
        index = 0;
    }

    public void reset() {
        index = 0;
    }
}
