package com.almedex.fadskit.sdk.cmp

import com.almedex.fadskit.sdk.common.system.ObjectActivity

/**
 * Data manager for CMP. This service doesn't know about out libs and subscribers. It's can know
 * about: cache, Activity, System info, or storage
 */
interface ICmpManagerRepository {
    fun isConsentGrantedByUser(): Boolean
    fun getTimeForTimerIfCmpDoNotAnswered(): Long
    fun getObjectActivity(): ObjectActivity
    /**
     * Reads the flag that isAnsweredReceivedSuccess sets.
     */
    fun readIsAnsweredReceivedSuccess(): Boolean
    /**
     * Sets the flag; it does not return it.
     */
    fun isAnsweredReceivedSuccess()
}
