package com.almedex.applovinmax;

/**
 * Class for retry mechanisms. Create delay for next request
 */

public class FAdsRequestDelay {
    // minimum delay - 1 sec
    private static final long MIN_DELAY = 1000;
    // default delay - 10 sec
    private long defaultDelay = 10000;
    // timing to get delay - array
    private long[] timings;

    /**
     * Index into timings. It advances after each getDelay call and stays on the last entry.
     */
    private int delayId = 0;

    /**
     * Constructor for init utility with delay and timings
     *
     * @param delay  in ms
     * @param timing in ms
     */
    public FAdsRequestDelay(long delay, long[] timing) {
        // Floored at one second, so for example 0 or 500 becomes 1000.
        this.defaultDelay = Math.max(delay, MIN_DELAY);
        // The array is stored without copying, so later changes by the caller affect the delays.
        this.timings = timing;
    }

    /**
     * Constructor for init utility with delay
     *
     * @param delay in ms
     */
    public FAdsRequestDelay(long delay) {
        this.defaultDelay = Math.max(delay, MIN_DELAY);
    }

    /**
     * Get delay for the next load request - get delay from the array, or default delay
     *
     * @return long in ms
     */
    public long getDelay() {
        // With no timings the default is returned and the index does not change.
        if (timings == null || timings.length == 0) {
            return defaultDelay;
        }

        if (delayId < 0) {
            delayId = 0;
        }
        // Clamps the index to the array bounds before it is used.
        if (delayId >= timings.length) {
            delayId = timings.length - 1;
        }

        // For example, timings {500, 2000, 5000} give 1000, 2000, 5000, 5000, and so on.
        long delay = Math.max(timings[delayId], MIN_DELAY);
        increaseDelay();

        return delay;
    }

    /**
     * get next delay id for timing list
     */
    private void increaseDelay() {
        ++delayId;
        // Stays on the last timing until resetDelay is called.
        if (delayId >= timings.length) {
            delayId = timings.length - 1;
        }
    }

    /**
     * set delay id for starting (on success loading)
     */
    public void resetDelay() {
        delayId = 0;
    }

    /**
     * set timings for delay(if exists)
     */
    protected void setTimings(long[] timings) {
        this.timings = timings;
        // New timings always restart from their first entry.
        resetDelay();
    }
}
