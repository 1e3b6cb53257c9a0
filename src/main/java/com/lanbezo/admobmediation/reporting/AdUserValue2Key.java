/*
 * Holds one private string key, "ad_user_value_2", readable only inside this class.
 */
package com.lanbezo.admobmediation.reporting;

import org.jetbrains.annotations.NotNull;

public final class AdUserValue2Key {
    @NotNull
    private static final String AD_USER_VALUE_2 = "ad_user_value_2";
}
