/*
 * Names the three ad formats and pairs each with a readable label passed to its constructor.
 */
package com.lanbezo.admobmediation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum AdFormatType {
    BANNER("Banner"),
    INTER("Interstitial"),
    REWARDED("Rewarded");

    /**
     * Built once from values(), in declaration order, and returned to callers of getEntries().
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    @NotNull
    private final String displayName;
    AdFormatType (String s) {
        displayName = s;
    }

    /**
     * Returns the constructor's label, for example "Rewarded" for REWARDED.
     */
    @NotNull
    public final String getDisplayName() {
        return this.displayName;
    }

    @NotNull
    public static EnumEntries<AdFormatType> getEntries() {
        return ENTRIES;
    }
}
