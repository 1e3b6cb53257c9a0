/*
 * Supplies the wait before each retry. It walks a caller-supplied table of delays in milliseconds,
 * then keeps repeating the last entry until reset() starts again from the first one. When no table
 * is given, it returns one fixed delay.
 */
package com.almedex.applovinmax;

public class FAdsRetryDelays {
    private static final long DEFAULT_RETRY_DELAY = 10000L;
    /**
     * Floor applied to both the fixed delay and every table entry, so no retry waits less than one
     * second.
     */
    private static final long LIMIT_RETRY_DELAY = 1000L;

    private long fixedDelay = DEFAULT_RETRY_DELAY;
    private int index = 0;
    //array in millisecond
    private long[] delays;

    public FAdsRetryDelays(long fixed, long[] values) {
        fixedDelay = Math.max(fixed, LIMIT_RETRY_DELAY);
        delays = values;
    }


    private void advanceIndex() {
        index++;
        if (index >= delays.length) {
            index = delays.length - 1;
        }
    }

    /**
     * Example with {2000, 500, 8000}: calls return 2000, then 1000 (500 raised to the floor), then
     * 8000 on that call and every later one. A null or empty table returns fixedDelay.
     */
    public long nextDelay() {
        if ((delays != null) && (delays.length != 0)) {
            if (index < 0) {
                index = 0;
            }
            if (index >= delays.length) {
                index = delays.length - 1;
            }

            long result = delays[index];
            result = Math.max(result, LIMIT_RETRY_DELAY);
            advanceIndex();
            return result;
        } else {
            return fixedDelay;
        }
    }

    public void reset() {
        index = 0;
    }
}
