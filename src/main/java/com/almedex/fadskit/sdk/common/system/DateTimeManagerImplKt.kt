/*
 * Default two-digit decimal scale that millisecondsToSeconds uses unless given another.
 */
package com.almedex.fadskit.sdk.common.system

internal const val SCALE_2 = 2
