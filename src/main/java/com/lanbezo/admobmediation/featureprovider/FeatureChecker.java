/*
 * Declares two yes-or-no queries, allowed and blocked, each taking a non-null feature entry.
 */
package com.lanbezo.admobmediation.featureprovider;

import org.jetbrains.annotations.NotNull;

public interface FeatureChecker {

    boolean isAllowed(@NotNull FeatureEntry FEATURE);

    boolean isBlocked(@NotNull FeatureEntry FEATURE);
}
