/*
 * Exposes one public constant, the rewarded log tag "[Rewarded AdMobPreloading]".
 */
package com.lanbezo.admobmediation.rewarded;

import org.jetbrains.annotations.NotNull;

public final class RewardedLogTag {

    @NotNull
    public static final String LOG_TAG = "[Rewarded AdMobPreloading]";

}
