/*
 * Answers consent questions by passing the answer flag to CmpCacheManager and stored consent to
 * ICmpStorage's four versioned stores.
 */
package com.almedex.applovinmax.cmp.data

import com.almedex.applovinmax.cmp.ICmpManagerRepository

internal class CmpManagerRepository(private val cache: CmpCacheManager, private val storage: ICmpStorage) :
        ICmpManagerRepository {
    override fun isAnsweredReceivedSuccess() {
        cache.isAnsweredReceivedSuccess()
    }

    /**
     * True when any of the four stores holds the key, even with value false; the V2 store uses its
     * own key name, and evaluation stops at the first hit.
     */
    override fun isAnyConsentExistsOnDisk(): Boolean {
        return storage.containsOnDiskValueV1Storage(KEY_CONSENT_EXIST_STATE) ||
                storage.containsOnDiskValueV2Storage(KEY_CONSENT_EXIST_GLOBAL_STATE_V2) ||
                storage.containsOnDiskValueV3Storage(KEY_CONSENT_EXIST_STATE) ||
                storage.containsOnDiskValueV4Storage(KEY_CONSENT_EXIST_STATE)
    }

    /**
     * Missing keys read as false, so this is true only if some store holds true.
     */
    override fun isConsentGrantedByUser(): Boolean {
        return storage.readFromV1Storage(KEY_CONSENT_EXIST_STATE) ||
                storage.readFromV2Storage(KEY_CONSENT_EXIST_GLOBAL_STATE_V2) ||
                storage.readFromV3Storage(KEY_CONSENT_EXIST_STATE) ||
                storage.readFromV4Storage(KEY_CONSENT_EXIST_STATE)
    }

    override fun readIsAnsweredReceivedSuccess(): Boolean {
        return cache.readIsAnsweredReceivedSuccess()
    }

    /**
     * Fixed value, independent of stored state.
     */
    override fun getTimeForTimerIfCmpDoNotAnswered(): Long {
        return 5_000
    }
}
