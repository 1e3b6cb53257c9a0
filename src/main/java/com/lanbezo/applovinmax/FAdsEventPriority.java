/*
 * Ranks ad analytics events by priority; callers pass each constant's integer value (DEBUG 1,
 * DEFAULT 2, IMPORTANT 3) rather than the enum itself.
 */
package com.lanbezo.applovinmax;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FAdsEventPriority {

    DEBUG(1),
    DEFAULT(2),
    IMPORTANT(3);


    private static final EnumEntries<FAdsEventPriority> entries = EnumEntriesKt.enumEntries(values());
    private final int value;


    public final int getValue() {
        return this.value;
    }

    FAdsEventPriority(int value) {
        this.value = value;
    }


}
