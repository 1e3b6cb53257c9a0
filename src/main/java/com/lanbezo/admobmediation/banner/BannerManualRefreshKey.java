/*
 * Holds one private string constant, "manual_refresh", readable only inside this class.
 */
package com.lanbezo.admobmediation.banner;

import org.jetbrains.annotations.NotNull;

public final class BannerManualRefreshKey {
    @NotNull
    private static final String MANUAL_REFRESH = "manual_refresh";
}
