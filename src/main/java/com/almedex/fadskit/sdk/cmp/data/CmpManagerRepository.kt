/*
 * Answers consent queries by handing received-answer state to the cache manager and the user's
 * grant flag to the storage under the key fads_grant_consent, and wraps the locator's current
 * activity.
 */
package com.almedex.fadskit.sdk.cmp.data

import com.almedex.fadskit.sdk.cmp.ICmpManagerRepository
import com.almedex.fadskit.sdk.cmp.injection.CmpServiceLocator
import com.almedex.fadskit.sdk.common.system.ObjectActivity

internal class CmpManagerRepository(
    private val cache: CmpCacheManager,
    private val storage: ICmpStorage
) : ICmpManagerRepository {

    override fun isAnsweredReceivedSuccess() = cache.isAnsweredReceivedSuccess()

    override fun isConsentGrantedByUser() =
        storage.readFromV1Storage("fads_grant_consent")

    override fun readIsAnsweredReceivedSuccess() =
        cache.readIsAnsweredReceivedSuccess()

    override fun getObjectActivity(): ObjectActivity {
        return ObjectActivity(CmpServiceLocator.serviceLocator?.activity)
    }

    /**
     * Fixed at 5000 ms, which is five seconds, for the no-answer timer.
     */
    override fun getTimeForTimerIfCmpDoNotAnswered() = 5000L
}
