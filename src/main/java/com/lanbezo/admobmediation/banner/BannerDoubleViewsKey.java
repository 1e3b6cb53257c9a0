/*
 * Holds one private string constant, "double_views", readable only inside this class.
 */
package com.lanbezo.admobmediation.banner;

import org.jetbrains.annotations.NotNull;

public final class BannerDoubleViewsKey {
    @NotNull
    private static final String DOUBLE_VIEWS = "double_views";
}
