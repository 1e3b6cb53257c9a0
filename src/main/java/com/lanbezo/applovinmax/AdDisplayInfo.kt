/*
 * Mutable ad display fields defaulting to empty or false; only the placement setter is
 * synchronized.
 */
package com.lanbezo.applovinmax

class AdDisplayInfo {
    @set:Synchronized
    var placement: String = ""

    var adUnit: String = ""

    var network: String = ""

    var creativeId: String = ""

    var failToPlayEnabled: Boolean = false

    var failToShowEnabled: Boolean = false
}
