/*
 * Mutable settings for one ad unit; only the adUnitId setter is synchronized.
 */
package com.lanbezo.admobmediation

class AdUnitConfig {
    var enabled = false
    var active = false
    var adUnitId = ""
        @Synchronized set
    var placement = ""
    var network = ""
    var format = ""
}
