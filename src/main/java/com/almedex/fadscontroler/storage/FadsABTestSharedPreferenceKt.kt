/*
 * Defines the integer default returned when an int key is missing.
 */
@file:JvmName("FadsABTestSharedPreferenceKt")

package com.almedex.fadscontroler.storage

const val KEY_DEFAULT_VALUE = 0
