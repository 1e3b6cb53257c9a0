/*
 * Defines public threshold bounds, with -1 marking the disabled value and 0 the minimum, plus two
 * private keys for threshold and step.
 */
package com.lanbezo.admobmediation.reporting;

import org.jetbrains.annotations.NotNull;

public final class ThresholdConfig {

    public static final double DISABLED_VALUE = -1;

    public static final double MIN_VALUE = 0;

    @NotNull
    private static final String THRESHOLD_KEY = "threshold";

    @NotNull
    private static final String STEP_KEY = "step";
}
