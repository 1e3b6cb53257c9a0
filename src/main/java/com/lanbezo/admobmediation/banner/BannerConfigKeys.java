/*
 * Groups banner configuration constants. Two public long values are exposed: a default timeout of
 * 15000 and a zero delay. There are also seven private string keys.
 */
package com.lanbezo.admobmediation.banner;

import org.jetbrains.annotations.NotNull;

public final class BannerConfigKeys {
    public static final long DEFAULT_TIMEOUT = 15000L;

    public static final long ZERO_DELAY = 0L;

    /**
     * These string keys are private, so code outside this class cannot refer to them by name.
     */
    @NotNull
    private static final String networkKey = "network";

    @NotNull
    private static final String isDoubleViewsKey = "isDoubleViews";

    @NotNull
    private static final String timeForPrecacheKey = "timeForPrecache";

    @NotNull
    private static final String timeToShowKey = "timeToShow";

    @NotNull
    private static final String manualDelaysKey = "manualDelays";

    @NotNull
    private static final String timeToShowByNetworksKey = "timeToShowByNetworks";

    @NotNull
    private static final String isOnKey = "isOn";
}
