// Stand-in for ironSource's log switch.
package com.ironsource.sdk.utils;

public class Logger {
    private static int level;

    public static void enableLogging(int enable) {
        level = enable;
    }
}
