/*
 * Holds private rewarded constants: delays of 1000 and 500, a timeout of 120000 and a retry delay
 * of 15000. It also holds two failure keys, for failing to play and failing to show.
 */
package com.lanbezo.admobmediation.rewarded;

import org.jetbrains.annotations.NotNull;

public final class RewardedConstants {

    private static final long SHORT_DELAY = 1000L;

    private static final long TINY_DELAY = 500L;

    @NotNull
    private static final String failToPlayKey = "failtoplay";

    @NotNull
    private static final String failToShowKey = "failtoshow";

    private static final long LONG_TIMEOUT = 120000L;

    private static final long RETRY_DELAY = 15000L;
}
