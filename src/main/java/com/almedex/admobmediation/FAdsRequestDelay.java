/*
 * Hands out successive retry delays from a timings array, moving one step forward on each getDelay
 * call and staying on the last entry once it is reached. resetDelay and setTimings start again
 * from the first entry. With no timings, getDelay returns a fixed default, never below 1000.
 */
package com.almedex.admobmediation;

public class FAdsRequestDelay {
    private static final long MIN_DELAY = 1000;
    private long defaultDelay = 10000; //10 sec.
    private int delayId = 0;
    private long[] timings;

    public FAdsRequestDelay(long incomingDefaultDelay, long[] incomingTimings) {
        this.defaultDelay = Math.max(incomingDefaultDelay, MIN_DELAY);
        this.timings = incomingTimings;
    }

    private void increaseDelay() {
        if (++delayId >= timings.length) {
            delayId = timings.length - 1;
        }
    }

    public long getDelay() {
        if (timings != null && timings.length != 0) {
            if (delayId < 0) {
                delayId = 0;
            }
            if (delayId >= timings.length) {
                delayId = timings.length - 1;
            }
            // Floors each entry at MIN_DELAY: timings {500, 3000} give 1000, then 3000, then 3000
            // on every later call.
            long result = Math.max(timings[delayId], MIN_DELAY);
            increaseDelay();
            return result;
        } else {
            return defaultDelay;
        }
    }

    public void resetDelay() {
        delayId = 0;
    }

    protected void setTimings(long[] incomingTimings) {
        timings = incomingTimings;
        resetDelay();
    }

    /**
     * Leaves timings null, so getDelay returns the default until setTimings supplies an array.
     */
    protected FAdsRequestDelay(long incomingMinimalDelay) {
        this.defaultDelay = Math.max(incomingMinimalDelay, MIN_DELAY);
    }
}
