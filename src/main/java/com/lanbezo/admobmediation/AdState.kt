/*
 * Mutable flags and an id tracking one ad's enable, load, visibility and click state.
 */
package com.lanbezo.admobmediation

class AdState {
    var enabled = false
    var loaded = false
    var visible = false
    var clicked = false
    var adId = ""
}
