/*
 * Exposes the shared log tag as a top-level value and accessor.
 */
@file:JvmName("LogManagerKt")

package com.almedex.applovinmax.logs

import androidx.annotation.Keep

@Keep
val FADS_TAG = "ApplovinMax[F]: "

fun defaultLogTag(): String = FADS_TAG
