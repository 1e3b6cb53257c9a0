/*
 * Holds mutable state for one ad; only the networkName setter is synchronized.
 */
package com.almedex.applovinmax

class FAdsAdState {
    var initialized: Boolean = false
    var paused: Boolean = false
    @set:Synchronized
    var networkName: String = ""
    var adUnit: String = ""
    var placement: String = ""
    var creativeId: String = ""
}
