/*
 * Names the ad network and the placement and ad unit map keys, with a private DEFAULT_TTL of 8.
 */
package com.almedex.admobmediation.reporting

internal object ReportingKeys {
    internal const val AD_NETWORK_NAME = "AdMob"
    internal const val PLACEMENT_KEY = "placement"
    internal const val ADUNIT_KEY = "adunit"
    private const val DEFAULT_TTL = 8L
}
