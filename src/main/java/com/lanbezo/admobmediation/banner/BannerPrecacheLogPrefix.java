/*
 * Holds one private log prefix string, "[Precache banner]: ", which ends in a space.
 */
package com.lanbezo.admobmediation.banner;

import org.jetbrains.annotations.NotNull;

public final class BannerPrecacheLogPrefix {
    @NotNull
    private static final String PRECACHE_LOG_PREFIX = "[Precache banner]: ";
}
