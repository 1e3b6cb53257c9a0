/*
 * Hands out delays from a fixed list, one per call, and resetIndex starts again from the first
 * entry. A null or empty list yields minInterval on every call.
 */
package com.lanbezo.applovinmax;

public class IntervalSequence {
    private int index = 0;
    private long[] values;
    private long minInterval = 10000;

    public IntervalSequence(long minInterval, long[] values) {
        // minInterval is floored at 1000: a value of 500 becomes 1000, while 20000 stays 20000.
        this.minInterval = Math.max(minInterval, 1000);
        this.values = values;
    }

    // Returns the current value (at least 1000) and advances, staying on the last value once reached.
    public long nextValue(){
        if (values == null || values.length == 0) {
            return this.minInterval;
        }
        if (index < 0) {
            index = 0;
        }
        if (index >= values.length) {
            index = values.length - 1;
        }
        // For values {2000, 500}, calls return 2000, then 1000 (500 raised to the floor), then
        // 1000 again.
        long value = Math.max(values[index], 1000);
        increaseIndex();
        return value;
    }

    /**
     * Only called after nextValue has checked that the list is not empty, so values.length - 1 is
     * never negative.
     */
    private void increaseIndex() {
        index++;
        if (index >= values.length){
            index = values.length - 1;
        }
    }

    public void resetIndex() {
        index = 0;
    }
}
