/*
 * Constants for FAdsDeviceManager: fallback advertising id, tablet threshold and Amazon
 * manufacturer match.
 */
@file:JvmName("FAdsDeviceManagerKt")

package com.almedex.fadscontroler

const val KEY_ADVERTISING_ID = "unknown"
const val KEY_TABLET_DP_SIZE_WIDTH = 600
const val MANUFACTURER_AMAZON = "Amazon"
