/*
 * Exposes three public reporting strings: a network name, an ad unit key and a placement key.
 */
package com.lanbezo.admobmediation.reporting;

import org.jetbrains.annotations.NotNull;

public final class ReportingKeys {
    @NotNull
    public static final String ADMOB_NETWORK = "AdMob";

    @NotNull
    public static final String ADUNIT_KEY = "adunit";

    @NotNull
    public static final String PLACEMENT_KEY = "placement";
}
