/*
 * Holds mutable session flags and keys; only assigning sessionKey takes the instance lock.
 */
package com.almedex.admobmediation

class FAdsV4SessionInfo {
    var isPersonalized = false
    var isLimitedTracking = false
    var sessionKey = ""
        @Synchronized
        set(value) {
            field = value
        }

    var deviceKey = ""
    var userKey = ""
}
