package com.almedex.applovinmax.banner.presentation

/**
 * Built on first read; each message names one way the response-wait timer stopped.
 */
internal val FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_LOADED by lazy { "timer stopped, cached" }

internal val FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_FAILED by lazy { "timer stopped, failed" }

internal val FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_TIMER by lazy { "timer stopped by itself" }

/**
 * True when the banner view sits in a parent and is visible.
 */
internal fun isOnAttachedToParentViewAndVisible(view: android.view.View?): Boolean =
    view?.parent != null && view.visibility == android.view.View.VISIBLE
