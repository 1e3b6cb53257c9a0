// Stand-in for Ogury's log switch.
package com.ogury.core;

public class OguryLog {
    public enum Level { NONE, DEBUG }

    private static Level level = Level.NONE;

    public static void enable(Level value) {
        level = value;
    }
}
