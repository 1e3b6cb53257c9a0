/*
 * Holds a single log tag string, which Java callers reach as a static field of FadsProxyABTestsKt.
 */
@file:JvmName("FadsProxyABTestsKt")

package com.almedex.fadscontroler

const val KEY_ABTEST_LOGS_TAG = "FadsProxyABTests"
