/*
 * Defines a waterfall state label that is private to this file.
 */
package com.almedex.applovinmax.banner.presentation

private const val WATERFALL_STATE = "autorefresh"
