/*
 * String keys for the three ad formats; the private constructor leaves INSTANCE as the only AdType
 * object.
 */
package com.lanbezo.admobmediation;

import org.jetbrains.annotations.NotNull;

public final class AdType {
    @NotNull
    public static final String BANNER = "banner";

    @NotNull
    public static final String INTERSTITIAL = "interstitial";

    @NotNull
    public static final String REWARDED = "rewarded";

    @NotNull
    public static final AdType INSTANCE = new AdType();

    private AdType() {
    }

}
