/*
 * Holds one private timeout of 1000, named as milliseconds.
 */
package com.lanbezo.admobmediation.rewarded;

public final class RewardedRetryDelay {

    private static final long TIMEOUT_MS = 1000;
}
