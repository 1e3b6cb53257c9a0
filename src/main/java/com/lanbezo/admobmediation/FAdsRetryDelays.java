package com.lanbezo.admobmediation;

/**
 * Hands out retry delays from a list, advancing on each call and staying on the last entry.
 * Falls back to a default delay when no list is set. Delays never go below one second.
 */
public class FAdsRetryDelays {

    private static final long MIN_DELAY_MS = 1000L; // 1 sec
    private long[] delaysMs;
    private long defaultDelayMs = 10000; // 10 sec
    private int index = 0;

    public FAdsRetryDelays(long defaultValue){
        // For example, a default of 0 or 500 becomes 1000 ms.
        defaultDelayMs = Math.max(defaultValue, MIN_DELAY_MS);
    }

    public FAdsRetryDelays(long defaultValue, long[] newDelays) {
        defaultDelayMs = Math.max(defaultValue, MIN_DELAY_MS);
        // The array is kept by reference, so later changes to it by the caller affect the delays
        // returned.
        delaysMs = newDelays;
    }

    private void advanceIndex() {
        index++;
        if (index >= delaysMs.length) {
            index = delaysMs.length - 1;
        }
    }

    public void setDelays(long[] newDelays) {
        delaysMs = newDelays;
        reset();
    }

    public void reset() {
        index = 0;
    }

    public long nextDelay() {
        if (delaysMs == null || delaysMs.length == 0) {
            return defaultDelayMs;
        }
        if (index < 0){
            index = 0;
        }
        if (index >= delaysMs.length){
            index = delaysMs.length - 1;
        }
        // For example, with delays {2000, 500, 8000}, successive calls return 2000, 1000, 8000,
        // 8000 and so on.
        long value = Math.max(delaysMs[index], MIN_DELAY_MS);
        advanceIndex();
        return value;
    }
}
