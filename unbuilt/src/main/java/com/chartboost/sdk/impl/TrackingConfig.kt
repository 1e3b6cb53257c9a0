package com.chartboost.sdk.impl

/**
 * Immutable tracking configuration for event reporting. Holds the blacklist, the endpoint,
 * event limits, log-context and event persistence settings.
 */
data class TrackingConfig(
    /** Whether tracking is enabled. */
    val isEnabled: Boolean = false,

    /** Blacklisted entries. */
    val blackList: List<String> = BlackListDefaults.default(),

    /** Tracking endpoint URL. */
    val endpoint: String = "https://ssp-events.chartboost.com/track/sdk",

    /** Maximum number of events per window. */
    val eventLimit: Int = 10,

    /** Window duration used together with [eventLimit]. */
    val windowDuration: Int = 60,

    /** Whether event persistence is enabled. */
    val persistenceEnabled: Boolean = true,

    /** Maximum number of persisted events. */
    val persistenceMaxEvents: Int = 100,

    /** Whether log context is enabled. */
    val logContextEnabled: Boolean = true,
)
