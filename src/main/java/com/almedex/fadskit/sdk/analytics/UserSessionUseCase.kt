/*
 * Sends an ad_session event once enough time has passed since a saved moment. saveTime stores the
 * current time. checkIsNeedSendEventAdSession sends the event when at least ten seconds separate
 * now from that stored time. It skips sending while the stored time is still zero.
 */
package com.almedex.fadskit.sdk.analytics

import com.almedex.fadskit.sdk.common.system.DateTimeManager
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator
import com.almedex.fadskit.sdk.storage.FadsKitRepository
import java.util.HashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * This is the threshold in seconds, compared against the converted elapsed time.
 */
private const val VALUE_USER_SESSION = 10L

class UserSessionUseCase(
        private val dateTimeManager: DateTimeManager,
        private val repository: FadsKitRepository
) {
    private val onPauseTime = AtomicLong(0L)

    fun checkIsNeedSendEventAdSession() {
        val currentTime = dateTimeManager.getTimeInMillis()
        // For example, a gap that converts to 12 seconds meets the threshold of 10, so the event
        // is sent.
        if (onPauseTime.get() != 0L && (dateTimeManager.millisecondsToSeconds(currentTime - onPauseTime.get()).toLong() >= VALUE_USER_SESSION)) {
            sendEvent()
        }
    }

    fun saveTime() {
        onPauseTime.set(dateTimeManager.getTimeInMillis())
    }

    fun sendEvent() {
        val values = HashMap<String, String>()
        values["udgid"] = repository.getUniqueID()
        // The unique ID is sent under udgid with service 2.
        FadsKitServiceLocator.serviceLocator?.fAdsKitSetDelegate()?.FAdsEvent("ad_session", values, 2)
    }
}
