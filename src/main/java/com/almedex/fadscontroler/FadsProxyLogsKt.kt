/*
 * Holds the shared log tag string, kept through shrinking by the Keep annotation.
 */
@file:JvmName("FadsProxyLogsKt")

package com.almedex.fadscontroler

import androidx.annotation.Keep

@Keep
internal val FADS_TAG = "Proxy_android"
