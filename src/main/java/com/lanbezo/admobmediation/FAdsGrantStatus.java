/*
 * String constants naming the grant states: unknown, not granted and granted.
 */
package com.lanbezo.admobmediation;

import org.jetbrains.annotations.NotNull;

public final class FAdsGrantStatus {
    @NotNull
    public static final  String UNKNOWN     = "unknown";
    @NotNull
    public static final  String NOT_GRANTED = "notGranted";
    @NotNull
    public static final  String GRANTED     = "granted";
}
