/*
 * Small numeric helpers for Double and Long: sign checks, truncation to Long, and seconds or
 * minutes converted to milliseconds.
 */
@file:JvmName("FAdsPrimitiveValueExtensionsKt")

package com.almedex.applovinmax

fun Double.isPositiveValue(): Boolean = this > 0.0
fun Double.isPositiveValueOrZero(): Boolean = this >= 0.0
fun Double.isNegativeValueOrZero(): Boolean = this <= 0.0
fun Double.convertSecToMs(): Long = (this * 1000L).toLong()
/**
 * The seconds step truncates first, so 2.5 minutes gives 2500 ms times 60, which is 150000 ms.
 */
fun Double.convertMinToMs(): Long = (convertSecToMs() * 60)
fun Double.toLongOrDefault(): Long = this.toLong()

fun Long.isPositiveValue(): Boolean = this > 0
fun Long.isPositiveValueOrZero(): Boolean = this >= 0
fun Long.convertSecToMs(): Long = (this * 1000L)
