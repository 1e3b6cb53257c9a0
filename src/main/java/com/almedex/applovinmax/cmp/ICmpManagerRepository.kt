/*
 * Contract for tracking a consent-platform answer, stored consent state and a fallback timer
 * length.
 */
package com.almedex.applovinmax.cmp

interface ICmpManagerRepository {
    fun isAnsweredReceivedSuccess()
    fun readIsAnsweredReceivedSuccess(): Boolean
    fun isAnyConsentExistsOnDisk(): Boolean
    fun isConsentGrantedByUser(): Boolean
    fun getTimeForTimerIfCmpDoNotAnswered(): Long
}
