/*
 * Holds a static test that an int is zero or greater.
 */
package com.lanbezo.applovinmax;

public  abstract class IntChecks {
    public static final boolean isNonNegative(int value){
        return value >= 0;
    }
}
