/*
 * Holds one private string constant, "autorefresh", readable only inside this class.
 */
package com.lanbezo.admobmediation.banner;

import org.jetbrains.annotations.NotNull;

public final class BannerAutorefreshKey {
    @NotNull
    private static final String AUTOREFRESH = "autorefresh";
}
