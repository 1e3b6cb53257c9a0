package com.almedex.applovinmax.banner.presentation

/**
 * Waterfall state name for this mode; private, so no clash.
 */
private const val WATERFALL_STATE = "manual_refresh"
