/*
 * Three log severities whose levels rise from 1 for DEBUG to 3 for IMPORTANT.
 */
package com.lanbezo.admobmediation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum LogLevel {
    DEBUG(1),
    DEFAULT(2),
    IMPORTANT(3);

    private final int level;

    LogLevel(int level) {
        this.level = level;
    }


    public final int getLevel() {
        return level;
    }

    @NotNull
    public static EnumEntries<LogLevel> getEntries() {
        return ENTRIES;
    }

    /**
     * Built once in the static block from values(), so every getEntries call returns this same
     * list.
     */
    private static final EnumEntries<LogLevel> ENTRIES;

    static {
        EnumEntries<LogLevel> entries = EnumEntriesKt.enumEntries(values());
        ENTRIES = entries;
    }
}
