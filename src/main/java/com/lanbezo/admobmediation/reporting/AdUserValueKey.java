/*
 * Holds one private string key, "ad_user_value", readable only inside this class.
 */
package com.lanbezo.admobmediation.reporting;

import org.jetbrains.annotations.NotNull;

public final class AdUserValueKey {
    @NotNull
    private static final String AD_USER_VALUE = "ad_user_value";
}
