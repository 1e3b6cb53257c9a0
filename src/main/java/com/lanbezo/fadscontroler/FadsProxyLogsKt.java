/*
 * Holds one fixed log tag string and returns it through a static getter.
 */
package com.lanbezo.fadscontroler;

import androidx.annotation.Keep;

import org.jetbrains.annotations.NotNull;

public final class FadsProxyLogsKt {
    @NotNull
    @Keep
    private static final String FADS_TAG = "Proxy_android";

    @NotNull
    public static final String getTag() {
        return FADS_TAG;
    }
}
