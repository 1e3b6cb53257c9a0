/*
 * String constants naming three consent states: unknown, granted, not granted.
 */
package com.almedex.admobmediation

class FAdsV4ConsentStatus {
    companion object {
        const val unknownValue = "unknown"
        const val grantedValue = "granted"
        const val notGrantedValue = "notGranted"
    }
}
